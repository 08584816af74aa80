package com.zallador.metering.agent.impl.config;

import com.zallador.metering.agent.logger.Logger;

import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.TimeUnit;

/**
 *
 * Configuration class, containing the keys and default values of the properties read from the
 * {@link ConfigurationConstants#CONF_FILE_NAME} properties file.
 */
public final class MeteringConfiguration
{

    private static final Logger LOG = new Logger(MeteringConfiguration.class);

    private MeteringConfiguration()
    {
        // Empty constructor
    }

    /**
     * Metering server URL property
     */
    public static final String PROP_SERVER_URL = "metering.server.url";

    /**
     * Default metering server URL
     */
    public static final URL DEFAULT_SERVER_URL = createURL("https://metering.zallador.cloud/api/measurements");

    /**
     * Metering server proxy address property
     */
    public static final String PROP_PROXY_ADDRESS = "metering.proxy.address";

    /**
     * Metering proxy type property
     */
    public static final String PROP_PROXY_TYPE = "metering.proxy.type";

    /**
     * Default metering proxy type
     */
    public static final Proxy.Type DEFAULT_PROXY_TYPE_DIRECT = Proxy.Type.DIRECT;

    /**
     * Metering server connect timeout property
     */
    public static final String PROP_SERVER_CONNECT_TIMEOUT = "metering.server.connect.timeout";

    /**
     * Default metering server connect timeout
     */
    public static final int DEFAULT_SERVER_CONNECT_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(1);

    /**
     * Metering server read timeout property
     */
    public static final String PROP_SERVER_READ_TIMEOUT = "metering.server.read.timeout";

    /**
     * Default metering server read timeout
     */
    public static final int DEFAULT_SERVER_READ_TIMEOUT = (int) TimeUnit.MINUTES.toMillis(5);

    /**
     * Metering server write chunk size property
     */
    public static final String PROP_SERVER_WRITE_CHUNK = "metering.server.write.chunk.size";

    /**
     * Default metering server write chunk size
     */
    public static final int DEFAULT_SERVER_WRITE_CHUNK = 8192;

    /**
     * Metering accumulation period property, that defines how much time a particular measurement file is used to
     * accumulate measurements.
     */
    public static final String PROP_ACCUMULATION_PERIOD = "metering.accumulation.period";

    /**
     * Default metering accumulation period
     */
    public static final int DEFAULT_ACCUMULATION_PERIOD = (int) TimeUnit.MINUTES.toSeconds(30);

    /**
     * Metering measurement report period
     */
    public static final String PROP_REPORT_PERIOD = "metering.report.period";

    /**
     * Default metering measurement report period
     */
    public static final int DEFAULT_REPORT_PERIOD = (int) TimeUnit.HOURS.toSeconds(1);

    /**
     * Property of the metering agent logging level
     */
    public static final String PROP_LOG_LEVEL = "metering.log.level";

    /**
     * the maximum size of the measurement log file until it is parsed and sent to the server
     */
    public static final String PROP_MAX_MEASUREMENT_LOG_SIZE = "metering.max.measurementlog.size";

    /**
     * Default the maximum size of the measurement log file
     */
    public static final int DEFAULT_MAX_MEASUREMENT_LOG_SIZE = 1_000_000;

    /**
     * Runtime alias property
     */
    public static final String PROP_RUNTIME_ALIAS = "metering.runtime.alias";

    /**
     * Name of the environment variable that states in which cloud the instance is running.
     */
    public static final String ENV_CLOUD_ID = "CLOUD_ID";

    /**
     * Catches the checked exception so that static fields can be set from it; returns null on bad
     * input.
     */
    private static URL createURL(String url)
    {
        try
        {
            return new URL(url);
        }
        catch (MalformedURLException e)
        {
            LOG.warn("Unable to create URL from " + url, e);
        }
        return null;
    }
}
