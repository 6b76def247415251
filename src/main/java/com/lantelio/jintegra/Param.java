package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Field;

/**
 * The description of one parameter of a COM member, or of one field of a record: its VARIANT type, its flags
 * (2 in, 4 out, 8 optional, 16 the return value; 1 a value read but not handed to the method) and the type
 * it refers to (its TYPEKIND, 8 for none, its id and its Java class).
 */
class Param {
    /**
     * These are bit flags and combine: IN | OUT is 6 for an in-out parameter.
     */
    static final int IGNORED = 1, IN = 2, OUT = 4, RETVAL = 16;

    String name;
    int vt;
    int flags;
    int[] fixedArrayDimensions;
    /**
     * -1 means no other parameter gives this array's size.
     */
    int arraySizeParamIndex = -1;
    Uuid assocUuid;
    int assocKind;
    Class assocClass;
    Field field;

    Param(String name, int vt, int flags, int assocKind, Uuid assocUuid, Class assocClass) {
        this.name = name;
        this.vt = vt;
        this.flags = flags;
        this.assocKind = assocKind;
        this.assocUuid = assocUuid;
        this.assocClass = assocClass;
    }

    boolean isIn() {
        return (flags & IN) != 0;
    }

    boolean isOut() {
        return (flags & OUT) != 0;
    }

    boolean isIgnored() {
        return (flags & IGNORED) != 0;
    }

    boolean isRetval() {
        return (flags & RETVAL) != 0;
    }

    boolean isArray() {
        // Either the VT_ARRAY bit or fixed dimensions makes the parameter an array.
        return (vt & Variant.VT_ARRAY) != 0 || fixedArrayDimensions != null;
    }

    boolean isByRef() {
        return (vt & Variant.VT_BYREF) != 0;
    }

    /**
     * The associated class's proxy on a reference to the interface.
     */
    Object wrap(StdObjRef objRef) throws IOException {
        try {
            // The class needs a public constructor taking Object. Any failure comes out as an
            // IOException carrying only the cause's text.
            return assocClass.getConstructor(new Class[] {Object.class}).newInstance(new Object[] {objRef});
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }
}
