package com.lantelio.jintegra;

import java.util.Vector;

/**
 * Releases the runtime's references to remote objects and tells listeners of exported objects that are no
 * longer referenced (through ObjectReleaser).
 * Placeholder: release is the client's (issue 12) and throws UnsupportedOperationException until then. Until
 * it keeps references there is none to release at exit, so releaseAll has nothing to do.
 */
final class Cleaner {
    static Vector listeners = new Vector();

    static void release(Object ref) {
        throw new UnsupportedOperationException();
    }

    static void addUnreferencedListener(Unreferenced listener) {
        listeners.addElement(listener);
    }

    static void releaseAll() {
    }
}
