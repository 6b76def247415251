package com.lantelio.jintegra;

/**
 * An object reference in native mode: a COM interface pointer held by the native library.
 * Placeholder: issue 15 fills in its members, which throw UnsupportedOperationException until then.
 */
class NativeObjRef extends StdObjRef {
    NativeObjRef(String iid, int flags, long thunk) {
        super(0L, 0L, null, null);
    }

    ObjectProxy getProxy() {
        throw new UnsupportedOperationException();
    }

    static native String initializeCOM(int mode, boolean verbose, boolean network, boolean limit, boolean b4,
            boolean b5);
}
