package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.IOException;

//------------------------------------------------------------------------------
// packet header
//------------------------------------------------------------------------------

final class RpcFragmentHeader implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    private byte[] header = {0x10, 0, 0, 0};
    private int packetType;
    private int fragLength = 72;
    private int authPadLength;
    private int flags;
    private long sequence;

    int getFragLength() {
        return fragLength;
    }

    int getAuthLength() {
        return authPadLength;
    }

    int getPacketType() {
        return packetType;
    }

    long getSequence() {
        return sequence;
    }

    boolean hasAllFlags() {
        IRpcCommonHeader orpcPdu = (IRpcCommonHeader) InternalInstanciator
                .getObj(this);
        return (flags & orpcPdu.getValue(27)) == orpcPdu.getValue(27);
    }

    static boolean isAuthFlagSet(byte[] buffer) throws IOException {
        IRpcCommonHeader orpcPdu = (IRpcCommonHeader) InternalInstanciator
                .getObj(new AuthFlagKey());
        return (buffer[PFC_FLAGS_OFFSET] & orpcPdu.getValue(27)) != 0;
    }

    static boolean hasPfcFlag(byte[] buffer) {
        if (buffer.length < SHORT_HEADER_SIZE) {
            int i = 1;
        }
        return (buffer[SHORT_HEADER_SIZE] & 0xF0) != 0;
    }

    static byte getPacketTypeByte(byte[] buffer) throws IOException {
        return buffer[2];
    }

    static int readFragLength(byte[] bytes, boolean rsvMsgLeastSigByteFirst)
            throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(bytes, FRAG_LENGTH_OFFSET, 2);
        return new PacketReader(rsvMsgLeastSigByteFirst, in, null).readUnsignedShort(
                null, null);
    }

    static long readCallId(byte[] bytes, boolean rsvMsgLeastSigByteFirst) throws IOException {
        return PacketReader.readIntAt(
                rsvMsgLeastSigByteFirst, bytes, CALL_ID_OFFSET);
    }

    static boolean hasLastFragFlag(byte[] buffer) throws IOException {
        IRpcCommonHeader orpcPdu = (IRpcCommonHeader) InternalInstanciator
                .getObj(new LastFragFlagKey());
        return (buffer[PFC_FLAGS_OFFSET] & orpcPdu.getValue(25)) != 0;
    }

    static void writeLengths(byte[] bytes, int fragLength, int authPadLength, boolean rsvMsgLeastSigByteFirst) throws IOException {
        NDROutputStream out = new NDROutputStream(rsvMsgLeastSigByteFirst, null);
        out.writeShort(fragLength, null, null);
        out.writeShort(authPadLength, null, null);
        byte[] b = out.toByteArray();
        System.arraycopy(b, 0, bytes, FRAG_LENGTH_OFFSET, 2);
        System.arraycopy(b, 2, bytes, ALLOC_HINT_OFFSET, 2);
    }

    //--------------------------------------------------------------------------
    // construct header

    RpcFragmentHeader(int packetType, int flags, long sequence)
            throws IOException {
        this(packetType, flags, sequence, 0, 0);
    }

    RpcFragmentHeader(int packetType, int flags, long sequence, int fragLength)
            throws IOException {
        this(packetType, flags, sequence, fragLength, 0);
    }

    RpcFragmentHeader(int packetType, int flags, long sequence, int fragLength,
            int authPadLength) throws IOException {
        this.packetType = packetType;
        this.flags = flags;
        this.fragLength = fragLength;
        this.authPadLength = authPadLength;
        this.sequence = sequence;
    }

    //--------------------------------------------------------------------------
    // write pdu

    final void write(NDROutputStream out) throws IOException {
        out.begin(decodeString(""));
        IRpcCommonHeader orpcPdu = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        out.writeByte(orpcPdu.getValue(22), decodeString(""), decodeString(""));
        out.writeByte(orpcPdu.getValue(23), decodeString(""), decodeString(""));
        out.writeByte(packetType, decodeString(""), decodeString(""));
        out.writeByte(flags, decodeString(""), decodeString(""));
        out.writeBytes(header, 0, 4, decodeString(""));
        out.writeShort(fragLength, decodeString(""), decodeString(""));
        out.writeShort(authPadLength, decodeString(""), decodeString(""));
        if (packetType != orpcPdu.getValue(8))
            out.writeInt(sequence, decodeString(""), decodeString(""));
        out.end();
    }

    //--------------------------------------------------------------------------
    // reader

    RpcFragmentHeader(PacketReader in) throws IOException {
        in.begin(decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        packetType = in.readByte(decodeString(""), decodeString(""));
        flags = in.readByte(decodeString(""), decodeString(""));
        in.readBytes(header, decodeString(""));
        fragLength = in.readShort(decodeString(""), decodeString(""));
        authPadLength = in.readShort(decodeString(""), decodeString(""));
        sequence = in.readInt(decodeString(""), decodeString(""));
        in.end();
    }

    private static final int PFC_FLAGS_OFFSET = 3;

    private static final int CALL_ID_OFFSET = 12;

    private static final int FRAG_LENGTH_OFFSET = 8;

    private static final int ALLOC_HINT_OFFSET = 10;

    private static final int SHORT_HEADER_SIZE = 4;

    // decode string
    private static String decodeString(String string) {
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
