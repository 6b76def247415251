package com.lantelio.jintegra;

/**
 * The object served as IEnumConnections over the connections of a connection point.
 * Placeholder: issue 13 fills in its members, which throw UnsupportedOperationException until then.
 */
class ConnectionEnumerator {
    ConnectionEnumerator(DispatchRegistry registry) {
        throw new UnsupportedOperationException();
    }

    int next(Uuid ipid, long[] cookies, StdObjRef[] refs) {
        throw new UnsupportedOperationException();
    }

    void release(Uuid ipid) {
        throw new UnsupportedOperationException();
    }
}
