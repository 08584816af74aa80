package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.logger.Logger;

import java.util.function.BinaryOperator;

/**
 * Implementation of the {@link Measure} for the maximum of a certain value. Measured values are aggregated by keeping
 * the biggest one.
 * 
 * 
 * 
 */
public abstract class MaxMeasure implements Measure {

    private static final Logger LOG = new Logger(MaxMeasure.class);

    private final String name;

    /**
     * Constructs the measure with default name.
     */
    public MaxMeasure() {
        this("MaxNumber");
    }

    /**
     * Constructs the measure with specific name.
     * 
     * @param name The name of the constructed measure.
     */
    public MaxMeasure(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public void start(String tenant, String... context) {
        // Nothing is recorded at start; the value is read only on completion.
        LOG.debug("Started '" + name + "' measurement for tenant: " + tenant);
    }

    @Override
    public long complete(String tenant, String... context) {
        LOG.debug("Completing '" + name + "' measurement for tenant: " + tenant);
        // The current value is sampled on completion by the subclass.
        long current = getValue(tenant, context);
        LOG.debug("Completed '" + name + "' measurement with final value: '" + current + "' for tenant: " + tenant);
        return current;
    }

    @Override
    public BinaryOperator<Long> getAggregationFunction() {
        // Completed values are combined by keeping the largest, e.g. samples 3, 7, 5 aggregate to
        // 7.
        return Math::max;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": " + "[" + name + "]";
    }

    protected abstract long getValue(String tenant, String... context);

}
