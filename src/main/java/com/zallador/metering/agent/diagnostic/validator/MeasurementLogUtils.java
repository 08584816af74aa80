package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.TaskScheduler;
import com.zallador.metering.agent.impl.storage.StorageUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Used to check measurement log files in an efficient way.
 */
public final class MeasurementLogUtils {

    private static final Logger LOG = new Logger(MeasurementLogUtils.class);

    /**
     * Time for which current thread should wait/sleep before reading measurements log files.
     */
    static final int TIMESTAMP_THRESHOLD_IN_SEC = 2;

    private MeasurementLogUtils() {

    }

    /**
     * Searches the given directory and returns all files matching the following criteria:
     * <ul>
     * <li>ends with '.mlog' or is a rolled page (see {@link #isRolledPage(String)})
     * <li>is a regular file on the file system.
     * </ul>
     * 
     * @param storageDir
     *            - directory from which a listing will be returned containing only measurements log files
     * @return measurement log files
     */
    static File[] getMlogFiles(File storageDir) {
        // Returns null rather than an empty array when storageDir is not a directory or cannot be
        // listed, so callers must check that it exists first. The filter resolves each name
        // against dir so that directories named like log files are left out.
        return storageDir.listFiles((File dir, String name) -> {
            return name != null && (name.endsWith(StorageUtils.MEASUREMENT_LOG_EXT) || isRolledPage(name))
                    && Files.isRegularFile(dir.toPath().resolve(name));
        });
    }

    /**
     * Returns true if the input name is of a mlog file page. <br>
     * The file name must match the following criteria:
     * <ul>
     * <li> contains .mlog.page.
     * <li> does not contain .sig
     * </ul>
     * 
     * @param name
     *            - name of file to examine.
     * @return true if it is a valid mlog file page.
     */
    static boolean isRolledPage(String name) {
        // Any name containing ".sig" is rejected, which keeps signature files for rolled pages out
        // of the listing even though they also contain ".mlog.page.".
        return name.contains(".mlog.page.") && !name.contains(".sig");
    }

    /**
     * Checks if on file system can be found accumulator and reporter timestamps for the given measurements log file.
     * 
     * @param file
     *            - measurement log file to be checked for accumulator and reporter timestamps.
     * @return true if for input files accumulator and reporter timestamps have been found, false otherwise.
     */
    static boolean isAccumulatorAndReporterMetadataAvailable(File file) {
        // Both timestamp files must hold a parseable first line. A missing or empty file yields
        // -1, which fails the check below.
        if (file == null) {
            throw new IllegalArgumentException("The given file should not be null.");
        }
        try {
            Path accumulatorTimestampPath = resolvePathToTimestampFile(file, ".accumulator");
            long lastAccumulationTimestamp = readTimestampMillisFromFile(accumulatorTimestampPath);
            Path reporterTimestampPath = resolvePathToTimestampFile(file, ".reporter");
            long lastReporterTimestamp = readTimestampMillisFromFile(reporterTimestampPath);
            // Zero counts as valid, so a timestamp at the epoch passes. Only the -1 sentinel from
            // readTimestampMillisFromFile fails.
            if (lastAccumulationTimestamp >= 0 && lastReporterTimestamp >= 0) {
                return true;
            }
            LOG.warn(String.format("Unable to read valid accumulator or reporter metadata for file '%s'",
                    file.getName()));
        } catch (IOException | DateTimeParseException e) {
            // A malformed timestamp line is caught here as DateTimeParseException and turns into
            // false instead of propagating.
            LOG.info("Error occured while preparing to read file: " + file.getName(), e);
        }
        return false;
    }

