package com.lantelio.spi;

import java.io.OutputStream;
import java.net.InetAddress;

/** Takes each incoming connection and gives the object that is fed its PDUs. */
public interface ConnectionHandler {
    /**
     * Called once for each accepted connection; the returned object receives that connection's
     * PDUs.
     */
    PDUFeedable newConnection(OutputStream out, InetAddress address, int port);
}
