/*
 * Checks a single measurement log file and reports the outcome as a MEASUREMENT_LOG diagnostic
 * status with trace messages. A file that is not a rolled page must first have accumulator and
 * reporter timestamp metadata. The task then waits through
 * MeasurementLogUtils.waitBeforeReadingMeasurmentsLog until no accumulation or report is imminent,
 * and reads the whole file. The first line must match the header pattern, and each later line must
 * match the measurement-line pattern, whose measurements map is checked against a second pattern.
 * Within the content checks, a failure adds a message and clears the flag instead of stopping, so
 * every header key and every line is examined.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Validate header and content of a measurement logs file.
 *
 */
public class MeasurementLogValidatorTask implements Callable<DiagnosticStatus> {

    private static Logger LOG = new Logger(MeasurementLogValidatorTask.class);

    /**
     * The file under check. When it is null, call reports failure without touching the file
     * system.
     */
    private File measurementLogFile = null;

    public MeasurementLogValidatorTask(File measurementLogFile) {
        this.measurementLogFile = measurementLogFile;
    }

    /**
     * Execute validation operations.
     */
    @Override
    public DiagnosticStatus call() {
        List<String> statusMessages = new ArrayList<>();
        boolean isCacheValid = false;
        if (measurementLogFile == null) {
            isCacheValid = false;
            statusMessages.add("Unable to start validation of file 'null'");
        } else {
            isCacheValid = true;
            statusMessages.add(String.format("Start check for file '%s'", measurementLogFile.getName()));
            // Rolled pages are exempt from this requirement; only other files need .accumulator
            // and .reporter timestamp files beside them.
            if (!MeasurementLogUtils.isRolledPage(measurementLogFile.getName())
                    && !MeasurementLogUtils.isAccumulatorAndReporterMetadataAvailable(measurementLogFile)) {
                isCacheValid = false;
                statusMessages.add(String.format("Invalid accumulator and reporter metadata files for file '%s'.",
                        measurementLogFile.getName()));
            }
            // This still runs when the metadata check failed. In that case
            // waitBeforeReadingMeasurmentsLog only logs a warning and returns at once, because it
            // depends on the same metadata.
            MeasurementLogUtils.waitBeforeReadingMeasurmentsLog(measurementLogFile);
            // Because && short-circuits, the content is read only when the metadata check passed
            // or was skipped for a rolled page. A file with invalid metadata gets no content
            // messages.
            isCacheValid = isCacheValid && checkFileContent(statusMessages);
            statusMessages.add(String.format("Measurement log file '%s' is valid: '%b'", measurementLogFile.getName(),
                    isCacheValid));
        }
        return new DiagnosticStatus(DiagnosticType.MEASUREMENT_LOG, isCacheValid, statusMessages);
    }

    private boolean checkFileContent(List<String> statusMessages) {
        boolean isContentValid = true;
        try {
            // The path is canonicalized before reading, and the entire file is held in memory as a
            // list of lines.
            List<String> lines = Files.readAllLines(measurementLogFile.getCanonicalFile().toPath());
            if (lines.isEmpty()) {
                isContentValid = false;
                String emptyFileMessage = String.format("File '%s' is empty.", measurementLogFile.toString());
                LOG.info(emptyFileMessage);
                statusMessages.add(emptyFileMessage);
            } else {
                String header = lines.get(0);
                boolean isHeaderValid = MeasurementLogUtils.validateCacheHeader(header, statusMessages);
                if (!isHeaderValid) {
                    statusMessages.add(String.format("Header is not valid for measurement log file '%s'.",
                            measurementLogFile.toString()));
                }
                // Header validity seeds the result, but the measurement lines are still checked
                // afterwards, so their messages are reported even when the header is bad.
                isContentValid = isHeaderValid;
                // A file with only a header is not a failure: it adds a message and leaves the
                // result equal to the header validity.
                if (lines.size() == 1) {
                    String message = String.format("No measurements found for measurement log file '%s'.",
                            measurementLogFile.toString());
                    statusMessages.add(message);
                    LOG.info(message);
                } else {
                    boolean areMeasurementsValid = validateMeasurements(lines.subList(1, lines.size()), statusMessages);
                    if (!areMeasurementsValid) {
                        statusMessages.add(String.format("Measurements are not valid for measurement log file '%s'.",
                                measurementLogFile.toString()));
                    }
                    isContentValid = isContentValid && areMeasurementsValid;
                }
            }
        } catch (IOException e) {
            String errorReadingFileMessage = String.format("Error occured while trying to read file '%s'.",
                    measurementLogFile.toString());
            statusMessages.add(String.format("'%s' Error message '%s'.", errorReadingFileMessage, e.getMessage()));
            LOG.info(errorReadingFileMessage, e);
            isContentValid = false;
        }
        return isContentValid;
    }

