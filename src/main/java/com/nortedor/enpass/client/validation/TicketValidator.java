/*
 * Turns a ticket and service into an Assertion, or throws ValidationException.
 */
package com.nortedor.enpass.client.validation;

public interface TicketValidator {
    Assertion validate(String ticketId, String service) throws ValidationException;
}
