package com.zallador.metering.agent;

/**
 * Thrown when a usage measurement cannot be set up, logged or sent.
 */
public class MeasurementException extends Exception {

    /**
     * Fixed serial version, as every Exception is Serializable.
     */
    private static final long serialVersionUID = 1L;

    public MeasurementException(String message) {
        super(message);
    }

    public MeasurementException(String message, Throwable cause) {
        super(message, cause);
    }
}
