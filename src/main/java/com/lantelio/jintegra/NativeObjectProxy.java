package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * An exported Java object in native mode: the native library hands COM a thunk for it, and the calls made on the
 * thunk come back to this proxy.
 */
class NativeObjectProxy extends ObjectProxy {
    // native mode's part of the licence that PDUManagerImpl.licenseClass hands on
    private static boolean licensed;

    // the proxies, by the exported object and by each thunk that the library made for them
    private static JHashtable proxies = new JHashtable();
    static Hashtable proxiesByThunk = new Hashtable();

    NativeObjectProxy(Object target, Object context) {
        super(target, context);
    }

    // unexports: the object and the thunks made for it are forgotten
    void release() {
        // This is the class lock that thunkFor holds, so an export cannot interleave with this
        // removal.
        synchronized (NativeObjectProxy.class) {
            proxies.remove(target);
            // Every thunk made for this proxy maps to it, so all of them are removed.
            proxiesByThunk.values().removeIf(proxy -> proxy == this);
        }
    }

    static ObjectProxy proxyFor(Object target) {
        return (ObjectProxy) proxies.get(target);
    }

    // exports the object if it is not yet, and answers the library's thunk for the interface; 0 for none
    static synchronized long thunkFor(Object target, String iid) {
        NativeObjectProxy proxy = (NativeObjectProxy) proxyFor(target);
        if (proxy == null) {
            Object context = Dispatch.getExecutor().getCurrentThreadContext();
            // The proxy's calls run in the exporting thread's context or, if there is none, under
            // the current causality id.
            proxy = new NativeObjectProxy(target, context == null ? CausalityIds.current() : context);
            proxies.put(target, proxy);
        }
        long thunk = proxy.createThunk(iid);
        // A zero thunk is handed back but not recorded.
        if (thunk != 0L) {
            proxiesByThunk.put(new Long(thunk), proxy);
        }
        return thunk;
    }

    private native long createThunk(String iid);

    // PDUManagerImpl.licenseClass has checked the caller
    static synchronized void licenseClass(Class c) {
        licensed = true;
    }
}
