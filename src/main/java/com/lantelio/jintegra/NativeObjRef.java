package com.lantelio.jintegra;

/**
 * An object reference in native mode: a COM interface pointer (a thunk) that the native library made.
 */
class NativeObjRef extends StdObjRef {
    private long thunk;

    NativeObjRef(String iid, int flags, long thunk) {
        // The base gets zeros and nulls: this reference is known by its thunk alone, which
        // getProxy looks up.
        super(0L, 0L, null, null);
        this.thunk = thunk;
    }

    // the proxy of the exported Java object that the thunk calls; null for a thunk that this JVM did not make
    ObjectProxy getProxy() {
        return (ObjectProxy) NativeObjectProxy.proxiesByThunk.get(new Long(thunk));
    }

    // starts COM in the native library; NativeInitThread calls it on a thread of its own
    static native String initializeCOM(int reserved, boolean v, boolean l, boolean n, boolean rot, boolean client);
}
