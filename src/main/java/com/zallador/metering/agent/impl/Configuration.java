/*
 * Holds the metering agent's settings as one shared instance, built when the class loads and
 * rebuilt by reload(). reload() finds the installation root and loads its configuration file
 * through PropertyExtractor. It then reads each value with a default, checks the numeric ranges
 * and fails with IllegalArgumentException on a bad value, creating the storage directory if it is
 * absent. The getters expose the fields that reload() set. toDetailedString() adds the retrieved
 * properties and their origins to the summary from toString().
 */
package com.zallador.metering.agent.impl;

import com.zallador.metering.agent.impl.config.ConfigurationHelper;
import com.zallador.metering.agent.impl.config.MeteringConfiguration;
import com.zallador.metering.agent.impl.config.PropertyExtractor;
import com.zallador.metering.agent.impl.config.PropertyOrigin;
import com.zallador.metering.agent.impl.config.SAGInstallationConfiguration;
import com.zallador.metering.agent.impl.config.SecurityConfiguration;
import com.zallador.metering.agent.impl.http.HttpRequestFactory;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Metering agent configuration, read from the configuration file of the SAG installation.
 */
public final class Configuration {
    private static final Logger LOG = new Logger(Configuration.class);
    private static final String MWS_SERVER_NAME = "server.name";
    private static final String USER_DIR = "user.dir";

    /**
     * Static so getLogLevel() works without the instance; it keeps the default until a reload that
     * finds the installation root reads the level and passes it through
     * Logger.sanitizeLogLevelString.
     */
    private static String logLevel = Logger.DEFAULT_LOG_LEVEL;
    private URL serverUrl;
    private SocketAddress proxyAddress;
    private Proxy.Type proxyType;
    private int serverConnectTimeout;
    private int serverReadTimeout;
    private int serverWriteChunkSize;
    private Path currentStorage;
    private int accPeriod;
    private int reportPeriod;
    private int maxLogSize;
    private Path userProvidedTrustStore;
    private Path sagRootFolder;
    private Path javaDefaultTrustStore;
    private String cloudID;
    private String runtimeAlias;

    /**
     * Static initializers run in textual order, so LOG and logLevel are already set when this
     * constructor calls reload(). Declared above them, the logLevel initializer would run
     * afterwards and overwrite the level just read with the default.
     */
    private final static Configuration instance = new Configuration();

    public static Configuration instance() {
        return instance;
    }

    private Configuration() {
        reload();
    }

