package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The IConnectionPoint::Advise request (opnum 5): hands a sink, exported by this JVM, to a connection point,
 * which answers the cookie of the connection and a status.
 */
class Advise extends Rpc {
    int status;
    private StdObjRef objRef;
    private long cookie;

    Advise(Object sink) throws IOException {
        // The sink is exported and sent as its IUnknown reference.
        objRef = OxidTable.getObjRef(sink, InterfaceIds.IID_IUNKNOWN, null);
    }

    long getCookie() {
        return cookie;
    }

    // the sink's reference, as sent
    StdObjRef getObjRef() {
        return objRef;
    }

    String getRpcName() {
        return "Advise";
    }

    int getOpnum() {
        return 5;
    }

    void writeRequest(NDROutputStream out) throws IOException {
        writeOrpcThis(out);
        // The referent id stands for the pointer to the OBJREF that follows it.
        out.writeUnsignedInt(out.nextReferentId(), null, null);
        objRef.marshal(out, InterfaceIds.IID_IUNKNOWN, false);
    }

    void readResponse(PacketReader in) throws IOException {
        readOrpcThat(in);
        // The response is read as ORPCTHAT, then the cookie, then the HRESULT, in that order.
        cookie = in.readUnsignedInt(null, null);
        status = (int) in.readUnsignedInt(null, null);
    }
}
