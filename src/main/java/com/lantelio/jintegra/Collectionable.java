/*
 * Declares what a Java collection implements to be served as a COM _Collection; every operation
 * but canHandle may fail with an AutomationException.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * Serves a Java collection as a COM _Collection.
 */
public interface Collectionable {
    Object item(Object index) throws AutomationException;

    void add(Object item, Object key, Object before, Object after) throws AutomationException;

    int count() throws AutomationException;

    Enumeration _NewEnum() throws AutomationException;

    void remove(Object index) throws AutomationException;

    boolean canHandle(Object o);
}
