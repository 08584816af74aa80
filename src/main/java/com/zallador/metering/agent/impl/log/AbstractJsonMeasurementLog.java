/*
 * Base for measurement logs that write newline-delimited JSON. Each page starts with a header line
 * carrying the builder's identity values, followed by one line per measurement. The public log
 * methods validate the per-tenant maps, wrap each entry in a Measurement, hand it to the
 * subclass's internalLog, and then ask rolloverPage whether the current page has grown past the
 * threshold. Subclasses supply the storage and the rollover rule; the static writer helpers define
 * the line format.
 */
package com.zallador.metering.agent.impl.log;

import com.zallador.metering.agent.MeasurementException;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractJsonMeasurementLog implements MeasurementLog {

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Constants
    //
    // ---------------------------------------------------------------------------------------------------------------

    private final static Logger LOG = new Logger(AbstractJsonMeasurementLog.class);

    /**
     * MIME type for newline-delimited JSON, matching the one-object-per-line layout produced by
     * logHeader and logMeasurementLine.
     */
    public static final String TRANSFER_MIME_TYPE = "application/x-ndjson";

    protected final String product;
    protected final String client;
    protected final String runtimeUID;
    protected final String licenseSerialNumber;
    protected final String licenseKey;
    protected final String cloudID;
    protected final String runtimeAlias;

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Ctor
    //
    // ---------------------------------------------------------------------------------------------------------------

    protected AbstractJsonMeasurementLog(Builder builder) {
        // Values are copied once into final fields, so later changes to the builder do not affect
        // this log.
        product = builder.getProduct();
        client = builder.getClient();
        runtimeUID = builder.getRuntimeUID();
        licenseSerialNumber = builder.getLicenseSerialNumber();
        licenseKey = builder.getLicenseKey();
        cloudID = builder.getCloudID();
        runtimeAlias = builder.getRuntimeAlias();
        // The license key is left out of this debug message, while the other identifiers are
        // included.
        LOG.debug(String.format(
                "Initializing measurement log for product: '%s', client: '%s', runtimeUID: '%s', licenseSerialNumber: '%s', cloudID: '%s', runtimeAlias: '%s'",
                product, client, runtimeUID, licenseSerialNumber, cloudID, runtimeAlias));
    }

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Public
    //
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public String getProduct() {
        return product;
    }

    @Override
    public String getClient() {
        return client;
    }

    @Override
    public String getRuntimeUID() {
        return runtimeUID;
    }

    @Override
    public String getLisenceSerialNumber() {
        return licenseSerialNumber;
    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public String getTransferMimeType() {
        return TRANSFER_MIME_TYPE;
    }

    @Override
    public String getCloudID() { return cloudID; }

    @Override
    public String getRuntimeAlias() { return runtimeAlias; }

    @Override
    public void log(Map<String, Map<String, Long>> tenantMeasures, long from, long to, int threshold) throws MeasurementException {
        // Tenants are processed in map iteration order. A bad entry throws midway, so the tenants
        // before it have already been written and may already have been rolled over.
        for (Map.Entry<String, Map<String, Long>> entry : tenantMeasures.entrySet()) {
            String tenant = entry.getKey();
            Map<String, Long> measureValues = entry.getValue();
            if (StringUtils.isNullOrEmpty(tenant)) {
                throw new MeasurementException("Value of a 'tenant' is null or empty");
            } else if (measureValues == null || measureValues.isEmpty()) {
                throw new MeasurementException("Value of a 'measureValues' is null or empty");
            } else {
                // The copy keeps the Measurement from sharing the caller's map.
                Map<String, Long> measureValuesCopy = new HashMap<>(measureValues);
                try {
                    // Each tenant becomes its own Measurement with the same from/to window, so one
                    // call with three tenants writes three lines and checks for rollover three
                    // times.
                    log(new Measurement(from, to, tenant, measureValuesCopy), threshold);
                } catch (IOException e) {
                    throw new MeasurementException("Error writing measures in log", e);
                }
            }
        }
    }

    @Override
    public void log(Measurement measure, int threshold) throws IOException {
        // Writes first and checks the size afterwards, so a page can exceed the threshold by up to
        // one line before it is rolled.
        internalLog(measure);
        rolloverPage(threshold);
    }
    
    @Override
    public boolean rolloverPage() throws IOException {
        // Passes 0 as the threshold; the subclass's rolloverPage defines what that means for its
        // storage.
        return rolloverPage(0);
    }

    // ---------------------------------------------------------------------------------------------------------------
    //
    // Protected
    //
    // ---------------------------------------------------------------------------------------------------------------

    protected void logHeader(Writer out) throws IOException {
        // Writes one header object on its own line: the four mandatory identity fields, then
        // cloudID and runtimeAlias only when they are non-null. The license key is never written
        // into the header.
        out.write("{");
        logString(out, PRODUCT_KEY, product);
        out.write(", ");
        logString(out, CLIENT_KEY, client);
        out.write(", ");
        logString(out, RUNTIME_UID_KEY, runtimeUID);
        out.write(", ");
        logString(out, LICENSE_SERIAL_NUMBER_KEY, licenseSerialNumber);
        if (cloudID != null) {
            LOG.debug("A cloud ID: '" + cloudID + "' has been specified and will be sent to the server");
            out.write(", ");
            logString(out, CLOUD_ID_KEY, cloudID);
        }
        if (runtimeAlias != null) {
            LOG.debug("A runtime alias: '" + runtimeAlias + "' has been specified and will be sent to the server");
            out.write(", ");
            logString(out, RUNTIME_ALIAS_KEY, runtimeAlias);
        }
        out.write("}\n");
    }

    protected abstract void internalLog(Measurement measure) throws IOException;
    
    /**
     * Writes one measurement object per line: tenant, from, to, and a nested object of the measure
     * entries. The first flag keeps a comma from appearing before the first entry. An empty
     * measures map would yield an empty nested object, but log() rejects empty maps before they
     * reach this method.
     */
    static protected void logMeasurementLine(Measurement measure, Writer out) throws IOException {
        out.write("{");
        logString(out, TENANT_ID_KEY, measure.getTenant());
        out.write(", ");
        logLong(out, FROM_KEY, measure.getFromTime());
        out.write(", ");
        logLong(out, TO_KEY, measure.getToTime());
        out.write(", ");
        out.write(MEASUREMENTS_KEY + ": {");
        boolean first = true;
        for (Map.Entry<String, Long> e : measure.getMeasures().entrySet()) {
            if (first) {
                first = false;
            } else {
                out.write(", ");
            }
            logLong(out, e.getKey(), e.getValue());
        }
        out.write("}");
        out.write("}\n");
    }

    /**
     * Writes the key exactly as given, then a colon and the value wrapped in double quotes.
     */
    static protected void logString(Writer out, String key, String val) throws IOException {
        out.write(key);
        out.write(": \"");
        out.write(val);
        out.write("\"");
    }

    /**
     * Numbers are written unquoted, in decimal.
     */
    static protected void logLong(Writer out, String key, long val) throws IOException {
        out.write(key);
        out.write(": ");
        out.write(Long.toString(val));
    }
}
