package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.logger.Logger;

/**
 * Implementation of {@link Measure} useful when time spent between certain events should be measured.
 *
 */
public class TimeMeasure implements Measure {

    private static final Logger LOG = new Logger(TimeMeasure.class);

    /**
     * Wall-clock start in milliseconds, kept per thread, so start and complete must run on the
     * same thread.
     */
    private final ThreadLocal<Long> startTime = ThreadLocal.withInitial(() -> 0L);
    private final String name;

    /**
     * Constructs the measure with default name.
     */
    public TimeMeasure() {
        this("TimeUsage");
    }

    /**
     * Constructs the measure with specific name.
     * 
     * @param name The name of the constructed measure.
     */
    public TimeMeasure(String name) {
        this.name = name;
        // Sets the value only for the constructing thread; other threads get 0 from withInitial.
        startTime.set(0L);
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public void start(String tenant, String... context) {
        LOG.debug("Starting '" + name + "' measurement for tenant: " + tenant);
        long currentTime = System.currentTimeMillis();
        startTime.set(currentTime);
        LOG.debug("Started '" + name + "' measurement with current value: '" + currentTime + "' for tenant: " + tenant);
    }

    @Override
    public long complete(String tenant, String... context) {
        LOG.debug("Completing '" + name + "' measurement for tenant: " + tenant);
        long currentTime = System.currentTimeMillis();
        // If complete runs without a prior start on this thread, the result is the whole epoch
        // time in milliseconds; clock adjustments between calls can make it negative.
        long finalTime = currentTime - startTime.get();
        LOG.debug("Completed '" + name + "' measurement with final value: '" + finalTime + "' for tenant: " + tenant);
        return finalTime;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ": [" + name + "]";
    }

}