    /**
     * Checks the next execution timestamps for accumulator and reporter for the given file. If any of these
     * timestamps are very close to current time, sleeps current thread for {@link #TIMESTAMP_THRESHOLD_IN_SEC} seconds
     * to avoid data corruption.
     * 
     * @param file
     *            - measurement log file to be checked if it is in use or not
     */
    static void waitBeforeReadingMeasurmentsLog(File file) {
        if (file == null) {
            throw new IllegalArgumentException("The given file should not be null.");
        }
        // Only files with readable metadata are checked for upcoming activity. Without it there is
        // no schedule to wait on, so reading goes ahead at once.
        if (isAccumulatorAndReporterMetadataAvailable(file)) {
            try {
                Path accumulatorTimestampPath = resolvePathToTimestampFile(file, ".accumulator");
                long lastAccumulationTimestamp = readTimestampMillisFromFile(accumulatorTimestampPath);

                Path reporterTimestampPath = resolvePathToTimestampFile(file, ".reporter");
                long lastReporterTimestamp = readTimestampMillisFromFile(reporterTimestampPath);
                // Timestamps are re-read on each call, so a pass after sleeping sees any update
                // written during the sleep.
                if (accumulationOrReportingWillHappenSoon(lastAccumulationTimestamp, lastReporterTimestamp)) {
                    LOG.debug(String.format("Sleeping for %d seconds. Measurements log '%s' will be very soon in use.",
                            TIMESTAMP_THRESHOLD_IN_SEC, file.getName()));
                    Thread.sleep(TimeUnit.SECONDS.toMillis(TIMESTAMP_THRESHOLD_IN_SEC));
                    // The recursion has no depth limit. It stops only once neither accumulation
                    // nor reporting falls within the next TIMESTAMP_THRESHOLD_IN_SEC seconds, or
                    // once both are already overdue.
                    waitBeforeReadingMeasurmentsLog(file);
                }
            } catch (IOException | InterruptedException e) {
                LOG.info("Error occured while preparing to read file: " + file.getName(), e);
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            LOG.warn(String.format(
                    "Will try to read file '%s' despite its invalid accumulator and/or reporter metadata",
                    file.getName()));
        }
    }

    /**
     * Checks if the input string is a valid header.
     * 
     * @param headerCandidate
     *            a string who can be a valid header.
     * @param statusMessages
     *            status messages if header validation failed
     * @return true if headerCandidate is a valid header, false otherwise.
     */
    static boolean validateCacheHeader(String headerCandidate, List<String> statusMessages) {
        Matcher matcher = getHeaderMatcher(headerCandidate);
        boolean isHeaderValid = matcher.matches();
        // A header can match the pattern and still be rejected, because the .* and \d* groups
        // allow empty values. Every empty field gets its own message instead of stopping at the
        // first.
        if (isHeaderValid) {
            String noValue = "Value for header key: '%s' is null or empty.";
            if (StringUtils.isNullOrEmpty(matcher.group("product"))) {
                statusMessages.add(String.format(noValue, "product"));
                isHeaderValid = false;
            }
            if (StringUtils.isNullOrEmpty(matcher.group("client"))) {
                statusMessages.add(String.format(noValue, "client"));
                isHeaderValid = false;
            }
            if (StringUtils.isNullOrEmpty(matcher.group("runtimeUId"))) {
                statusMessages.add(String.format(noValue, "runtimeUId"));
                isHeaderValid = false;
            }
            if (StringUtils.isNullOrEmpty(matcher.group("licenseSerialNumber"))) {
                statusMessages.add(String.format(noValue, "licenseSerialNumber"));
                isHeaderValid = false;
            }
        } else {
            String invalidHeaderMessage = String.format("Header:\n'%s'\n does not match pattern:\n'%s'\n",
                    headerCandidate, matcher.pattern().toString());
            statusMessages.add(invalidHeaderMessage);
            LOG.info(invalidHeaderMessage);
        }
        return isHeaderValid;
    }

    /**
     * Matches headerCandidate against a pattern to check if headerCandidate is a valid header string
     * 
     * @param headerCandidate
     *            a string who can be a valid header.
     * @return matcher of headerCandidate against the measurement log header pattern.
     */
    static Matcher getHeaderMatcher(String headerCandidate) {
        // cloudID and runtimeAlias are optional trailing groups. runtimeUId allows only letters,
        // digits, underscore and hyphen, and licenseSerialNumber allows only digits. Each
        // separator may be followed by at most one whitespace character.
        String regex = "\\{product:\\s?\"(?<product>.*)\",\\s?client:\\s?\"(?<client>.*)\",\\s?"
                + "runtimeUId:\\s?\"(?<runtimeUId>[\\-\\d\\w]*)\",\\s?licenseSerialNumber:\\s?\"(?<licenseSerialNumber>\\d*)\""
                + "(,\\s?cloudID:\\s?\"(?<cloudID>.*)\")?" + "(,\\s?runtimeAlias:\\s?\"(?<runtimeAlias>.*)\")?\\}";
        Pattern pattern = Pattern.compile(regex);
        // matches() is run once here for the log message. Callers run matches() again on the
        // returned matcher, which resets it and leaves the named groups usable.
        Matcher matcher = pattern.matcher(headerCandidate);
        LOG.debug(String.format("The result of matching '%s' as a valid measurement log header will be: '%s'",
                headerCandidate, matcher.matches()));
        return matcher;
    }

    private static Path resolvePathToTimestampFile(File logFile, String timestampType) {
        // For example, "a.mlog" with ".accumulator" resolves to "a.mlog.accumulator.timestamp" in
        // the same directory.
        return logFile.toPath().resolveSibling(logFile.getName() + timestampType + TaskScheduler.TIMESTAMP_FILE_EXT);
    }

    private static long readTimestampMillisFromFile(Path timestampFile) throws IOException {
        long timestamp = -1;
        if (Files.exists(timestampFile) && Files.isRegularFile(timestampFile)) {
            try (Stream<String> linesStream = Files.lines(timestampFile)) {
                Optional<String> firstLine = linesStream.findFirst();
                if (firstLine.isPresent()) {
                    // Only the first line is read and it must be an ISO-8601 instant such as
                    // "2000-01-01T00:00:00Z". Otherwise Instant.parse throws
                    // DateTimeParseException.
                    timestamp = Instant.parse(firstLine.get()).toEpochMilli();
                }
            }
        }
        return timestamp;
    }

    private static boolean accumulationOrReportingWillHappenSoon(long lastAccumulationTimestamp,
            long lastReporterTimestamp) {
        long currentTimestamp = System.currentTimeMillis();
        long deadlineTimestamp = currentTimestamp + TimeUnit.SECONDS.toMillis(TIMESTAMP_THRESHOLD_IN_SEC);
        // Periods are configured in seconds. For example, a last accumulation at 1,000,000 ms with
        // a 60 s period gives a next run at 1,060,000 ms.
        long nextAccumulationTimestamp = lastAccumulationTimestamp
                + TimeUnit.SECONDS.toMillis(Configuration.instance().getAccumulationPeriod());
        long nextReporterTimestamp = lastReporterTimestamp
                + TimeUnit.SECONDS.toMillis(Configuration.instance().getReportPeriod());
        // If a run is already overdue, its time can no longer be predicted, so waiting is skipped
        // instead of looping forever.
        if (nextAccumulationTimestamp < currentTimestamp || nextReporterTimestamp < currentTimestamp) {
            LOG.warn("Last accumulation and/or reporting timestamps seem outdated as further "
                    + "accumulation/reporting should have already happened.");
            return false;
        }
        // With the 2 s threshold, a next run less than 2000 ms away counts as soon.
        boolean nextAccumulationIsSoon = nextAccumulationTimestamp < deadlineTimestamp;
        boolean nextReportingIsSoon = nextReporterTimestamp < deadlineTimestamp;
        LOG.debug(String.format("In %dsec from now accumulation will happen: %b, reporting will happen: %b",
                TIMESTAMP_THRESHOLD_IN_SEC, nextAccumulationIsSoon, nextReportingIsSoon));
        return nextAccumulationIsSoon || nextReportingIsSoon;
    }
}
