package com.zallador.metering.agent;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.Reporter;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.impl.http.SSLManager;
import com.zallador.metering.agent.impl.license.LicenseDataExtractor;
import com.zallador.metering.agent.impl.log.JsonInMemoryMeasurementLog;
import com.zallador.metering.agent.impl.log.MeasurementLog;
import com.zallador.metering.agent.impl.util.HashUtils;
import com.zallador.metering.agent.impl.util.MapUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Submits only the measurements to the server.
 */
public class UsageMeasurementSubmitter {

    private MeasurementLog measuresLog;
    private static final Logger LOG = new Logger(UsageMeasurementSubmitter.class);

    /**
     * Validates the product and license up front and fails fast with MeasurementException, so an
     * instance always holds a ready measurement log.
     */
    public UsageMeasurementSubmitter(String product, String licenseFileInfo) throws MeasurementException {

        if (StringUtils.isNullOrEmpty(product)) {
            throw new MeasurementException("Value of 'product' is null or empty");
        }

        if (StringUtils.isNullOrEmpty(licenseFileInfo)) {
            throw new MeasurementException("Value of 'licenseFileInfo' is null or empty");
        }

        LicenseDataExtractor licenseProvider = new LicenseDataExtractor(licenseFileInfo);

        String customerId = licenseProvider.getCustomerID();
        if (StringUtils.isNullOrEmpty(customerId)) {
            throw new MeasurementException("The given license does not contain CustomerID");
        } 

        String licenseSerialNumber = licenseProvider.getSerialNumber();
        if (StringUtils.isNullOrEmpty(licenseSerialNumber)) {
            throw new MeasurementException("The given license does not contain SerialNumber");
        } 

        String licenseKey = licenseProvider.getLicenseKey();
        if (StringUtils.isNullOrEmpty(licenseKey)) {
            throw new MeasurementException("The given license does not contain LicenseKey");
        } 

        try {
            // Only the SHA-256 hash of the license key is passed to the measurement log, never the
            // raw key.
            licenseKey = HashUtils.hashStringWithSha256(licenseKey);
        } catch (NoSuchAlgorithmException e) {
            throw new MeasurementException("There is an issue with processing LicenseKey.", e);
        }

        Configuration config = Configuration.instance();
        String instanceId = config.getInstanceIdentifier();
        // The runtime UID sent with measurements is the decimal string of the instance
        // identifier's String.hashCode(), which can be negative, e.g. "-1234".
        int instanceIdHash = instanceId.hashCode();
        LOG.info(String.format("Initializing batched usage measurement for product '%s', for customer ID '%s' "
                        + "with instance ID '%s' and instance ID hash '%s'", product, customerId, instanceId,
                instanceIdHash));
        String runtimeUID = Integer.toString(instanceIdHash);
        String cloudID = config.getCloudID();
        String runtimeAlias = config.getRuntimeAlias();
        try {
            // Any IOException from building the log is wrapped, so callers only ever see
            // MeasurementException from this constructor.
            measuresLog = JsonInMemoryMeasurementLog.builder()
                .withProduct(product)
                .withClient(customerId)
                .withRuntimeUID(runtimeUID)
                .withLicenseSerialNumber(licenseSerialNumber)
                .withLicenseKey(licenseKey)
                .withCloudID(cloudID)
                .withRuntimeAlias(runtimeAlias)
                .build();
        } catch (IOException e) {
            throw new MeasurementException("There is an issue while initializing the measurement log", e);
        }
    }

