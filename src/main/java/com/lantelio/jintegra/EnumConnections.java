package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration over the connections of a remote connection point, read one at a time through its
 * IEnumConnections (Next): each element is the cookie of a connection, as Advise gave it. The enumerator's
 * reference is released once the last is read.
 */
class EnumConnections implements Enumeration {
    private StdObjRef enumRef;
    private AuthInfo authInfo;
    private Object pending;

    EnumConnections(StdObjRef enumRef, AuthInfo authInfo) {
        this.enumRef = enumRef;
        this.authInfo = authInfo;
        // Read one ahead, so that hasMoreElements needs no remote call; an enumerator with no
        // connections is released here already.
        pending = fetchNext();
    }

    public boolean hasMoreElements() {
        return pending != null;
    }

    public Object nextElement() {
        if (pending == null) {
            throw new NoSuchElementException();
        }
        Object last = pending;
        pending = fetchNext();
        return last;
    }

    private Object fetchNext() {
        try {
            RemQueryInterface next = new RemQueryInterface(1);
            enumRef.sendRequest(next, InterfaceIds.IID_IENUM_CONNECTIONS, authInfo);
            if (next.cookies.length > 0) {
                return new Long(next.cookies[0]);
            }
        } catch (IOException ignoring) {
        }
        // Reached at the end and on an I/O error alike, and either ends the enumeration. It runs
        // once: with pending null, nextElement throws before fetching again.
        enumRef.release(authInfo);
        return null;
    }
}
