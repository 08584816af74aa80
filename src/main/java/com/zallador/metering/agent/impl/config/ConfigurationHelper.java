package com.zallador.metering.agent.impl.config;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * This is a utility class used to read and calculate some basic configuration properties.
 *
 *
 */
public final class ConfigurationHelper
{

    private static final Logger LOG = new Logger(ConfigurationHelper.class);

    private ConfigurationHelper()
    {
        // Utility class
    }

    /**
     * Constructs the {@link Path} of the Metering Properties configuration file. The provided sagRoot is used to
     * find the file relatively.
     *
     * @param sagRoot
     *            the {@link Path} of the sag installation
     */
    public static Path getConfFile(Path sagRoot)
    {
        // The file is resolved under common/metering/conf of sagRoot, e.g. /opt/sag gives
        // /opt/sag/common/metering/conf/metering.agent.properties.
        Path confFile = sagRoot.resolve(ConfigurationConstants.CONF_LOCATION)
                .resolve(ConfigurationConstants.CONF_FILE_NAME);
        // A missing file is only logged; the path is still returned, so callers must cope with a
        // file that does not exist.
        if (!Files.exists(confFile))
        {
            LOG.error(String.format("No metering configuration file '%s/%s' found inside the SAG installation %s",
                    ConfigurationConstants.CONF_LOCATION, ConfigurationConstants.CONF_FILE_NAME, sagRoot));
        }

        return confFile;
    }

    /**
     * Provides the runtime host name. If no host name can be determined, localhost is returned
     */
    public static String retrieveHostName()
    {
        String host = "localhost";
        try
        {
            // The canonical name may be fully qualified; only the first label is kept, so
            // "host1.example.org" becomes "host1". An address returned for want of a name is kept
            // whole.
            InetAddress localHost = InetAddress.getLocalHost();
            host = localHost.getCanonicalHostName();
            int dotIndex = host.indexOf('.');
            if (dotIndex != -1 && !host.equals(localHost.getHostAddress()))
            {
                host = host.substring(0, dotIndex);
            }
        }
        catch (UnknownHostException e)
        {
            // On failure the host stays "localhost"; the lowercase step below still runs.
            LOG.debug("The host name cannot be calculated", e);
        }

        // Lowercased with an English locale so the result does not change with the default locale.
        return host.toLowerCase(Locale.ENGLISH);
    }

    /**
     * Is the provided absoluteSagRoot valid. A {@code Path} is considered valid if it is not {@code null}, has a common
     * and an install folder in it.
     *
     * @return whether the provided absoluteSagRoot is valid
     */
    public static boolean isSagRootValid(Path absoluteSagRoot)
    {
        if (absoluteSagRoot == null)
        {
            return false;
        }

        Path commonPath = absoluteSagRoot.resolve(ConfigurationConstants.COMMON_FOLDER);
        Path installPath = absoluteSagRoot.resolve(ConfigurationConstants.INSTALL_FOLDER);
        // Both folders must exist; either one alone is not enough to accept the root.
        return Files.exists(commonPath) && Files.exists(installPath);
    }

    /**
     * Prints the debug message if required by the configuration. In case the metering.log.level is set to any value
     * except DEBUG this method does nothing. It is not required to check if the message is debug level by the caller
     * before calling this method.
     *
     * @param message
     *                    the message to log in the way provided by {@link String#format(String, Object...)}
     * @param args
     *                    the arguments to the format method
     */
    public static void logDebug(String message, Object... args)
    {
        // The log level is read on each call
        String configuredLogLevel = PropertyExtractor.getProp(MeteringConfiguration.PROP_LOG_LEVEL, Logger.DEFAULT_LOG_LEVEL);
        // Any level but DEBUG, in any letter case, returns before the formatting below runs, so
        // args are never formatted then.
        if (!Logger.DEBUG_LEVEL.equalsIgnoreCase(configuredLogLevel))
        {
            return;
        }

        DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss,SSS '-' yyyy.MM.dd",
                Locale.forLanguageTag("en-US"));
        // The class name shown is always that of Configuration, not of the caller, shortened to at
        // most 45 characters.
        String normalizedClassname = Logger.OPEN_BRACKET_SEPARATOR
                + StringUtils.normalizeClassnameToMaxLength(Configuration.class.getName(), Logger.MAX_FULL_CLASS_NAME_LENGTH)
                + Logger.CLOSE_BRACKET_SEPARATOR;

        StringBuilder log = new StringBuilder();
        log.append(ZonedDateTime.now().format(dateTimeFormatter)).append(Logger.FOUR_SPACES_SEPARATOR);
        log.append(normalizedClassname).append(Logger.FOUR_SPACES_SEPARATOR);
        log.append(Logger.DEBUG_LEVEL).append(Logger.FOUR_SPACES_SEPARATOR);
        // The message goes through String.format, so a literal percent sign in it must be written
        // as %%.
        log.append(String.format(message, args)).append(Logger.FOUR_SPACES_SEPARATOR);

        // Written to standard output rather than through Logger, so it shows even when the logger
        // is not configured.
        System.out.println(log.toString());
    }
}
