package com.lantelio.jintegra;

/**
 * An exported Java object in native mode, reached through a thunk of the native library.
 * Placeholder: issue 15 fills in its members, which throw UnsupportedOperationException until then.
 */
class NativeObjectProxy extends ObjectProxy {
    // native mode's part of the licence that PDUManagerImpl.licenseClass hands on
    private static boolean licensed;

    NativeObjectProxy(Object target, Object context) {
        super(target, context);
    }

    void release() {
        throw new UnsupportedOperationException();
    }

    static ObjectProxy proxyFor(Object target) {
        throw new UnsupportedOperationException();
    }

    static long thunkFor(Object target, String iid) {
        throw new UnsupportedOperationException();
    }

    // PDUManagerImpl.licenseClass has checked the caller
    static synchronized void licenseClass(Class c) {
        licensed = true;
    }
}
