package com.lantelio.jintegra;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The layout of a COM record (user-defined type) and the Java class that holds it: the class's public
 * instance fields in their order, each of the VARIANT type of its Java type (arrays as SAFEARRAYs, Object as
 * VARIANT, interfaces as IDispatch, other classes as records).
 */
class StructDesc {
    /**
     * One entry per class, shared between threads and filled only under getStructDesc's lock.
     */
    private static Hashtable descs = new Hashtable();

    Param[] fields;
    Class targetClass;

    private StructDesc(Class c) {
        targetClass = c;
        Vector v = new Vector();
        Field[] declared = c.getDeclaredFields();
        for (int i = 0; i < declared.length; i++) {
            int modifiers = declared[i].getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
                Class type = declared[i].getType();
                Class element = type.isArray() ? type.getComponentType() : type;
                int vt = element == Object.class ? Variant.VT_VARIANT : Variant.vtOfClass(element);
                // vtOfClass calls every unknown class VT_DISPATCH. Only interfaces and Dispatch
                // classes stay so; other classes become nested records.
                if (vt == Variant.VT_DISPATCH && !element.isInterface() && !Dispatch.class.isAssignableFrom(element)) {
                    vt = Variant.VT_RECORD;
                }
                // An array field keeps its element's type with VT_ARRAY set; element is the
                // component class.
                Param field = new Param(declared[i].getName(), type.isArray() ? vt | Variant.VT_ARRAY : vt, Param.IN,
                        vt == Variant.VT_RECORD ? 1 : 8, null, element);
                field.field = declared[i];
                v.addElement(field);
            }
        }
        fields = new Param[v.size()];
        v.copyInto(fields);
    }

    /**
     * The first call for a class builds its layout; later calls return the same one.
     */
    static synchronized StructDesc getStructDesc(Class c) {
        StructDesc desc = (StructDesc) descs.get(c);
        if (desc == null) {
            desc = new StructDesc(c);
            descs.put(c, desc);
        }
        return desc;
    }

    static int alignmentOf(Class c) {
        return getStructDesc(c).getAlignment();
    }

    // the largest alignment of a field; an array's is its pointer's
    int getAlignment() {
        int alignment = 1;
        for (int i = 0; i < fields.length; i++) {
            // A record with no public fields aligns to 1. Arrays count as 4 whatever their
            // elements.
            alignment = Math.max(alignment, fields[i].isArray() ? 4 : Marshaller.alignmentOf(fields[i]));
        }
        return alignment;
    }
}
