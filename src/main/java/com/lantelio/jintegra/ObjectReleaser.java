package com.lantelio.jintegra;

/**
 * Keeps the bookkeeping of the exported objects that wait to be released.
 * Placeholder: issue 9 fills in its members, which throw UnsupportedOperationException until then.
 */
final class ObjectReleaser {
    static void remove(Object target) {
        throw new UnsupportedOperationException();
    }
}
