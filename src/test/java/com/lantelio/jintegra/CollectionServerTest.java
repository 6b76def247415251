/*
 * Tests how collections and enumerations are served to DCOM clients, in the same JVM as the
 * listener that startServer opens. Objects are exported through OxidTable, and raw requests are
 * sent to their IPIDs over an NTLM-authenticated socket. IEnumVARIANT calls are marshalled by
 * vtable and read back into holders. The last test drives the vector handler directly. All
 * requests share one static call-id counter.
 */
package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class CollectionServerTest {
    // every setting reads the empty-named property: the listener's host, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    private static int port;
    /**
     * Taken and incremented by every request in this class, so ids keep rising across tests on any
     * socket.
     */
    private static int callId = 2;

    @BeforeClass
    public static void startServer() {
        // Must precede licensing and the resolver's first use, which start the listener whose port
        // is read next.
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(CollectionServerTest.class);
        OxidResolverService.getBindings();
        port = DcomConnectionHandler.getLocalPort();
    }

    @Test
    public void enumerationOfAVectorIsServedAsIEnumVariant() throws Exception {
        JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
        collector.canHandle(new Vector(Arrays.asList("a", 2, 3.5)));
        // Starting from [a, 2, 3.5], the calls use the IEnumVARIANT vtable slots Next 3, Skip 4,
        // Reset 5 and Clone 6.
        Uuid ipid = OxidTable.getObjRef(collector._NewEnum(), InterfaceIds.IID_IENUM_VARIANT, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            assertArrayEquals(new Object[] {"a", 2}, next(socket, ipid, 2));
            Object[] clone = new Object[1];
            // Clone after two fetched elements, so the copy's cursor sits at 3.5.
            vtable(socket, ipid, 6, clone, null);
            // Skipping 5 from position 2 runs past the end, so the next Next returns nothing.
            vtable(socket, ipid, 4, 5, null);
            assertArrayEquals(new Object[0], next(socket, ipid, 1));
            // Reset rewinds the original only; fetching 5 then returns all 3.
            vtable(socket, ipid, 5, null);
            assertArrayEquals(new Object[] {"a", 2, 3.5}, next(socket, ipid, 5));
            // the clone goes on from where the original was
            Uuid cloned = OxidTable.getObjRef(clone[0], InterfaceIds.IID_IENUM_VARIANT, null).ipid;
            assertArrayEquals(new Object[] {3.5}, next(socket, cloned, 5));
        }
    }

    @Test
    public void collectionInterfaceFindsNoHandlerWhileItsClassNamesAreHidden() throws Exception {
        // Exported with no interface, so the collection interface is reached only by the query
        // below.
        Uuid ipid = OxidTable.getObjRef(new Vector(), null, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            RemQueryInterfaceRequest qi = new RemQueryInterfaceRequest(ipid, InterfaceIds.IID_VB_COLLECTION);
            call(socket, OxidTable.getProcessUuid(), qi, callId++);
            // The query is answered with no object reference, not with a fault.
            assertEquals(null, qi.getObjRef());
            try {
                Invoke newEnum = new Invoke(ObjectProxy.DISPID_NEWENUM, Invoke.DISPATCH_METHOD, new Object[0]);
                call(socket, ipid, newEnum, callId++);
                fail("enumerated");
            } catch (AutomationException e) {
                assertEquals("DISP_E_MEMBERNOTFOUND", ObjectProxy.MEMBER_NOT_FOUND, e.getCode());
            }
        }
    }

    @Test
    public void vectorHandlerInsertsBeforeAndAfterAndRemovesByIndexOrElement() throws Exception {
        // Trace: add before index 1 gives [a, b]; after b gives [a, b, d]; after index 2 gives [a,
        // b, c, d]; no place appends e. Item 3 is c, so indexes start at 1. Removing 1 and then c
        // leaves [b, d, e].
        Vector vector = new Vector(Arrays.asList("b"));
        JavaUtilVectorCollector collector = new JavaUtilVectorCollector();
        assertFalse(collector.canHandle(new ArrayList()));
        collector.canHandle(vector);
        collector.add("a", null, 1, null);
        collector.add("d", null, null, "b");
        collector.add("c", null, null, 2);
        collector.add("e", null, null, null);
        assertEquals(Arrays.asList("a", "b", "c", "d", "e"), vector);
        assertEquals("c", collector.item(new Object[] {3}));
        collector.remove(1);
        collector.remove("c");
        assertEquals(3, collector.count());
        // DISP_E_TYPEMISMATCH: a key, both places, an element that is not there, an index that is not a number,
        // an index out of 1..count
        refused(() -> collector.add("x", "key", null, null));
        refused(() -> collector.add("x", null, "b", "d"));
        refused(() -> collector.add("x", null, "z", null));
        refused(() -> collector.remove("x"));
        refused(() -> collector.item("b"));
        refused(() -> collector.item(0));
        refused(() -> collector.remove(4));
        // Every refused call left the vector unchanged.
        assertEquals(Arrays.asList("b", "d", "e"), vector);
    }

    /**
     * Needed because Runnable cannot throw the checked AutomationException.
     */
    private interface Call {
        void run() throws AutomationException;
    }

    private static void refused(Call call) {
        try {
            call.run();
            fail("accepted");
        } catch (AutomationException e) {
            assertEquals(0x80020005L, e.getCode());
        }
    }

    // IEnumVARIANT::Next: the elements fetched, as many as it says it fetched
    private static Object[] next(Socket socket, Uuid ipid, int celt) throws IOException {
        Object[] rgVar = new Object[1];
        int[] fetched = new int[1];
        vtable(socket, ipid, 3, celt, rgVar, fetched, null);
        // The element count reported in fetched must match the array returned, including zero.
        assertEquals(fetched[0], ((Object[]) rgVar[0]).length);
        return (Object[]) rgVar[0];
    }

    // the call as the client's marshaller writes it; its out values are read into their holders
    private static void vtable(Socket socket, Uuid ipid, int opnum, Object... args) throws IOException {
        Marshaller marshaller = new Marshaller(InterfaceIds.IID_IENUM_VARIANT, opnum, args);
        marshaller.setUuid(new Uuid());
        marshaller.setVersion(5, 7);
        Request request = new Request(opnum, marshaller.buildRequest().getBuffer(), "", ipid);
        call(socket, ipid, request, callId++);
        marshaller.readOutParams(request.responseStream);
        // The status read after the out values must be zero for every call made here.
        assertEquals(0L, request.responseStream.readUnsignedInt(null, null));
    }
}
