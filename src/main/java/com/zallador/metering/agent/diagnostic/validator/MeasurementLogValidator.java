/*
 * Produces one MEASUREMENT_LOG diagnostic status for the configured current storage directory. It
 * lists the directory's measurement log files through MeasurementLogUtils.getMlogFiles and runs a
 * MeasurementLogValidatorTask for each one in a parallel stream. The task results are combined
 * with logical AND, and their trace messages are appended after this validator's own messages. A
 * missing directory or an empty listing produces a failed status without running any task.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.storage.StorageUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Validate measurement log files.
 * <ul>
 * <li>try to find at least one file
 * <li>start a new task to check every file
 * </ul>
 */
public class MeasurementLogValidator implements Validator {

    private static final Logger LOG = new Logger(MeasurementLogValidator.class);

    @Override
    public DiagnosticStatus validate() {
        return checkMeasurementLogFiles();
    }

    private DiagnosticStatus checkMeasurementLogFiles() {
        // The flag starts true so that the AND over task results turns false only when some check
        // fails. The two early-failure branches set it to false directly.
        boolean areValidLogFile = true;
        Path storage = Configuration.instance().getCurrentStorage();
        File storageDir = storage.toFile();

        LOG.info(String.format("Start validating measurement log files in directory: '%s'.", storage));
        List<String> statusMessages = new ArrayList<>();
        statusMessages.add(String.format("Checking storage directory with path: '%s'", storage));
        // A path that exists but is not a directory counts as a missing storage directory.
        if (!storageDir.isDirectory()) {
            String message = String.format("Storage directory '%s' does not exists.", storage);
            statusMessages.add(message);
            LOG.info(message);
            areValidLogFile = false;

        } else {
            statusMessages.add(String.format("Validating measurement log files in storage directory: '%s'.", storage));
            File[] logFiles = MeasurementLogUtils.getMlogFiles(storageDir);

            LOG.info(String.format("'%d' measurement log files found for validating: \n%s\n", logFiles.length,
                    Arrays.toString(logFiles)));
            // An empty listing counts as a failure rather than a vacuous success, so a storage
            // directory that holds no logs fails the diagnostic.
            if (logFiles.length == 0) {
                statusMessages.add(String.format("%s files not found in directory '%s'.", StorageUtils.MEASUREMENT_LOG_EXT, storage));
                areValidLogFile = false;
            } else {
                List<DiagnosticStatus> results = startCheckFileTasks(logFiles);
                for (DiagnosticStatus diagnosticStatus : results) {
                    // Once the flag is false it stays false, but every status is still visited so
                    // that all trace messages are appended in list order.
                    areValidLogFile = areValidLogFile && diagnosticStatus.getStatus();
                    statusMessages.addAll(diagnosticStatus.getTraceMessages());
                }
            }
        }
        statusMessages.add(String.format("Checking measurement log files finished with success: '%b'", areValidLogFile));
        LOG.info("End validating measurement log files with status " + areValidLogFile);
        return new DiagnosticStatus(DiagnosticType.MEASUREMENT_LOG, areValidLogFile, statusMessages);
    }

    private List<DiagnosticStatus> startCheckFileTasks(File[] logFiles) {
        // Each task's call runs synchronously on a parallel-stream worker. Collect keeps the
        // encounter order of logFiles, so results and messages follow the listing order even
        // though execution order varies.
        return Arrays.asList(logFiles).parallelStream().map(f -> new MeasurementLogValidatorTask(f)).map(t -> t.call())
                .collect(Collectors.toList());
    }
}
