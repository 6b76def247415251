package com.lantelio.spi;

import java.io.IOException;
import java.io.OutputStream;

/** Carries PDUs over the network: listens for incoming connections and opens outgoing ones. */
public interface PDUManager {
    void init(int port);

    String[] getLocalHostNames();

    int getLocalPort();

    void registerConnectionHandler(ConnectionHandler handler);

    OutputStream openConnection(String host, int port, int localPort, int timeout, PDUFeedable feedable)
            throws IOException;
}
