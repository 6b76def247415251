/*
 * Calls exported Java objects over a loopback DCOM connection and checks the marshalling in both
 * directions. The setup sets the property, licenses the class and starts the listener through the
 * resolver's first use, then records the port. The dispatch tests resolve a name with
 * GetIDsOfNames and then send a hand-built IDispatch::Invoke, reading back the result, the
 * by-reference values and EXCEPINFO. One test round-trips every listed VARIANT type and SAFEARRAY
 * through Variant's writer and reader without a socket. The last two build vtable requests through
 * Marshaller from a member description. All dispatch calls share the static call id counter.
 */
package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;

import org.junit.BeforeClass;
import org.junit.Test;

public class ObjectCallTest {
    // every setting reads the empty-named property: the listener's host, and the password of an empty user
    private static final String SETTING = "127.0.0.1";

    /**
     * The listener's port, read once in the setup and used by every socket.
     */
    private static int port;

    @BeforeClass
    public static void startServer() {
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(ObjectCallTest.class);
        // the resolver's first use starts the listener
        OxidResolverService.getBindings();
        // Read only after getBindings, because that call is what starts the listener.
        port = DcomConnectionHandler.getLocalPort();
    }

    /**
     * The interface that the registered InterfaceDesc maps to a vtable. Target implements it, so
     * the vtable call ends in Target.repeat.
     */
    public interface Repeater {
        String repeat(String s, int times);
    }

    // the Java object the tests export
    public static class Target implements Repeater {
        /**
         * Backs the Count property: "Count" with flags 4 reaches setCount, and with flags 2 it
         * reaches getCount.
         */
        private int count;
        /**
         * Backs the indexed Cell property. Valid indexes are 0 to 2.
         */
        private final int[] cells = new int[3];

        public int add(int a, int b) {
            return a + b;
        }

        public double half(double d) {
            return d / 2;
        }

        public boolean not(boolean b) {
            return !b;
        }

        public String greet(String name) {
            return "Hello, " + name;
        }

        public Date nextDay(Date d) {
            // 86400000 ms is one day.
            return new Date(d.getTime() + 86400000L);
        }

        public int[] doubled(int[] values) {
            int[] result = new int[values.length];
            for (int i = 0; i < values.length; i++) {
                result[i] = 2 * values[i];
            }
            return result;
        }

        /**
         * The by-reference int arrives as a one-element array. The value written here goes back to
         * the caller in rgVarRef.
         */
        public void answer(int[] out) {
            out[0] = 42;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getCell(int i) {
            return cells[i];
        }

        public void setCell(int i, int value) {
            cells[i] = value;
        }

        public void fail(String why) {
            // The exception reaches the client as DISP_E_EXCEPTION, with its toString() as the
            // EXCEPINFO description.
            throw new IllegalStateException(why);
        }

        public String repeat(String s, int times) {
            return s.repeat(times);
        }
    }

    @Test
    public void dispatchCallsMethodsWithTheirArgumentsAndResults() throws Exception {
        Target target = new Target();
        Uuid ipid = OxidTable.getObjRef(target, null, null).ipid;
        // GregorianCalendar months count from 0, so 5 is June.
        Date day = new GregorianCalendar(2021, 5, 15, 12, 0).getTime();
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            // "Add", "half" and "NOT" still reach add, half and not: the names are matched without
            // regard to case. Flags 1 is DISPATCH_METHOD.
            assertEquals(5, invoke(socket, ipid, "Add", 1, 2, 3).result.getVARIANT());
            assertEquals(2.5, invoke(socket, ipid, "half", 1, 5.0).result.getVARIANT());
            assertEquals(false, invoke(socket, ipid, "NOT", 1, true).result.getVARIANT());
            // a string of three characters ends its VARIANT off the 8-byte boundary
            assertEquals("Hello, abc", invoke(socket, ipid, "greet", 1, "abc").result.getVARIANT());
            // Compared with Target's own result, so the date must come back to the millisecond.
            assertEquals(target.nextDay(day), invoke(socket, ipid, "nextDay", 1, day).result.getVARIANT());
            Variant doubled = invoke(socket, ipid, "doubled", 1, (Object) new int[] {1, -2, 3}).result;
            // An int[] result comes back as a SAFEARRAY of 4-byte ints.
            assertEquals(Variant.VT_ARRAY | Variant.VT_I4, doubled.getVT());
            assertArrayEquals(new int[] {2, -4, 6}, (int[]) doubled.getVARIANT());
        }
    }

