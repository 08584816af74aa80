/*
 * Holds one diagnostic check's outcome (its type, a pass/fail flag and trace messages) and renders
 * it as a delimited text block through toString, which DiagnosticMain both logs and writes to the
 * output file.
 */
package com.zallador.metering.agent.diagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Data class that describes diagnostic status.
 */
public class DiagnosticStatus {

    private DiagnosticType diagnosticType;
    /**
     * Starts as an empty list so that a null statusMessages argument still formats as an empty
     * trace.
     */
    private List<String> traceMessages = new ArrayList<>();
    private boolean status;

    /**
     * Constructor of {@link DiagnosticStatus}.
     *
     * @param diagnosticType {@link DiagnosticType}.
     * @param status status of diagnostic.
     * @param statusMessages trace messages related to diagnostic.
     */
    public DiagnosticStatus(DiagnosticType diagnosticType, boolean status, List<String> statusMessages) {
        if (diagnosticType == null) {
            throw new IllegalArgumentException("Diagnostic type cannot be null.");
        }
        this.diagnosticType = diagnosticType;
        if (statusMessages != null) {
            // This is a read-only view, not a copy, so later changes the caller makes to its list
            // still show here.
            this.traceMessages = Collections.unmodifiableList(statusMessages);
        }

        this.status = status;
    }

    public DiagnosticType getDiagnosticType() {
        return diagnosticType;
    }

    public List<String> getTraceMessages() {
        return Collections.unmodifiableList(traceMessages);
    }

    public boolean getStatus() {
        return status;
    }

    private String formattedStatus() {
        String formatted = String.format("\n=== Start diagnostic: %s ===\n", diagnosticType.getName());
        formatted = formatted.concat(String.format("Success: %s\n", status));
        // Joining with a newline plus two spaces indents every message; messages a and b become
        // the lines "  a" and "  b".
        formatted = formatted.concat(String.format("Trace:\n---\n  %s\n---\n", String.join("\n  ", traceMessages)));
        formatted = formatted.concat(String.format("=== End of diagnostic: %s ===\n", diagnosticType.getName()));

        return formatted;
    }

    @Override
    public String toString() {
        return formattedStatus();
    }
}
