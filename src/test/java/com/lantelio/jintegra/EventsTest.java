package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.Socket;
import java.util.EventListener;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class EventsTest {
    // every setting reads the empty-named property: the listener's host, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    // the source interface of the bean's events; the class of its sinks is named after it (see the class)
    static final String SOURCE = "c0ffee13-1111-4222-8333-444455556666";

    private static int port;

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
            for (TickListener listener : new Vector<TickListener>(listeners)) {
                listener.ticked(count);
            }
            return count;
        }
    }

    @BeforeClass
    public static void startServer() {
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(EventsTest.class);
        // the resolver's first use starts the listener
        OxidResolverService.getBindings();
        port = DcomConnectionHandler.getLocalPort();
    }

    @Test
    public void beanOffersItsListenerPairAsAConnectionPoint() throws Exception {
        Uuid container = OxidTable.getObjRef2(new Bean(), InterfaceIds.IID_ICONNECTION_POINT_CONTAINER, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            FindConnectionPoint find = new FindConnectionPoint(new Uuid(SOURCE));
            call(socket, container, find, 2);
            Uuid point = find.getConnectionPoint().ipid;

            // no connection yet: the enumerator's Next gives none
            ConnectionPointsReply enumerate = new ConnectionPointsReply();
            call(socket, point, enumerate, 3);
            RemQueryInterface next = new RemQueryInterface(1);
            call(socket, enumerate.getObjRef().ipid, next, 4);
            assertEquals(0, next.p0.length);

            // CONNECT_E_NOCONNECTION for a cookie it did not give, and for a source it has no listener pair of
            byte[] reply = call(socket, point, new UnAdvise(7), 5);
            assertEquals(0x80040200L, PacketReader.readIntAt(true, reply, reply.length - 4));
            try {
                call(socket, container, new FindConnectionPoint(InterfaceIds.IID_IDISPATCH), 6);
                fail("connection point without a listener pair");
            } catch (RuntimeException e) {
                assertEquals(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT, e.getMessage());
            }
        }
    }
}
