package com.nortedor.enpass.client.proxy;

/**
 * Asks the enPass server for a proxy ticket.
 */
public interface ProxyRetriever {
    /**
     * @return the proxy ticket for the target service, or null when the server gives none
     */
    String getProxyTicketIdFor(String proxyGrantingTicketId, String targetService);
}
