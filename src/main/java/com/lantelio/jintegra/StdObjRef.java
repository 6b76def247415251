package com.lantelio.jintegra;

import java.io.IOException;

/**
 * An object reference (OBJREF/STDOBJREF, MS-DCOM 2.2.18) and the client's handle on one remote interface.
 * Placeholder: issue 9 fills in its members, which throw UnsupportedOperationException until then.
 */
class StdObjRef {
    Uuid iid;

    StdObjRef(long oid, long oxid, BindingTable resolverBindings, Uuid ipid) {
        throw new UnsupportedOperationException();
    }

    StdObjRef(boolean unused, PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    StdObjRef(boolean unused, boolean custom, PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    StdObjRef(PacketReader in) throws IOException {
        throw new UnsupportedOperationException();
    }

    int getCPublicRefs() {
        throw new UnsupportedOperationException();
    }

    void marshal(NDROutputStream out, Uuid iid, boolean unused) throws IOException {
        throw new UnsupportedOperationException();
    }

    void writeTo(NDROutputStream out) throws IOException {
        throw new UnsupportedOperationException();
    }

    StdObjRef forInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    Object getObject() {
        throw new UnsupportedOperationException();
    }

    Object getLocalObject() {
        throw new UnsupportedOperationException();
    }

    String describe() {
        throw new UnsupportedOperationException();
    }

    BindingTable getBindingTable() {
        throw new UnsupportedOperationException();
    }

    void attach(BindingTable resolver, RemoteObjectExporter exporter, Uuid iid) {
        throw new UnsupportedOperationException();
    }

    StdObjRef queryInterface(Uuid iid, AuthInfo authInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    void release(AuthInfo authInfo) {
        throw new UnsupportedOperationException();
    }

    void sendRequest(Rpc rpc, Uuid iid, AuthInfo authInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    AutomationException toException() {
        throw new UnsupportedOperationException();
    }

    static void writeObjRef(NDROutputStream out, Uuid iid, long flags, long cPublicRefs, long oxid, long oid,
            Uuid ipid, BindingTable resolverBindings) throws IOException {
        throw new UnsupportedOperationException();
    }

    static void writeErrorCustomObjRef(NDROutputStream out, AutomationException e) throws IOException {
        throw new UnsupportedOperationException();
    }
}
