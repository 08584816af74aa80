package com.zallador.metering.agent.impl.config;

/**
 * Configuration class contains configurable values for the SSL settings of the agent
 *
 */
public final class SecurityConfiguration
{

    private SecurityConfiguration()
    {
        // Empty constructor
    }

    /**
     * Property that specifies the truststore which should be used by the agent. This property holds the path to the
     * truststore.
     */
    public static final String PROP_TRUSTSTORE_FILE = "metering.truststore.file";

    /**
     * Property that specifies the truststore password which should be used by the agent. This property holds the
     * password of the truststore, specified by the {@code PROP_TRUSTSTORE_FILE} config.
     */
    public static final String PROP_TRUSTSTORE_PASSWORD = "metering.truststore.password";

    /**
     * Name of the Java system property of the default truststore.
     */
    public static final String PROP_JAVA_DEFAULT_TRUSTSTORE = "javax.net.ssl.trustStore";

    /**
     * Name of the Java system property of the default truststore's password.
     */
    public static final String PROP_JAVA_DEFAULT_TRUSTSTORE_PASSWORD = "javax.net.ssl.trustStorePassword";
}
