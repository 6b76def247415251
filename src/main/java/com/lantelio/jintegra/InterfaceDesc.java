package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The description of a COM interface, by IID: its Java interface and its members. The number the constructor
 * takes after the type information is the vtable slot of the first member: 7 after IDispatch's, 3 after
 * IUnknown's.
 */
class InterfaceDesc {
    static Hashtable descriptors = new Hashtable();

    Uuid iid;
    Class javaInterface;
    Object vtable;
    Object typeInfo;
    int firstSlot;

    MemberDesc[] members;

    InterfaceDesc(Uuid iid, Class javaInterface, Object typeInfo, int firstSlot, MemberDesc[] members) {
        this.iid = iid;
        this.javaInterface = javaInterface;
        this.typeInfo = typeInfo;
        this.firstSlot = firstSlot;
        this.members = members;
    }

    /**
     * Readies the description put in the registry under the id for calls: each member gets the method of the
     * Java interface that has its name and parameter types.
     */
    static void register(Uuid iid) {
        // The description must already be in descriptors, as forIid gives null for an id it lacks.
        InterfaceDesc desc = forIid(iid);
        // A description with no Java interface, like the activator's IDispatch, keeps no methods.
        for (int i = 0; desc.javaInterface != null && i < desc.members.length; i++) {
            try {
                desc.members[i].method = desc.javaInterface.getMethod(desc.members[i].name, desc.members[i].paramTypes);
            } catch (NoSuchMethodException e) {
                // none: the member keeps no method, and calls on it fail
            }
        }
    }

    static InterfaceDesc forIid(Uuid iid) {
        return (InterfaceDesc) descriptors.get(iid);
    }

    static MemberDesc getMemberDesc(Uuid iid, int methodNum) {
        return forIid(iid).getMember(methodNum);
    }

    /**
     * The client's proxy of a remote object's interface.
     */
    static Object createProxy(StdObjRef objRef, Uuid iid) throws IOException {
        return new Dispatch(objRef, iid == null ? null : iid.toString());
    }

    // the member in the vtable slot
    MemberDesc getMember(int methodNum) {
        // The slot minus the first slot: for IEnumVARIANT, whose first slot is 3, slot 6 is
        // members[3], Clone. A slot below the first throws ArrayIndexOutOfBoundsException.
        return members[methodNum - firstSlot];
    }
}
