package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The description of a COM interface, by IID: its Java interface and its members.
 * Placeholder: issue 11 fills in its members, which throw UnsupportedOperationException until then.
 */
class InterfaceDesc {
    static Hashtable descriptors = new Hashtable();

    Uuid iid;
    Class javaInterface;
    Object vtable;
    Object typeInfo;
    int typeKind;

    InterfaceDesc(Uuid iid, Class javaInterface, Object typeInfo, int inheritedMethods, MemberDesc[] members) {
        throw new UnsupportedOperationException();
    }

    static void register(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    static InterfaceDesc forIid(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    static MemberDesc getMemberDesc(Uuid iid, int methodNum) {
        throw new UnsupportedOperationException();
    }

    static Object createProxy(StdObjRef objRef, Uuid iid) {
        throw new UnsupportedOperationException();
    }

    MemberDesc getMember(int methodNum) {
        throw new UnsupportedOperationException();
    }
}
