package com.nortedor.enpass.client.validation;

/**
 * Exception class to throw when the proxy chain of a ticket matches none of the
 * proxy chains allowed by {@link Ep20TicketValidator}.
 */
public final class InvalidProxyChainValidationException extends ValidationException {
    private static final long serialVersionUID = 1L;
    
    /**
     * Thrown without an error code or text by the chain check.
     */
    public InvalidProxyChainValidationException() {
        super();
    }

    public InvalidProxyChainValidationException(int errorCode, String errorText) {
        super(errorCode, errorText);
    }
  
}
