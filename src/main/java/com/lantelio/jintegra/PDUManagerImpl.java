/*
 * Accepts and opens TCP connections that carry RPC PDUs, and hands each complete PDU to a
 * PDUFeedable. A one-time static startListening binds a server socket and starts a daemon thread
 * running an instance built around it. That thread's run loop accepts sockets, asks the registered
 * ConnectionHandler for a feedable, and starts one more daemon thread per socket; each of those
 * reads whole fragments and passes them on. Port, host names, timeout, handler and the started and
 * licensed flags are static, so every instance shares them. The license must be granted, through
 * licenseClass or a container value, before startListening runs; both registerConnectionHandler
 * and init call it.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.Container;
import com.dorrotor.license.LicenseException;
import com.lantelio.spi.ConnectionHandler;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedActionException;

/**
 * Implements PDUManager over TCP sockets.
 */
public class PDUManagerImpl implements PDUManager, Runnable, D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D
{
    /**
     * Starting capacity of each connection's read buffer. A larger fragment replaces it with a
     * buffer of exactly that size, which is kept for later fragments.
     */
    private static final int bufferSize = 5840;

    /**
     * Shared by all instances and read for every accepted socket, so it has to be registered
     * before connections arrive.
     */
    private static ConnectionHandler connectionHandler;
    private static int instanceCount = 0;
    private static String[] localHostNames;
    /**
     * First port that startListening tries. After a successful bind it holds the bound port, which
     * getLocalPort reports.
     */
    private static int localPort = DebugSettings.choosePort(-1);
    /**
     * Read timeout applied to every accepted socket. Zero, its value until startListening reads
     * the setting, makes reads block without limit.
     */
    private static int soTimeout = 0;
    /**
     * Set only on the listener instance; a non-null value selects the accept loop in run.
     */
    private ServerSocket serverSocket;
    /**
     * Set, together with socket, only on per-connection instances; run reads PDUs only when both
     * are non-null.
     */
    private PDUFeedable pduFeedable;
    private Socket socket;
    private static boolean tcpNoDelay = DebugSettings.isTcpNoDelay();

    private static boolean licensed = false;
    /**
     * Set before binding, so later calls skip listening even if this attempt fails to bind.
     */
    private static boolean started = false;

    /**
     * Grants the license only when the class name starts with the required prefix, otherwise
     * throws LicenseException. The grant is passed on to OxidTable and NativeObjectProxy, and the
     * method is synchronized with startListening so that method sees the flag.
     */
    protected static synchronized void licenseClass(Class c)
    {
        if (!c.getName().startsWith(decodeString("")))
        {
            throw new LicenseException(decodeString(""));
        }
        licensed = true;
        OxidTable.licenseClass(c);
        NativeObjectProxy.licenseClass(c);
    }

    public PDUManagerImpl()
    {
    }

    private PDUManagerImpl(ServerSocket ss)
    {
        this.serverSocket = ss;
    }

    private PDUManagerImpl(PDUFeedable pduFeedable, Socket socket)
    {
        this.pduFeedable = pduFeedable;
        this.socket = socket;
    }

    public void registerConnectionHandler(ConnectionHandler connectionHandler)
    {
        PDUManagerImpl.connectionHandler = connectionHandler;
        // Registering also starts listening. Repeated calls replace the handler, but the listener
        // starts only once.
        startListening();
    }

