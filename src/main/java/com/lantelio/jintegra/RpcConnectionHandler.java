package com.lantelio.jintegra;

import com.lantelio.spi.Manager;
import com.lantelio.spi.PDUFeedable;
import com.lantelio.spi.PDUManager;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An outgoing RPC connection to one endpoint with one authentication: the bind with its NTLM legs, an
 * alter-context for each further interface, call ids, and the response fragments of each call, handed to the
 * caller that waits for them. Connections not in use are pooled by endpoint and credentials.
 */
class RpcConnectionHandler implements PDUFeedable {
    // the version of the DCOM interfaces bound (0.0)
    private static final int INTERFACE_VERSION = 0;

    /**
     * This holds idle connections only, keyed by endpoint name and credentials. A connection in
     * use is not in it.
     */
    private static final Hashtable pool = new Hashtable();
    private static long lastAuthContextId;

    boolean inUse;

    private final Object key;
    private final AuthBase auth;
    private final long authContextId;
    private final int timeout = DebugSettings.getSoTimeout();
    private final OutputStream out;
    private final Vector contexts = new Vector();
    private final Hashtable fragments = new Hashtable();
    private final Hashtable responses = new Hashtable();
    private final Vector streamedCalls = new Vector();
    private long callId;
    private long assocGroup;
    /**
     * This holds until the bind_ack gives the peer's max_recv_frag.
     */
    private int maxXmitFrag = 5840;
    /**
     * It is volatile because obtain and send read it outside this object's lock.
     */
    private volatile boolean closed;

    private RpcConnectionHandler(BindingTable endpoint, Object key, AuthBase auth) throws IOException {
        this.key = key;
        this.auth = auth;
        synchronized (pool) {
            // It is raised under the pool lock, so each connection in this JVM gets its own auth
            // context id.
            authContextId = ++lastAuthContextId;
        }
        if (endpoint.getName() == null) {
            throw new IOException(Messages.HOST_NAME_AND_PORT_NUMBER_MISSING);
        }
        String host = endpoint.getHost();
        int port = endpoint.getPort();
        PDUManager manager = (PDUManager) Manager.get(PDUManager.class, PDUManagerImpl.class);
        try {
            out = manager.openConnection(host, port, -1, timeout, this);
        } catch (SecurityException e) {
            throw new IOException(Messages.translate(Messages.SECURITY_EXCEPTION_OPENING_SOCKET, e));
        } catch (IOException e) {
            Log.logError(Messages.translate(Messages.FAILED_TO_CONNECT_TO_HOST, endpoint.getName(), e));
            throw new IOException(Messages.translate(Messages.UNABLE_TO_ESTABLISH_RPC_CONNECTION, endpoint.getName(), e));
        }
    }

    /**
     * A connection to the endpoint with these credentials (none: unauthenticated), bound to the interface and
     * marked in use by the calling thread until it is released.
     */
    static RpcConnectionHandler obtain(BindingTable endpoint, Uuid iid, AuthInfo authInfo) throws IOException {
        // List equality compares the elements, so equal credentials on the same endpoint name
        // share idle connections. Null credentials are allowed.
        Object key = Arrays.asList(new Object[] {endpoint.getName(), authInfo});
        RpcConnectionHandler connection = null;
        synchronized (pool) {
            Vector idle = (Vector) pool.get(key);
            while (connection == null && idle != null && !idle.isEmpty()) {
                // The connection returned last is taken first, and closed ones met on the way are
                // dropped from the pool.
                connection = (RpcConnectionHandler) idle.remove(idle.size() - 1);
                if (connection.closed) {
                    connection = null;
                }
            }
        }
        if (connection == null) {
            // The connection is made outside the pool lock, so connecting does not hold up other
            // threads.
            connection = new RpcConnectionHandler(endpoint, key, AuthBase.create(authInfo));
        }
        connection.inUse = true;
        AuthBase.setCurrent(connection.auth);
        try {
            connection.bind(iid);
        } catch (IOException | RuntimeException e) {
            // Closing first lets release clear the thread's state without pooling a broken
            // connection.
            connection.close();
            release(connection);
            throw e;
        }
        return connection;
    }

