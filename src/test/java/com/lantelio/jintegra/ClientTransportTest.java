package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientTransportTest {
    // the server's password: the text of its settings (see ServerTransportTest)
    private static final String PASSWORD = "127.0.0.1";

    private static Process server;
    private static BindingTable resolver;

    // IOXIDResolver::ServerAlive, whose request body is empty
    static class ServerAlive extends Rpc {
        /**
         * Starts at -1, so a response that was never read fails the check for 0.
         */
        long status = -1;

        String getRpcName() {
            return "";
        }

        int getOpnum() {
            return 3;
        }

        void writeRequest(NDROutputStream out) {
        }

        void readResponse(PacketReader in) throws IOException {
            // The whole response body is one unsigned 32-bit status.
            status = in.readUnsignedInt(null, null);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                ServerTransportTest.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its listening port. If the server exits first, readLine
        // gives null and parseInt throws, failing the whole class.
        String port = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        resolver = binding(Integer.parseInt(port));
    }

    @AfterClass
    public static void stopServer() {
        // destroy only signals the child process and does not wait for it to exit.
        server.destroy();
    }

    private static BindingTable binding(int port) {
        BindingTable bindings = new BindingTable();
        bindings.addBinding(BindingTable.TYPE_STRING, "127.0.0.1[" + port + "]");
        return bindings;
    }

    @Test(timeout = 60000)
    public void serverAliveThenResolveOxidOnOneConnectionAfterAnAlterContext() throws Exception {
        AuthInfo auth = new AuthInfo("", "", PASSWORD);
        RpcConnectionHandler connection = RpcConnectionHandler.obtain(resolver, InterfaceIds.IID_IOXID_RESOLVER, auth);
        ServerAlive alive = new ServerAlive();
        alive.call(connection, null, 0, InterfaceIds.IID_IOXID_RESOLVER);
        assertEquals(0, alive.status);

        // as RemoteOxidResolver.resolveOxid: the resolver's connection, a call on another interface
        assertSame(connection, RpcConnectionHandler.obtain(resolver, InterfaceIds.IID_IOXID_RESOLVER, auth));
        ResolveOxid2Request resolve = new ResolveOxid2Request(OxidResolverService.localOxid);
        resolve.call(connection, null, 0, InterfaceIds.IID_IREMOTE_ACTIVATION);
        // A call on a second interface over the same connection negotiates a new presentation
        // context, which takes the next id, 1.
        assertEquals(1, connection.getContextId(InterfaceIds.IID_IREMOTE_ACTIVATION));
        // After pickEndpoint, the returned bindings carry the same name as the resolver binding
        // the test connected through.
        RpcConnectionHandler.pickEndpoint(resolve.getBindings(), resolver);
        assertEquals(resolver.getName(), resolve.getBindings().getName());
    }

    @Test(timeout = 60000)
    public void wrongPasswordIsRefusedByClosingTheSocketWhileTheCallerWaits() throws Exception {
        // With any password other than the server's, the server closes the socket, and the waiting
        // call surfaces that as an IOException.
        AuthInfo auth = new AuthInfo("", "", "wrong");
        RpcConnectionHandler connection = RpcConnectionHandler.obtain(resolver, InterfaceIds.IID_IOXID_RESOLVER, auth);
        try {
            new ServerAlive().call(connection, null, 0, InterfaceIds.IID_IOXID_RESOLVER);
            fail("served");
        } catch (IOException expected) {
        }
        // the closed connection left the pool
        assertNotSame(connection, RpcConnectionHandler.obtain(resolver, InterfaceIds.IID_IOXID_RESOLVER, auth));
    }

    @Test(timeout = 60000)
    public void responseBodyLeavesOutTheAuthPadding() throws Exception {
        // Port 0 lets the system choose a free port, which the client binding then reads back.
        try (ServerSocket listener = new ServerSocket(0)) {
            Thread peer = new Thread(() -> {
                try (Socket socket = listener.accept()) {
                    // the server's handler takes the bind; the response carries a sec_trailer and its padding
                    ServerPduHandler handler = new ServerPduHandler(socket.getOutputStream(), null, 0, null, 0);
                    // newPDU takes and answers the client's bind, so the request that follows can
                    // be read by hand.
                    handler.newPDU(socket.getInputStream());
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    // A request with an empty body is the 24-byte header: common fields, alloc
                    // hint, context id and opnum. The call id at offset 12 is echoed in the
                    // response.
                    byte[] request = new byte[24];
                    in.readFully(request);
                    NDROutputStream body = new NDROutputStream(true, null);
                    body.writeInt(0, null, null);
                    handler.sendFragments(body, PacketReader.readIntAt(true, request, 12), 0, 7);
                } catch (IOException e) {
                }
            });
            // Daemon, so a peer stuck in accept or read cannot keep the JVM alive after a failure
            // on the client side.
            peer.setDaemon(true);
            peer.start();
            ServerAlive alive = new ServerAlive();
            alive.call(RpcConnectionHandler.obtain(binding(listener.getLocalPort()), InterfaceIds.IID_IOXID_RESOLVER,
                    null), null, 0, InterfaceIds.IID_IOXID_RESOLVER);
            // The body was one 4-byte int, so 4 bytes show the padding and trailer were cut off.
            assertEquals(4, alive.getResponseData().length);
        }
    }

    @Test
    public void authenticateInOemModeWritesDomainAndUserAsTheServerReadsThem() throws Exception {
        PureAuth auth = new PureAuth(new AuthInfo("DOMAIN", "user", PASSWORD));
        auth.write(new NDROutputStream(true, null));
        // a CHALLENGE that asks for OEM text: signature, type 2, no target name, flags, challenge, reserved
        NDROutputStream challenge = new NDROutputStream(true, null);
        challenge.writeString(AuthBase.NTLM_SIGNATURE, null);
        challenge.writeByte(0, null, null);
        challenge.writeInt(2, null, null);
        challenge.writeInt(0, null, null);
        // A zero length and maximum, then offset 40, describe an empty target name. The flag word
        // that follows, 2, is the NTLM OEM flag, so strings go out as OEM bytes, not Unicode.
        challenge.writeInt(40, null, null);
        challenge.writeInt(2, null, null);
        // Eight zero bytes of server challenge, then eight reserved bytes.
        challenge.writeBytes(new byte[16], 0, 16, null);
        auth.read(new PacketReader(true, new ByteArrayInputStream(challenge.getBuffer()), null));

        NDROutputStream out = new NDROutputStream(true, null);
        // The AUTH3 PDU is written and then parsed with the server-side constructor, so the domain
        // and user must survive the OEM encoding in both directions.
        new ResponsePdu(auth, 1).writeTo(out);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(out.getBuffer()), null);
        ResponsePdu auth3 = new ResponsePdu(in, new RpcFragmentHeader(in));
        assertEquals("DOMAIN", auth3.domain);
        assertEquals("user", auth3.user);
    }
}
