package com.nortedor.enpass.client.util;

import com.nortedor.enpass.client.proxy.PgtStorage;
import com.nortedor.enpass.client.proxy.PgtStorageImpl;

/**
 * The one PgtStorage of the web application: the proxy callback fills it, the validator reads it.
 */
public final class PgtStorageFactory {
    /**
     * Built with the class, so there is one per class loader, shared by the callback servlet and
     * the validator.
     */
    private static final PgtStorage pgtStorage = new PgtStorageImpl();

    private PgtStorageFactory() {
    }

    public static PgtStorage getInst() {
        return pgtStorage;
    }
}
