package com.lantelio.jintegra;

/**
 * Decides whether a Java object may be exported to COM clients.
 */
public interface ObjectExportChecker {
    /**
     * true lets the object be exported to COM clients; false refuses it.
     */
    boolean exportAllowed(Object o);
}
