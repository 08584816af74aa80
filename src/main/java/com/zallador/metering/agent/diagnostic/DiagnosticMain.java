package com.zallador.metering.agent.diagnostic;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.config.MeteringConfiguration;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Main class for running diagnostic from command line.
 *
 * <p>
 * There are two ways to run diagnostic tool through command line:
 * <ul>
 * <li>java {@link DiagnosticMain} outputFilePath=&lt;e.g., &#092;DIRECTORY&#092;other-diagnostic-file.txt&gt; licenseKeyPath=&lt;e.g., &#092;DIRECTORY&#092;license.xml&gt;.
 * <li>java {@link DiagnosticMain} licenseKeyPath=&lt;e.g., C:&#092;DIRECTORY&#092;license.xml&gt; (similar to a previous, but outputFilePath will be set to a default value - current timestamp + "diagnostic.txt").
 * </ul>
 * </p>
 *
 * <p>
 * If no <i>outputFilePath</i> is passed, a default value is used. If no <i>licenseKeyPath</i> is passed,
 * the dry run diagnostic is skipped.
 * </p>
 *
 * <p>
 * If user has passed <i>outputFilePath</i> argument which is not valid file location, diagnostic will throw {@link IllegalArgumentException}
 * and will not proceed. Same applies if user has passed <i>licenseKeyPath</i> with a wrong path for provided license.
 * </p>
 *
 * <p>
 * Diagnostic arguments format is <i>key=value</i>, and a valid key values are: <i>outputFilePath</i> and <i>licenseKeyPath</i>, constants of which can be found
 * as a private constants in this class. Other arguments will be ignored, argument which doesn't follow format will throw {@link IllegalArgumentException}.
 * </p>
 *
 * <p>
 * After the diagnostic process ends, the diagnostic output with the overall status (SUCCESS or FAILURE)
 * will be written to the output file.
 * </p>
 *
 */
public class DiagnosticMain {

    private static final Logger LOG = new Logger(DiagnosticMain.class);

    private static final String DIAGNOSTIC_FILE_NAME_MAIN_PART = "diagnostic";
    private static final String DIAGNOSTIC_FILE_EXTENSION = ".txt";
    private static final String ARGS_DELIMITER = "=";

    private static final String OUTPUT_FILE_PATH_KEY = "outputFilePath";
    private static final String LICENSE_KEY_PATH_KEY = "licenseKeyPath";

    /**
     * Main method for command line usage.
     *
     * @param args command line arguments in format "outputFilePath=<value>" and / or "licenseKeyPath=<value>".
     * @throws IOException exception occurred during writing to provided file.
     */
    public static void main(String[] args) throws IOException {
        // The caller's log level is saved so the finally block can restore it, or clear it if it
        // was unset, after forcing INFO for the run.
        String currentLogLevel = System.getProperty(MeteringConfiguration.PROP_LOG_LEVEL);
        System.setProperty(MeteringConfiguration.PROP_LOG_LEVEL, Logger.INFO_LEVEL);
        // Reload so the forced INFO level takes effect; the finally block reloads again after
        // restoring the level.
        Configuration.instance().reload();

        LOG.info("Start diagnostic with arguments: " + Arrays.toString(args));
        Map<String, String> arguments = formatInputArguments(args);
        String outputFile;
        String passedOutputFile = arguments.get(OUTPUT_FILE_PATH_KEY);
        if (!StringUtils.isNullOrEmpty(passedOutputFile)) {
            LOG.info(String.format("Check if given outputFilePath '%s' is valid.", passedOutputFile));
            // The output file need not exist yet, only end with .txt; the license file must exist
            // and end with .xml.
            boolean isValidFile = isProperFileWithExtension(passedOutputFile, DIAGNOSTIC_FILE_EXTENSION, false);
            if (!isValidFile) {
                throw new IllegalArgumentException("Given outputFilePath value is invalid. It should be .txt file.");
            }
            outputFile = passedOutputFile;
        } else {
            outputFile = getDefaultDiagnosticFileName();
        }
        // Relative paths resolve against the working directory, e.g. a default
        // "2024-01-02_03-04-05_diagnostic.txt" lands there.
        Path outputFilePath = Paths.get(outputFile).toAbsolutePath();
        LOG.info("Diagnostic output file path is " + outputFilePath.toString());

        String licenseKeyPath = null;
        String passedLicenseKey = arguments.get(LICENSE_KEY_PATH_KEY);
        if (!StringUtils.isNullOrEmpty(passedLicenseKey)) {
            LOG.info(String.format("Check if given licenseKeyPath '%s' is valid.", passedLicenseKey));
            boolean isValidFile = isProperFileWithExtension(passedLicenseKey, ".xml", true);
            if (!isValidFile) {
                throw new IllegalArgumentException("Given licenseKeyPath value is invalid. It should be existing .xml file.");
            }
            licenseKeyPath = passedLicenseKey;
        }
        LOG.info("License key file path is " + licenseKeyPath);

        try {
            performDiagnostic(outputFilePath, licenseKeyPath);
        } catch (IOException e) {
            LOG.debug("Error while writing diagnostic occured.", e);
            throw e;
        } finally {
            if (currentLogLevel != null) {
                System.setProperty(MeteringConfiguration.PROP_LOG_LEVEL, currentLogLevel);
            } else {
                System.clearProperty(MeteringConfiguration.PROP_LOG_LEVEL);
            }
            Configuration.instance().reload();
        }
    }

