package com.lantelio.jintegra;

import java.util.Vector;

/**
 * Releases the runtime's references to remote objects and tells listeners of exported objects that are no
 * longer referenced (through ObjectReleaser).
 */
final class Cleaner {
    /**
     * A Vector, so adding from several threads is synchronised.
     */
    static Vector listeners = new Vector();

    // a proxy, or a reference
    static void release(Object ref) {
        // Any other object is ignored; a bare reference is released with no credentials.
        if (ref instanceof Dispatch) {
            ((Dispatch) ref).release();
        } else if (ref instanceof StdObjRef) {
            ((StdObjRef) ref).release(null);
        }
    }

    static void addUnreferencedListener(Unreferenced listener) {
        listeners.addElement(listener);
    }

    // at exit: the references to the objects of every remote OXID
    static void releaseAll() {
        RemoteOxidResolver.shutdown();
    }
}
