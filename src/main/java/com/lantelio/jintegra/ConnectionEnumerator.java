package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The object served as IEnumConnections over the connections of a connection point: under each of its IPIDs
 * the registry hands them out from the first on, until the enumeration is released.
 */
class ConnectionEnumerator {
    private DispatchRegistry registry;

    ConnectionEnumerator(DispatchRegistry registry) {
        this.registry = registry;
    }

    /**
     * The position for each IPID is kept by the registry, so one enumerator serves them all.
     */
    int next(Uuid ipid, long[] cookies, StdObjRef[] refs) throws IOException {
        return registry.fetchRefs(ipid, cookies, refs);
    }

    void release(Uuid ipid) {
        registry.releaseEnumeration(ipid);
    }
}
