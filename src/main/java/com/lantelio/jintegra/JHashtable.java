package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * The table of exported objects, by the object itself.
 * Placeholder: issue 9 fills in its members, which throw UnsupportedOperationException until then.
 */
class JHashtable {
    Object put(Object key, Object value) {
        throw new UnsupportedOperationException();
    }

    Object get(Object key) {
        throw new UnsupportedOperationException();
    }

    Object remove(Object key) {
        throw new UnsupportedOperationException();
    }

    Enumeration elements() {
        throw new UnsupportedOperationException();
    }
}