    @Test
    public void dispatchHandsBackByRefValuesAndGetsAndPutsProperties() throws Exception {
        Uuid ipid = OxidTable.getObjRef(new Target(), null, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            // A VT_BYREF | VT_I4 Variant over int[1]. Invoke sends it as VT_EMPTY among the
            // arguments and its value in rgVarRef. answer sets 42, which comes back in refs[0].
            Invoke answer = invoke(socket, ipid, "answer", 1, new Variant("", Variant.VT_BYREF | Variant.VT_I4, new int[1]));
            assertEquals(0L, answer.hresult);
            assertEquals(Variant.VT_BYREF | Variant.VT_I4, answer.refs[0].getVT());
            assertArrayEquals(new int[] {42}, (int[]) answer.refs[0].getVARIANT());

            // Flags 4 is DISPATCH_PROPERTYPUT with value 7. Flags 2 on the next line is
            // DISPATCH_PROPERTYGET, which reads the 7 back.
            assertEquals(0L, invoke(socket, ipid, "Count", 4, 7).hresult);
            assertEquals(7, invoke(socket, ipid, "Count", 2).result.getVARIANT());
            // an indexed property: the put's value, named DISPID_PROPERTYPUT, follows the index
            assertEquals(0L, invoke(socket, ipid, "Cell", 4, 2, 9).hresult);
            // Reading Cell with index 2 returns the 9 put before.
            assertEquals(9, invoke(socket, ipid, "Cell", 2, 2).result.getVARIANT());
        }
    }

