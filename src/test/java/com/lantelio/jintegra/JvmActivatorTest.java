/*
 * Drives the JVM's DCOM server over loopback sockets. A one-time setup registers the JVM and
 * records the listener's port. One test resolves the local OXID, queries the activator for
 * IDispatch, has it create an object from a class name, and releases that object with a complex
 * ping. Other tests check ServerAlive2, the refusal of an unknown OXID, that exports are shared
 * per object identity and dropped with their last reference, and that a ping set refreshes an
 * export's access time. All tests share the static OxidTable and the one listener, so they depend
 * on the setup having run first.
 */
package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class JvmActivatorTest {
    // every setting reads the empty-named property: the listener's host, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    /**
     * The listener's port, read once in the setup; every test connects to it.
     */
    private static int port;

    @BeforeClass
    public static void registerJvm() {
        // Set before the licensing and registration below, so that those calls and the later
        // authentication find the host and password in place.
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(JvmActivatorTest.class);
        // the listener takes the first free port from a random one up
        Jvm.register("test");
        // Read after registration, because the port is only known once the listener has taken one.
        port = DcomConnectionHandler.getLocalPort();
    }

    @Test
    public void clientReachesTheActivatorAndCreatesAnObject() throws Exception {
        // Each test opens its own authenticated socket. Within it, the call ids passed to call()
        // rise from 2.
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            // Resolving the local OXID gives two things the later calls need: the string bindings
            // and the IPID that IRemUnknown calls such as RemQueryInterface go to.
            ResolveOxid2Request resolve = new ResolveOxid2Request(OxidResolverService.localOxid);
            call(socket, null, resolve, 2);
            assertEquals(SETTING + "[" + port + "]", resolve.getBindings().getName());

            RemQueryInterfaceRequest qi = new RemQueryInterfaceRequest(InterfaceIds.ACTIVATOR_IPID,
                    InterfaceIds.IID_IDISPATCH);
            call(socket, resolve.getIpid(), qi, 3);
            // The IPID handed back in the object reference is what the IDispatch calls below
            // target, and OxidTable maps it back to the JVM itself.
            Uuid activator = qi.getObjRef().ipid;
            assertSame(Jvm.current(), OxidTable.getByUuid(activator).target);

            // the name reaches the activator upper-cased
            GetIdsOfNames names = new GetIdsOfNames("java.util.Date");
            call(socket, activator, names, 4);
            assertFalse(names.isFailed());

            // Invoking the dispid that the activator gave for the class name creates the object.
            // The result is an interface pointer whose IPID maps, in OxidTable, to a new Date.
            Invoke invoke = new Invoke(names.getId());
            call(socket, activator, invoke, 5);
            assertEquals(Variant.VT_DISPATCH, invoke.vt);
            Object created = OxidTable.getByUuid(invoke.result.ipid).target;
            assertTrue(created instanceof Date);

            // releasing the references it was handed unexports the new object
            call(socket, resolve.getIpid(), new ComplexPingRequest(invoke.result.ipid, invoke.result.cPublicRefs), 6);
            // Both lookups must be empty afterwards: the IPID table and the identity map from
            // object to export.
            assertNull(OxidTable.getByUuid(invoke.result.ipid));
            assertNull(OxidTable.exportedObjects.get(created));
        }
    }

    @Test
    public void resolverAnswersServerAlive2AndRefusesUnknownOxids() throws Exception {
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            // A one-element array, so the anonymous Call can hand the parsed table out of
            // readResponse.
            final BindingTable[] bindings = new BindingTable[1];
            // Opnum 5 on the resolver is ServerAlive2. The reader below checks the major COM
            // version and skips the minor version and two 32-bit words before the binding table.
            byte[] reply = call(socket, null, new DcomTestClient.Call(5, false) {
                void readResponse(PacketReader in) throws IOException {
                    assertEquals("COM version", 5, in.readUnsignedShort(null, null));
                    in.readUnsignedShort(null, null);
                    in.readUnsignedInt(null, null);
                    in.readUnsignedInt(null, null);
                    bindings[0] = new BindingTable(in);
                }
            }, 2);
            assertEquals(SETTING + "[" + port + "]", bindings[0].getName());
            // The last four bytes of a resolver reply are its status, where 0 means success.
            assertEquals(0L, PacketReader.readIntAt(true, reply, reply.length - 4));

            // No export ever has OXID 12345, so the resolver answers OR_INVALID_OXID instead of
            // bindings.
            reply = call(socket, null, new ResolveOxid2Request(12345L), 3);
            assertEquals("OR_INVALID_OXID", 0x776L, PacketReader.readIntAt(true, reply, reply.length - 4));
        }
    }

    @Test
    public void exportsAreKeptByIdentityAndReleasedWithTheirLastReference() throws Exception {
        // Two Dates that are equal by equals() but are distinct objects: exports are keyed by
        // identity, so they must get different OIDs.
        Date a = new Date(0);
        Date b = new Date(0);
        StdObjRef first = OxidTable.getObjRef(a, null, null);
        // Exporting the same object again, even for another IID, reuses its OID and adds to its
        // public reference count.
        StdObjRef again = OxidTable.getObjRef(a, InterfaceIds.IID_IDISPATCH, null);
        StdObjRef other = OxidTable.getObjRef(b, null, null);
        assertEquals(first.oid, again.oid);
        assertNotEquals(first.oid, other.oid);
        assertSame(b, other.getObject());

        ObjectEntry entry = OxidTable.getById(new Long(first.oid));
        // The entry holds the sum of the references handed out by both exports. Releasing only the
        // first leaves it exported. Releasing the rest removes it from the identity map and from
        // the IPID table.
        assertEquals(first.cPublicRefs + again.cPublicRefs, entry.refCount);
        entry.releaseRef(first.cPublicRefs);
        assertSame(entry, OxidTable.exportedObjects.get(a));
        entry.releaseRef(again.cPublicRefs);
        assertNull(OxidTable.exportedObjects.get(a));
        assertNull(OxidTable.getByUuid(first.ipid));
    }

    @Test
    public void pingKeepsAnExportAlive() throws Exception {
        StdObjRef ref = OxidTable.getObjRef(new Object(), null, null);
        ObjectEntry entry = OxidTable.getById(new Long(ref.oid));
        // The sleep below makes sure that a refreshed access time is strictly later than this one.
        long before = entry.getLastAccessTime();
        Thread.sleep(20);
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            Vector add = new Vector();
            add.addElement(new Long(ref.oid));
            // Asks for a new ping set, with ping id 0 and sequence 1, that adds this one OID and
            // deletes none. A nonzero ping id in the reply shows that a set was created.
            PingSetUpdate ping = new PingSetUpdate(add, new Vector(), 0L, 1);
            call(socket, null, ping, 2);
            assertNotEquals("new ping set", 0L, ping.getPingId());
        }
        // Checked after the socket closes: the ping itself, not the connection, must have touched
        // the export.
        assertTrue(entry.getLastAccessTime() > before);
    }

    // IDispatch::Invoke without arguments (MS-OAUT 3.1.4.4); reads the interface pointer of the result
    private static class Invoke extends Rpc {
        /**
         * The dispid returned by GetIdsOfNames for the activator.
         */
        private final int dispid;
        /**
         * The VARIANT type of the result. For a created object it is VT_DISPATCH.
         */
        int vt;
        /**
         * The object reference carried in the result VARIANT.
         */
        StdObjRef result;

        Invoke(int dispid) {
            this.dispid = dispid;
        }

        String getRpcName() {
            return "";
        }

        /**
         * Opnum 6 is IDispatch::Invoke, after IUnknown's three methods and GetTypeInfoCount,
         * GetTypeInfo and GetIDsOfNames.
         */
        int getOpnum() {
            return 6;
        }

        void writeRequest(NDROutputStream out) throws IOException {
            writeOrpcThis(out);
            out.writeInt(dispid, null, null);
            // The riid is IID_NULL. The next word is the locale id 1033.
            out.writeUuid(InterfaceIds.NULL_UUID, null);
            out.writeInt(1033, null, null);
            // DISPATCH_METHOD | DISPATCH_PROPERTYGET
            out.writeInt(3, null, null);
            // DISPPARAMS: an empty argument array, no named arguments; no arguments by reference
            out.writeInt(out.nextReferentId(), null, null);
            for (int i = 0; i < 7; i++) {
                out.writeInt(0, null, null);
            }
        }

        void readResponse(PacketReader in) throws IOException {
            readOrpcThat(in);
            // A 32-bit word that precedes the VARIANT is read and dropped.
            in.readUnsignedInt(null, null);
            // the wireVARIANT: size, reserved, type, three reserved shorts, the union's switch and arm
            in.align(8);
            in.readUnsignedInt(null, null);
            in.readUnsignedInt(null, null);
            vt = in.readUnsignedShort(null, null);
            in.skip(6);
            in.readUnsignedInt(null, null);
            in.readUnsignedInt(null, null);
            // StdObjRef reads the interface pointer's own counts and then the OBJREF from this
            // position.
            result = new StdObjRef(false, in);
        }
    }
}