    /**
     * Send the measurements for a particular {@code tenant} to the metering server.
     *
     * @param tenant the tenant the {@code measures} belong to
     * @param measures the map of measurements per measure name
     * @param fromMillis the timestamp in milliseconds for the beginning of the measurement interval included in this batch
     * @param toMillis the timestamp in milliseconds for the end of the measurement interval included in this batch
     * @throws MeasurementException if there is an issue while sending the measurements to the server
     */
    public void sendCollectedMeasurements(String tenant,
                                          Map<String, Long> measures,
                                          long fromMillis,
                                          long toMillis) throws MeasurementException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending batch of measurements");
        }

        if (StringUtils.isNullOrEmpty(tenant)) {
            throw new MeasurementException("Value of 'tenant' is null or empty");
        }

        if (measures == null || measures.isEmpty()) {
            throw new MeasurementException("Value of 'measures' is null or empty");
        }

        // Both bounds must be non-negative and fromMillis strictly below toMillis; an empty
        // interval such as 1000 to 1000 is rejected.
        if (fromMillis < 0) {
            throw new MeasurementException("Value of 'fromMillis' should be positive");
        }

        if (toMillis < 0) {
            throw new MeasurementException("Value of 'toMillis' should be positive");
        }

        if (fromMillis >= toMillis) {
            throw new MeasurementException("Value of 'toMillis' should be higher than 'fromMillis'");
        }

        // Wraps the single tenant's measures in a one-entry map so both overloads share the same
        // logging and reporting path.
        Map<String, Map<String, Long>> tenantMeasures = new HashMap<>();
        tenantMeasures.put(tenant, measures);

        sendCollectedMeasurements(tenantMeasures, fromMillis, toMillis);
    }

    /**
     * Send the measurements for some tenants to the metering server.
     *
     * @param tenantMeasures the map containing measurements per tenant
     * @param fromMillis the timestamp in milliseconds for the beginning of the measurement interval included in this batch
     * @param toMillis the timestamp in milliseconds for the end of the measurement interval included in this batch
     * @throws MeasurementException if there is an issue while sending the measurements to the server
     */
    public void sendCollectedMeasurements(Map<String, Map<String, Long>> tenantMeasures,
                                          long fromMillis,
                                          long toMillis) throws MeasurementException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending batch of measurements");
        }

        if (tenantMeasures == null || tenantMeasures.isEmpty()) {
            throw new MeasurementException("Value of 'tenantMeasures' is null or empty");
        }

        if (fromMillis < 0) {
            throw new MeasurementException("Value of 'fromMillis' should be positive");
        }

        if (toMillis < 0) {
            throw new MeasurementException("Value of 'toMillis' should be positive");
        }

        if (fromMillis >= toMillis) {
            throw new MeasurementException("Value of 'toMillis' should be higher than 'fromMillis'");
        }

        // The deep copy is what gets logged, so later changes to the caller's maps do not alter
        // the batch being sent.
        Map<String, Map<String, Long>> tenantMeasuresCopy = MapUtils.deepCopy(tenantMeasures);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending usage measurements for tenants: " + tenantMeasuresCopy.keySet());
        }
        // Logging comes before reporting: the reporter reads from measuresLog, so a batch that was
        // never logged would not be sent.
        measuresLog.log(tenantMeasuresCopy, fromMillis, toMillis, Configuration.instance().getMaxLogSize());

        reportMeasuresLog();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Sent usage measurements for tenants: " + tenantMeasuresCopy.keySet());
        }
    }

    /**
     * Builds a fresh HTTP factory and reporter on each call from the current Configuration, so
     * configuration reloads take effect on the next batch.
     */
    private void reportMeasuresLog() throws MeasurementException {
        Configuration config = Configuration.instance();
        SSLManager ssl = new SSLManager(config);

        Proxy proxy = config.getProxy();
        int connectTimeout = config.getServerConnectTimeout();
        int readTimeout = config.getServerReadTimeout();
        int writeChunck = config.getServerWriteChunkSize();

        HttpRequestFactory http = new HttpRequestFactory(ssl, proxy, connectTimeout, readTimeout, writeChunck);

        URL serverUrl = config.getServerUrl();
        Reporter reporter = new Reporter(measuresLog, http, serverUrl, true);

        try {
            // Unlike a silent report, IO failures propagate here and are rethrown as
            // MeasurementException to the caller of sendCollectedMeasurements.
            reporter.reportAndThrowException();
        } catch (IOException e) {
            throw new MeasurementException("There was an issue while reporting the measurements", e);
        }
    }
}