    @Test
    public void exceptionComesBackInExcepinfo() throws Exception {
        Uuid ipid = OxidTable.getObjRef(new Target(), null, null).ipid;
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            Invoke fail = invoke(socket, ipid, "fail", 1, "broken");
            // The failure shows in the HRESULT and again in EXCEPINFO's scode. The description is
            // the thrown exception's toString(), and the result VARIANT is left empty.
            assertEquals("DISP_E_EXCEPTION", 0x80020009L, fail.hresult);
            assertEquals(0x80020009L, fail.scode);
            assertEquals(new IllegalStateException("broken").toString(), fail.description);
            assertEquals(Variant.VT_EMPTY, fail.result.getVT());
        }
    }

    @Test
    public void variantsAndSafeArraysRoundTripThroughWriterAndReader() throws Exception {
        Target target = new Target();
        Date day = new GregorianCalendar(1999, 11, 31, 23, 59, 58).getTime();
        // Each row gives a type, a scalar value and an array of that base type. Unsigned types
        // travel in signed Java types of the same width, so a VT_UI4 of -1 is 0xffffffff.
        Object[][] table = {
            {Variant.VT_I2, (short) -2, new short[] {1, -2}},
            {Variant.VT_I4, 7, new int[] {1, -2}},
            {Variant.VT_R4, 1.5f, new float[] {1.5f, -0.25f}},
            {Variant.VT_R8, 2.25, new double[] {2.25, -1}},
            {Variant.VT_CY, 150000L, new long[] {150000L, -1}},
            {Variant.VT_DATE, day, new Date[] {day}},
            {Variant.VT_BSTR, "abc", new String[] {"abc", null, ""}},
            {Variant.VT_DISPATCH, target, new Object[] {target, null}},
            {Variant.VT_ERROR, 0x80020004L, new long[] {0x80020004L}},
            {Variant.VT_BOOL, true, new boolean[] {true, false}},
            {Variant.VT_UNKNOWN, target, new Object[] {target}},
            {Variant.VT_DECIMAL, new BigDecimal("-12.345"), new BigDecimal[] {new BigDecimal("1.5"), BigDecimal.ONE}},
            {Variant.VT_I1, (byte) -1, new byte[] {-1, 2}},
            {Variant.VT_UI1, (byte) 200, new byte[] {(byte) 200}},
            {Variant.VT_UI2, (short) 65000, new short[] {(short) 65000}},
            {Variant.VT_UI4, -1, new int[] {-1, 1}},
            {Variant.VT_I8, Long.MIN_VALUE, new long[] {1L << 40}},
            {Variant.VT_UI8, -1L, new long[] {-1L}},
            {Variant.VT_INT, 5, new int[] {5}},
            {Variant.VT_UINT, 6, new int[] {6}},
            {Variant.VT_BYREF | Variant.VT_VARIANT, new Object[] {"x"}, new Object[] {1, "x", 2.5, null, target}},
        };
        for (Object[] row : table) {
            int vt = (Integer) row[0];
            // The array type is VT_ARRAY with the row's base type. For the VT_BYREF | VT_VARIANT
            // row this yields VT_ARRAY | VT_VARIANT.
            int arrayVt = Variant.VT_ARRAY | (vt & Variant.VT_TYPEMASK);
            NDROutputStream out = new NDROutputStream(true, null);
            // a word before them, so that each VARIANT aligns itself
            out.writeInt(1, null, null);
            new Variant("", vt, row[1]).writeTo(out);
            new Variant("", arrayVt, row[2]).writeTo(out);
            PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.getBuffer()), null);
            in.align(true);
            // Reads past the leading word so that the reader's position matches the writer's
            // before the VARIANTs.
            in.readInt(null, null);
            Variant scalar = new Variant("");
            scalar.readFrom(in);
            Variant array = new Variant("");
            array.readFrom(in);
            assertEquals(vt, scalar.getVT());
            // deepEquals compares arrays, including nested Object arrays, element by element.
            assertTrue("VARIANT " + vt, Objects.deepEquals(row[1], scalar.getVARIANT()));
            assertEquals(arrayVt, array.getVT());
            assertTrue("SAFEARRAY " + vt, Objects.deepEquals(row[2], array.getVARIANT()));
            // Nothing left over shows that the writer and the reader agree on every size and pad.
            assertEquals("all read", 0, in.available());
        }
    }

    @Test
    public void vtableCallGoesThroughTheInterfaceDesc() throws Exception {
        Uuid iid = new Uuid("3f2a7c10-5b1e-4d2a-9c3b-6e8f0a1b2c3d");
        // Describes repeat for a fresh IID: s as BSTR, times as I4, and a BSTR retval. The same 7
        // is passed to the descriptor, the Marshaller and the Request, so the call's number
        // matches the member.
        InterfaceDesc.descriptors.put(iid, new InterfaceDesc(iid, Repeater.class, null, 7, new MemberDesc[] {
            new MemberDesc("repeat", new Class[] {String.class, int.class}, new Param[] {
                new Param("s", Variant.VT_BSTR, Param.IN, 8, null, null),
                new Param("times", Variant.VT_I4, Param.IN, 8, null, null),
                new Param("", Variant.VT_BSTR, Param.OUT | Param.RETVAL, 8, null, null)})}));
        // Registered before the export, which is made for this IID.
        InterfaceDesc.register(iid);
        StdObjRef ref = OxidTable.getObjRef(new Target(), iid, null);

        // The third slot is left for the retval. After readOutParams it holds an array whose first
        // element is the returned string.
        Marshaller marshaller = new Marshaller(iid, 7, new Object[] {"ab", 3, null});
        marshaller.setUuid(new Uuid());
        // COM version 5.7 in the ORPCTHIS header.
        marshaller.setVersion(5, 7);
        Request request = new Request(7, marshaller.buildRequest().getBuffer(), "", ref.ipid);
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            call(socket, ref.ipid, request, 2);
        }
        // Reads the out parameters from the reply. The word that follows them is the call's
        // HRESULT, 0 for success.
        marshaller.readOutParams(request.responseStream);
        // "ab" repeated 3 times.
        assertEquals("ababab", ((Object[]) marshaller.args[2])[0]);
        assertEquals(0L, request.responseStream.readUnsignedInt(null, null));
    }

    @Test
    public void nullWideStringIsSentAsAnEmptyOne() throws Exception {
        // a wide string (VT_LPWSTR) sent null, then an int: the reader takes the string's counts first
        MemberDesc repeat = new MemberDesc("repeat", new Class[] {String.class, int.class}, new Param[] {
            new Param("s", 31, Param.IN, 8, null, null),
            new Param("times", Variant.VT_I4, Param.IN, 8, null, null),
            new Param("", Variant.VT_BSTR, Param.OUT | Param.RETVAL, 8, null, null)});
        // Only the member description is needed here, as no object is called.
        Marshaller marshaller = new Marshaller(repeat);
        marshaller.args = new Object[] {null, 3, null};
        marshaller.setUuid(new Uuid());
        marshaller.setVersion(5, 7);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(marshaller.buildRequest().getBuffer()), null);
        in.align(true);
        in.skip(32); // ORPCTHIS
        // The receiving Marshaller gets an empty string for the null one, then the 3. The retval
        // is not part of the request.
        assertArrayEquals(new Object[] {"", 3}, new Marshaller(repeat).unmarshalArgs(in));
        assertEquals("all read", 0, in.available());
    }

    /**
     * Starts at 2, and each invoke consumes two ids, one for GetIDsOfNames and one for Invoke.
     */
    private static int callId = 2;

    // GetIDsOfNames for the name, then Invoke of its dispid with the flags and arguments
    private static Invoke invoke(Socket socket, Uuid ipid, String name, int flags, Object... args) throws IOException {
        GetIdsOfNames names = new GetIdsOfNames(name);
        // Both calls go to the same IPID: first the name's dispid, then the Invoke of that dispid.
        call(socket, ipid, names, callId++);
        Invoke invoke = new Invoke(names.getId(), flags, args);
        call(socket, ipid, invoke, callId++);
        return invoke;
    }

    // IDispatch::Invoke (MS-OAUT 3.1.4.4) as a COM client sends it: the arguments in reverse order, those by
    // reference as VT_EMPTY with their values in rgVarRef; a put's value named DISPID_PROPERTYPUT
    static class Invoke extends Rpc {
        private final int dispid;
        private final int flags;
        /**
         * The arguments in caller order. writeRequest reverses them on the wire.
         */
        private final Variant[] args;
        Variant result = new Variant("");
        /**
         * The by-reference values handed back, in the order of rgVarRef.
         */
        Variant[] refs;
        /**
         * EXCEPINFO's error code.
         */
        long scode;
        /**
         * The HRESULT that ends the reply.
         */
        long hresult;
        /**
         * EXCEPINFO's description, or null when its pointer is null.
         */
        String description;

        Invoke(int dispid, int flags, Object... values) {
            this.dispid = dispid;
            this.flags = flags;
            args = new Variant[values.length];
            for (int i = 0; i < values.length; i++) {
                // A value that is already a Variant, such as a by-reference one, is sent as given.
                // Otherwise Variant.vtOf picks its type.
                args[i] = values[i] instanceof Variant ? (Variant) values[i]
                        : new Variant("", Variant.vtOf(values[i]), values[i]);
            }
        }

        String getRpcName() {
            return "";
        }

        int getOpnum() {
            // Opnum 6 is IDispatch::Invoke.
            return 6;
        }

        void writeRequest(NDROutputStream out) throws IOException {
            writeOrpcThis(out);
            out.writeInt(dispid, null, null);
            out.writeUuid(InterfaceIds.NULL_UUID, null);
            out.writeInt(1033, null, null);
            out.writeInt(flags, null, null);
            // Only flags exactly equal to 4 count as a put, which adds the one named argument.
            boolean put = flags == 4;
            // A null argument array pointer when there are no arguments, and a referent id
            // otherwise. The next word is the named-argument pointer, non-null only for a put.
            out.writeInt(args.length == 0 ? 0 : out.nextReferentId(), null, null);
            out.writeInt(put ? out.nextReferentId() : 0, null, null);
            out.writeInt(args.length, null, null);
            out.writeInt(put ? 1 : 0, null, null);
            if (args.length > 0) {
                out.writeInt(args.length, null, null);
                // One user-marshal marker per element comes before any VARIANT body.
                for (int i = 0; i < args.length; i++) {
                    out.writeString(Variant.USER_MARSHAL_MARKER, null);
                }
                // Reverse order: for Cell put with (2, 9), the 9 goes first, as the named
                // DISPID_PROPERTYPUT argument, then the index 2.
                for (int i = args.length - 1; i >= 0; i--) {
                    (isByRef(i) ? new Variant("", Variant.VT_EMPTY, null) : args[i]).writeTo(out);
                }
            }
            if (put) {
                // The named-argument array: count 1, then DISPID_PROPERTYPUT (-3).
                out.writeInt(1, null, null);
                out.writeInt(-3, null, null);
            }
            int byRef = 0;
            for (int i = 0; i < args.length; i++) {
                byRef += isByRef(i) ? 1 : 0;
            }
            // The by-reference count and the conformance of its index array.
            out.writeInt(byRef, null, null);
            out.writeInt(byRef, null, null);
            for (int i = args.length - 1; i >= 0; i--) {
                if (isByRef(i)) {
                    // The argument's position among the reversed arguments. For a single argument,
                    // as in answer, the position is 0.
                    out.writeInt(args.length - 1 - i, null, null);
                }
            }
            // rgVarRef: its conformance, then one marker per value, then the values in the same
            // reverse order as their indexes.
            out.writeInt(byRef, null, null);
            for (int i = 0; i < byRef; i++) {
                out.writeString(Variant.USER_MARSHAL_MARKER, null);
            }
            for (int i = args.length - 1; i >= 0; i--) {
                if (isByRef(i)) {
                    args[i].writeTo(out);
                }
            }
        }

        private boolean isByRef(int i) {
            return (args[i].getVT() & Variant.VT_BYREF) != 0;
        }

        void readResponse(PacketReader in) throws IOException {
            readOrpcThat(in);
            // The 32-bit word before the result VARIANT is read and dropped.
            in.readUnsignedInt(null, null);
            result.readFrom(in);
            // EXCEPINFO: codes, the pointers of source, description and help file, help context, two reserved
            // words, the error code, then the strings
            in.readUnsignedShort(null, null);
            in.readUnsignedShort(null, null);
            // The pointers of source, description and help file. A nonzero pointer means that its
            // BSTR follows after scode.
            long[] texts = {in.readUnsignedInt(null, null), in.readUnsignedInt(null, null), in.readUnsignedInt(null, null)};
            // The help context and the two reserved words.
            in.skip(12);
            scode = in.readUnsignedInt(null, null);
            for (int i = 0; i < texts.length; i++) {
                // Only the second string, the description, is kept.
                String text = texts[i] == 0 ? null : in.readBstring(null);
                description = i == 1 ? text : description;
            }
            // The word before the by-reference array's count is read and dropped.
            in.readUnsignedInt(null, null);
            refs = new Variant[(int) in.readUnsignedInt(null, null)];
            // One 4-byte marker per element precedes the VARIANT bodies.
            in.skip(4 * refs.length);
            for (int i = 0; i < refs.length; i++) {
                refs[i] = new Variant("");
                refs[i].readFrom(in);
            }
            hresult = in.readUnsignedInt(null, null);
        }
    }
}
