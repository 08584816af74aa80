package com.zallador.metering.agent.impl.config;

/**
 * An enumeration whose items represent the sources where properties can be taken from. This information is used to
 * report from where the retrieved properties were taken.
 *
 */
public enum PropertyOrigin
{
    /** Property found in environment variables. */
    ENV_VARIABLE("environment variable"),
    /** Property found in system properties. */
    SYSTEM_PROPERTY("system property"),
    /** Property retrieved from the metering configuration file. */
    PROP_FILE("properties file"),
    /** A default value is taken because there is no such property anywhere else. */
    DEFAULT_VALUE("default value");

    /**
     * The text given here is what toString returns, and so what appears in the origin report and
     * debug lines.
     */
    PropertyOrigin(String name)
    {
        this.name = name;
    }

    private final String name;

    @Override
    public String toString()
    {
        return name;
    }
}
