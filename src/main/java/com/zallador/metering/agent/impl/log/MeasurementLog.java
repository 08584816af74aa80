/*
 * Describes a closeable log of metering measurements tied to an identity made of product, client,
 * runtime, license, cloud and alias values, which a nested Builder collects before build() creates
 * the log. Callers add data through either log method, each taking a capacity argument, and
 * rolloverPage returns a boolean for whether a page was cut. getPages lists MeasurementLogPage
 * objects, each able to stream its contents to an OutputStream, report its measure count, name and
 * checksum, verify itself and be disposed. The string constants are shared key names for the
 * identity values and for the from, to and measurements fields.
 */
package com.zallador.metering.agent.impl.log;

import com.zallador.metering.agent.MeasurementException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface MeasurementLog extends AutoCloseable {
    String PRODUCT_KEY = "product";
    String CLIENT_KEY = "client";
    String RUNTIME_UID_KEY = "runtimeUId";
    String LICENSE_SERIAL_NUMBER_KEY = "licenseSerialNumber";
    String CLOUD_ID_KEY = "cloudID";
    String RUNTIME_ALIAS_KEY = "runtimeAlias";
    String TENANT_ID_KEY = "tenantId";

    String FROM_KEY = "from";
    String TO_KEY = "to";
    String MEASUREMENTS_KEY = "measurements";

    String getName();             // Name of log
    String getProduct();          // Product this measurement originates from
    String getClient();           // Client Application measurement originates from
    String getRuntimeUID();       // Unique Runtime ID measurement originates from
    String getLisenceSerialNumber();
    String getLicenseKey();
    String getTransferMimeType();

    String getCloudID();
    String getRuntimeAlias();

    /**
     * One element of the list that getPages returns; transferTo may throw IOException while
     * writing to the given stream.
     */
    interface MeasurementLogPage {
        void transferTo(OutputStream outputStream) throws IOException;
        void dispose();
        long getMeasuresCount();
        boolean verify();
        String getName();
        String getChecksum();
    }

    interface Builder {
        Builder withProduct(String product);
        String getProduct();
        Builder withClient(String client);
        String getClient();
        Builder withRuntimeUID(String runtimeId);
        String getRuntimeUID();
        Builder withLicenseSerialNumber(String licenseSerialNumber);
        String getLicenseSerialNumber();
        Builder withLicenseKey(String licenseKey);
        String getLicenseKey();
        Builder withCloudID(String cloudID);
        String getCloudID();
        Builder withRuntimeAlias(String runtimeAlias);
        String getRuntimeAlias();

        MeasurementLog build() throws IOException;
    }

    void log(Measurement measurement, int capacity) throws IOException;
    /**
     * Metrics arrive as nested maps ending in Long values, with from and to passed beside them as
     * longs; failures surface as MeasurementException rather than IOException.
     */
    void log(Map<String,Map<String,Long>> metrics, long from, long to, int capacity) throws MeasurementException;

    boolean rolloverPage(int pageThreshold) throws IOException;
    boolean rolloverPage() throws IOException;
    List<MeasurementLogPage> getPages() throws IOException;
}
