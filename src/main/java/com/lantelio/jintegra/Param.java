package com.lantelio.jintegra;

import java.lang.reflect.Field;

/**
 * The description of one parameter of a COM member, or of one field of a record.
 * Placeholder: issue 11 fills in its members, which throw UnsupportedOperationException until then.
 */
class Param {
    String name;
    int vt;
    int[] fixedArrayDimensions;
    int arraySizeParamIndex;
    Uuid assocUuid;
    int assocKind;
    Class assocClass;
    Field field;

    Param(String name, int vt, int flags, int size, Object assoc, Object dimensions) {
        throw new UnsupportedOperationException();
    }

    boolean isIn() {
        throw new UnsupportedOperationException();
    }

    boolean isOut() {
        throw new UnsupportedOperationException();
    }

    boolean isIgnored() {
        throw new UnsupportedOperationException();
    }

    boolean isRetval() {
        throw new UnsupportedOperationException();
    }

    boolean isArray() {
        throw new UnsupportedOperationException();
    }

    boolean isByRef() {
        throw new UnsupportedOperationException();
    }

    Object wrap(StdObjRef objRef) {
        throw new UnsupportedOperationException();
    }
}
