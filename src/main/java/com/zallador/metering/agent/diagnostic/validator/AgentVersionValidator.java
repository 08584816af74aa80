/*
 * Reads the agent version from AgentUtils, logs it and wraps it in an AGENT_VERSION
 * DiagnosticStatus. Exactly one message is produced: either the version or a note that it is
 * missing. Success is false only when the version is null or empty.
 */
package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;
import com.zallador.metering.agent.diagnostic.DiagnosticType;
import com.zallador.metering.agent.impl.util.AgentUtils;
import com.zallador.metering.agent.impl.util.StringUtils;
import com.zallador.metering.agent.logger.Logger;

import java.util.ArrayList;
import java.util.List;

public class AgentVersionValidator implements Validator {

    private static final Logger LOG = new Logger(AgentVersionValidator.class);

    public AgentVersionValidator() {}

    @Override
    public DiagnosticStatus validate() {
        // get details about agent version
        return checkAgentVersion();
    }

    private DiagnosticStatus checkAgentVersion() {
        // get Agent Info.
        String agentVersion = AgentUtils.getAgentVersion();
        LOG.info("Agent version is: " + agentVersion);

        boolean success = true;
        List<String> statusMessages = new ArrayList<>();

        // check validity of agentVersion
        if (StringUtils.isNullOrEmpty(agentVersion)) {
            statusMessages.add("The metering version agent is null or empty.");
            success = false;
        } else {
            statusMessages.add(String.format("The metering agent version is: '%s'", agentVersion));
        }

        return new DiagnosticStatus(DiagnosticType.AGENT_VERSION, success, statusMessages);
    }
}
