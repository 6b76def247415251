/*
 * Variant of the NTLM response PDU that differs from its superclass only in its type name and its
 * packet-type constant. The written layout, the reading logic and the challenge handling are all
 * inherited. It is built either from an alter-context request or from an incoming packet, and in
 * the second case it passes no authenticator to the superclass reader.
 */
package com.lantelio.jintegra;

import java.io.IOException;

//------------------------------------------------------------------------------
// ntlm pdu
//------------------------------------------------------------------------------

final class NtlmAuthNullPdu extends NtlmAuthPdu {

    //--------------------------------------------------------------------------
    // type name

    @Override
    String getTypeName() {
        // The superclass reader constructor calls this override before this object is fully built.
        // It reads no instance state, so the early call works.
        return decodeString2("");
    }

    //--------------------------------------------------------------------------
    // construct pdu from alter context pdu

    NtlmAuthNullPdu(RpcAlterContext request, long assocGroup, String secondaryAddress) {
        super(request, assocGroup, secondaryAddress);
    }

    /**
     * Replaces the superclass's getValue(4), so the header written by the inherited write carries
     * a different packet type.
     */
    @Override
    int getPacketType() {
        return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(7);
    }

    //--------------------------------------------------------------------------
    // reader

    NtlmAuthNullPdu(PacketReader in, RpcFragmentHeader fragmentHeader)
            throws IOException {
        // A null authenticator is passed on. The superclass reads an auth verifier only when the
        // fragment header's auth length is nonzero.
        super(in, fragmentHeader, null);
    }

    //--------------------------------------------------------------------------
    // reader

    void skipBody(PacketReader in) throws IOException {
        // NO-OP
    }

    //--------------------------------------------------------------------------
    // decode
    private static String decodeString2(String string) {
        // XORs each char with a key chosen by its index mod 5. For example, index 7 uses the
        // case-2 key. Applying it twice returns the input.
        char[] buf = string.toCharArray();
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            int xorValue = 71;
            switch (i % 5) {
            case 0:
                xorValue = 23;
                break;
            case 1:
                xorValue = 12;
                break;
            case 2:
                xorValue = 106;
                break;
            case 3:
                xorValue = 57;
                break;
            }
            buf[i] = (char) (buf[i] ^ xorValue);
        }
        return new String(buf);
    }
}
