/*
 * Keeps proxy granting tickets in a synchronized Hashtable keyed by IOU. Because retrieve removes
 * the entry, a second retrieve of the same IOU returns null.
 */
package com.nortedor.enpass.client.proxy;

import java.util.Hashtable;
import java.util.Map;

/**
 * In-memory PgtStorage; an IOU is handed out once.
 */
public class PgtStorageImpl implements PgtStorage {
    private final Map pgts = new Hashtable();

    public void addProxyGrantingTicket(String pgtIou, String pgtId) {
        pgts.put(pgtIou, pgtId);
    }

    public String retrieve(String pgtIou) {
        return (String) pgts.remove(pgtIou);
    }
}
