package com.nortedor.enpass.client.proxy;

/**
 * Keeps the proxy granting tickets that the enPass server calls back with, under their IOUs.
 */
public interface PgtStorage {
    /**
     * The proxy callback stores here, and the validator later looks the ticket up by the same IOU.
     */
    void addProxyGrantingTicket(String pgtIou, String pgtId);

    /**
     * @return the proxy granting ticket stored under the IOU, or null
     */
    String retrieve(String pgtIou);
}
