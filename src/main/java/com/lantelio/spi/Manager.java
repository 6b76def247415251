package com.lantelio.spi;

import java.util.Hashtable;

/**
 * Finds the implementation of a service: one instance per service, made from the default implementation
 * the caller names. Callers handle a null answer (no implementation could be made).
 */
public final class Manager {
    private static final Hashtable services = new Hashtable();

    private Manager() {
    }

    /**
     * Synchronized, so concurrent first calls still make one instance per service, which every
     * later caller shares.
     */
    public static synchronized Object get(Class service, Class defaultImpl) {
        Object impl = services.get(service);
        // With nothing cached and no default named, the answer is null.
        if (impl == null && defaultImpl != null) {
            try {
                impl = defaultImpl.getDeclaredConstructor().newInstance();
                services.put(service, impl);
            } catch (Exception e) {
                // A failed construction caches nothing, so the next call tries again.
                return null;
            }
        }
        return impl;
    }
}
