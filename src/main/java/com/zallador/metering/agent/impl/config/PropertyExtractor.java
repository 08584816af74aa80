package com.zallador.metering.agent.impl.config;

import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This is a utility class used to read properties and get information about their values.
 *
 *
 */
public final class PropertyExtractor
{

    private static final Logger LOG = new Logger(PropertyExtractor.class);
    /**
     * Static shared state: every caller in the process sees one set of loaded file properties.
     */
    private static final Properties meteringConfigFileProperties = new Properties();
    /**
     * Records where each key's value came from, whether or not a lookup used that value; a plain
     * HashMap, so concurrent callers are not guarded.
     */
    private static final Map<String, PropertyOrigin> propertiesOrigin = new HashMap<>();

    private PropertyExtractor()
    {
        // Utility class
    }

    /**
     * Reset PropertyExtractor fields to their initial state
     */
    private static void resetPropertyExtractor()
    {
        meteringConfigFileProperties.clear();
        propertiesOrigin.clear();
    }

    /**
     * Reads the properties from the given meteringConfigFile and stores them in this class.
     *
     * @param meteringConfigFile
     *                               the file where the properties should be read from
     */
    public static void extractProperties(Path meteringConfigFile)
    {
        // An unreadable path returns before the reset, so the file properties from the last load
        // stay in place.
        if (!Files.isRegularFile(meteringConfigFile))
        {
            LOG.error(String.format("The configuration file %s does not exist or is not a regular file.",
                    meteringConfigFile));
            return;
        }
        // Clears both the file values and the origin map, so a new load drops origins of keys read
        // before it.
        resetPropertyExtractor();

        // Reading the configuration values from the file
        try (InputStream inStream = Files.newInputStream(meteringConfigFile))
        {
            meteringConfigFileProperties.load(inStream);
        }
        catch (IOException e)
        {
            // A read that fails midway can leave some keys loaded, since load is not undone.
            LOG.error("The configuration file cannot be loaded", e);
        }
    }

