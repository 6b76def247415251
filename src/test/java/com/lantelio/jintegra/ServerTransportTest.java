package com.lantelio.jintegra;

import static com.lantelio.jintegra.DcomTestClient.authenticate;
import static com.lantelio.jintegra.DcomTestClient.call;
import static com.lantelio.jintegra.DcomTestClient.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.lantelio.jintegra.DcomTestClient.Call;

import org.junit.BeforeClass;
import org.junit.Test;

public class ServerTransportTest {
    // The setting keys are hidden, so every setting reads the empty-named property. Its text is the host the
    // listener binds to and, the credentials' separator being hidden too, the password of an empty user.
    private static final String SETTING = "127.0.0.1";

    private static int port;
    /**
     * volatile, because the listener callback runs on a server thread while the test reads the
     * field.
     */
    private static volatile String caller;

    @BeforeClass
    public static void startListener() throws Exception {
        System.getProperties().setProperty("", SETTING);
        // The listener does not start without a licence, so this comes before init.
        PDUManagerImpl.licenseClass(ServerTransportTest.class);
        // Port 0 makes the system pick a free port, and the socket is closed so that init can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DcomConnectionHandler.init(port);
        // a listener that refuses callers who are not authenticated
        ServerPduHandler.addConnectionListener(new ConnectionListener() {
            // Domain and user are empty here, so caller reads "//true" or "//false".
            public boolean newConnection(InetAddress address, String domain, String user, boolean authenticated) {
                caller = domain + "/" + user + "/" + authenticated;
                // Returning false makes the server close the connection, which shows as read()
                // answering -1.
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
        // Blocks until a byte arrives or the input ends, and then main returns.
        System.in.read();
    }

    @Test
    public void authenticatedCallerIsServedAndUnknownObjectFaults() throws Exception {
        try (Socket socket = authenticate(SETTING, port, SETTING)) {
            // A call to no object (Call(3, false)) is ServerAlive. reply[2] is the PDU type, 2 for
            // a response.
            byte[] reply = call(socket, request(null, new Call(3, false), 2));
            assertEquals("response to ServerAlive", 2, reply[2]);
            assertEquals("//true", caller);

            // A call to a Uuid no object holds must answer a fault PDU, type 3.
            byte[] fault = call(socket, request(new Uuid(), new Call(3, true), 3));
            assertEquals("fault", 3, fault[2]);
            // The fault's status is the word at offset 24.
            assertEquals(0x80010013L, PacketReader.readIntAt(true, fault, 24));
        }
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try (Socket socket = authenticate(SETTING, port, "wrong")) {
            socket.getOutputStream().write(request(null, new Call(3, false), 2));
            // The server closes without replying, so the first read meets the end of the stream.
            assertEquals(-1, socket.getInputStream().read());
            assertEquals("//false", caller);
        }
        // also when the connection's first request is to an object
        caller = null;
        // caller was cleared above, so this check cannot pass on the first connection's value.
        try (Socket socket = authenticate(SETTING, port, "wrong")) {
            socket.getOutputStream().write(request(new Uuid(), new Call(3, true), 2));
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

    private static byte[] hex(String s) {
        // A leading "1" keeps leading zero bytes and keeps the sign byte at the front. "01"
        // becomes 0x101, bytes {1, 1}, and copying from index 1 gives {0x01}.
        byte[] b = new BigInteger("1" + s, 16).toByteArray();
        byte[] out = new byte[s.length() / 2];
        System.arraycopy(b, 1, out, 0, out.length);
        return out;
    }
}
