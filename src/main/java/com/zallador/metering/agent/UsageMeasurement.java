package com.zallador.metering.agent;

import com.zallador.metering.agent.impl.UsageMeasurementImpl;

import java.util.Map;
import java.util.function.BinaryOperator;

/**
 * The entry point for the Metering Agent API that the customers code against
 * to measure their application usage.
 */
public abstract class UsageMeasurement {

    /**
     * Start measuring usage for a specified tenant and optional raw tags.
     *
     * @param tenant the tenant for which the usage is being measured
     * @param tags   optional raw tags to describe the usage (i.e.,
     *               key1, value1, key2, value2, ...)
     */
    public abstract void start(String tenant, String... tags);

    /**
     * Complete the measurement for the specified tenant and optional raw tags.
     *
     * @param tenant the tenant for which the usage is being measured
     * @param tags   optional raw tags to describe the usage (i.e.,
     *               key1, value1, key2, value2, ...)
     */
    public abstract void complete(String tenant, String... tags);

    /**
     * In case you want to directly submit a set of measures for the given tenant, 
     * you can use this method with the specified map that contains the measure names 
     * as keys along with their measured usage as values.
     * 
     * <p><b>Note:</b> in order to submit the raw usage to the Metering Agent,
     * the SDK will aggregate the measurements in the specified map
     * using the default aggregation function for each {@link Measure}.
     * See {@link #submit(String, Map, BinaryOperator)} 
     * for details around the method of aggregation
     *
     * @param tenant          the given tenant
     * @param tenantMeasures  the map containing product measures along 
     *                        with their usage per the given tenant
     *
     * @see #submit(String, Map, BinaryOperator)
     */
    public abstract void submit(String tenant, Map<String, Long> tenantMeasures);

    /**
     * In case you want to directly submit a set of measures for the given tenant, 
     * you can use this method with the specified map that contains the measure names 
     * as keys along with their measured usage as values.
     * 
     * <p><b>Note:</b> in order to submit the raw usage to the Metering Agent,
     * the SDK will aggregate the measurements in the specified map
     * using the given aggregation function or the default 
     * {@link Measure#getAggregationFunction()} if no binary operator is specified.
     *
     * @param tenant                the given tenant
     * @param tenantMeasures        the map containing product measures along with their usage
     *                              per the given tenant
     * @param aggregationFunction   the function to aggregate the value if
     *                              existing measurement is found, may be
     *                              <code>null</code> in which case the default 
     *                              aggregation function for each measure will be used,
     *                              see {@link Measure#getAggregationFunction()}.
     *
     * @see #submit(String, Map)
     */
    public abstract void submit(String tenant,
                                Map<String, Long> tenantMeasures, 
                                BinaryOperator<Long> aggregationFunction);

    /**
     * Get the measured product usage for the specified tenant.
     *
     * @param tenant the given tenant
     * @return a map with the measures for the specified tenant
     */
    public abstract Map<String, Long> getMeasures(String tenant);

    /**
     * Get the measured product usage for all the tenants.
     *
     * @return a map with the measures for all the tenants
     */
    public abstract Map<String, Map<String, Long>> getAllMeasures();

    /**
     * Provide an instance of the Builder for UsageMeasurement.
     *
     * @return a newly created {@link Builder}
     */
    public static Builder builder() {
        // Every builder is the implementation's builder, so the only UsageMeasurement produced
        // through this API is the one that class builds.
        return new UsageMeasurementImpl.BuilderImpl();
    }

    /**
     * Builder for the <b>UsageMeasurement</b>.
     */
    public interface Builder {

        /**
         * Sets the product for this UsageMeasurement instance.
         *
         * @param product name of the product associated with the <code>UsageMeasurement</code>.
         * @return the <code>Builder</code> for further method
         *          chaining
         */
        Builder forProduct(String product);

        /**
         * Sets the measures for this UsageMeasurement instance.
         * @param measures the measures to use
         *
         * @return the <code>Builder</code> for further method
         *          chaining
         */
        Builder measure(Measure... measures);

        /**
         * Sets the license file information for this UsageMeasurement instance.
         *
         * @param licenseFileInfo a string containing the contents of the license file
         *
         * @return the <code>Builder</code> for further method
         *          chaining
         */
        Builder licenseFileInfo(String licenseFileInfo);

        /**
         * Creates an instance with the pre-specified measurement type and
         * the product name.
         *
         * @return instance of <code>UsageMeasurement</code>
         * @throws MeasurementException if an instance of {@code UsageMeasurement} cannot be created
         */
        UsageMeasurement build() throws MeasurementException;
    }
}
