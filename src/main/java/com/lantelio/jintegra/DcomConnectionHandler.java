/*
 * Starts the process-wide DCOM listener once and creates a per-connection PDU handler. init gets a
 * PDUManager from Manager, starts it on the given port, and copies its host names and port into
 * static fields. It then registers a new handler instance with the manager and builds one binding
 * string per host. newConnection wraps each accepted stream in a ServerPduHandler that receives
 * the current static host list and port, so setLocalHosts and setLocalPort affect only connections
 * made after the call.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.OutputStream;
import java.net.InetAddress;

class DcomConnectionHandler implements ConnectionHandler {

    /**
     * One "host[port]" entry per local host, so host "srv" on port 1350 gives "srv[1350]"; only
     * init fills this field.
     */
    private static String[] stringBindings;

    private static String[] localHosts;

    private static int localPort;

    static boolean initialized = false;

    /**
     * Both class fields start non-null, so init loads a class by name only if a field has been set
     * to null.
     */
    static Class managerClass = PDUManager.class;

    static Class pduManagerClass = PDUManagerImpl.class;

    public static void setLocalHosts(String[] hosts) {
        localHosts = hosts;
    }

    public static void setLocalPort(int port) {
        localPort = port;
    }

    public static String[] getLocalHosts() {
        return localHosts;
    }

    public static int getLocalPort() {
        return localPort;
    }

    public static String[] getStringBindings() {
        return stringBindings;
    }

    public PDUFeedable newConnection(OutputStream pduTargetStream, InetAddress inetAddress, int port) {
        return new ServerPduHandler(pduTargetStream, localHosts, localPort, inetAddress, port);
    }

    /**
     * The method is synchronized and sets initialized last, so concurrent callers start the
     * manager only once. A call that throws partway leaves the flag false, and the next call
     * starts over.
     */
    static synchronized void init(int port) {
        if (initialized)
            return;
        PDUManager manager = (PDUManager) Manager.get( managerClass == null ? managerClass = loadClass( decode("") ) : managerClass, 
        		pduManagerClass == null ? pduManagerClass = loadClass( decode("") ) : pduManagerClass);
        if (manager == null)
            throw new RuntimeException(Messages.NO_SPI_PDU_MANAGER);

        manager.init(port);
        localHosts = manager.getLocalHostNames();
        localPort = manager.getLocalPort();
        manager.registerConnectionHandler(new DcomConnectionHandler());
        // Sized from the host names the manager returns, so that array must be non-null here.
        stringBindings = new String[localHosts.length];
        for (int i = 0; i < localHosts.length; i++) {
            stringBindings[i] = localHosts[i] + "[" + localPort + "]";
        }
        DcomInit.afterInit();
        // only a start that went through is not tried again
        initialized = true;
    }

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, an unchecked Error, so callers need
     * no catch.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException classNotFoundException) {
            throw new NoClassDefFoundError(classNotFoundException.getMessage());
        }
    }

    private static String decode(String str) {
        char[] ret = str.toCharArray();
        int len = ret.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
                case 0:
                    ret[i] ^= 101;
                    break;

                case 1:
                    ret[i] ^= 118;
                    break;

                case 2:
                    ret[i] ^= 63;
                    break;

                case 3:
                    ret[i] ^= 15;
                    break;

                default:
                    ret[i] ^= 65;
            }
        }
        return new String(ret);
    }
}
