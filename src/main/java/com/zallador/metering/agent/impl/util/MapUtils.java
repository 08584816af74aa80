package com.zallador.metering.agent.impl.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Utilities class for maps.
 */
public final class MapUtils {

    private MapUtils() {
        // prevent instances
    }

    /**
     * Copies the measures per tenant, inner maps included, so changes to the copy and to the
     * original do not reach each other. A null inner map stays null.
     *
     * @param tenantMeasures the measures per tenant
     * @return the deep copy
     */
    public static Map<String, Map<String, Long>> deepCopy(Map<String, Map<String, Long>> tenantMeasures) {
        // The copy is always a HashMap, whatever map type is passed in. A null argument throws at
        // entrySet.
        Map<String, Map<String, Long>> copy = new HashMap<>();
        for (Map.Entry<String, Map<String, Long>> entry : tenantMeasures.entrySet()) {
            Map<String, Long> measures = entry.getValue();
            // Copying the inner map is enough, because Long values are immutable.
            copy.put(entry.getKey(), measures == null ? null : new HashMap<>(measures));
        }
        return copy;
    }
}
