package com.nortedor.enpass.client.exception;

/**
 * Error of the enPass client settings.
 */
public class EpException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Carries no message or cause, so callers can tell it apart only by its type.
     */
    public EpException() {
        super();
    }
}
