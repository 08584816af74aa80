package com.zallador.metering.agent.impl.util;

/**
 * Utils class for the agent.
 */
public final class AgentUtils {

    private AgentUtils() {
        // prevent instances
    }

    /**
     * @return The agent version, taken from the implementation version in the manifest file.
     */
    public static String getAgentVersion() {
        // Returns null when the manifest carries no Implementation-Version or the class was loaded
        // without package metadata, so callers must not assume a value.
        return AgentUtils.class.getPackage().getImplementationVersion();
    }
}
