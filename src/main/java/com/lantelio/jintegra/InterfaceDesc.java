package com.lantelio.jintegra;

import java.util.Hashtable;

/**
 * The description of a COM interface, by IID: its Java interface and its members.
 * Placeholder: issue 11 fills in the other members, which throw UnsupportedOperationException until then.
 */
class InterfaceDesc {
    static Hashtable descriptors = new Hashtable();

    Uuid iid;
    Class javaInterface;
    Object vtable;
    Object typeInfo;
    int typeKind;

    MemberDesc[] members;

    InterfaceDesc(Uuid iid, Class javaInterface, Object typeInfo, int typeKind, MemberDesc[] members) {
        this.iid = iid;
        this.javaInterface = javaInterface;
        this.typeInfo = typeInfo;
        this.typeKind = typeKind;
        this.members = members;
    }

    static void register(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    static InterfaceDesc forIid(Uuid iid) {
        return (InterfaceDesc) descriptors.get(iid);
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
