package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The client side the tests of the DCOM server speak over a socket: an NTLM bind, and requests whose bodies the
 * runtime's request classes (Rpc) write and read.
 */
class DcomTestClient {
    // Binds with an NTLM NEGOTIATE, reads the CHALLENGE from the bind_ack and answers it in the auth3.
    static Socket authenticate(String host, int port, String password) throws IOException {
        Socket socket = new Socket(host, port);
        // A stalled server then fails the read after 20 s instead of hanging the test.
        socket.setSoTimeout(20000);
        PureAuth auth = new PureAuth(new AuthInfo("", "", password));
        byte[] ack = call(socket, bind(auth));
        // Byte 2 of a DCE RPC header is the packet type, and 12 is bind_ack.
        assertEquals("bind_ack", 12, ack[2]);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(ack), null);
        RpcFragmentHeader header = new RpcFragmentHeader(in);
        assertTrue("challenge", header.getAuthLength() > 0);
        // Reads the CHALLENGE into auth, so that the auth3 written next can answer it.
        new NtlmAuthPdu(in, header, auth);

        NDROutputStream out = new NDROutputStream(true, null);
        ResponsePdu auth3 = new ResponsePdu(auth, 5);
        auth3.writeTo(out);
        // An auth3 has no reply, so nothing is read back. The socket is ready for requests once
        // this is written.
        socket.getOutputStream().write(lengths(out.getBuffer(), auth3.getAuthLength()));
        return socket;
    }

    private static byte[] bind(AuthBase auth) throws IOException {
        NDROutputStream out = new NDROutputStream(true, null);
        // Packet type 11 is bind, flags 3 mark the first and last fragment, and the call id is 1.
        // Later calls on the same socket must use other ids.
        new RpcFragmentHeader(11, 3, 1).write(out);
        // These are the maximum transmit and receive fragment sizes, followed by association group
        // 0, meaning a new group.
        out.writeShort(5840, null, null);
        out.writeShort(5840, null, null);
        out.writeInt(0, null, null);
        // There is one presentation context, followed by reserved padding.
        out.writeByte(1, null, null);
        out.writeByte(0, null, null);
        out.writeShort(0, null, null);
        // Context id 0 has a single transfer syntax. request writes context id 0 too, so it must
        // match this one.
        out.writeShort(0, null, null);
        out.writeByte(1, null, null);
        out.writeByte(0, null, null);
        out.writeUuid(new Uuid(), null);
        out.writeInt(0, null, null);
        // This is the NDR transfer syntax, version 2.
        out.writeUuid(new Uuid("8a885d04-1ceb-11c9-9fe8-08002b104860"), null);
        out.writeInt(2, null, null);
        // sec_trailer: NTLM, connect level, auth context 5
        out.writeByte(10, null, null);
        out.writeByte(2, null, null);
        out.writeShort(0, null, null);
        out.writeInt(5, null, null);
        int start = out.getPosition();
        auth.write(out);
        // The auth length is only the NEGOTIATE token's bytes, not the sec_trailer's.
        return lengths(out.getBuffer(), out.getPosition() - start);
    }

    // A request on the OXID resolver, or on the object given, whose body the Rpc writes (COM version 5.7).
    static byte[] request(Uuid object, Rpc rpc, int callId) throws IOException {
        NDROutputStream out = new NDROutputStream(true, null);
        // Packet type 0 is request. Flag 0x80 says an object UUID follows the opnum, so it is set
        // exactly when object is written.
        new RpcFragmentHeader(0, object == null ? 0x03 : 0x83, callId).write(out);
        // This is an alloc_hint of 0 and presentation context 0, the one negotiated in bind.
        out.writeInt(0, null, null);
        out.writeShort(0, null, null);
        out.writeShort(rpc.getOpnum(), null, null);
        if (object != null) {
            out.writeUuid(object, null);
        }
        rpc.setVersion(5, 7);
        rpc.writeRequest(out);
        // The auth length is 0 because connect-level authentication adds no trailer to requests.
        return lengths(out.getBuffer(), 0);
    }

    // Sends the request and has the Rpc read the response's body; the response PDU is returned.
    static byte[] call(Socket socket, Uuid object, Rpc rpc, int callId) throws IOException {
        byte[] reply = call(socket, request(object, rpc, callId));
        // Type 2 is response. For a fault, the status sits at offset 24, after the 16-byte header,
        // alloc_hint, context id, cancel count and reserved byte, so it is shown in the message.
        assertEquals("fault " + Long.toHexString(PacketReader.readIntAt(true, reply, 24)), 2, reply[2]);
        PacketReader in = new PacketReader(true, new ByteArrayInputStream(reply), null);
        // The response body also starts at offset 24.
        in.skip(24);
        in.align(true);
        rpc.readResponse(in);
        return reply;
    }

    static byte[] lengths(byte[] pdu, int authLength) throws IOException {
        // Writes the fragment length, which is the whole PDU, and the auth length into the header
        // in place.
        RpcFragmentHeader.writeLengths(pdu, pdu.length, authLength, true);
        return pdu;
    }

    static byte[] call(Socket socket, byte[] pdu) throws IOException {
        socket.getOutputStream().write(pdu);
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[16];
        in.readFully(header);
        // Each reply is read as a single fragment of the length its first 16 bytes give.
        byte[] reply = new byte[RpcFragmentHeader.readFragLength(header, true)];
        System.arraycopy(header, 0, reply, 0, 16);
        in.readFully(reply, 16, reply.length - 16);
        return reply;
    }

    // A request of the given operation whose body is the ORPCTHIS alone, on an object, or nothing.
    static class Call extends Rpc {
        private final int opnum;
        private final boolean orpc;

        Call(int opnum, boolean orpc) {
            this.opnum = opnum;
            this.orpc = orpc;
        }

        String getRpcName() {
            return "";
        }

        int getOpnum() {
            return opnum;
        }

        /**
         * Without orpc the request body is empty, as for calls on the OXID resolver.
         */
        void writeRequest(NDROutputStream out) throws IOException {
            if (orpc) {
                writeOrpcThis(out);
            }
        }

        /**
         * The response body is left unread. Only the status check in call applies.
         */
        void readResponse(PacketReader in) throws IOException {
        }
    }
}
