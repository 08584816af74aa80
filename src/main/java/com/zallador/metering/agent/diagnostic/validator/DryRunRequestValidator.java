/*
 * Runs a dry-run report to the configured metering server, using the given license. The license is
 * parsed first. A header is then taken from a matching cache file in the current storage
 * directory, or built from the license if none is found. That header and the SHA-256 hash of the
 * license key go into a temporary measurement log under the working directory. A Reporter sends
 * the log and throws on failure. The temporary files are then deleted. All helpers append to one
 * shared message list, which is returned in a DRY_RUN status.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.MeasurementException;
import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.Reporter;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.SSLManager;
import com.zallador.metering.agent.impl.license.LicenseDataExtractor;
import com.zallador.metering.agent.impl.log.JsonFileMeasurementLog;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.storage.RobustFile;
import com.zallador.metering.agent.impl.storage.RobustTextFile;
import com.zallador.metering.agent.impl.storage.StorageUtils;
import com.zallador.metering.agent.impl.storage.signer.NoopFileSigner;
import com.zallador.metering.agent.impl.util.HashUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DryRunRequestValidator implements Validator {

    private static final Logger LOG = new Logger(DryRunRequestValidator.class);

    private static final String TEMP_STORAGE_DIR = "tempDiagnosticStorage";
    private static final String TEMP_CACHE_FILE = "diagnosticCache.mlog";
    /**
     * This fixed runtime UID is used only when no usable header is found in the cache.
     */
    private static final String DIAGNOSTIC_RUNTIME_ID = "1234Diagnostic";

    /**
     * This value is handed unchanged to LicenseDataExtractor; if it is null or empty, no request
     * is attempted.
     */
    private String licenseFileInfo;

    public DryRunRequestValidator(String licenseFileInfo) {
        this.licenseFileInfo = licenseFileInfo;
    }

    @Override
    public DiagnosticStatus validate() {
        return dryRunCheck(licenseFileInfo);
    }

    private DiagnosticStatus dryRunCheck(String licenseFileInfo) {
        LOG.info("Start dry run check.");
        // This stays false unless sendDiagnosticDryRunRequest returns true, so every early exit or
        // caught exception reports failure.
        boolean successfulDryRun = false;
        List<String> statusMessages = new ArrayList<>();

        // validate license key file is provided
        if (StringUtils.isNullOrEmpty(licenseFileInfo)) {
            statusMessages.add("Given license file info is null or empty.");
        } else {
            // validate info about metering URL is provided
            URL serverUrl = Configuration.instance().getServerUrl();
            // Only null is tested here; a configured URL is used as it is, without the pattern
            // check.
            if (serverUrl == null) {
                statusMessages.add("Server url is 'null' or empty.");
            } else {
                statusMessages.add(String.format("Start dry run check with server url: '%s'.", serverUrl));

                // temp diagnostic log
                Path tempCacheFilePath = Paths.get(System.getProperty("user.dir"), TEMP_STORAGE_DIR, TEMP_CACHE_FILE);
                String diagnosticFileMessage = String.format("Using temporary diagnostic cache file with path: '%s'", tempCacheFilePath);
                LOG.info(diagnosticFileMessage);
                statusMessages.add(diagnosticFileMessage);

                // get main result
                try {
                    // The helper catches Exception around the log file and the report itself. So
                    // exceptions that reach these catches come from the earlier steps: license
                    // parsing and the cache header lookup.
                    successfulDryRun = sendDiagnosticDryRunRequest(licenseFileInfo, tempCacheFilePath, serverUrl, statusMessages);
                } catch (RuntimeException e) {
                    LOG.info("Error occured while sending request to server", e);
                    statusMessages.add(String.format("Connection to server with url '%s' not established. Error message: '%s'", serverUrl.toString(), e.getMessage()));
                } catch (MeasurementException e) {
                    String message = String.format("Given license key file '%s' cannot be parsed.", licenseFileInfo);
                    LOG.info(message, e);
                    statusMessages.add(String.format("%s Error message: '%s'", message, e.getMessage()));
                }

                // clear diagnostic assets
                removeLogPagesAndTheirParentDir(tempCacheFilePath);
            }
        }

        // This closing message is added on every path, including the early null or empty checks.
        statusMessages.add(String.format("Dry run check finished with success: '%b'", successfulDryRun));
        LOG.info("End dry run check.");
        return new DiagnosticStatus(DiagnosticType.DRY_RUN, successfulDryRun, statusMessages);
    }

    /**
     * Returns true only if the reporter finished without throwing. License parsing errors escape
     * as MeasurementException; errors after the log file is opened become messages and a false
     * result.
     */
    private boolean sendDiagnosticDryRunRequest(String licenseFileInfo, Path logFilePath, URL serverUrl, List<String> statusMessages) throws MeasurementException {
        boolean successfulDryRun = false;
        // read provided license
        LicenseDataExtractor licenseProvider = new LicenseDataExtractor(licenseFileInfo);
        statusMessages.add(String.format("Given license key has price unit: '%s'", licenseProvider.getPriceUnit()));
        // An empty map here means no usable cached header was found.
        Map<String, String> headerProperties = parseExistingHeaderFromCache(licenseProvider.getSerialNumber(), licenseProvider.getProductCode(), statusMessages);

        // constructed header from license in case not valid header was found in cache
        if (headerProperties.isEmpty()) {
            headerProperties = createHeaderFromLicense(licenseProvider);
            statusMessages.add(String.format("Valid header for given license not found. Using constructed diagnostic header '%s'.", headerProperties));
        }

        Configuration config = Configuration.instance();
        String cloudID = config.getCloudID();

        // try-with-resources closes the temporary log before either catch block runs.
        // NoopFileSigner is used for this file.
        try (RobustFile<? extends Writer> logFile = new RobustTextFile(logFilePath, new NoopFileSigner())) {
            // hash license key
            String hashedLicenseKey = HashUtils.hashStringWithSha256(licenseProvider.getLicenseKey());

            MeasurementLog log = JsonFileMeasurementLog.builder()
                    .withLogFile(logFile)
                    .withProduct(headerProperties.get(MeasurementLog.PRODUCT_KEY))
                    .withClient(headerProperties.get(MeasurementLog.CLIENT_KEY))
                    .withRuntimeUID(headerProperties.get(MeasurementLog.RUNTIME_UID_KEY))
                    .withLicenseSerialNumber(headerProperties.get(MeasurementLog.LICENSE_SERIAL_NUMBER_KEY))
                    .withLicenseKey(hashedLicenseKey)
                    .withCloudID(cloudID)
                    .build();

            // run reporter with dry run
            SSLManager sslManager = new SSLManager(config);
            Proxy proxy = config.getProxy();
            int connectTimeout = config.getServerConnectTimeout();
            int readTimeout = config.getServerReadTimeout();
            int writeChunckSize = config.getServerWriteChunkSize();
            HttpRequestFactory httpClient = new HttpRequestFactory(sslManager, proxy, connectTimeout, readTimeout, writeChunckSize);
            Reporter reporter = new Reporter(log, httpClient, serverUrl, true);

            // main functionality
            reporter.reportAndThrowException();
            // This line is reached only if reportAndThrowException returned normally.
            successfulDryRun = true;
        } catch (NoSuchAlgorithmException e) {
            LOG.info("There is an issue with processing the License Key.");
            statusMessages.add("Error occured while processing given license key file.");
        } catch (Exception e) {
            LOG.info("There is an issue with creating diagnostic cache for dry run.", e);
            statusMessages.add(String.format("Error occured while creating diagnostic dry run request. Error message '%s'", e.getMessage()));
        }

        return successfulDryRun;
    }

    private Map<String, String> createHeaderFromLicense(LicenseDataExtractor licenseProvider) {
        LOG.info("Create header from given license.");
        Map<String, String> headerMap = new HashMap<>();

        headerMap.put(MeasurementLog.PRODUCT_KEY, licenseProvider.getProductCode());
        headerMap.put(MeasurementLog.CLIENT_KEY, licenseProvider.getCustomerID());
        headerMap.put(MeasurementLog.LICENSE_SERIAL_NUMBER_KEY, licenseProvider.getSerialNumber());
        headerMap.put(MeasurementLog.RUNTIME_UID_KEY, DIAGNOSTIC_RUNTIME_ID);

        return headerMap;
    }

    /**
     * Returns an empty map when the serial number or product code is null, the storage directory
     * is missing, no file name matches, or the chosen file has no valid header. The caller then
     * falls back to the license-built header.
     */
    private Map<String, String> parseExistingHeaderFromCache(String serialNumber, String productCode, List<String> statusMessages) {
        Map<String, String> parsedHeader = new HashMap<>();

        if (serialNumber == null) {
            String message = "Serial number of given license is null.";
            LOG.info(message);
            statusMessages.add(message);
            return parsedHeader;
        }
        if (productCode == null) {
            String message = "Product code of given license is null.";
            LOG.info(message);
            statusMessages.add(message);
            return parsedHeader;
        }

        // search cache file with given license key
        Path storage = Configuration.instance().getCurrentStorage();
        File storageDir = storage.toFile();
        if (!storageDir.exists()) {
            LOG.info(String.format("Storage directory '%s' does not exists.", storage));
        } else {
            File[] logFiles = MeasurementLogUtils.getMlogFiles(storageDir);
            // A file is kept when its name, with the extension removed, ends with the serial
            // number.
            List<File> supportedFiles = Arrays.asList(logFiles).stream()
                    .filter(f -> cacheFileHasSupportedSerialNumber(f.getName(), serialNumber))
                    .collect(Collectors.toList());

            File foundCacheFile = null;
            // Selection rule: a single match is used directly. With several matches, the first
            // whose second underscore segment equals the product code is used, or failing that the
            // first match. With no matches no file is read.
            if (supportedFiles.size() == 1) {
                foundCacheFile = supportedFiles.get(0);
                LOG.info(String.format("Found cache file with name '%s' for given serial number.", foundCacheFile.getName()));
            } else if (supportedFiles.size() > 1){
                LOG.info(String.format("Found more than one cache files with the same serial number '%s'.", supportedFiles));
                // find the file with fully supported name
                for (File file : supportedFiles) {
                    if (cacheFileHasSupportedName(file.getName(), serialNumber, productCode)) {
                        foundCacheFile = file;
                        LOG.info(String.format("Found cache file with name '%s' for given serial number and product code.", foundCacheFile.getName()));
                        break;
                    }
                }
                if (foundCacheFile == null) {
                    foundCacheFile = supportedFiles.get(0);
                    LOG.info(String.format("Cache file with product code '%s' not found. Using file '%s' with given serial number.", productCode, foundCacheFile.getName()));
                }
            }

            // parse valid header
            if (foundCacheFile != null) {
                statusMessages.add(String.format("Found cache file '%s' for given license key.", foundCacheFile.getAbsolutePath()));
                // If the chosen file's header is invalid, this returns an empty map and no "found"
                // message is added.
                parsedHeader = getValidHeaderWithSerialNumberFromFile(foundCacheFile);

                if (!parsedHeader.isEmpty()) {
                    statusMessages.add(String.format("Found valid header for given license key '%s'", parsedHeader));
                }
            }

        }

        return parsedHeader;
    }

    /**
     * Rolled data pages are deleted in parallel, and each failure is logged on its own. The main
     * file goes next, then the parent directory. Files.deleteIfExists throws if the directory is
     * still not empty, and the outer catch logs that.
     */
    private void removeLogPagesAndTheirParentDir(Path path) {
        if (path != null) {
            try {
                RobustFile<? extends Writer> logFile = new RobustTextFile(path, new NoopFileSigner());
                // delete all data pages
                logFile.getRolledFiles().parallelStream()
                        .forEach((rf) -> {
                            try {
                                rf.delete();
                            } catch (IOException ioException) {
                                LOG.warn(String.format("File with path: '%s' cannot be deleted.", path), ioException);
                            }
                        });
                // delete the log file
                logFile.delete();
                // delete its parent
                Files.deleteIfExists(path.getParent());
            } catch (Exception e) {
                LOG.warn(String.format("File with path: '%s', its rolled files and parent cannot be deleted.", path), e);
            }
        } else {
            LOG.info("The input path is null. No deletion will be performed");
        }
    }

    /**
     * The name, with the extension removed, is split on underscores and needs at least three
     * parts. The product code must equal the second part and the serial number the last. For
     * example "a_PROD_SN42" gives ["a","PROD","SN42"] and matches product PROD with serial SN42,
     * while "PROD_SN42" has only two parts and returns false.
     */
    private boolean cacheFileHasSupportedName(String fileName, String serialNumber, String productCode) {
        if (serialNumber == null || productCode == null) {
            return false;
        } else {
            // remove file extension
            String fileNameWithoutExt = fileName.replaceFirst(StorageUtils.MEASUREMENT_LOG_EXT, "");

            String[] splittedFileName = fileNameWithoutExt.split(String.valueOf('_'));
            if (splittedFileName.length > 2) {
                boolean hasTheSameProductCode = productCode.equals(splittedFileName[1]);
                boolean hasTheSameSerialNumber = serialNumber.equals(splittedFileName[splittedFileName.length-1]);
                return hasTheSameProductCode && hasTheSameSerialNumber;
            } else {
                return false;
            }
        }
    }

    private boolean cacheFileHasSupportedSerialNumber(String fileName, String serialNumber) {
        if (serialNumber == null) {
            return false;
        } else {
            //remove file extension
            String fileNameWithoutExt = fileName.replaceFirst(StorageUtils.MEASUREMENT_LOG_EXT, "");
            // This is a plain suffix test, so serial "42" also matches a name ending in "SN42".
            return fileNameWithoutExt.endsWith(serialNumber);
        }
    }

    private Map<String, String> getValidHeaderWithSerialNumberFromFile(File file) {
        Map<String, String> parsedHeader = new HashMap<>();

        MeasurementLogUtils.waitBeforeReadingMeasurmentsLog(file);
        try (Stream<String> linesStream = Files.lines(file.toPath())) {
            // Only the first line is treated as the header; an empty file yields an empty string,
            // which is passed to validation.
            String header = linesStream.findFirst().orElse("");
            // The throwaway list takes the validation messages, so they do not reach the status
            // output.
            boolean foundValidHeader = MeasurementLogUtils.validateCacheHeader(header, new ArrayList<>());

            if (foundValidHeader) {
                // The four header values are read from the named groups of the matcher built for
                // the same header line that just passed validation.
                Matcher matcher = MeasurementLogUtils.getHeaderMatcher(header);
                // put header properties
                parsedHeader.put(MeasurementLog.PRODUCT_KEY, matcher.group("product"));
                parsedHeader.put(MeasurementLog.CLIENT_KEY, matcher.group("client"));
                parsedHeader.put(MeasurementLog.RUNTIME_UID_KEY, matcher.group("runtimeUId"));
                parsedHeader.put(MeasurementLog.LICENSE_SERIAL_NUMBER_KEY, matcher.group("licenseSerialNumber"));
                LOG.info(String.format("Found valid header: '%s'", parsedHeader));
            }
        } catch (IOException e) {
            LOG.info(String.format("Error while reading file: '%s'", file.getName()), e);
        }

        return parsedHeader;
    }

}