    public void reload() {
        sagRootFolder = SAGInstallationConfiguration.getSagRoot();
        // With no root, every other field is left untouched: on the first load they stay null or
        // zero, and on a later reload they keep the previous values.
        if (sagRootFolder == null) {
            // SAG root path not set. Configuration won't be set
            LOG.debug("The SAG root path is not found");
            return;
        }
        Path confFile = ConfigurationHelper.getConfFile(sagRootFolder);

        PropertyExtractor.extractProperties(confFile);
        currentStorage = sagRootFolder.resolve(SAGInstallationConfiguration.DEFAULT_STORAGE_DIR);
        logLevel = PropertyExtractor.getProp(MeteringConfiguration.PROP_LOG_LEVEL, Logger.DEFAULT_LOG_LEVEL);
        logLevel = Logger.sanitizeLogLevelString(logLevel);

        accPeriod = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_ACCUMULATION_PERIOD, MeteringConfiguration.DEFAULT_ACCUMULATION_PERIOD);
        reportPeriod = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_REPORT_PERIOD, MeteringConfiguration.DEFAULT_REPORT_PERIOD);
        // null if not set
        userProvidedTrustStore = PropertyExtractor.getRegularFileProp(SecurityConfiguration.PROP_TRUSTSTORE_FILE, null);

        serverUrl = PropertyExtractor.getUrlProp(MeteringConfiguration.PROP_SERVER_URL, MeteringConfiguration.DEFAULT_SERVER_URL);
        // This is an identity comparison, so it holds when getUrlProp hands back the default
        // object itself, not an equal URL read from the file.
        if (serverUrl == MeteringConfiguration.DEFAULT_SERVER_URL) {
            ConfigurationHelper.logDebug("Proceeding with default server URL '%s'", MeteringConfiguration.DEFAULT_SERVER_URL);
        }

        String protocol = serverUrl.getProtocol();
        int port = serverUrl.getPort();
        if (port == -1) {
            ConfigurationHelper.logDebug("There is no specified port in the server URL configuration: %s", serverUrl);
            port = protocol.equalsIgnoreCase(HttpRequestFactory.HTTP_PROTOCOL) ? 80 : 443;
            ConfigurationHelper.logDebug("Using '%s' as default metering server port", port);
        }

        serverConnectTimeout = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_SERVER_CONNECT_TIMEOUT, MeteringConfiguration.DEFAULT_SERVER_CONNECT_TIMEOUT);
        // Zero passes this check and the read-timeout check; only negative values are rejected,
        // whereas the chunk size below must be at least 1.
        if (serverConnectTimeout < 0) {
            throw new IllegalArgumentException("Server connect timeout must be a non-negative number");
        }

        serverReadTimeout = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_SERVER_READ_TIMEOUT, MeteringConfiguration.DEFAULT_SERVER_READ_TIMEOUT);
        if (serverReadTimeout < 0) {
            throw new IllegalArgumentException("Server read timeout must be a non-negative number");
        }

        serverWriteChunkSize = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_SERVER_WRITE_CHUNK, MeteringConfiguration.DEFAULT_SERVER_WRITE_CHUNK);
        if (serverWriteChunkSize <= 0) {
            throw new IllegalArgumentException("Server write content chunk size must be a positive number");
        }

        proxyType = PropertyExtractor.getProxyTypeProp(MeteringConfiguration.PROP_PROXY_TYPE, MeteringConfiguration.DEFAULT_PROXY_TYPE_DIRECT);
        // A non-direct proxy type needs an address; if none is returned, ignoreProxySettings()
        // falls back to a direct connection and clears the address.
        if (proxyType != MeteringConfiguration.DEFAULT_PROXY_TYPE_DIRECT) {
            proxyAddress = PropertyExtractor.getProxyUrlProp(MeteringConfiguration.PROP_PROXY_ADDRESS, null);
            if (proxyAddress == null) {
                ignoreProxySettings();
            }
        }

        // the periods are only compared when the report period is positive
        if (reportPeriod > 0 && reportPeriod < accPeriod) {
            // For example, accumulation 60 with report 30 throws, while a report period of 0 or -1
            // skips the comparison whatever the accumulation period.
            throw new IllegalArgumentException("The reporting period should be higher than the accumulation period");
        }


        // Files.createDirectories also creates missing parent directories; an existing path that
        // is a regular file is rejected instead.
        if (!Files.exists(currentStorage)) {
            try {
                Files.createDirectories(currentStorage);
            } catch (IOException e) {
                throw new IllegalArgumentException("The metering storage directories could not be created", e);
            }
        } else if (!Files.isDirectory(currentStorage)) {
            throw new IllegalArgumentException("The given metering storage is not a directory");
        }

        // JRE trust store by default
        Path defaultJavaTrustStore = PropertyExtractor.getRegularFileProp(SecurityConfiguration.PROP_JAVA_DEFAULT_TRUSTSTORE, null);
        // The field is set only when the path exists, so getJavaDefaultTrustStore() and its
        // password getter see null when it is missing or not configured.
        if (defaultJavaTrustStore != null) {
            if (!Files.exists(defaultJavaTrustStore)) {
                LOG.info("JRE trust store set by 'javax.net.ssl.trustStore' does not exist.");
            } else {
                javaDefaultTrustStore = defaultJavaTrustStore;
            }

        }

        maxLogSize = PropertyExtractor.getIntegerProp(MeteringConfiguration.PROP_MAX_MEASUREMENT_LOG_SIZE, MeteringConfiguration.DEFAULT_MAX_MEASUREMENT_LOG_SIZE);
        if (maxLogSize <= 0) {
            throw new IllegalArgumentException("The max log size should be a positive number");
        }

        cloudID = PropertyExtractor.getProp(MeteringConfiguration.ENV_CLOUD_ID, null);
        PropertyOrigin cloudIdOrigin = PropertyExtractor.getPropertyOrigin(MeteringConfiguration.ENV_CLOUD_ID);

        // the property needs to be set as an env variable
        if (cloudID != null && !cloudIdOrigin.equals(PropertyOrigin.ENV_VARIABLE)) {
            // For example, a cloud ID found in the configuration file has an origin other than
            // ENV_VARIABLE, so it is dropped with this warning.
            LOG.warn(String.format("The cloud ID property was configured but it was from '%s'. It will not be used", cloudIdOrigin));
            cloudID = null;
        }

        runtimeAlias = PropertyExtractor.getProp(MeteringConfiguration.PROP_RUNTIME_ALIAS, null);
    }

    private void ignoreProxySettings() {
        proxyType = MeteringConfiguration.DEFAULT_PROXY_TYPE_DIRECT;
        proxyAddress = null;
        LOG.warn(String.format("Ignoring proxy settings due invalid format of '%s' property", MeteringConfiguration.PROP_PROXY_ADDRESS));
    }

    public static String getLogLevel() {
        return logLevel;
    }

    public URL getServerUrl() {
        return serverUrl;
    }

    /**
     * A direct type gives Proxy.NO_PROXY; any other type builds a new Proxy on each call from the
     * type and address kept by reload().
     */
    public Proxy getProxy() {
        return proxyType == Proxy.Type.DIRECT ?
                Proxy.NO_PROXY : new Proxy(proxyType, proxyAddress);
    }

    public int getServerConnectTimeout() {
        return serverConnectTimeout;
    }

    public int getServerReadTimeout() {
        return serverReadTimeout;
    }

    public int getServerWriteChunkSize() {
        return serverWriteChunkSize;
    }

    public int getAccumulationPeriod() {
        return accPeriod;
    }

    public int getReportPeriod() {
        return reportPeriod;
    }

    public Path getCurrentStorage() {
        return currentStorage;
    }

    public Path getSagRootFolder() {
        return sagRootFolder;
    }

    public int getMaxLogSize() {
        return maxLogSize;
    }

    /**
     * The identifier is the host name, an underscore and the runtime ID. The ID is the server.name
     * system property, else user.dir, else an empty string, so host node1 with user.dir /opt/app
     * gives node1_/opt/app.
     */
    public String getInstanceIdentifier() {
        String runtimeInstanceID = findInstanceIdentifier();
        String hostName = ConfigurationHelper.retrieveHostName();
        LOG.debug(String.format("Using '%s' as instance identifier and '%s' as host name", runtimeInstanceID, hostName));
        return hostName + "_" + runtimeInstanceID;
    }

    public Path getJavaDefaultTrustStore() {
        return javaDefaultTrustStore;
    }

    /**
     * When the store is set but the password property is absent, the result is an empty array
     * rather than null. Each call builds a new array through String.toCharArray().
     */
    public char[] getJavaDefaultTrustStorePassword() {
        if (javaDefaultTrustStore != null) {
            return PropertyExtractor.getProp(SecurityConfiguration.PROP_JAVA_DEFAULT_TRUSTSTORE_PASSWORD, "").toCharArray();
        }

        LOG.warn("Java default truststore is not set. Therefore no password will be retrieved, returning 'null'");
        return null;
    }

    public Path getUserProvidedTrustStore() {
        return userProvidedTrustStore;
    }

    public char[] getUserProvidedTrustStorePassword() {
        if (userProvidedTrustStore != null) {
            return PropertyExtractor.getProp(SecurityConfiguration.PROP_TRUSTSTORE_PASSWORD, "").toCharArray();
        }

        LOG.warn("User-provided truststore is not set. Therefore no password will be retrieved, returning 'null'");
        return null;
    }

    public String getCloudID() {
        return cloudID;
    }

    public String getRuntimeAlias() {
        return runtimeAlias;
    }

    private String findInstanceIdentifier() {
        final String instanceIdentifier = System.getProperty(USER_DIR, "");
        return System.getProperty(MWS_SERVER_NAME, instanceIdentifier);
    }

    /**
     * Calls getInstanceIdentifier(), so every call resolves the host name and writes a debug log
     * line.
     */
    @Override
    public String toString() {
        // this is different than the toDetailedString() as it does not contain the retrieved properties
        return "[" + this.getClass().getSimpleName() + "] : {" +
                "\nserver url: " + getServerUrl() +
                "\nproxy: " + getProxy() +
                "\nserverConnectTimeout: " + getServerConnectTimeout() +
                "\nserverReadTimeout: " + getServerReadTimeout() +
                "\nserverWriteChunkSize: " + getServerWriteChunkSize() +
                "\naccPeriod: " + getAccumulationPeriod() +
                "\nreportPeriod: " + getReportPeriod() +
                "\nstorage: " + getCurrentStorage() +
                "\nuserProvidedTrustStore: " + getUserProvidedTrustStore() +
                "\nsagRootFile: " + getSagRootFolder() +
                "\nlogLevel: " + getLogLevel() +
                "\ninstanceIdentifier: " + getInstanceIdentifier() +
                "\nmaxLogSize: " + getMaxLogSize() +
                "\ncloudID: " + getCloudID() +
                "\nruntimeAlias: " + getRuntimeAlias() +
                "\n" + "}";
    }

    public String toDetailedString() {
        return toString() + "\n" + PropertyExtractor.getRetrievedPropertiesWithOriginAsString();
    }
}
