package com.zallador.metering.agent.diagnostic;

import com.zallador.metering.agent.diagnostic.validator.AgentConfigurationValidator;
import com.zallador.metering.agent.diagnostic.validator.AgentVersionValidator;
import com.zallador.metering.agent.diagnostic.validator.DryRunRequestValidator;
import com.zallador.metering.agent.diagnostic.validator.MeasurementLogValidator;
import com.zallador.metering.agent.diagnostic.validator.ServerConnectivityValidator;

/**
 * Interface which contains all needed methods for diagnosing Metering agent.
 *
 * Currently implemented methods are:
 *      checking agent version,
 *      checking connectivity to metering server,
 *      checking validity of current configuration,
 *      checking measurement log files,
 *      perform dry run to metering server.
 */
public interface Diagnoser {

    /**
     * Check agent version.
     *
     * @return status of agent version check.
     */
    static DiagnosticStatus checkAgentVersion() {
        // Each check builds a new validator, so no state is shared between diagnostic runs.
        return new AgentVersionValidator().validate();
    }

    /**
     * Check connection to metering server.
     *
     * @return status of server connectivity check.
     */
    static DiagnosticStatus checkConnectivityToMeteringServer() {
        return new ServerConnectivityValidator().validate();
    }

    /**
     * Check agent configuration.
     *
     * @return status of configurations check.
     */
    static DiagnosticStatus checkAgentConfiguration() {
        return new AgentConfigurationValidator().validate();
    }

    /**
     * Run dry run request to metering server.
     *
     * @param licenseFileInfo path to license file which will be used in dry run diagnostic.
     * @return status of dry run validation.
     */
    static DiagnosticStatus dryRunCheck(String licenseFileInfo) {
        // The argument is a file path to the license, not its contents, unlike licenseFileInfo in
        // the builder.
        return new DryRunRequestValidator(licenseFileInfo).validate();
    }

    /**
     * Check if there are files (measurements) stored in cache folder.
     *
     * @return status of measurement log check.
     */
    static DiagnosticStatus checkMeasurementLogFiles() {
        return new MeasurementLogValidator().validate();
    }
}
