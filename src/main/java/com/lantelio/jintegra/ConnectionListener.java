package com.lantelio.jintegra;

import java.net.InetAddress;

/**
 * Is told of each incoming connection, with its caller, and may refuse it; and is told when it closes.
 */
interface ConnectionListener {
    /**
     * @return false to refuse the connection
     */
    boolean newConnection(InetAddress address, String domain, String user, boolean authenticated);

    /**
     * Only the address is given here; the caller's names came with newConnection.
     */
    void connectionClosed(InetAddress address);
}
