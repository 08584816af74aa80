/*
 * Counts events: start keeps no state and each complete call returns 1, so every completed
 * measurement adds one whatever the tenant or context.
 */
package com.zallador.metering.agent.measures;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.logger.Logger;

/**
 * Basic Count {@link Measure} implementation.
 */
public class CountMeasure implements Measure {

    private static final Logger LOG = new Logger(CountMeasure.class);
    private final String name;

    public CountMeasure(String name) {
        this.name = name;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public void start(String tenant, String... context) {
        // not needed for count based measures
    }

    @Override
    public long complete(String tenant, String... context) {
        LOG.debug(String.format("Complete the measuring process for tenant %s.", tenant));

        // Fixed at one, so a complete without a matching start still counts.
        return 1;
    }
}
