package com.zallador.metering.agent.impl.config;

/**
 * This class stores static configuration properties that will be used in order to calculate or read other configurable
 * properties
 *
 *
 */
public final class ConfigurationConstants
{

    /**
     * Only static constants are held here, so no instance is ever created.
     */
    private ConfigurationConstants()
    {
        // Utility class
    }

    /**
     * The name of the metering folder for the SAG product
     */
    public static final String METERING = "metering";

    /**
     * The name of the common folder for the SAG product
     */
    public static final String COMMON_FOLDER = "common";

    /**
     * The name of the configuration folder for the SAG product
     */
    public static final String CONF_FOLDER = "conf";

    /**
     * The name of the install folder for the SAG product
     */
    public static final String INSTALL_FOLDER = "install";

    /**
     * The name of the storage folder for the Metering Agent
     */
    public static final String STORAGE_FOLDER = "storage";

    /**
     * The name of the Metering Properties file
     */
    public static final String CONF_FILE_NAME = "metering.agent.properties";

    /**
     * The relative path of the conf folder
     */
    public static final String CONF_LOCATION = COMMON_FOLDER + "/" + METERING + "/" + CONF_FOLDER;

}
