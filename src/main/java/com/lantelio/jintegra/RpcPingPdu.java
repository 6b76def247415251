/*
 * Models a short status PDU that answers a bind request. It is either built from the request's
 * call id and a status code and written after a common header, or parsed from a packet. Its body
 * is a 16-bit status, two constant bytes and an int. When reading, only the status is required.
 */
package com.lantelio.jintegra;

import java.io.EOFException;
import java.io.IOException;

//------------------------------------------------------------------------------
// send pdu
//------------------------------------------------------------------------------

final class RpcPingPdu implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    int status;
    long callId;
    /**
     * Filled only by the reader. write never sends it.
     */
    long timestamp;

    //--------------------------------------------------------------------------
    // construct from bind pdu

    RpcPingPdu(RpcBind request, int status) {
        callId = request.getCallId();
        this.status = status;
    }

    //--------------------------------------------------------------------------
    // reader

    RpcPingPdu(PacketReader in) throws IOException {
        in.begin(decodeString(""));
        status = in.readShort(decodeString(""), decodeString(""));
        // The rest of the body is optional. An EOFException stops reading silently, leaving
        // timestamp 0 unless all four of its bytes were read.
        try {
            in.readByte(decodeString(""), decodeString(""));
            in.readByte(decodeString(""), decodeString(""));
            timestamp = in.readInt(decodeString(""), decodeString(""));
        } catch (EOFException ex) {
        }
        in.end();
    }

    //--------------------------------------------------------------------------
    // write pdu

    void write(NDROutputStream out) throws IOException {
        out.begin(decodeString(""));
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        // Declares a fixed fragment length of 20, and takes the packet type and flags from
        // constants 5 and 26.
        RpcFragmentHeader header = new RpcFragmentHeader(constants.getValue(5),
                constants.getValue(26), callId, 20);
        header.write(out);
        out.writeShort(status, decodeString(""), decodeString(""));
        // Repeats the two constant bytes that begin every fragment header, followed by the fixed
        // int 5.
        out.writeByte(constants.getValue(22), decodeString(""), decodeString(""));
        out.writeByte(constants.getValue(23), decodeString(""), decodeString(""));
        out.writeInt(5L, decodeString(""), decodeString(""));
        out.end();
    }

    //--------------------------------------------------------------------------
    // decode
    private static String decodeString(String string) {
        // Uses the same index-mod-5 XOR scheme as the other PDU classes, with its own keys.
        char[] buf = string.toCharArray();
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            int xorValue = 55;
            switch (i % 5) {
            case 0:
                xorValue = 104;
                break;
            case 1:
                xorValue = 111;
                break;
            case 2:
                xorValue = 59;
                break;
            case 3:
                xorValue = 81;
                break;
            }
            buf[i] = (char) (buf[i] ^ xorValue);
        }
        return new String(buf);
    }
}