    /**
     * Ends the calling thread's use of the connection; one still open goes back to the pool.
     */
    static void release(RpcConnectionHandler connection) {
        connection.inUse = false;
        AuthBase.setCurrent(null);
        synchronized (pool) {
            if (!connection.closed) {
                Vector idle = (Vector) pool.get(connection.key);
                if (idle == null) {
                    pool.put(connection.key, idle = new Vector());
                }
                idle.addElement(connection);
            }
        }
    }

    /**
     * Makes the string binding of the resolved bindings whose host is the one the resolver was reached at the
     * name that connections are made to.
     */
    static void pickEndpoint(BindingTable resolved, BindingTable resolver) {
        String host = resolver.getHost();
        resolved.rewind();
        for (String name = resolved.nextHost(); name != null; name = resolved.nextHost()) {
            if (name.equalsIgnoreCase(host)) {
                resolved.selectCurrent();
                return;
            }
        }
    }

    /**
     * Makes the interface one that calls on this connection can name: the first binds the connection, with
     * the three NTLM legs when it is authenticated, each further one is added by an alter-context.
     */
    void bind(Uuid iid) throws IOException {
        // If the connection is already bound to this interface, nothing is sent.
        if (contexts.contains(iid)) {
            return;
        }
        boolean bound = !contexts.isEmpty();
        // The response is awaited under the advanced call id.
        nextCallId();
        RpcBind request = bound ? new RpcAlterContext(iid, INTERFACE_VERSION, this)
                : new RpcBind(iid, INTERFACE_VERSION, this, auth);
        NDROutputStream stream = newOutputStream();
        request.writePdu(stream);
        // The PDU is written before its length is known; lengths patches frag_length and
        // auth_length into it.
        send(lengths(stream.getBuffer(), request.getAuthLength()));

        PacketReader in = newReader((byte[]) waitForResponse(new Long(callId)).firstElement());
        RpcFragmentHeader header = new RpcFragmentHeader(in);
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        if (bound) {
            if (header.getPacketType() != constants.getValue(7)) {
                throw new RuntimeException(Messages.translate(
                        Messages.EXPECTED_ALTER_CONTEXT_RESP_BUT_GOT_WHEN_CHANGING_CONTEXT, header.getPacketType()));
            }
            new NtlmAuthNullPdu(in, header);
        } else {
            if (header.getPacketType() != constants.getValue(4)) {
                throw new RuntimeException(Messages.translate(Messages.EXPECTED_BIND_ACK_BUT_GOT,
                        header.getPacketType()));
            }
            // An authenticated bind whose ack carries no verifier has no NTLM challenge to answer.
            if (!(auth instanceof NullAuth) && header.getAuthLength() == 0) {
                throw new IOException(Messages.INVALID_RESPONSE_TO_NEGOTIATE_REQUEST);
            }
            NtlmAuthPdu ack = new NtlmAuthPdu(in, header, auth);
            // the peer's max_recv_frag and the association group
            maxXmitFrag = ack.maxRecvFrag & 0xffff;
            assocGroup = ack.assocGroup;
            if (!(auth instanceof NullAuth)) {
                ResponsePdu auth3 = new ResponsePdu(auth, authContextId);
                stream = newOutputStream();
                auth3.writeTo(stream);
                // auth3 gets no reply, so nothing is awaited.
                send(lengths(stream.getBuffer(), auth3.getAuthLength()));
            }
        }
        // The interface is recorded only after success, and its index becomes the presentation
        // context id.
        contexts.addElement(iid);
    }

    private static byte[] lengths(byte[] pdu, int authLength) throws IOException {
        RpcFragmentHeader.writeLengths(pdu, pdu.length, authLength, true);
        return pdu;
    }

    AuthBase getAuth() {
        return auth;
    }

    long getAuthContextId() {
        return authContextId;
    }

    /**
     * The presentation context id of the interface: its place among those bound, or the next place.
     */
    int getContextId(Uuid iid) {
        int index = contexts.indexOf(iid);
        // With two interfaces bound, an unbound one gets 2, the id its alter-context will take.
        return index == -1 ? contexts.size() : index;
    }

    long getCallId() {
        return callId;
    }

    long nextCallId() {
        return ++callId;
    }

    long getAssocGroup() {
        return assocGroup;
    }

    int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    NDROutputStream newOutputStream() {
        return new NDROutputStream(true, null);
    }

