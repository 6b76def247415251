package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.ListIterator;

/**
 * A ListIterator seen as an Enumeration.
 * Placeholder: issue 14 fills in its members, which throw UnsupportedOperationException until then.
 */
class ListIteratorAdapter implements Enumeration {
    ListIteratorAdapter(ListIterator i) {
        throw new UnsupportedOperationException();
    }

    public boolean hasMoreElements() {
        throw new UnsupportedOperationException();
    }

    public Object nextElement() {
        throw new UnsupportedOperationException();
    }
}
