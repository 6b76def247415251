package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM VARIANT and its wire form (MS-OAUT 2.2.29), with SAFEARRAYs.
 * Placeholder: issue 11 fills in its members, which throw UnsupportedOperationException until then.
 */
public class Variant {
    int vt;
    long returnValue;

    Variant(String name) {
        throw new UnsupportedOperationException();
    }

    Variant(String name, int vt, Object value) {
        throw new UnsupportedOperationException();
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

    void writeTo(NDROutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    void readFrom(PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    static void writeNull(NDROutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    Object getVARIANT() {
        throw new UnsupportedOperationException();
    }

    int getVT() {
        throw new UnsupportedOperationException();
    }

    static Object coerceArray(Object array, Class componentType) {
        throw new UnsupportedOperationException();
    }
}
