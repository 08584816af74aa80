/*
 * Shared base for the measurement-log builders. It holds the seven common identity values, which
 * are set through fluent with* methods and read back by the log constructors through the matching
 * getters. build checks the mandatory values and then delegates to the subclass's internalBuild,
 * so a concrete log is only created after those checks pass.
 */
package com.zallador.metering.agent.impl.log;

import com.zallador.metering.agent.impl.log.MeasurementLog.Builder;
import com.zallador.metering.agent.impl.util.StringUtils;

import java.io.IOException;

abstract class AbstractBuilder implements Builder {
    /**
     * Package-private so that subclasses in this package can read the values; cloudID and
     * runtimeAlias are optional and may stay null.
     */
    String product;
    String client;
    String runtimeUID;
    String licenseSerialNumber;
    String licenseKey;
    String cloudID;
    String runtimeAlias;

    @Override
    public Builder withProduct(String product) {
        this.product = product;
        return this;
    }

    @Override
    public String getProduct() {
        return product;
    }

    @Override
    public Builder withClient(String client) {
        this.client = client;
        return this;
    }

    @Override
    public String getClient() {
        return client;
    }

    @Override
    public Builder withRuntimeUID(String runtimeUID) {
        this.runtimeUID = runtimeUID;
        return this;
    }

    @Override
    public String getRuntimeUID() {
        return runtimeUID;
    }

    @Override
    public Builder withLicenseSerialNumber(String licenseSerialNumber) {
        this.licenseSerialNumber = licenseSerialNumber;
        return this;
    }

    @Override
    public String getLicenseSerialNumber() {
        return licenseSerialNumber;
    }

    @Override
    public Builder withLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
        return this;
    }

    @Override
    public String getLicenseKey() {
        return licenseKey;
    }

    @Override
    public Builder withCloudID(String cloudID) {
        this.cloudID = cloudID;
        return this;
    }

    @Override
    public String getCloudID() {
        return cloudID;
    }

    @Override
    public Builder withRuntimeAlias(String runtimeAlias) {
        this.runtimeAlias = runtimeAlias;
        return this;
    }

    @Override
    public String getRuntimeAlias() {
        return runtimeAlias;
    }

    @Override
    public MeasurementLog build() throws IOException {
        // product, client, runtimeUID, licenseSerialNumber and licenseKey must be non-empty.
        // cloudID and runtimeAlias are not checked, and the header writer skips them when null.
        // The checks run in this order, so the first missing value determines the reported
        // message.
        StringUtils.assertNotNullOrEmpty(product, "Value of 'product' is null or empty");
        StringUtils.assertNotNullOrEmpty(client, "Value of 'client' is null or empty");
        StringUtils.assertNotNullOrEmpty(runtimeUID, "Value of 'runtimeUID' is null or empty");
        StringUtils.assertNotNullOrEmpty(licenseSerialNumber, "Value of 'licenseSerialNumber' is null or empty");
        StringUtils.assertNotNullOrEmpty(licenseKey, "Value of 'licenseKey' is null or empty");
        return internalBuild();
    }
    
    /**
     * Called only after the checks in build pass; implementations construct the concrete log from
     * this builder's state.
     */
    protected abstract MeasurementLog internalBuild() throws IOException;
}