    private static void performDiagnostic(Path outputFilePath, String licenseKeyPath) throws IOException {
        boolean overallStatus = true;
        try (BufferedWriter writer = Files.newBufferedWriter(outputFilePath)) {
            writer.write("Entering diagnostic tool.");
            writer.write("\n");

            DiagnosticStatus agentVersionStatus = Diagnoser.checkAgentVersion();
            LOG.info("Agent version check: " + agentVersionStatus);
            writer.write(agentVersionStatus.toString());
            writer.write("\n");

            DiagnosticStatus serverConnectivityStatus = Diagnoser.checkConnectivityToMeteringServer();
            LOG.info("Server connectivity: " + serverConnectivityStatus);
            writer.write(serverConnectivityStatus.toString());
            writer.write("\n");

            // The agent version result is written but never affects the overall status, which
            // starts from server connectivity.
            overallStatus = serverConnectivityStatus.getStatus();

            DiagnosticStatus configurationStatus = Diagnoser.checkAgentConfiguration();
            LOG.info("Configuration: " + configurationStatus);
            writer.write(configurationStatus.toString());
            writer.write("\n");

            overallStatus = overallStatus && configurationStatus.getStatus();

            DiagnosticStatus fileCache = Diagnoser.checkMeasurementLogFiles();
            LOG.info("File cache: " + fileCache);
            writer.write(fileCache.toString());
            writer.write("\n");

            overallStatus = overallStatus && fileCache.getStatus();

            // The dry run only runs, and only counts toward the overall status, when a license
            // path was given.
            if (licenseKeyPath != null) {
                DiagnosticStatus dryRun = Diagnoser.dryRunCheck(licenseKeyPath);
                LOG.info("Dry run: " + dryRun);
                writer.write(dryRun.toString());
                writer.write("\n");

                overallStatus = overallStatus && dryRun.getStatus();
            }

            String status = overallStatus ? "SUCCESS" : "FAILURE";
            String finishMessage = "Finish diagnostic with overall status: " + status;
            LOG.info(finishMessage);
            writer.write(finishMessage);
        }
    }

    private static boolean isProperFileWithExtension(String path, String expectedExtension, boolean shouldExists) {
        LOG.info(String.format("Check if file is valid with parameter should exist: '%b'", shouldExists));

        File file = new File(path);
        boolean hasExpectedExtension = file.getName().endsWith(expectedExtension);

        boolean isValid;
        if (shouldExists) {
            boolean isFile = file.isFile();
            LOG.info(String.format("Path '%s' isFile: %b, has extension '%s': %b", path, isFile, expectedExtension, hasExpectedExtension));
            isValid = isFile && hasExpectedExtension;
        } else {
            LOG.info(String.format("Path '%s' has extension '%s': '%b'", path, expectedExtension, hasExpectedExtension));
            isValid = hasExpectedExtension;
        }

        LOG.info(String.format("File is valid: '%b'", isValid));
        return isValid;
    }

    private static Map<String, String> formatInputArguments(String[] args) {
        Map<String, String> argumentMap = new HashMap<>(args.length);
        for (String argument : args) {
            // A value containing "=" splits into more than two parts and is rejected, as is "key="
            // with nothing after it. A repeated key keeps its last value.
            String[] pair = argument.split(ARGS_DELIMITER);
            if (pair.length != 2) {
                throw new IllegalArgumentException("Input arguments must be in format: key=value. Illegal input argument: " + argument);
            }

            argumentMap.put(pair[0], pair[1]);
        }
        return argumentMap;
    }

    private static String getDefaultDiagnosticFileName() {
        // The colon-free pattern keeps the default name valid on Windows.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'_'HH-mm-ss", Locale.ROOT);
        String timestampPrefix = ZonedDateTime.now().format(formatter);
        return String.format("%s_%s%s", timestampPrefix, DIAGNOSTIC_FILE_NAME_MAIN_PART, DIAGNOSTIC_FILE_EXTENSION);
    }
}