    /**
     * Checks the license once, then opens the listening server socket on the
     * first free port and starts the thread that accepts connections.
     */
    static synchronized void startListening()
    {
        if (started)
        {
            return;
        }
        // Either a container entry or an earlier licenseClass call lets listening go ahead.
        // Otherwise the exception leaves started false, so a later call can retry.
        if (Container.getValue(decodeString(""))
            == null && !licensed)
        {
            throw new LicenseException(decodeString(""));
        }
        started = true;

        boolean isNativeLoaded = false;

        try
        {
            String h = DebugSettings.getLocalHostName();
            if (h != null)
            {
                // A configured host name makes the socket bind only to that address.
                localHostNames = new String[]
                    {
                    h};

                //listen on "h" only.
            }
            soTimeout = DebugSettings.getSoTimeout();

            // Without a configured name, every local host address is recorded as text for
            // getLocalHostNames, and the socket binds on all interfaces.
            if (localHostNames == null)
            {
                InetAddress address = InetAddress.getLocalHost();
                InetAddress iAddresses[] = InetAddress.
                        getAllByName(address.
                                     getHostName());

                if (iAddresses == null)
                {
                    Log.logError(Messages.CANNOT_GET_LOCAL_HOST);
                    throw new UnknownHostException(decodeString(""));

                }
                localHostNames = new String[iAddresses.length];
                for (int i = 0; i < iAddresses.length; i++)
                {
                    localHostNames[i] = iAddresses[i].
                                        getHostAddress();
                }
            }
            else
            {
                isNativeLoaded = true;
            }
        }
        catch (Throwable t)
        {
            // Lookup failures are only logged: binding still goes ahead, and localHostNames may
            // stay null.
            Log.logError(Messages.translate(Messages.
                                           CANNOT_GET_LOCAL_HOST_ADDRESSES, t));
        }

        ServerSocket ss = null;
        // Tries successive ports upward from localPort. An IOException moves on to the next port,
        // so with 9000 and 9001 taken the socket binds 9002. A SecurityException stops the loop
        // with no socket.
        while (localPort < 65536)
        {
            try
            {
                if (isNativeLoaded)
                {
                    // Allows a backlog of 50 pending connections on the configured address.
                    ss = new ServerSocket(localPort, 50,
                        InetAddress.getByName(localHostNames[0]));
                }
                else
                {
                    ss = new ServerSocket(localPort);
                }
                break;
            }
            catch (IOException ex)
            {
                // port taken, try the next one
                localPort++;
            }
            catch (SecurityException ex)
            {
                Log.logError(Messages.translate(Messages.
                                               SECURITY_EXCEPTION_WHILE_TRYING_TO_LISTEN_ON_A_PORT,
                                               decodeString(""),
                                               ""));
                break;
            }
        }
        // Without a socket no calls can be received, and because started is already true, no later
        // call tries again.
        if (ss == null)
        {
            Log.logError(Messages.translate(Messages.UNABLE_TO_RECEIVE_CALLS,
                                           decodeString(""), ""));
            return;
        }
        Log.log(Log.LEVEL_INFO, new StringBuffer().append(decodeString(""))
                .append(localPort).toString());
        // The thread joins the main thread group when that is configured and permitted, and falls
        // back to the default group on SecurityException. As a daemon it does not keep the JVM
        // alive.
        if (DebugSettings.useMainThreadGroup())
        {
            try
            {
                Thread t = new Thread(ExecutorWorker.getMainThreadGroup(),
                                      new PDUManagerImpl(ss), decodeString(""));

                t.setDaemon(true);
                t.start();
                return;
            }
            catch (SecurityException ex)
            {
                Log.log(Log.LEVEL_DEBUG, new StringBuffer().append(decodeString(""))
                        .append(ex.getMessage()).toString());
                Thread t = new Thread(new PDUManagerImpl(ss),
                                      decodeString(""));

                t.setDaemon(true);
                t.start();
                return;
            }
        }
        Thread t = new Thread(new PDUManagerImpl(ss),
                              decodeString(""));

        t.setDaemon(true);
        t.start();
    }

