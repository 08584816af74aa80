package com.zallador.metering.agent.logger;

import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.impl.util.StringUtils;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implementation of a very simple logger with different messaging and tracking levels. It uses simple
 * {@link System#out} and {@link System#err} functions to report all messages to stdout and stderr.
 * 
 */
public class Logger {
    public static final String DEBUG_LEVEL = "DEBUG";
    public static final String INFO_LEVEL = "INFO";
    public static final String WARN_LEVEL = "WARN";
    public static final String ERROR_LEVEL = "ERROR";
    private static final String CONFIG_LEVEL = "CONFIG";
    /**
     * Used whenever a configured level string is not one of the four public levels.
     */
    public static final String DEFAULT_LOG_LEVEL = WARN_LEVEL;
    /**
     * Class names are padded or shrunk to 45 characters so log columns line up.
     */
    public static final int MAX_FULL_CLASS_NAME_LENGTH = 45;
    public static final String DOT_SEPARATOR = ".";
    public static final String SPACE_SEPARATOR = " ";
    public static final String FOUR_SPACES_SEPARATOR = "    ";
    public static final String OPEN_BRACKET_SEPARATOR = "[";
    public static final String CLOSE_BRACKET_SEPARATOR = "]";

    private final String classname;
    /**
     * DateTimeFormatter is immutable and thread-safe, so one instance per thread is not required
     * for correctness; output looks like "14:03:07,125 - 2024.01.31".
     */
    private static ThreadLocal<DateTimeFormatter> dateTimeFormatter = new ThreadLocal<DateTimeFormatter>() {
        // Time with milliseconds, followed by the date.
        @Override
        protected DateTimeFormatter initialValue() {
            return DateTimeFormatter.ofPattern("HH:mm:ss,SSS '-' yyyy.MM.dd", Locale.ROOT);
        }
    };

    /**
     * Constructs a new logger with already prepared usable context (like classname name).
     * 
     * @param classname The name of the class to be associated with the logger.
     */
    public Logger(Class<?> classname) {
        // Computed once per logger, so each write only appends the cached bracketed name.
        this.classname = OPEN_BRACKET_SEPARATOR +
                                StringUtils.normalizeClassnameToMaxLength(classname.getName(),
                                                                          MAX_FULL_CLASS_NAME_LENGTH) +
                                CLOSE_BRACKET_SEPARATOR;
    }

    /**
     * Validates and sanitizes provided {@code String} for a logging level.
     * 
     * @param logLevelValue The raw value of the logging string.
     * @return The default logging level if the string is <b>not</b> among following: info, debug, warn, error.
     *         Otherwise returns the selection in upper case.
     */
    public static String sanitizeLogLevelString(String logLevelValue) {
        List<String> allLevels = Arrays.asList(INFO_LEVEL, DEBUG_LEVEL, WARN_LEVEL, ERROR_LEVEL);

        // Locale.ENGLISH avoids locale-specific case mapping; null input throws
        // NullPointerException.
        logLevelValue = logLevelValue.toUpperCase(Locale.ENGLISH);
        if (allLevels.contains(logLevelValue)) {
            return logLevelValue;
        }
        // Retract to the default logging level
        return DEFAULT_LOG_LEVEL;
    }

    /**
     * @return {@code true}, if the logger is enabled on DEBUG level. {@code false} otherwise.
     */
    public boolean isDebugEnabled() {
        // The configured level is read on every call, so a change takes effect on the next log
        // statement.
        return DEBUG_LEVEL.equalsIgnoreCase(Configuration.getLogLevel());
    }

    /**
     * @return {@code true}, if the logger is enabled on INFO or DEBUG levels. {@code false} otherwise.
     */
    public boolean isInfoEnabled() {
        // Levels are cumulative: DEBUG enables INFO, and INFO enables WARN.
        return isDebugEnabled() || INFO_LEVEL.equalsIgnoreCase(Configuration.getLogLevel());
    }

    /**
     * @return {@code true}, if the logger is enabled on WARN, INFO or DEBUG levels. {@code false} otherwise.
     */
    public boolean isWarnEnabled() {
        return isInfoEnabled() || WARN_LEVEL.equalsIgnoreCase(Configuration.getLogLevel());
    }

    /**
     * Log a message in INFO level.
     * 
     * @param message The message to be logged.
     */
    public void info(String message) {
        info(message, null);
    }

    /**
     * Log a message in INFO level.
     * 
     * @param message The message to be logged.
     * @param throwable The exception to be logged with the given message.
     */
    public void info(String message, Throwable throwable) {
        if (isInfoEnabled()) {
            write(INFO_LEVEL, message, throwable);
        }
    }

    /**
     * Log a message in WARN level.
     * 
     * @param message The message to be logged.
     */
    public void warn(String message) {
        warn(message, null);
    }

    /**
     * Log a message in WARN level.
     * 
     * @param message The message to be logged.
     * @param throwable The exception to be logged with the given message.
     */
    public void warn(String message, Throwable throwable) {
        if (isWarnEnabled()) {
            write(WARN_LEVEL, message, throwable);
        }
    }

    /**
     * Log a message in DEBUG level.
     * 
     * @param message The message to be logged.
     */
    public void debug(String message) {
        debug(message, null);
    }

    /**
     * Log a message in DEBUG level.
     * 
     * @param message The message to be logged.
     * @param throwable The exception to be logged with the given message.
     */
    public void debug(String message, Throwable throwable) {
        if (isDebugEnabled()) {
            write(DEBUG_LEVEL, message, throwable);
        }
    }

    /**
     * Log a message in ERROR level.
     * 
     * @param message The message to be logged.
     */
    public void error(String message) {
        error(message, null);
    }

    /**
     * Log a message in ERROR level.
     * 
     * @param message The message to be logged.
     * @param throwable The exception to be logged with the given message.
     */
    public void error(String message, Throwable throwable) {
        // ERROR is written regardless of the configured level.
        write(ERROR_LEVEL, message, throwable);
    }

    /**
     * Log a message in CONFIG level.
     * 
     * @param message The message to be logged.
     */
    public void config(String message) {
        config(message, null);
    }

    /**
     * Log a message in CONFIG level.
     * 
     * @param message The message to be logged.
     * @param throwable The exception to be logged with the given message.
     */
    public void config(String message, Throwable throwable) {
        // CONFIG is always written and cannot be chosen as a configured level, since
        // sanitizeLogLevelString rejects it.
        write(CONFIG_LEVEL, message, throwable);
    }

    private void write(String level, String message, Throwable throwable) {
        StringBuilder logMessage = new StringBuilder();
        logMessage.append(ZonedDateTime.now().format(dateTimeFormatter.get())).append(FOUR_SPACES_SEPARATOR);
        logMessage.append(classname).append(FOUR_SPACES_SEPARATOR);
        logMessage.append(level).append(FOUR_SPACES_SEPARATOR);
        // A null message is printed as "null"; every line ends with four trailing spaces.
        logMessage.append(message).append(FOUR_SPACES_SEPARATOR);

        // Only ERROR goes to stderr; CONFIG, DEBUG, INFO and WARN all go to stdout.
        if (ERROR_LEVEL.equals(level)) {
            System.err.println(logMessage);
            if (throwable != null) {
                throwable.printStackTrace(System.err);
            }
            // Flushes after the stack trace so the message and trace appear together.
            System.err.flush();
        } else {
            System.out.println(logMessage);
            if (throwable != null) {
                throwable.printStackTrace(System.out);
            }
            System.out.flush();
        }
    }
}
