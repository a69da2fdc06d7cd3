package com.nortedor.enpass.client.validation;

import com.nortedor.enpass.client.proxy.ProxyRetriever;

import java.util.Map;

/**
 * Assertion of a validated ticket: the user id, its attributes and, for a proxy, the proxy granting ticket.
 */
public class AssertionImpl implements Assertion {
    private static final long serialVersionUID = 1L;

    private final String id;
    /**
     * The map is kept as given, so the caller and the assertion share it.
     */
    private final Map attributes;
    /**
     * Not serialized. If the assertion is serialized with a session, this field comes back null,
     * and getProxyTicketFor then gives null.
     */
    private final transient ProxyRetriever proxyRetriever;
    private final String proxyGrantingTicket;

    public AssertionImpl(String id, Map attributes, ProxyRetriever proxyRetriever, String proxyGrantingTicket) {
        this.id = id;
        this.attributes = attributes;
        this.proxyRetriever = proxyRetriever;
        this.proxyGrantingTicket = proxyGrantingTicket;
    }

    public String getId() {
        return id;
    }

    public Map getAttributes() {
        return attributes;
    }

    /**
     * @return a proxy ticket for the service, or null without a proxy granting ticket
     */
    public String getProxyTicketFor(String service) {
        // An assertion built without a retriever or PGT, as in the tests, gives null instead of
        // calling the server.
        if (proxyRetriever == null || proxyGrantingTicket == null) {
            return null;
        }
        return proxyRetriever.getProxyTicketIdFor(proxyGrantingTicket, service);
    }

    /**
     * Returns the proxy granting ticket. Tests expect it in the login URL as assertion=id@PGT,
     * e.g. bob@PGT-1.
     */
    public String getTicketGrantingTicket() {
        return proxyGrantingTicket;
    }
}
