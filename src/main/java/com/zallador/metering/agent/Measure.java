package com.zallador.metering.agent;

import java.util.function.BinaryOperator;

/**
 * The <b>Measure</b> interface represents the contract of a meter that
 * the customers use to measure their application usage.
 */
public interface Measure {

    /**
     * The name of the measure
     * @return the name
     */
    String getName();

    /**
     * Start measuring usage for a specified tenant and optional raw tags
     *
     * @param tenant the tenant for which the usage is being measured
     * @param tags optional raw tags to describe the usage (i.e., 
     *     key1, value1, key2, value2, ...)
     */
    void start(String tenant, String... tags);

    /**
     * Complete the measurement for the specified tenant and optional raw tags
     * @param tenant the tenant for which the usage is being measured
     * @param tags optional raw tags to describe the usage (i.e., 
     *     key1, value1, key2, value2, ...)
     * @return the measured usage
     */
    long complete(String tenant, String... tags);

    /**
     * Combines two usage values for the same measure when an existing measurement is found; the
     * default adds them, so 3 and 4 become 7. Override to keep a maximum or the latest value
     * instead.
     */
    default BinaryOperator<Long> getAggregationFunction() {
        return Long::sum;
    }
}