    /**
     * Calculates the int value of the property with the given propKey. In case the value of the property is null or not
     * a valid int, the provided defValue is returned Examples:
     * <p>
     * If there is an environment variable with name METERING_AGENT_MY_INT_PROP it will be used.
     * <p>
     * If there is a system property key with name metering.agent.my.int.prop it will be used.
     * <p>
     * If the metering.agent.properties file contains metering.agent.my.int.prop=ValueOfIt then ValueOfIt will be used.
     * <p>
     * If there is no string value for a property with the given propKey or it is not a valid int, then the given
     * defValue will be returned.
     *
     * @param propKey
     *                    the property key
     * @param defValue
     *                    the default value in case the property value is not a valid int
     * @return the calculated int value of the property or the default one
     */
    public static int getIntegerProp(String propKey, int defValue)
    {
        int parsedValue = defValue;
        String propValue = getProp(propKey, null);
        // getProp already recorded DEFAULT_VALUE here; it is put again for a clear flow.
        if (propValue == null)
        {
            LOG.debug(String.format("Property '%s' not found, will use default value '%s'", propKey, defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
        }
        else
        {
            try
            {
                // Surrounding spaces make this fail, e.g. " 42" falls back to the default.
                parsedValue = Integer.parseInt(propValue);
            }
            catch (NumberFormatException e)
            {
                LOG.warn(String.format("Property '%s' is not a valid int, will use default value '%s'", propKey,
                        defValue));
                // Overwrites the origin getProp recorded, so a value that failed to parse is
                // reported as the default.
                propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            }
        }

        return parsedValue;
    }

    /**
     * Gets the valid path of the folder represented by the property with the given propKey. In case the value of the
     * property is null or not a valid folder path, the provided defValue is returned. Examples:
     * <p>
     * If there is an environment variable with name METERING_AGENT_MY_FOLDER_PROP it will be used.
     * <p>
     * If there is a system property key with name metering.agent.my.folder.prop it will be used.
     * <p>
     * If the metering.agent.properties file contains metering.agent.my.folder.prop=ValueOfIt then ValueOfIt will be
     * used.
     * <p>
     * If there is no string value for a property with the given propKey or it is not a valid folder path, then the
     * given defValue will be returned.
     *
     * @param propKey
     *                    the property key
     * @param defValue
     *                    the default value in case the property value is not a valid folder path
     * @return the path of the folder represented by the property or the default one
     */
    public static Path getFolderProp(String propKey, Path defValue)
    {
        Path folderPath = getPathProp(propKey);
        if (folderPath == null)
        {
            LOG.debug(String.format("Property '%s' not found, will use default value '%s'", propKey, defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defValue;
        }

        // A path that does not exist fails this check as well, so it also falls back to the
        // default.
        if (!Files.isDirectory(folderPath))
        {
            LOG.warn(String.format("Property '%s' does not point to a folder, will use default value '%s'", propKey,
                    defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defValue;
        }

        return folderPath;
    }

    /**
     * Gets the valid path of the file represented by the property with the given propKey. In case the value of the
     * property is null or not a valid file path, the provided defValue is returned. Examples:
     * <p>
     * If there is an environment variable with name METERING_AGENT_MY_FILE_PROP it will be used.
     * <p>
     * If there is a system property key with name metering.agent.my.file.prop it will be used.
     * <p>
     * If the metering.agent.properties file contains metering.agent.my.file.prop=ValueOfIt then ValueOfIt will be
     * used.
     * <p>
     * If there is no string value for a property with the given propKey or it is not a valid file path, then the given
     * defValue will be returned.
     *
     * @param propKey
     *                    the property key
     * @param defValue
     *                    the default value in case the property value is not a valid regular file path
     * @return the path of the file represented by the property or the default one
     */
    public static Path getRegularFileProp(String propKey, Path defValue)
    {
        Path filePath = getPathProp(propKey);

        if (filePath == null)
        {
            LOG.debug(String.format("Property '%s' not found, will use default value '%s'", propKey, defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defValue;
        }

        // A folder or a missing file both lead to the default value.
        if (!Files.isRegularFile(filePath))
        {
            LOG.warn(String.format("Property '%s' does not point to a regular file, will use default value '%s'",
                    propKey, defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defValue;
        }

        return filePath;
    }

    // Gets the path represented by the provided property or null if there is no such property or it has an invalid value
    private static Path getPathProp(String propKey)
    {
        Path parsedValue = null;
        String propValue = getProp(propKey, null);
        if (propValue == null)
        {
            // Nothing is put in the origin map here; callers record the origin themselves.
            LOG.debug(String.format("No value for property '%s' provided", propKey));
        }
        else
        {
            try
            {
                // Normalize removes "." and "name/.." parts, e.g. "a/./b/../c" becomes "a/c"; a
                // relative path stays relative to the working directory.
                parsedValue = Paths.get(propValue).normalize();
            }
            catch (InvalidPathException e)
            {
                LOG.warn(String.format("Invalid value for property '%s' provided", propKey), e);
            }
        }

        return parsedValue;
    }

    /**
     * Gets the URL represented by the provided property with the given key or the default one
     *
     * @param propKey
     *                    the property key
     * @param defValue
     *                    the default url to return in case something has gone wrong
     * @return the parsed URL or the default value
     */
    public static URL getUrlProp(String propKey, URL defValue)
    {
        URL parsedValue = defValue;
        String propValue = getProp(propKey, null);
        if (propValue == null)
        {
            LOG.debug(String.format("Property '%s' not found, will use default value '%s'", propKey, defValue));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
        }
        else
        {
            try
            {
                parsedValue = new URL(propValue);
                // The extra toURI check rejects strings that URL accepts but that break URI
                // syntax, such as a space in the path.
                parsedValue.toURI();
            }
            catch (MalformedURLException | URISyntaxException e)
            {
                LOG.warn(String.format("Property '%s' does not represent a valid URL, will use default URL '%s'",
                        propKey, defValue));
                parsedValue = defValue;
                propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            }
        }

        return parsedValue;
    }

    /**
     * Parses the Proxy type from the value of the specified property key. If an invalid proxy type is specified - a
     * proper error message is logged out.
     *
     * @param propKey
     *                              the property key
     * @param defaultProxyType
     *                              the value to use as default type, in case there is no proxy type specified in the
     *                              properties
     * @return parsed proxy type or the default value
     */
    public static Proxy.Type getProxyTypeProp(String propKey, Proxy.Type defaultProxyType)
    {
        String propValue = getProp(propKey, null);
        if (propValue == null)
        {
            LOG.debug(String.format("Property '%s' not found. Proceeding with default value '%s'", propKey,
                    defaultProxyType));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defaultProxyType;
        }

        try
        {
            // valueOf is case sensitive: only DIRECT, HTTP or SOCKS as written are accepted;
            // "http" falls back.
            return Proxy.Type.valueOf(propValue);
        }
        catch (IllegalArgumentException e)
        {
            LOG.error(String.format("Invalid proxy type '%s' was configured. Proceeding with default value '%s'",
                    propValue, defaultProxyType));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defaultProxyType;
        }
    }

    /**
     * Parses the Proxy address from the value of the specified property key. If an invalid proxy address is specified
     * - a proper error message is logged out.
     *
     * @param propKey
     *                              the property key
     * @param defaultProxyAddress
     *                              the value to use as default proxy address, in case there is no proxy address
     *                              specified in the properties
     * @return parsed proxy address or the default value
     */
    public static SocketAddress getProxyUrlProp(String propKey, SocketAddress defaultProxyAddress)
    {

        String propValue = getProp(propKey, null);
        if (propValue == null)
        {
            LOG.debug(String.format("Property '%s' not found, will use default value '%s'", propKey,
                    defaultProxyAddress));
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defaultProxyAddress;
        }

        try
        {
            // Only the first two parts are used, so "host:8080:x" is accepted as host and 8080; an
            // IPv6 literal with colons splits wrongly.
            String[] proxyAddressSplit = propValue.split(":");
            // A missing port throws IndexOutOfBoundsException, a non-number or out-of-range port
            // throws IllegalArgumentException; both give the default.
            return new InetSocketAddress(proxyAddressSplit[0], Integer.parseInt(proxyAddressSplit[1]));
        }
        catch (IllegalArgumentException | IndexOutOfBoundsException e)
        {
            LOG.error("Proxy is in invalid format. Use <host>:<port> format.");
            propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
            return defaultProxyAddress;
        }
    }

    /**
     * Get the value of the specified property. Property extraction preferences: environment variables system
     * properties property configuration file in this precedence
     *
     * @param propKey
     *                         the property key
     * @param defValue
     *                         the default value to return if there are no such properties
     * @return the value of the specified property or the defValue in case the property is not found or the key is
     *         null or empty
     */
    public static String getProp(String propKey, String defValue)
    {
        // Null or empty keys return the default without recording anything in the origin map.
        if (StringUtils.isNullOrEmpty(propKey))
        {
            LOG.debug(String.format("Returning default value '%s' for a null or empty property key", defValue));
            return defValue;
        }

        String propValue = null;

        // first looking for environment variable. In case there is none property specified as system property.
        // In case there is no system property then returning the same named property from the metering configuration
        // file
        // In case there is no property in the metering configuration file, then returning the default value

        // name the environment variable
        String envVar = StringUtils.getEnvVarKey(propKey);

        // try to get the environment variable
        propValue = System.getenv(envVar);
        // An empty environment value is not null, so it still wins over a system property or the
        // file.
        if (propValue != null)
        {
            logPropertyExtractionDebugMessage(propValue, propKey, PropertyOrigin.ENV_VARIABLE);
            propertiesOrigin.put(propKey, PropertyOrigin.ENV_VARIABLE);
            return propValue;
        }

        // try to get the system property
        propValue = System.getProperty(propKey);
        if (propValue != null)
        {
            logPropertyExtractionDebugMessage(propValue, propKey, PropertyOrigin.SYSTEM_PROPERTY);
            propertiesOrigin.put(propKey, PropertyOrigin.SYSTEM_PROPERTY);
            return propValue;
        }

        // try to get the properties file property
        propValue = meteringConfigFileProperties.getProperty(propKey);
        if (propValue != null)
        {
            logPropertyExtractionDebugMessage(propValue, propKey, PropertyOrigin.PROP_FILE);
            propertiesOrigin.put(propKey, PropertyOrigin.PROP_FILE);
            return propValue;
        }

        // return the default value
        propValue = defValue;
        // The default value is recorded as the origin even when it is null.
        logPropertyExtractionDebugMessage(propValue, propKey, PropertyOrigin.DEFAULT_VALUE);
        propertiesOrigin.put(propKey, PropertyOrigin.DEFAULT_VALUE);
        return propValue;
    }

    /**
     * Returns the retrieved properties together with their origin as string. The string contains as many lines as the
     * number of the retrieved properties. Examples are: The value for 'metering.agent.property' is taken from the
     * environment variable. The value for 'metering.awesomeness' is taken from the default value. This function would
     * return:
     *
     * <pre>
     * {@code
     * Origin of retrieved properties:
     * The value for 'metering.agent.property' is taken from: environment variable
     * The value for 'metering.awesomeness' is taken from: default value
     * }
     * </pre>
     *
     * @return the sources of the all the retrieved properties as multiline string
     */
    public static String getRetrievedPropertiesWithOriginAsString()
    {
        StringBuilder result = new StringBuilder("Origin of retrieved properties:\n");

        // HashMap order, so the lines come out in no fixed order.
        for (Map.Entry<String, PropertyOrigin> entry : propertiesOrigin.entrySet())
        {
            result.append("The value for '");
            result.append(entry.getKey());
            result.append("' is taken from: ");
            result.append(entry.getValue());
            result.append('\n');
        }

        return result.toString();
    }

    /**
     * Returns the source of the given property as name. Retrieve the property value first to get the property's origin.
     * It will not work on properties which were not retrieved. The priority of obtaining properties is as follows:
     * environment variable, system properties, metering configuration file.
     *
     * @param property
     *                     the property key
     * @return the name of the source of this property
     */
    public static PropertyOrigin getPropertyOrigin(String property)
    {
        // Returns null for a key that has never been looked up.
        return propertiesOrigin.get(property);
    }

    // Prints a debug message with information about the property extraction
    private static void logPropertyExtractionDebugMessage(String propValue, String propKey,
            PropertyOrigin propertySource)
    {
        LOG.debug(String.format("The value '%s' for property '%s' will be used from the %s", propValue, propKey,
                propertySource));
    }
}