    public String[] getLocalHostNames()
    {
        return localHostNames;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    /**
     * Runs in one of two modes, chosen by the constructor used. The listener accepts sockets in a
     * loop, and a per-connection instance reads PDUs until its stream fails.
     */
    public void run()
    {
        // Supplies the header length that the code below reads as getValue(21).
        IRpcCommonHeader constants = (IRpcCommonHeader)
                                     InternalInstanciator.
                                     getObj(this);
        try
        {
            if (serverSocket != null)
            {
                while (serverSocket != null)
                {
                    // An exception from accept itself leaves the loop through the outer catch. For
                    // the listener that catch only logs, so the listener thread ends.
                    Socket socket = serverSocket.accept();
                    PDUFeedable feedable;
                    try
                    {
                        // Socket options and the feedable are set up per connection. An
                        // IOException here closes only this socket, and the loop keeps accepting.
                        socket.setSoTimeout(soTimeout);
                        socket.setTcpNoDelay(tcpNoDelay);
                        Log.logDebug(new StringBuffer().append(
                                decodeString(""))
                                     .append(connectionHandler).toString());
                        feedable = connectionHandler.
                                   newConnection(
                                           socket.getOutputStream(),
                                           socket.getInetAddress(), socket.
                                           getPort());
                    }
                    catch (IOException ex)
                    {
                        // only this connection is lost: close it and go on accepting
                        socket.close();
                        continue;
                    }
                    // Uses the same thread-group choice and fallback as startListening, giving one
                    // daemon reader thread per connection.
                    if (DebugSettings.useMainThreadGroup())
                    {
                        try
                        {
                            Thread t = new Thread(ExecutorWorker.getMainThreadGroup(),
                                                  new PDUManagerImpl(feedable, socket),
                                                  decodeString(""));

                            t.setDaemon(true);
                            t.start();
                            continue;
                        }
                        catch (SecurityException ex)
                        {
                            Log.log(Log.LEVEL_DEBUG,
                                    (new StringBuffer()).append(decodeString("")).
                            append(ex.getMessage()).toString());

                            Thread t = new Thread(new PDUManagerImpl(feedable,
                                    socket),
                                    decodeString(""));

                            t.setDaemon(true);
                            t.start();
                            continue;
                        }
                    }
                    Thread t = new Thread(new PDUManagerImpl(feedable, socket),
                                          decodeString(""));

                    t.setDaemon(true);
                    t.start();
                }
                return;
            }
            if (pduFeedable == null || socket == null)
            {
                return;
            }
            InputStream is = socket.getInputStream();
            DataInputStream dis = new DataInputStream(is);

            byte[] pdu = new byte[bufferSize];
            while (true)
            {
                // read the fixed-size header first, then the rest of the PDU
                dis.readFully(pdu, 0, constants.getValue(21));
                // The fragment length counts header and body together, so only fragLength minus
                // the header bytes already read remains to be read.
                int fragLength = RpcFragmentHeader.readFragLength(pdu,
                        RpcFragmentHeader.isLittleEndian(pdu));
                // A length shorter than the header would make the next read count negative.
                // Throwing here ends the connection through the catch below.
                if (fragLength < constants.getValue(21))
                {
                    throw new IOException("Invalid fragment length: " + fragLength);
                }
                // For example, with header length H and a 9000-byte fragment, the 5840-byte buffer
                // becomes a 9000-byte one: its H header bytes are copied over and 9000 - H more
                // bytes are read. A later 100-byte fragment reuses that buffer, and its stream is
                // bounded to 100 bytes.
                if (fragLength > pdu.length)
                {
                    byte[] oldPdu = pdu;
                    pdu = new byte[fragLength];
                    System.arraycopy(oldPdu, 0, pdu, 0,
                            constants.getValue(21));
                }
                dis.readFully(pdu, constants.getValue(21),
                              fragLength - constants.getValue(21));
                // The stream wraps the reused buffer, so its contents hold only until the next PDU
                // is read into it.
                pduFeedable.newPDU(new ByteArrayInputStream(pdu, 0, fragLength));
            }
        }
        catch (Exception ex)
        {
            // Any failure closes the socket, ignoring close errors, and tells the feedable the
            // connection closed. That includes end of stream, which readFully reports as
            // EOFException.
            try
            {
                if (socket != null)
                {
                    socket.close();
                }
            }
            catch (Throwable t)
            {
            }
            Log.logDebug(new StringBuffer().append(
                    decodeString(""))
                         .append(ex).toString());

            if (pduFeedable != null)
            {
                pduFeedable.connectionClosed();
            }
        }
    }

    /**
     * A port of -1 keeps the current start port. The value takes effect only if listening has not
     * started yet.
     */
    public void init(int port)
    {
        if (port != -1)
        {
            localPort = port;
        }
        startListening();
    }

    public OutputStream openConnection(String target, int port,
                                       int localPort, int timeout,
                                       PDUFeedable feedable) throws
            BindException, IOException
    {
        Log.log(Log.LEVEL_DEBUG, (new StringBuffer()).append(decodeString("")).append(target).
                append("")
                .append(port).append(decodeString("")).append(
                localPort).toString());
        try
        {
            // SocketOpener opens the socket inside doPrivileged, and the wrapped exception is
            // rethrown as the IOException this method declares.
            return (OutputStream) AccessController.
                    doPrivileged(new SocketOpener(this, localPort, target,
                                                  port, timeout, feedable));
        }
        catch (PrivilegedActionException ex)
        {
            throw (IOException) ex.getException();
        }
    }

    static boolean isTcpNoDelay()
    {
        return tcpNoDelay;
    }

    /**
     * The opener argument is not kept; this constructor just delegates to the feedable-and-socket
     * constructor.
     */
    PDUManagerImpl (PDUFeedable feedable, Socket socket, SocketOpener opener)
    {
        this(feedable, socket);
    }

    /**
     * XORs each character with one of five keys, picked by its position modulo 5; for example
     * position 7 uses key 126. The length is unchanged, and applying it twice restores the input.
     */
    private static String decodeString(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
            case 0:
                chars[i] = (char) (chars[i] ^ 84);
                break;
            case 1:
                chars[i] = (char) (chars[i] ^ 72);
                break;
            case 2:
                chars[i] = (char) (chars[i] ^ 126);
                break;
            case 3:
                chars[i] = (char) (chars[i] ^ 49);
                break;
            default:
                chars[i] = (char) (chars[i] ^ 13);
            }
        }
        return new String(chars);
    }
}
