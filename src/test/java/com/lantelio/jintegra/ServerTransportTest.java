package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTransportTest {
    // The setting keys are hidden, so every setting reads the empty-named property. Its text is the host the
    // listener binds to and, the credentials' separator being hidden too, the password of an empty user.
    private static final String SETTING = "127.0.0.1";

    private static int port;
    private static volatile String caller;

    @BeforeClass
    public static void startListener() throws Exception {
        System.getProperties().setProperty("", SETTING);
        PDUManagerImpl.licenseClass(ServerTransportTest.class);
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DcomConnectionHandler.init(port);
        // a listener that refuses callers who are not authenticated
        ServerPduHandler.addConnectionListener(new ConnectionListener() {
            public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
                caller = domain + "/" + user + "/" + authenticated;
                return authenticated;
            }

            public void connectionClosed(InetAddress address) {
            }
        });
    }

    // The server of ClientTransportTest, in a JVM of its own: prints the listener's port, runs until its input ends.
    public static void main(String[] args) throws Exception {
        startListener();
        System.out.println(port);
        System.out.flush();
        System.in.read();
    }

    @Test
    public void authenticatedCallerIsServedAndUnknownObjectFaults() throws Exception {
        try (Socket socket = authenticate(SETTING)) {
            byte[] reply = call(socket, request(null, 2));
            assertEquals("response to ServerAlive", 2, reply[2]);
            assertEquals("//true", caller);

            byte[] fault = call(socket, request(new Uuid(), 3));
            assertEquals("fault", 3, fault[2]);
            assertEquals(0x80010013L, PacketReader.readIntAt(true, fault, 24));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (Socket socket = authenticate("wrong")) {
            socket.getOutputStream().write(request(null, 2));
            assertEquals(-1, socket.getInputStream().read());
            assertEquals("//false", caller);
        }
    }

    @Test
    public void ntlmV1ResponsesAreThoseOfTheSpecification() {
        // MS-NLMP 4.2.2: user "User", domain "Domain", password "Password", server challenge 0123456789abcdef
        AuthInfo info = new AuthInfo("Domain", "User", "Password");
        byte[] challenge = hex("0123456789abcdef");
        assertArrayEquals(hex("a4f49c406510bdcab6824ee7c30fd852"), info.getNtHash());
        assertArrayEquals(hex("e52cac67419a9a224a3b108f3fa6cb6d"), info.getLmHash());
        assertArrayEquals(hex("67c43011f30298a2ad35ece64f16331c44bdbed927841f94"),
                PureAuth.computeNtlmResponse(challenge, info.getNtHash()));
        assertArrayEquals(hex("98def7b87f88aa5dafe2df779688a172def11c7d5ccdef13"),
                PureAuth.computeNtlmResponse(challenge, info.getLmHash()));
    }

    // Binds with an NTLM NEGOTIATE, reads the CHALLENGE from the bind_ack and answers it in the auth3.
    private static Socket authenticate(String password) throws IOException {
        Socket socket = new Socket(SETTING, port);
        socket.setSoTimeout(20000);
        PureAuth auth = new PureAuth(new AuthInfo("", "", password));
        byte[] ack = call(socket, bind(auth));
        assertEquals("bind_ack", 12, ack[2]);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(ack), null);
        RpcFragmentHeader header = new RpcFragmentHeader(in);
        assertTrue("challenge", header.getAuthPadLength() > 0);
        new NtlmAuthPdu(in, header, auth);

        NDROutputStream out = new NDROutputStream(true, null);
        ResponsePdu auth3 = new ResponsePdu(auth, 5);
        auth3.writeTo(out);
        socket.getOutputStream().write(lengths(out.getBuffer(), auth3.getLength()));
        return socket;
    }

    private static byte[] bind(AuthBase auth) throws IOException {
        NDROutputStream out = new NDROutputStream(true, null);
        new RpcFragmentHeader(11, 3, 1).write(out);
        out.writeShort(5840, null, null);
        out.writeShort(5840, null, null);
        out.writeInt(0, null, null);
        out.writeByte(1, null, null);
        out.writeByte(0, null, null);
        out.writeShort(0, null, null);
        out.writeShort(0, null, null);
        out.writeByte(1, null, null);
        out.writeByte(0, null, null);
        out.writeUuid(new Uuid(), null);
        out.writeInt(0, null, null);
        out.writeUuid(new Uuid("8a885d04-1ceb-11c9-9fe8-08002b104860"), null);
        out.writeInt(2, null, null);
        // sec_trailer: NTLM, connect level, auth context 5
        out.writeByte(10, null, null);
        out.writeByte(2, null, null);
        out.writeShort(0, null, null);
        out.writeInt(5, null, null);
        int start = out.getPosition();
        auth.write(out);
        return lengths(out.getBuffer(), out.getPosition() - start);
    }

    // A request on the OXID resolver, or with an ORPCTHIS on the object given.
    private static byte[] request(Uuid object, int callId) throws IOException {
        NDROutputStream out = new NDROutputStream(true, null);
        new RpcFragmentHeader(0, object == null ? 0x03 : 0x83, callId).write(out);
        out.writeInt(0, null, null);
        out.writeShort(0, null, null);
        out.writeShort(3, null, null);
        if (object != null) {
            out.writeUuid(object, null);
            out.writeShort(5, null, null);
            out.writeShort(7, null, null);
            out.writeInt(0, null, null);
            out.writeInt(0, null, null);
            out.writeUuid(new Uuid(), null);
            out.writeInt(0, null, null);
        }
        return lengths(out.getBuffer(), 0);
    }

    private static byte[] lengths(byte[] pdu, int authLength) throws IOException {
        RpcFragmentHeader.writeLengths(pdu, pdu.length, authLength, true);
        return pdu;
    }

    private static byte[] call(Socket socket, byte[] pdu) throws IOException {
        socket.getOutputStream().write(pdu);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[16];
        in.readFully(header);
        byte[] reply = new byte[RpcFragmentHeader.readFragLength(header, true)];
        System.arraycopy(header, 0, reply, 0, 16);
        in.readFully(reply, 16, reply.length - 16);
        return reply;
    }

    private static byte[] hex(String s) {
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        byte[] out = new byte[s.length() / 2];
        System.arraycopy(b, 1, out, 0, out.length);
        return out;
    }
}
