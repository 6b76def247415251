package com.lantelio.jintegra;

/**
 * Releases the runtime's references to remote objects and tells listeners of exported objects that are no
 * longer referenced.
 * Placeholder: issue 9 fills in release and the listeners, which throw UnsupportedOperationException until
 * then. Until release keeps references there is none to release at exit, so releaseAll has nothing to do.
 */
final class Cleaner {
    static void release(Object ref) {
        throw new UnsupportedOperationException();
    }

    static void addUnreferencedListener(Unreferenced listener) {
        throw new UnsupportedOperationException();
    }

    static void releaseAll() {
    }
}
