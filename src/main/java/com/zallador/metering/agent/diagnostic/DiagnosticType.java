/*
 * Lists the diagnostic checks, each with the display name that DiagnosticStatus prints in its
 * start and end banners.
 */
package com.zallador.metering.agent.diagnostic;

/**
 * Enum which contains diagnostic types for metering agent.
 */
public enum DiagnosticType {

    AGENT_VERSION("Agent version"),
    SERVER_CONNECTIVITY("Server connectivity"),
    MEASUREMENT_LOG("Measurement log files"),
    CONFIGURATION("Configuration"),
    DRY_RUN("Dry run");


    private String name;

    DiagnosticType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