    /**
     * A reader of a PDU received, which tells whether the PDU carries an authentication verifier.
     */
    PacketReader newReader(byte[] pdu) {
        PacketReader reader = newResponseReader(pdu, false);
        // Bytes 10 and 11 of the common header are auth_length. Either one non-zero means a
        // verifier is present, whatever the byte order.
        reader.integrityCheck = (pdu[10] | pdu[11]) != 0;
        return reader;
    }

    PacketReader newResponseReader(byte[] body, boolean integrity) {
        PacketReader reader = new PacketReader(true, new ByteArrayInputStream(body), null);
        reader.integrityCheck = integrity;
        return reader;
    }

    void send(byte[] pdu) throws IOException {
        if (closed) {
            throw new IOException(Messages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_SEND);
        }
        try {
            out.write(pdu);
            out.flush();
        } catch (IOException e) {
            // A failed write closes the connection, so release never pools it.
            close();
            throw new IOException(Messages.translate(Messages.RPC_CONNECTION_HANDLER_SEND_FAILED, e));
        }
    }

    /**
     * The fragments of the response to the call, once its last one is in; fails when the connection closes
     * or the socket timeout setting passes first.
     */
    synchronized Vector waitForResponse(Long callId) throws IOException {
        long end = System.currentTimeMillis() + timeout;
        while (!responses.containsKey(callId)) {
            if (closed) {
                throw new IOException(Messages.DCOM_TO_REMOTE_OBJ_DISCONNECTED_IN_WAIT_FOR_RESPONSE);
            }
            long left = end - System.currentTimeMillis();
            // A timeout of 0 waits without limit; an expired one closes the connection.
            if (timeout != 0 && left <= 0) {
                close();
                throw new IOException(Messages.translate(Messages.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED,
                        callId));
            }
            try {
                // wait frees the lock so newPDU can deliver, and the loop rechecks after every
                // wakeup.
                wait(timeout == 0 ? 0 : left);
            } catch (InterruptedException e) {
                throw new IOException(Messages.translate(
                        Messages.RPC_CONNECTION_HANDLER_WAIT_FOR_RESPONSE_FAILED_UNEXPECTED, callId, e));
            }
        }
        return (Vector) responses.remove(callId);
    }

    /**
     * The call's response is read by no one: its fragments are dropped as they come.
     */
    synchronized void registerStreamedCall(Long callId) {
        // A response that is already complete is dropped now; otherwise its fragments are dropped
        // as they arrive.
        if (responses.remove(callId) == null) {
            streamedCalls.addElement(callId);
        }
    }

    public void newPDU(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        byte[] header = new byte[16];
        // The 16-byte common header gives frag_length, and the rest of the fragment is read to
        // that length.
        in.readFully(header);
        boolean littleEndian = RpcFragmentHeader.isLittleEndian(header);
        byte[] pdu = new byte[RpcFragmentHeader.readFragLength(header, littleEndian)];
        System.arraycopy(header, 0, pdu, 0, header.length);
        in.readFully(pdu, header.length, pdu.length - header.length);

        Long id = new Long(RpcFragmentHeader.readCallId(pdu, littleEndian));
        boolean last = RpcFragmentHeader.hasLastFragFlag(pdu);
        synchronized (this) {
            if (streamedCalls.contains(id)) {
                if (last) {
                    streamedCalls.removeElement(id);
                }
                return;
            }
            Vector received = (Vector) fragments.get(id);
            if (received == null) {
                fragments.put(id, received = new Vector());
            }
            received.addElement(pdu);
            if (last) {
                responses.put(id, fragments.remove(id));
                // notifyAll is used because several callers may be waiting, each for its own call
                // id.
                notifyAll();
            }
        }
    }

    /**
     * The socket is closed: every caller waiting for a response fails, and the connection leaves the pool.
     */
    public void connectionClosed() {
        synchronized (this) {
            closed = true;
            notifyAll();
        }
        // The pool lock is taken after this object's lock is freed, never both at once.
        synchronized (pool) {
            Vector idle = (Vector) pool.get(key);
            if (idle != null) {
                idle.removeElement(this);
            }
        }
    }

    private void close() {
        closed = true;
        try {
            out.close();
        } catch (IOException e) {
        }
    }
}
