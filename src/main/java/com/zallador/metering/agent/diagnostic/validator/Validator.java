package com.zallador.metering.agent.diagnostic.validator;

import com.zallador.metering.agent.diagnostic.DiagnosticStatus;

/**
 * Interface for a validator used by a Diagnostic Tool
 *
 */
public interface Validator {

    /**
     * Do needed validation
     * 
     * @return - DiagnosticStatus reporting the status of the validation
     */
    DiagnosticStatus validate();
}
