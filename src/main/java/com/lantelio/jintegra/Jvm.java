package com.lantelio.jintegra;

/**
 * The JVM as a COM object that remote and in-process clients bind to, by tag.
 * Placeholder: issue 9 fills in its members, which throw UnsupportedOperationException until then.
 */
class Jvm {
    static long oid;

    static Jvm lookup(String tag) {
        throw new UnsupportedOperationException();
    }

    static void register(String tag) {
        throw new UnsupportedOperationException();
    }

    static Jvm current() {
        throw new UnsupportedOperationException();
    }
}
