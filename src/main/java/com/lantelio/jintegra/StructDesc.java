package com.lantelio.jintegra;

/**
 * The layout of a COM record (user-defined type) and the Java class that holds it.
 * Placeholder: issue 11 fills in its members, which throw UnsupportedOperationException until then.
 */
class StructDesc {
    Param[] fields;
    Class targetClass;

    static StructDesc getStructDesc(Class c) {
        throw new UnsupportedOperationException();
    }

    static int alignmentOf(Class c) {
        throw new UnsupportedOperationException();
    }

    int getAlignment() {
        throw new UnsupportedOperationException();
    }
}
