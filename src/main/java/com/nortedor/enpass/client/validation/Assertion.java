/*
 * Declares the result of a validation: the principal id, its attributes, and proxy-ticket access.
 */
package com.nortedor.enpass.client.validation;

import java.io.Serializable;
import java.util.Map;

public interface Assertion extends Serializable {
    String getId();
    Map getAttributes();
    String getProxyTicketFor(String service);
    String getTicketGrantingTicket();
}
