package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * Is told when an exported object has been released by its last client, and tells the listeners that
 * Cleaner holds.
 */
final class ObjectReleaser {
    static void remove(Object target) {
        // Every listener is told in turn, and one that throws stops those after it.
        for (Enumeration e = Cleaner.listeners.elements(); e.hasMoreElements();) {
            ((Unreferenced) e.nextElement()).objectUnreferenced(target);
        }
    }
}
