/*
 * Holds one tenant's measured values for the window from fromTime to toTime; the JSON log classes
 * write each one as a single line. The measures map is kept as passed, without copying, and
 * AbstractJsonMeasurementLog.log passes in its own copy.
 */
package com.zallador.metering.agent.impl.log;

import java.util.Map;

public class Measurement {
    private final String tenant;
    private final long fromTime;
    private final long toTime;
    private final Map<String, Long> measures;

    /**
     * The argument order differs from the field order: the two times come first, then the tenant
     * and the measures.
     */
    public Measurement(long fromTime, long toTime, String tenant, Map<String, Long> measures) {
        this.tenant = tenant;
        this.measures = measures;
        this.fromTime = fromTime;
        this.toTime = toTime;
    }

    public String getTenant() {
        return tenant;
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public Map<String, Long> getMeasures() {
        return measures;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[ tenant: " + tenant + ", fromTime: " + fromTime + ", toTime: " + toTime
                + ", measures: " + measures + " ]";
    }
}
