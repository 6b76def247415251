package com.lantelio.jintegra;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Date;

/**
 * A COM VARIANT and its wire form (MS-OAUT 2.2.29), with SAFEARRAYs (2.2.30). A value by reference is held in a
 * one-element array of its Java type, an array's elements in a Java array of theirs.
 */
public class Variant {
    /**
     * VT_ARRAY and VT_BYREF are flags set on a base type, which VT_TYPEMASK extracts;
     * VT_ARRAY|VT_BSTR is 0x2008.
     */
    static final int VT_EMPTY = 0, VT_NULL = 1, VT_I2 = 2, VT_I4 = 3, VT_R4 = 4, VT_R8 = 5, VT_CY = 6, VT_DATE = 7,
            VT_BSTR = 8, VT_DISPATCH = 9, VT_ERROR = 10, VT_BOOL = 11, VT_VARIANT = 12, VT_UNKNOWN = 13,
            VT_DECIMAL = 14, VT_I1 = 16, VT_UI1 = 17, VT_UI2 = 18, VT_UI4 = 19, VT_I8 = 20, VT_UI8 = 21,
            VT_INT = 22, VT_UINT = 23, VT_RECORD = 36, VT_ARRAY = 0x2000, VT_BYREF = 0x4000, VT_TYPEMASK = 0xfff;

    // the pointer NDR writes before the data of a user-marshalled type: 0x72657355, little-endian the bytes 'User'
    static final String USER_MARSHAL_MARKER = "User";

    // the SAFEARRAY's union arm of an array of interface pointers with their id
    private static final int SF_HAVEIID = 0x800d;

    int vt;
    long returnValue;
    String name;
    Object value;

    Variant(String name) {
        this.name = name;
    }

    Variant(String name, int vt, Object value) {
        this.name = name;
        this.vt = vt;
        this.value = value;
    }

    // a code such as VT_ERROR's DISP_E_PARAMNOTFOUND, which stands for a missing argument
    Variant(String name, int vt, long value) {
        // The code is kept as a long in returnValue as well as boxed in value.
        this(name, vt, Long.valueOf(value));
        returnValue = value;
    }

    /**
     * Writes a SAFEARRAY parameter: the prefix of a user-marshalled pointer and the array.
     */
    void marshal(NDROutputStream out, String name) throws IOException {
        writeMarker(out);
        marshalBody(out, name);
    }

    /**
     * Writes the SAFEARRAY (MS-OAUT 2.2.30.10) of the elements: its pointer and, unless it is null, its
     * structure of one dimension, the union arm the elements' type selects and the elements.
     */
    void marshalBody(NDROutputStream out, String name) throws IOException {
        // A null array is written as a null pointer alone.
        out.writeUnsignedInt(value == null ? 0 : out.nextReferentId(), null, name);
        if (value == null) {
            return;
        }
        int element = vt & VT_TYPEMASK;
        int[] layout = layoutOf(element);
        int count = Array.getLength(value);
        // Each decimal counts as two elements of 8 bytes: 3 decimals give a size of 6, which
        // readArray halves back to 3.
        int size = element == VT_DECIMAL ? 2 * count : count;
        // The count of dimensions, then the same as cDims.
        out.writeUnsignedInt(1, null, null);
        out.writeUnsignedShort(1, null, null);
        out.writeUnsignedShort(layout[2], null, null);
        out.writeUnsignedInt(layout[1], null, null);
        // the locks, and in the high word the elements' type
        out.writeUnsignedInt((long) element << 16, null, null);
        out.writeUnsignedInt(layout[0], null, null);
        out.writeUnsignedInt(size, null, null);
        out.writeUnsignedInt(out.nextReferentId(), null, null);
        // The one bound: element count and a lower bound of 0. readArray skips bounds, so a reader
        // always gets a zero-based Java array.
        out.writeUnsignedInt(count, null, null);
        out.writeUnsignedInt(0, null, null);
        out.writeUnsignedInt(size, null, null);
        if (!isPointer(element)) {
            for (int i = 0; i < count; i++) {
                writeScalar(out, element, Array.get(value, i));
            }
            return;
        }
        // All element pointers come before any pointee, the order readArray reads them. A VARIANT
        // element always has a pointer, since a null one is written as VT_EMPTY.
        for (int i = 0; i < count; i++) {
            Object e = Array.get(value, i);
            out.writeUnsignedInt(e == null && element != VT_VARIANT ? 0 : out.nextReferentId(), null, null);
        }
        for (int i = 0; i < count; i++) {
            Object e = Array.get(value, i);
            if (e != null || element == VT_VARIANT) {
                writePointee(out, element, e);
            }
        }
    }

