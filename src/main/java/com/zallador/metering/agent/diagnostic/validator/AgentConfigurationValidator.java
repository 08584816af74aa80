/*
 * Checks the singleton Configuration for three things: the metering server URL matches an endpoint
 * pattern, the report and accumulation periods are both positive, and the report period is not
 * shorter than the accumulation period. Every check appends its own messages to one list in a
 * fixed order, starting with a dump of the whole configuration. The endpoint check is passed that
 * list and adds to it. The three results are ANDed into a CONFIGURATION DiagnosticStatus that
 * carries the full message list.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.Configuration;
import com.zallador.metering.agent.logger.Logger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AgentConfigurationValidator implements Validator {

    private static Logger LOG = new Logger(AgentConfigurationValidator.class);

    static final String VALID_METERING_SERVER_ENDPOINT_PATTERN = "^http(s)?:\\/\\/\\S*\\/api\\/measurements$";

    public AgentConfigurationValidator() {}

    @Override
    public DiagnosticStatus validate() {
        return checkConfiguration();
    }

    private DiagnosticStatus checkConfiguration() {
        // get configuration content
        String checkConfigurationMessage = String.format("Checking configuration:\n=====\n'%s'\n=====", Configuration.instance().toString());
        LOG.info(checkConfigurationMessage);

        List<String> statusMessages = new ArrayList<>();
        // The configuration dump goes in first, so the returned messages always open with the
        // configuration that was checked.
        statusMessages.add(checkConfigurationMessage);

        // validate MS url
        boolean serverUrlIsValid = checkMeteringServerEndpointIsValid(statusMessages);

        // validate agent config properties
        boolean reportPeriodIsValid = true;
        int reportPeriod = Configuration.instance().getReportPeriod();
        statusMessages.add(String.format("Checking report period: '%d'", reportPeriod));

        if (reportPeriod <= 0) {
            reportPeriodIsValid = false;
            String message = "Report period should be greater than 0 (in seconds).";
            statusMessages.add(message);
            LOG.info(message);
        } else {
            statusMessages.add("Report period is valid.");
        }

        boolean accumulationPeriodIsValid = true;
        int accumulationPeriod = Configuration.instance().getAccumulationPeriod();
        statusMessages.add(String.format("Checking accumulation period: '%d'", accumulationPeriod));

        if (accumulationPeriod <= 0) {
            accumulationPeriodIsValid = false;
            String message = "Accumulation period should be greater than 0 (in seconds).";
            statusMessages.add(message);
            LOG.info(message);
        } else {
            statusMessages.add("Accumulation period is valid.");
        }

        // This cross check also runs when a period is already non-positive, so it can add a second
        // failure message. For example, report 60 and accumulation 300 fail here even though both
        // are positive, which clears both period flags.
        if (reportPeriod < accumulationPeriod) {
            reportPeriodIsValid = false;
            accumulationPeriodIsValid = false;
            String message = "The report period should be greater or equal to the accumulation period.";
            statusMessages.add(message);
            LOG.info(message);
        } else {
            statusMessages.add("Report period is greater than accumulation period.");
        }

        // get main result
        boolean isValidConfiguration = serverUrlIsValid && reportPeriodIsValid && accumulationPeriodIsValid;
        statusMessages.add(String.format("Configuration is valid: '%b'", isValidConfiguration));

        LOG.info("End validating configuration with success " + isValidConfiguration);
        return new DiagnosticStatus(DiagnosticType.CONFIGURATION, isValidConfiguration, statusMessages);
    }

    private boolean checkMeteringServerEndpointIsValid(List<String> statusMessages) {
        URL serverUrl = Configuration.instance().getServerUrl();
        boolean serverUrlIsValid = false;

        String message = String.format("Checking server url: '%s'.", serverUrl);
        LOG.info(message);
        statusMessages.add(message);

        // A null URL and an empty URL both leave the flag false and add the same message.
        if (serverUrl == null || serverUrl.toString().isEmpty()) {
            statusMessages.add("Server url should not be 'null'.");
        } else {
            // matches() requires the whole URL string to fit the pattern, not just part of it.
            serverUrlIsValid = serverUrl.toString().matches(VALID_METERING_SERVER_ENDPOINT_PATTERN);

            if (serverUrlIsValid) {
                statusMessages.add("Server url is valid.");
            } else {
                statusMessages.add(String.format("Sever url is invalid. It does not match pattern '%s'.",
                        VALID_METERING_SERVER_ENDPOINT_PATTERN));
            }
        }

        return serverUrlIsValid;
    }
}
