/*
 * Presents a ListIterator as an Enumeration that walks forward only, each call passing straight to
 * hasNext or next.
 */
package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.ListIterator;

/**
 * A ListIterator seen as an Enumeration.
 */
class ListIteratorAdapter implements Enumeration {
    /**
     * The caller's iterator itself, so advancing it elsewhere also advances this enumeration.
     */
    private ListIterator iterator;

    ListIteratorAdapter(ListIterator i) {
        iterator = i;
    }

    public boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public Object nextElement() {
        return iterator.next();
    }
}
