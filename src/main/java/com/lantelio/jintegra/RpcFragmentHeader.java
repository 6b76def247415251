/*
 * Holds the fixed header at the start of every RPC fragment and converts it to and from bytes. PDU
 * classes create instances to write at the front of their output, or read one from a PacketReader.
 * The static helpers instead inspect or patch a raw fragment buffer at fixed offsets without
 * building an object. Flag masks and protocol bytes come from the IRpcCommonHeader constants
 * obtained through InternalInstanciator.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

//------------------------------------------------------------------------------
// packet header
//------------------------------------------------------------------------------

final class RpcFragmentHeader implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    /**
     * Data-representation bytes. 0x10 in the first byte has a nonzero high nibble, which
     * isLittleEndian reads as little-endian. The reader constructor overwrites this array in place
     * with the received bytes.
     */
    private byte[] drep = {0x10, 0, 0, 0};
    private int packetType;
    private int fragLength = 72;
    private int authLength;
    private int flags;
    private long callId;

    int getFragLength() {
        return fragLength;
    }

    int getAuthLength() {
        return authLength;
    }

    int getPacketType() {
        return packetType;
    }

    long getCallId() {
        return callId;
    }

    boolean hasObjectUuid() {
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator
                .getObj(this);
        // Here every mask bit must be set, while hasObjectUuidFlag accepts any one of them. The
        // two agree when the mask is a single bit.
        return (flags & constants.getValue(27)) == constants.getValue(27);
    }

    static boolean hasObjectUuidFlag(byte[] buffer) throws IOException {
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator
                .getObj(new AuthFlagKey());
        return (buffer[PFC_FLAGS_OFFSET] & constants.getValue(27)) != 0;
    }

    static boolean isLittleEndian(byte[] buffer) {
        // Tests the high nibble of the first data-representation byte: 0x10 gives true and 0x00
        // gives false.
        return (buffer[DREP_OFFSET] & 0xF0) != 0;
    }

    static byte getPacketTypeByte(byte[] buffer) throws IOException {
        // Byte 2 is the packet type, which follows the two leading bytes.
        return buffer[2];
    }

    static int readFragLength(byte[] bytes, boolean littleEndian)
            throws IOException {
        // Reads only the two length bytes at offset 8, in the given byte order. For example, bytes
        // 0x48 0x00 read little-endian give 72.
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, FRAG_LENGTH_OFFSET, 2);
        return new PacketReader(littleEndian, in, null).readUnsignedShort(
                null, null);
    }

    static long readCallId(byte[] bytes, boolean littleEndian) throws IOException {
        // Reads four bytes from offset 12 in the given byte order.
        return PacketReader.readIntAt(
                littleEndian, bytes, CALL_ID_OFFSET);
    }

    static boolean hasLastFragFlag(byte[] buffer) throws IOException {
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator
                .getObj(new LastFragFlagKey());
        return (buffer[PFC_FLAGS_OFFSET] & constants.getValue(25)) != 0;
    }

    static void writeLengths(byte[] bytes, int fragLength, int authLength, boolean littleEndian) throws IOException {
        // Both lengths are serialized in the caller's byte order into a 4-byte scratch array, then
        // copied to offsets 8 and 10. For example, 72 and 16 little-endian become 48 00 and 10 00.
        // bytes must hold at least 12 entries, or arraycopy throws.
        NDROutputStream out = new NDROutputStream(littleEndian, null);
        out.writeShort(fragLength, null, null);
        out.writeShort(authLength, null, null);
        byte[] b = out.toByteArray();
        System.arraycopy(b, 0, bytes, FRAG_LENGTH_OFFSET, 2);
        System.arraycopy(b, 2, bytes, AUTH_LENGTH_OFFSET, 2);
    }

    //--------------------------------------------------------------------------
    // construct header

    RpcFragmentHeader(int packetType, int flags, long callId)
            throws IOException {
        // Gives zero fragment and auth lengths. The longer constructors set real values, and
        // writeLengths can patch a serialized buffer.
        this(packetType, flags, callId, 0, 0);
    }

    RpcFragmentHeader(int packetType, int flags, long callId, int fragLength)
            throws IOException {
        this(packetType, flags, callId, fragLength, 0);
    }

    RpcFragmentHeader(int packetType, int flags, long callId, int fragLength,
            int authLength) throws IOException {
        this.packetType = packetType;
        this.flags = flags;
        this.fragLength = fragLength;
        this.authLength = authLength;
        this.callId = callId;
    }

    //--------------------------------------------------------------------------
    // write pdu

    final void write(NDROutputStream out) throws IOException {
        out.begin(decodeString(""));
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        // The two leading bytes come from constants 22 and 23, which RpcPingPdu also repeats in
        // its body.
        out.writeByte(constants.getValue(22), decodeString(""), decodeString(""));
        out.writeByte(constants.getValue(23), decodeString(""), decodeString(""));
        out.writeByte(packetType, decodeString(""), decodeString(""));
        out.writeByte(flags, decodeString(""), decodeString(""));
        out.writeBytes(drep, 0, 4, decodeString(""));
        out.writeShort(fragLength, decodeString(""), decodeString(""));
        out.writeShort(authLength, decodeString(""), decodeString(""));
        // The call id is left out for the packet type equal to constant 8, so such a header is 4
        // bytes shorter.
        if (packetType != constants.getValue(8))
            out.writeInt(callId, decodeString(""), decodeString(""));
        out.end();
    }

    //--------------------------------------------------------------------------
    // reader

    RpcFragmentHeader(PacketReader in) throws IOException {
        // Unlike write, the reader always consumes a call id, and it discards the two leading
        // bytes without checking them.
        in.begin(decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        packetType = in.readByte(decodeString(""), decodeString(""));
        flags = in.readByte(decodeString(""), decodeString(""));
        in.readBytes(drep, decodeString(""));
        fragLength = in.readShort(decodeString(""), decodeString(""));
        authLength = in.readShort(decodeString(""), decodeString(""));
        callId = in.readInt(decodeString(""), decodeString(""));
        in.end();
    }

    /**
     * Byte offsets inside a serialized header, matching the order in which write emits the fields.
     */
    private static final int PFC_FLAGS_OFFSET = 3;

    private static final int CALL_ID_OFFSET = 12;

    private static final int FRAG_LENGTH_OFFSET = 8;

    private static final int AUTH_LENGTH_OFFSET = 10;

    private static final int DREP_OFFSET = 4;

    // decode string
    private static String decodeString(String string) {
        // XORs each char with a key chosen by its index mod 5, so applying it twice returns the
        // input.
        char[] buf = string.toCharArray();
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            int xorValue = 37;
            switch (i % 5) {
            case 0:
                xorValue = 21;
                break;
            case 1:
                xorValue = 100;
                break;
            case 2:
                xorValue = 37;
                break;
            case 3:
                xorValue = 49;
                break;
            }
            buf[i] = (char) (buf[i] ^ xorValue);
        }
        return new String(buf);
    }
}
