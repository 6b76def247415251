package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EventsTest {
    // every setting reads the empty-named property: the listener's host, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    // the source interface of the bean's events; the class of its sinks is named after it (see the class)
    static final String SOURCE = "c0ffee13-1111-4222-8333-444455556666";

    private static int port;
    private static Process server;
    private static int serverPort;

    public interface TickListener extends EventListener {
        void ticked(int count);
    }

    // a Java bean with a listener pair, which tells its listeners of each tick
    public static class Bean {
        private final Vector<TickListener> listeners = new Vector<TickListener>();
        private int count;

        public void addTickListener(TickListener listener) {
            listeners.add(listener);
        }

        public void removeTickListener(TickListener listener) {
            listeners.remove(listener);
        }

        public int tick() {
            count++;
            // Iterating over a copy lets a listener add or remove listeners while it is being told
            // of a tick.
            for (TickListener listener : new Vector<TickListener>(listeners)) {
                listener.ticked(count);
            }
            return count;
        }
    }

    // the sink a client subscribes: it keeps the counts it is told of
    public static class Sink implements TickListener {
        /**
         * Calls from the server arrive on this JVM's listener threads, not on the test's thread.
         */
        final Vector<Integer> counts = new Vector<Integer>();

        public void ticked(int count) {
            counts.add(count);
        }
    }

    // The server, in a JVM of its own: a JVM runtime registered behind the licence gate. It prints its port and
    // runs until its input ends.
    public static void main(String[] args) throws Exception {
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(EventsTest.class);
        Jvm.register("events");
        System.out.println(DcomConnectionHandler.getLocalPort());
        System.in.read();
    }

    // This JVM is a server too, behind the gate: the one of the first test, and the client's, whose sinks the
    // server calls.
    @BeforeClass
    public static void startServers() throws Exception {
        System.getProperties().setProperty("", SETTING);
        // This JVM serves the sink callbacks, so it needs the same setting and licence as the
        // server.
        PDUManagerImpl.licenseClass(EventsTest.class);
        // the resolver's first use starts the listener
        OxidResolverService.getBindings();
        // The second test authenticates directly to this JVM's own listener on this port.
        port = DcomConnectionHandler.getLocalPort();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), EventsTest.class.getName())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        serverPort = Integer.parseInt(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test(timeout = 60000)
    public void javaSinkGetsTheEventsOfARemoteBeanUntilItUnadvises() throws Exception {
        Dispatch jvm = new Dispatch(GetJvmMoniker.get(SETTING, serverPort), (AuthInfo) null);
        Dispatch bean = (Dispatch) jvm.get(Bean.class.getName());
        Sink sink = new Sink();
        bean.addListener(SOURCE, sink);
        // The event reaches the sink before tick returns, so the count can be asserted straight
        // away.
        assertEquals(1, bean.invoke("tick", new Object[0]));
        assertEquals(Arrays.asList(1), sink.counts);

        // the connection point enumerates the one connection
        ConnectionPoint point = new ConnectionPointContainer(bean.getObjRef(), null)
                .findConnectionPoint(new Uuid(SOURCE), null);
        Enumeration connections = point.enumConnections(null);
        assertTrue(connections.hasMoreElements());
        connections.nextElement();
        assertFalse(connections.hasMoreElements());

        bean.removeListener(SOURCE, sink);
        // The bean still counts, but the unadvised sink is not told.
        assertEquals(2, bean.invoke("tick", new Object[0]));
        assertEquals(Arrays.asList(1), sink.counts);
        bean.release();
    }

    @Test
    public void connectionPointRefusesUnknownCookiesAndSources() throws Exception {
        // The Bean is exported in this JVM, and the raw requests below go to its container IPID.
        Uuid container = OxidTable.getObjRef(new Bean(), InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            FindConnectionPoint find = new FindConnectionPoint(new Uuid(SOURCE));
            // Call ids go on from 2, because the bind used 1.
            call(socket, container, find, 2);

            // CONNECT_E_NOCONNECTION for a cookie it did not give, and for a source it has no listener pair of
            byte[] reply = call(socket, find.getConnectionPoint().ipid, new UnAdvise(7), 3);
            // The last 4 bytes of a response body are the method's HRESULT.
            assertEquals(0x80040200L, PacketReader.readIntAt(true, reply, reply.length - 4));

            // IEnumConnections::Next asked for all at once answers the connections there are (none), S_FALSE
            ConnectionPointsReply enumConnections = new ConnectionPointsReply();
            call(socket, find.getConnectionPoint().ipid, enumConnections, 5);
            RemQueryInterface next = new RemQueryInterface(Integer.MAX_VALUE);
            reply = call(socket, enumConnections.getObjRef().ipid, next, 6);
            assertEquals(0, next.cookies.length);
            // 1 is S_FALSE: fewer connections were returned than were asked for.
            assertEquals(1L, PacketReader.readIntAt(true, reply, reply.length - 4));
            try {
                call(socket, container, new FindConnectionPoint(InterfaceIds.IID_IDISPATCH), 7);
                fail("connection point without a listener pair");
            } catch (RuntimeException e) {
                // The refusal is raised on the client while reading the reply, as a
                // RuntimeException with this message.
                assertEquals(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT, e.getMessage());
            }
        }
    }
}