    private boolean validateMeasurements(List<String> measurements, List<String> statusMessages) {
        boolean areMeasurementsValid = true;
        // A line must look like {tenantId: "t1", from: 100, to: 200, measurements: {...}}. The
        // from and to fields accept zero or more digits, which is why empty values are checked
        // separately below.
        String regex = "\\{tenantId:\\s?\"(?<tenantId>.*)\",\\s?from:\\s?(?<from>\\d*),"
                + "\\s?to:\\s?(?<to>\\d*)," + "\\s?measurements:\\s?(?<measurements>.*)\\}";
        Pattern pattern = Pattern.compile(regex);
        // Example: {cpu: 4, mem:12} matches, as one or more word-key and integer pairs separated
        // by commas, with at most one space after each colon or comma. {} and {cpu: 1.5} do not
        // match.
        String measurementsValuePattern = "\\{([\\w]+:\\s?\\d+,\\s?)*([\\w]+:\\s?\\d+)\\}";
        for (String measureLine : measurements) {
            Matcher matcher = pattern.matcher(measureLine);
            boolean isMeasureLineValid = matcher.matches();
            if (isMeasureLineValid) {
                String noValue = "Value for measurement key: '%s' is null or empty.";
                if (StringUtils.isNullOrEmpty(matcher.group("tenantId"))) {
                    statusMessages.add(String.format(noValue, "tenantId"));
                    isMeasureLineValid = false;
                }
                if (StringUtils.isNullOrEmpty(matcher.group("from"))) {
                    statusMessages.add(String.format(noValue, "from"));
                    isMeasureLineValid = false;
                }
                if (StringUtils.isNullOrEmpty(matcher.group("to"))) {
                    statusMessages.add(String.format(noValue, "to"));
                    isMeasureLineValid = false;
                }
                // The outer pattern captures this group greedily up to the final closing brace, so
                // a line ending in {a: 1}} yields {a: 1} here.
                String measurementsValue = matcher.group("measurements");
                if (StringUtils.isNullOrEmpty(measurementsValue)) {
                    statusMessages.add(String.format(noValue, "measurements"));
                    isMeasureLineValid = false;
                } else {
                    boolean measurementsValueMatchesPattern = measurementsValue.matches(measurementsValuePattern);
                    if (!measurementsValueMatchesPattern) {
                        String messageMeasurementsValue = String
                                .format("Measurements value: '%s' does not match pattern: '%s'.", measurementsValue,
                                        measurementsValuePattern);
                        statusMessages.add(messageMeasurementsValue);
                        LOG.info(messageMeasurementsValue);
                    }
                    isMeasureLineValid = isMeasureLineValid && measurementsValueMatchesPattern;
                }
            } else {
                String message = String.format("Measure:\n'%s'\n does not match pattern:\n'%s'\n", measureLine, regex);
                statusMessages.add(message);
                LOG.info(message);
            }
            // The result is accumulated without breaking out of the loop, so every line is
            // validated and reported.
            areMeasurementsValid = areMeasurementsValid && isMeasureLineValid;
        }
        return areMeasurementsValid;
    }
}
