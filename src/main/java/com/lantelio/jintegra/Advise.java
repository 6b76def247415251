package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The IConnectionPoint::Advise request (opnum 5): hands a sink to a connection point, for a cookie.
 * Placeholder: issue 13 fills in its members, which throw UnsupportedOperationException until then.
 */
class Advise extends Rpc {
    int status;

    Advise(Object sink) {
        throw new UnsupportedOperationException();
    }

    long getCookie() {
        throw new UnsupportedOperationException();
    }

    StdObjRef getObjRef() {
        throw new UnsupportedOperationException();
    }

    String getRpcName() {
        throw new UnsupportedOperationException();
    }

    int getOpnum() {
        throw new UnsupportedOperationException();
    }

    void writeRequest(NDROutputStream stream) throws IOException {
        throw new UnsupportedOperationException();
    }

    void readResponse(PacketReader stream) throws IOException {
        throw new UnsupportedOperationException();
    }
}
