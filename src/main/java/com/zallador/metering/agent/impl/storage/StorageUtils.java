package com.zallador.metering.agent.impl.storage;

import com.zallador.metering.agent.impl.log.JsonFileMeasurementLog;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.storage.signer.ChecksumFileSigner;
import com.zallador.metering.agent.impl.storage.signer.FileSigner;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Names and finds the measurement log files of the storage folder.
 */
public final class StorageUtils {

    private static final Logger LOG = new Logger(StorageUtils.class);

    private static final String NAME_SEPARATOR = "_";
    public static final String MEASUREMENT_LOG_EXT = ".mlog";
    private static final String PAGE_INFIX = ".page.";

    private StorageUtils() {
        // prevent instances
    }

    /**
     * A consumer whose accept may throw the checked exception E.
     */
    @FunctionalInterface
    public interface ExceptionalConsumer<T, E extends Exception> {
        void accept(T t) throws E;
    }

    /**
     * @return the log name "&lt;client&gt;_&lt;product&gt;_&lt;runtimeUID&gt;_&lt;licenseSerialNumber&gt;"
     */
    public static String computeLogName(String client, String product, String runtimeUID, String licenseSerialNumber) {
        // Example: "CUST1", "Shop", "r1", "0000123" give "CUST1_Shop_r1_0000123". A part that
        // contains "_" makes the name ambiguous, which is why getRuntimeUID rejects a UID with
        // "_".
        return String.join(NAME_SEPARATOR, client, product, runtimeUID, licenseSerialNumber);
    }

    /**
     * @return the path in dir of the log name with the given extension, or null if no valid path can be formed
     */
    public static Path computeFilePath(Path dir, String extension, String client, String product, String runtimeUID, String licenseSerialNumber) {
        if (dir == null) {
            return null;
        }
        try {
            // resolve throws InvalidPathException for a name the file system cannot hold. Callers
            // get null instead, just as for a null dir.
            return dir.resolve(computeLogName(client, product, runtimeUID, licenseSerialNumber) + extension);
        } catch (InvalidPathException e) {
            LOG.error(String.format("Unable to compute a '%s' file path in '%s'", extension, dir), e);
            return null;
        }
    }

    /**
     * @return the pages rolled over from path ("&lt;file name&gt;.page.&lt;millis&gt;"), oldest first,
     *         without their signature files; none when the folder does not exist
     */
    public static List<Path> getRolledMeasurementLogFilesFromPath(Path path) throws IOException {
        // toAbsolutePath gives even a bare file name a parent folder to list.
        Path dir = path.toAbsolutePath().getParent();
        if (!Files.isDirectory(dir)) {
            return Collections.emptyList();
        }
        // Example: "C_P_1_42.mlog" has pages such as "C_P_1_42.mlog.page.1000".
        String pagePrefix = path.getFileName() + PAGE_INFIX;
        try (Stream<Path> files = Files.list(dir)) {
            // The pages are sorted by the numeric value of the suffix, not by name, so "page.999"
            // comes before "page.1000".
            return files.filter(p -> getPageSuffix(p, pagePrefix) != null)
                    .sorted(Comparator.comparingLong(p -> Long.parseLong(getPageSuffix(p, pagePrefix))))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Finds the measurement logs that other runtimes (an earlier run or another instance) left in
     * the folder of logPath for the client, product and license serial number of measuresLog.
     *
     * @return a log for each such file, with the identity and license key of measuresLog and the
     *         runtime UID of its own file name; logPath itself is not among them
     */
    public static Set<MeasurementLog> getAdditionalMeasurementLogs(MeasurementLog measuresLog, Path logPath) throws IOException {
        Set<MeasurementLog> additionalLogs = new HashSet<>();
        Path dir = logPath.toAbsolutePath().getParent();
        if (!Files.isDirectory(dir)) {
            return additionalLogs;
        }
        // Example: the prefix "CUST1_Shop_" and the suffix "_0000123.mlog" match
        // "CUST1_Shop_r2_0000123.mlog" and give runtime UID "r2".
        String prefix = measuresLog.getClient() + NAME_SEPARATOR + measuresLog.getProduct() + NAME_SEPARATOR;
        String suffix = NAME_SEPARATOR + measuresLog.getLisenceSerialNumber() + MEASUREMENT_LOG_EXT;

        List<Path> logFiles;
        try (Stream<Path> files = Files.list(dir)) {
            // logPath is excluded by file name only. Folders and names of any other form are
            // dropped.
            logFiles = files.filter(p -> !p.getFileName().equals(logPath.getFileName()) && Files.isRegularFile(p)
                    && getRuntimeUID(p, prefix, suffix) != null).collect(Collectors.toList());
        }

        FileSigner signer;
        try {
            // One signer is shared by all the logs found. A missing SHA-256 digest surfaces as
            // IOException, the only checked exception this method declares.
            signer = new ChecksumFileSigner();
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IOException("The signer of the additional measurement logs cannot be initialized", e);
        }
        for (Path logFile : logFiles) {
            LOG.info("Found an additional measurement log: " + logFile);
            // Apart from the runtime UID taken from its file name, each log takes its identity and
            // license key from measuresLog.
            additionalLogs.add(JsonFileMeasurementLog.builder()
                    .withLogFile(new RobustTextFile(logFile, signer))
                    .withProduct(measuresLog.getProduct())
                    .withClient(measuresLog.getClient())
                    .withRuntimeUID(getRuntimeUID(logFile, prefix, suffix))
                    .withLicenseSerialNumber(measuresLog.getLisenceSerialNumber())
                    .withLicenseKey(measuresLog.getLicenseKey())
                    .withCloudID(measuresLog.getCloudID())
                    .withRuntimeAlias(measuresLog.getRuntimeAlias())
                    .build());
        }
        return additionalLogs;
    }

    // The digits after the page prefix, or null if the file is not such a page
    private static String getPageSuffix(Path file, String pagePrefix) {
        String name = file.getFileName().toString();
        if (!name.startsWith(pagePrefix)) {
            return null;
        }
        String suffix = name.substring(pagePrefix.length());
        // Requiring only digits drops an empty suffix and any longer name built on a page name.
        return suffix.matches("\\d+") ? suffix : null;
    }

    // The runtime UID between prefix and suffix of the file name, or null if the name is not of that form
    private static String getRuntimeUID(Path file, String prefix, String suffix) {
        String name = file.getFileName().toString();
        // The length check keeps the UID non-empty. Page files fail endsWith because they end in
        // digits, not ".mlog".
        if (name.length() <= prefix.length() + suffix.length() || !name.startsWith(prefix) || !name.endsWith(suffix)) {
            return null;
        }
        String runtimeUID = name.substring(prefix.length(), name.length() - suffix.length());
        // Example: "CUST1_Shop_x_r2_0000123.mlog" yields "x_r2", which is rejected, since that
        // file could belong to product "Shop_x".
        return runtimeUID.contains(NAME_SEPARATOR) ? null : runtimeUID;
    }
}
