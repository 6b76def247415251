package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Vector;

/**
 * An outgoing RPC connection: bind and authentication, call ids, fragments sent and responses waited for.
 * Placeholder: issue 10 fills in its members, which throw UnsupportedOperationException until then.
 */
class ConnectionHandler2 {
    boolean inUse;

    static ConnectionHandler2 obtain(BindingTable endpoint, Uuid iid, AuthInfo authInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    static ConnectionHandler2 getHandler(BindingTable bindings, Uuid iid, AuthInfo authInfo) throws IOException {
        throw new UnsupportedOperationException();
    }

    static void release(ConnectionHandler2 connection) {
        throw new UnsupportedOperationException();
    }

    static void pickEndpoint(BindingTable resolved, BindingTable resolver) {
        throw new UnsupportedOperationException();
    }

    void bind(Uuid iid) throws IOException {
        throw new UnsupportedOperationException();
    }

    void selectInterface(Uuid iid) throws IOException {
        throw new UnsupportedOperationException();
    }

    AuthBase getAuth() {
        throw new UnsupportedOperationException();
    }

    long getAuthContextId() {
        throw new UnsupportedOperationException();
    }

    long getContextId() {
        throw new UnsupportedOperationException();
    }

    int getContextId(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    int getPresentationIndex(Uuid iid) {
        throw new UnsupportedOperationException();
    }

    long getCallId() {
        throw new UnsupportedOperationException();
    }

    long nextCallId() {
        throw new UnsupportedOperationException();
    }

    long getAssocGroup() {
        throw new UnsupportedOperationException();
    }

    int getMaxXmitFrag() {
        throw new UnsupportedOperationException();
    }

    NDROutputStream newOutputStream() {
        throw new UnsupportedOperationException();
    }

    PacketReader newReader(byte[] pdu) {
        throw new UnsupportedOperationException();
    }

    PacketReader newResponseReader(byte[] body, boolean integrity) {
        throw new UnsupportedOperationException();
    }

    void send(byte[] pdu) throws IOException {
        throw new UnsupportedOperationException();
    }

    Vector waitForResponse(Long callId) throws IOException {
        throw new UnsupportedOperationException();
    }

    void registerStreamedCall(Long callId) {
        throw new UnsupportedOperationException();
    }
}