    /**
     * Reads a SAFEARRAY of elements of the type: its pointer and, unless it is null, its structure and elements,
     * into a Java array (of one dimension, whatever the bounds).
     */
    Object readArray(PacketReader in, int vt) throws IOException {
        int element = vt & VT_TYPEMASK;
        // The value read is always an array of the element type, whatever vt carried besides.
        this.vt = element | VT_ARRAY;
        value = null;
        if (in.readUnsignedInt(null, name) == 0) {
            return null;
        }
        long dims = in.readUnsignedInt(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        long sfType = in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        long data = in.readUnsignedInt(null, null);
        if (sfType == SF_HAVEIID) {
            in.readUuid(null, null);
        }
        for (int i = 0; i < dims; i++) {
            in.readUnsignedInt(null, null);
            in.readUnsignedInt(null, null);
        }
        // A null data pointer means no elements, and no count follows.
        int count = data == 0 ? 0 : (int) in.readUnsignedInt(null, null);
        // Decimal counts are halved: 6 gives 3, and an odd 5 gives 2.
        value = Array.newInstance(componentOf(element), element == VT_DECIMAL ? count / 2 : count);
        count = Array.getLength(value);
        if (!isPointer(element)) {
            for (int i = 0; i < count; i++) {
                Array.set(value, i, readScalar(in, element));
            }
            return value;
        }
        // Pointers are read in full before any pointee, matching marshalBody's order.
        long[] pointers = new long[count];
        for (int i = 0; i < count; i++) {
            pointers[i] = in.readUnsignedInt(null, null);
        }
        for (int i = 0; i < count; i++) {
            // A null pointer leaves the element at its default: null, or zero for a primitive.
            if (pointers[i] != 0) {
                Array.set(value, i, readPointee(in, element));
            }
        }
        return value;
    }

    void writeVariant(NDROutputStream out) throws IOException {
        writeTo(out);
    }

    void readVariant(PacketReader in) throws IOException {
        readFrom(in);
    }

    /**
     * Writes the wireVARIANT: its size in 8-byte units, a reserved word, the type, three reserved shorts and the
     * union arm the type selects, with what its pointer points to. A VT_VARIANT is written as its value's own.
     */
    void writeTo(NDROutputStream out) throws IOException {
        // A VARIANT holding a value is written as that value, so no wireVARIANT ever carries
        // VT_VARIANT alone.
        if (vt == VT_VARIANT) {
            (value instanceof Variant ? (Variant) value : new Variant(name, vtOf(value), value)).writeTo(out);
            return;
        }
        out.align(8);
        NDROutputStream body = out.copyStream();
        // the body follows the size and the reserved word
        body.setOffset(8);
        body.writeUnsignedShort(vt, null, name);
        body.writeUnsignedShort(0, null, null);
        body.writeUnsignedShort(0, null, null);
        body.writeUnsignedShort(0, null, null);
        // the union's switch: the type, of an array its flags alone
        body.writeUnsignedInt((vt & VT_ARRAY) != 0 ? vt & ~VT_TYPEMASK : vt, null, null);
        writeArm(body, vt, value);
        byte[] b = body.getBuffer();
        // The size in 8-byte units, rounded up, counts the size word and reserved word too: a
        // 24-byte body gives (24 + 15) / 8 = 4.
        out.writeUnsignedInt((b.length + 8 + 7) / 8, null, null);
        out.writeUnsignedInt(0, null, null);
        out.writeBytes(b, 0, b.length, null);
    }

    // a value by reference behind its pointer; an array behind its pointer; a scalar in place
    private static void writeArm(NDROutputStream out, int vt, Object value) throws IOException {
        if ((vt & VT_BYREF) != 0) {
            out.writeUnsignedInt(out.nextReferentId(), null, null);
            // A null holder still writes the pointer, then the inner arm as null.
            writeArm(out, vt & ~VT_BYREF, value == null ? null : Array.get(value, 0));
        } else if ((vt & VT_ARRAY) != 0) {
            // This pointer is the arm's. marshalBody writes the SAFEARRAY's own after it, and
            // readArm and readArray read both.
            out.writeUnsignedInt(value == null ? 0 : out.nextReferentId(), null, null);
            if (value != null) {
                new Variant(null, vt, value).marshalBody(out, null);
            }
        } else if (vt == VT_VARIANT) {
            // only by reference: the VARIANT it points to is user-marshalled in turn
            writeMarker(out);
            writePointee(out, vt, value);
        } else if (isPointer(vt)) {
            out.writeUnsignedInt(value == null ? 0 : out.nextReferentId(), null, null);
            if (value != null) {
                writePointee(out, vt, value);
            }
        } else if (vt != VT_EMPTY && vt != VT_NULL) {
            writeScalar(out, vt, value);
        }
    }

    private static void writeMarker(NDROutputStream out) throws IOException {
        out.writePadding(4);
        out.writeString(USER_MARSHAL_MARKER, null);
    }

    private static void writePointee(NDROutputStream out, int vt, Object value) throws IOException {
        if (vt == VT_BSTR) {
            out.writeBstring((String) value, null);
        } else if (vt == VT_VARIANT) {
            (value instanceof Variant ? (Variant) value : new Variant(null, vtOf(value), value)).writeTo(out);
        } else {
            Uuid iid = vt == VT_DISPATCH ? InterfaceIds.IID_IDISPATCH : InterfaceIds.IID_IUNKNOWN;
            // Objects are exported through the OxidTable as IDispatch or IUnknown, as the type
            // says.
            OxidTable.getObjRef(value, iid, null).marshal(out, iid, false);
        }
    }

    private static void writeScalar(NDROutputStream out, int vt, Object value) throws IOException {
        // A value that is not a Number is written as 0, except by the types that use the value
        // itself.
        Number n = value instanceof Number ? (Number) value : Long.valueOf(0);
        switch (vt) {
            case VT_I2:
            case VT_UI2:
                out.writeShort(n.shortValue(), null, null);
                break;
            case VT_BOOL:
                // VARIANT_TRUE is -1; on reading, any nonzero value is true.
                out.writeShort(Boolean.TRUE.equals(value) ? -1 : 0, null, null);
                break;
            case VT_I4:
            case VT_UI4:
            case VT_INT:
            case VT_UINT:
            case VT_ERROR:
                out.writeInt(n.longValue(), null, null);
                break;
            case VT_R4:
                out.writeFloat(n.floatValue(), null, null);
                break;
            case VT_R8:
                out.writeDouble(n.doubleValue(), null, null);
                break;
            case VT_CY:
            case VT_I8:
            case VT_UI8:
                out.writeHyper(n.longValue(), null, null);
                break;
            case VT_DATE:
                out.writeDate((Date) value, null);
                break;
            case VT_DECIMAL:
                out.writeDecimal((BigDecimal) value, null);
                break;
            case VT_I1:
            case VT_UI1:
                out.writeByte(n.byteValue(), null, null);
                break;
            default:
                throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, value,
                        Integer.toString(vt)));
        }
    }

    /**
     * Reads a wireVARIANT, as writeTo writes it.
     */
    void readFrom(PacketReader in) throws IOException {
        // Size, reserved words and switch are skipped, and the arm is chosen by vt alone.
        in.align(8);
        in.readUnsignedInt(null, null);
        in.readUnsignedInt(null, null);
        vt = in.readUnsignedShort(null, name);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedShort(null, null);
        in.readUnsignedInt(null, null);
        value = readArm(in, vt);
    }

    private Object readArm(PacketReader in, int vt) throws IOException {
        if ((vt & VT_BYREF) != 0) {
            in.readUnsignedInt(null, null);
            // The value by reference comes back in a one-element array of its component type.
            Object holder = Array.newInstance(componentOf(vt & ~VT_BYREF), 1);
            Array.set(holder, 0, readArm(in, vt & ~VT_BYREF));
            return holder;
        }
        if ((vt & VT_ARRAY) != 0) {
            return in.readUnsignedInt(null, null) == 0 ? null : new Variant(name).readArray(in, vt);
        }
        if (isPointer(vt)) {
            return in.readUnsignedInt(null, null) == 0 ? null : readPointee(in, vt);
        }
        return vt == VT_EMPTY || vt == VT_NULL ? null : readScalar(in, vt);
    }

    // a string; the Java object of a reference to this JVM's export, else its proxy; a VARIANT's value
    private static Object readPointee(PacketReader in, int vt) throws IOException {
        if (vt == VT_BSTR) {
            return in.readBstring(null);
        }
        if (vt == VT_VARIANT) {
            Variant v = new Variant(null);
            v.readFrom(in);
            return v.value;
        }
        StdObjRef objRef = new StdObjRef(false, in);
        Object local = OxidTable.unwrapRef(objRef);
        return local != null ? local : InterfaceDesc.createProxy(objRef, objRef.iid);
    }

    private static Object readScalar(PacketReader in, int vt) throws IOException {
        switch (vt) {
            case VT_I2:
            case VT_UI2:
                return Short.valueOf(in.readShort(null, null));
            case VT_BOOL:
                return Boolean.valueOf(in.readShort(null, null) != 0);
            case VT_I4:
            case VT_UI4:
            case VT_INT:
            case VT_UINT:
                // Unsigned types are read signed: 0xFFFFFFFF comes back as -1.
                return Integer.valueOf(in.readInt(null, null));
            case VT_ERROR:
                // VT_ERROR comes back as a Long, matching componentOf's long for it.
                return Long.valueOf(in.readUnsignedInt(null, null));
            case VT_R4:
                return Float.valueOf(in.readFloat(null, null));
            case VT_R8:
                return Double.valueOf(in.readDouble(null, null));
            case VT_CY:
            case VT_I8:
            case VT_UI8:
                return Long.valueOf(in.readHyper(null, null));
            case VT_DATE:
                return in.readDate(null);
            case VT_DECIMAL:
                return in.readDecimal(null);
            case VT_I1:
            case VT_UI1:
                // VT_UI1 goes into a signed byte: 200 comes back as -56.
                return Byte.valueOf((byte) in.readByte(null, null));
            default:
                throw new RuntimeException(Messages.translate(Messages.CANNOT_HANDLE_COM_TYPE, null,
                        Integer.toString(vt)));
        }
    }

    // the types whose value is behind a pointer of its own
    private static boolean isPointer(int vt) {
        return vt == VT_BSTR || vt == VT_DISPATCH || vt == VT_UNKNOWN || vt == VT_VARIANT;
    }

    // a SAFEARRAY's union arm, element size and features (FADF_HAVEVARTYPE and the kind of element)
    private static int[] layoutOf(int vt) {
        switch (vt) {
            case VT_I1:
            case VT_UI1:
                return new int[] {VT_I1, 1, 0x80};
            case VT_I2:
            case VT_UI2:
            case VT_BOOL:
                return new int[] {VT_I2, 2, 0x80};
            case VT_I4:
            case VT_UI4:
            case VT_INT:
            case VT_UINT:
            case VT_R4:
            case VT_ERROR:
                return new int[] {VT_I4, 4, 0x80};
            case VT_I8:
            case VT_UI8:
            case VT_R8:
            case VT_CY:
            case VT_DATE:
                return new int[] {VT_I8, 8, 0x80};
            case VT_DECIMAL:
                return new int[] {VT_I8, 16, 0x80};
            case VT_BSTR:
                return new int[] {VT_BSTR, 4, 0x180};
            case VT_UNKNOWN:
                return new int[] {VT_UNKNOWN, 4, 0x280};
            case VT_DISPATCH:
                return new int[] {VT_DISPATCH, 4, 0x480};
            default:
                // Any type not listed goes as VARIANT elements, 16 bytes each.
                return new int[] {VT_VARIANT, 16, 0x880};
        }
    }

    /**
     * The Java type of a value of the VARIANT type: a primitive for numbers and booleans, an array type for an
     * array.
     */
    static Class componentOf(int vt) {
        if ((vt & VT_ARRAY) != 0) {
            // VT_ARRAY|VT_I4 gives int[]; flags besides VT_ARRAY are dropped from the element.
            return Array.newInstance(componentOf(vt & VT_TYPEMASK), 0).getClass();
        }
        switch (vt & VT_TYPEMASK) {
            case VT_I2:
            case VT_UI2:
                return short.class;
            case VT_I4:
            case VT_UI4:
            case VT_INT:
            case VT_UINT:
                return int.class;
            case VT_R4:
                return float.class;
            case VT_R8:
                return double.class;
            case VT_CY:
            case VT_I8:
            case VT_UI8:
            case VT_ERROR:
                return long.class;
            case VT_BOOL:
                return boolean.class;
            case VT_I1:
            case VT_UI1:
                return byte.class;
            case VT_DATE:
                return Date.class;
            case VT_BSTR:
                return String.class;
            case VT_DECIMAL:
                return BigDecimal.class;
            default:
                return Object.class;
        }
    }

    static void writeNull(NDROutputStream out) throws IOException {
        // VT_EMPTY writes the header and switch with no arm.
        new Variant(null, VT_EMPTY, null).writeTo(out);
    }

    /**
     * The VARIANT type of a Java value: the automation type of its class, else an IDispatch; an array's is a
     * SAFEARRAY of its elements' type, of VARIANTs for other elements.
     */
    static int vtOf(Object value) {
        Class c = value == null ? null : value.getClass();
        if (c != null && c.isArray()) {
            int element = vtOfClass(c.getComponentType());
            // Elements with no automation type go as VARIANTs: Object[] gives VT_ARRAY|VT_VARIANT,
            // int[] gives VT_ARRAY|VT_I4.
            return VT_ARRAY | (element == VT_DISPATCH ? VT_VARIANT : element);
        }
        return c == null ? VT_EMPTY : vtOfClass(c);
    }

    static int vtOfClass(Class c) {
        // Byte maps to VT_UI1 and Long to VT_I8. Any other class, Object and Character among them,
        // maps to VT_DISPATCH.
        return c == Short.class || c == short.class ? VT_I2 : c == Integer.class || c == int.class ? VT_I4
                : c == Float.class || c == float.class ? VT_R4 : c == Double.class || c == double.class ? VT_R8
                : c == Date.class ? VT_DATE : c == String.class ? VT_BSTR
                : c == Boolean.class || c == boolean.class ? VT_BOOL
                : c == BigDecimal.class ? VT_DECIMAL : c == Byte.class || c == byte.class ? VT_UI1
                : c == Long.class || c == long.class ? VT_I8 : VT_DISPATCH;
    }

    Object getVARIANT() {
        return value;
    }

    int getVT() {
        return vt;
    }

    /**
     * The array's elements in a new array of the component type, boxed or unboxed as it takes them.
     */
    static Object coerceArray(Object array, Class componentType) {
        int n = Array.getLength(array);
        Object result = Array.newInstance(componentType, n);
        for (int i = 0; i < n; i++) {
            // Array.set unboxes and widens. An element it cannot convert, or a null into a
            // primitive array, throws IllegalArgumentException.
            Array.set(result, i, Array.get(array, i));
        }
        return result;
    }
}
