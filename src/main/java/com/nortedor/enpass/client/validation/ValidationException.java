package com.nortedor.enpass.client.validation;

/**
 * Thrown when a ticket cannot be validated; the error code tells why.
 */
public class ValidationException extends Exception {
    private static final long serialVersionUID = 1L;

    /** The server refused the ticket. */
    public static final int TICKET_ERROR = 1;
    /** The enPass server URL is malformed. */
    public static final int INVALID_URL = 2;
    /** The enPass server could not be reached. */
    public static final int IO_ERROR = 3;

    /**
     * Zero after the no-argument constructor, which matches none of the codes above.
     */
    private int errorCode;

    public ValidationException() {
        super();
    }

    /**
     * errorText becomes the exception message.
     */
    public ValidationException(int errorCode, String errorText) {
        super(errorText);
        this.errorCode = errorCode;
    }

    public ValidationException(int errorCode, String errorText, Throwable cause) {
        super(errorText, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
