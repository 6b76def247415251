package com.lantelio.jintegra;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT and its wire form (MS-OAUT 2.2.29), with SAFEARRAYs.
 * Placeholder: so far the values it holds and writes are the empty one and interface pointers; issue 11 fills
 * in the other members and types, which throw UnsupportedOperationException until then.
 */
public class Variant {
    static final int VT_EMPTY = 0, VT_NULL = 1, VT_DISPATCH = 9, VT_UNKNOWN = 13;

    int vt;
    long returnValue;
    String name;
    Object value;

    Variant(String name) {
        throw new UnsupportedOperationException();
    }

    Variant(String name, int vt, Object value) {
        this.name = name;
        this.vt = vt;
        this.value = value;
    }

    Variant(String name, int vt, long value) {
        throw new UnsupportedOperationException();
    }

    void marshal(NDROutputStream out, String name) throws IOException {
        throw new UnsupportedOperationException();
    }

    void marshalBody(NDROutputStream out, String name) throws IOException {
        throw new UnsupportedOperationException();
    }

    Object readArray(PacketReader in, int vt) throws IOException {
        throw new UnsupportedOperationException();
    }

    void writeVariant(NDROutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    void readVariant(PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Writes the wireVARIANT: its size in 8-byte units, a reserved word, the type, three reserved shorts and the
     * union arm the type selects, with what its pointer points to.
     */
    void writeTo(NDROutputStream out) throws IOException {
        out.align(8);
        NDROutputStream body = out.copyStream();
        // the body follows the size and the reserved word
        body.setOffset(8);
        body.writeUnsignedShort(vt, null, name);
        body.writeUnsignedShort(0, null, null);
        body.writeUnsignedShort(0, null, null);
        body.writeUnsignedShort(0, null, null);
        body.writeUnsignedInt(vt, null, null);
        switch (vt) {
            case VT_EMPTY:
            case VT_NULL:
                break;
            case VT_DISPATCH:
            case VT_UNKNOWN:
                Uuid iid = vt == VT_DISPATCH ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
                StdObjRef objRef = value == null ? null : OxidTable.getObjRef2(value, iid, null);
                body.writeUnsignedInt(objRef == null ? 0 : body.nextReferentId(), null, null);
                if (objRef != null) {
                    objRef.marshal(body, iid, false);
                }
                break;
            default:
                throw new UnsupportedOperationException();
        }
        byte[] b = body.getBuffer();
        out.writeUnsignedInt((b.length + 8 + 7) / 8, null, null);
        out.writeUnsignedInt(0, null, null);
        out.writeBytes(b, 0, b.length, null);
    }

    void readFrom(PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    static void writeNull(NDROutputStream out) throws IOException {
        new Variant(null, VT_EMPTY, null).writeTo(out);
    }

    /**
     * The VARIANT type of a Java value: the automation type of its class, else an IDispatch.
     */
    static int vtOf(Object value) {
        Class c = value == null ? null : value.getClass();
        return c == null ? VT_EMPTY : c == Short.class ? 2 : c == Integer.class ? 3 : c == Float.class ? 4
                : c == Double.class ? 5 : c == Date.class ? 7 : c == String.class ? 8 : c == Boolean.class ? 11
                : c == BigDecimal.class ? 14 : c == Byte.class ? 17 : c == Long.class ? 20 : VT_DISPATCH;
    }

    Object getVARIANT() {
        return value;
    }

    int getVT() {
        return vt;
    }

    static Object coerceArray(Object array, Class componentType) {
        throw new UnsupportedOperationException();
    }
}
