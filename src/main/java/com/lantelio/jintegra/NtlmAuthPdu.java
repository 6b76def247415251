package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

//------------------------------------------------------------------------------
// ntlm pdu
//------------------------------------------------------------------------------

class NtlmAuthPdu implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    private static final int AUTH_LENGTH = 40;
    private static String CREDENTIALS = DebugSettings.getCredentials();

    private Uuid interfaceUuid;
    private int contextId;
    private int contextCount;

    int flags;
    int opNum;
    long callId;
    long timestamp;
    int authLength;
    long negotiateFlags;
    String principalName;
    byte[] authVerifier;
    String authToken;
    long sequence;
    boolean authenticated = false;
    NTLMAuthenticate ntlmAuth;

    // source of the challenge bytes when no credentials supply them
    static Random random = new SecureRandom();

    final int getAuthLength() {
        return authLength;
    }

    boolean isAuthenticated() {
        return authenticated;
    }

    long getCallId() {
        return callId;
    }

    long getSequence() {
        return sequence;
    }

    int getFlags() {
        return flags;
    }

    //--------------------------------------------------------------------------
    // type name

    String getTypeName() {
        String s = "";
        return decodeString(s);
    }

    //--------------------------------------------------------------------------
    // construct pdu from bind pdu

    NtlmAuthPdu(RpcBind request, long callId, String principalName) {
        interfaceUuid = request.getInterfaceId();
        contextId = request.getInterfaceVersion();
        flags = request.getPeerMaxXmitFrag();
        opNum = request.getPeerMaxRecvFrag();
        timestamp = request.getCallId();
        this.callId = callId;
        this.principalName = principalName;
        sequence = request.getContextId();
        negotiateFlags = request.getFlags();
        contextCount = request.contextCount;
        if (request.getPduLength() != 0)
            authLength = AUTH_LENGTH;
    }

    int getHeaderLength() {
        return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
    }

    //--------------------------------------------------------------------------
    // write pdu

    void write(NDROutputStream out) throws IOException {
        out.begin(getTypeName());
        IRpcCommonHeader orpcPdu = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        RpcFragmentHeader header = new RpcFragmentHeader(getHeaderLength(), orpcPdu.getValue(26), timestamp);
        header.write(out);
        out.writeShort(flags, decodeString(""), decodeString(""));
        out.writeShort(opNum, decodeString(""), decodeString(""));
        out.writeInt(callId, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        out.writeShort(principalName.length() + 1, decodeString(""), decodeString(""));
        out.writeString(principalName, decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.end();
        out.setAlignment(true);
        out.align(4);
        out.begin(decodeString(""));
        out.writeByte(contextCount, decodeString(""), decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        out.writeUuid(interfaceUuid, decodeString(""));
        out.writeInt((long) contextId, decodeString(""), decodeString(""));
        out.end();
        out.end();
        // the contexts after the first are refused: provider rejection, proposed transfer syntaxes not supported
        for (int i = 1; i < contextCount; i++) {
            out.writeShort(2, decodeString(""), decodeString(""));
            out.writeShort(2, decodeString(""), decodeString(""));
            out.writeUuid(new Uuid(Uuid.NIL_TEXT), decodeString(""));
            out.writeInt(0L, decodeString(""), decodeString(""));
        }
        out.end();
        boolean genSecureKey = (negotiateFlags & 4L) != 0L;

        if (authLength != 0) {
            try {
                authToken = "";
                if (CREDENTIALS != null) {
                    ntlmAuth = new NTLMAuthenticate(CREDENTIALS);
                    authVerifier = ntlmAuth.negotiate();
                    authToken = ntlmAuth.getTargetName();
                }
            } catch (Exception ex) {
                Log.log(Messages.translate(Messages.INITIALIZING_AUTH_EXCEPTION, ex));
            }
            out.begin(decodeString(""));
            out.writeByte(10, decodeString(""), decodeString(""));
            out.writeByte(2, decodeString(""), decodeString(""));
            out.writeByte(0, decodeString(""), decodeString(""));
            out.writeByte(0, decodeString(""), decodeString(""));
            out.writeInt(sequence, decodeString(""), decodeString(""));
            int authPos = out.getPosition();
            out.writeString(AuthBase.NTLM_SIGNATURE, decodeString(""));
            out.align(4);
            out.writeInt(2L, decodeString(""), decodeString(""));
            targetFields: {
                if (genSecureKey) {
                    int tstLen = authToken.length();
                    out.writeShort(tstLen, decodeString(""), decodeString(""));
                    out.writeShort(tstLen, decodeString(""), decodeString(""));
                    out.writeInt(48L, decodeString(""), decodeString(""));
                    out.writeInt((negotiateFlags | 0x10000L) & ~1L, decodeString(""), decodeString(""));
                    if (Dispatch.controlFlag == 0) {
                        break targetFields;
                    }
                }
                out.writeShort(0, decodeString(""), decodeString(""));
                out.writeShort(0, decodeString(""), decodeString(""));
                out.writeInt(40L, decodeString(""), decodeString(""));
                out.writeInt(negotiateFlags, decodeString(""), decodeString(""));
            }
            if (authVerifier == null) {
                authVerifier = new byte[8];
                random.nextBytes(authVerifier);
            }
            out.writeBytes(authVerifier, 0, 8, decodeString(""));
            authVerifier = new byte[8];
            out.writeBytes(authVerifier, 0, 8, decodeString(""));

            if (genSecureKey) {
                {
                    out.writeInt(0L, decodeString(""), decodeString(""));
                    // the empty target information stands after the target name
                    out.writeInt(48L + authToken.length(), decodeString(""), decodeString(""));
                    out.writeString(authToken, decodeString(""));
                }
            }

            out.end();
            authLength = out.getPosition() - authPos;
        }
        out.end();
    }

    //--------------------------------------------------------------------------
    // reader

    NtlmAuthPdu(PacketReader in, RpcFragmentHeader fragmentHeader,
            AuthBase payloadReader) throws IOException {
        in.begin(getTypeName());
        flags = in.readShort(decodeString(""), decodeString(""));
        opNum = in.readShort(decodeString(""), decodeString(""));
        callId = in.readInt(decodeString(""), decodeString(""));
        in.begin(decodeString(""));
        in.readString(in.readShort(decodeString(""), decodeString("")), decodeString(""));
        in.end();

        in.align(4);

        in.begin(decodeString(""));
        int ierr = in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readShort(decodeString(""), decodeString(""));
        if (ierr != 1) {
            throw new RuntimeException(Messages.translate(
                    Messages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
                    Integer.toString(ierr)));
        } else {
            in.begin(decodeString(""));
            ierr = in.readShort(decodeString(""), decodeString(""));
            int ack_reason = in.readShort(decodeString(""), decodeString(""));
            if (ierr != 0) {
                Log.log(Messages.translate(
                        Messages.EXPECTED_ACCEPTANCE_BUT_GOT, ierr, ack_reason));
                throw new RuntimeException(Messages.translate(
                        Messages.EXPECTED_ACCEPTANCE_BUT_GOT, ierr, ack_reason));
            }
            in.begin(decodeString(""));
            in.readUuid(decodeString(""), decodeString(""));
            in.readInt(decodeString(""), decodeString(""));
            in.end();
            in.end();
            in.end();

            if (fragmentHeader.getAuthLength() != 0)
                read(in, payloadReader);
        }
        in.end();
    }

    //--------------------------------------------------------------------------
    // reader

    void read(PacketReader in, AuthBase payloadReader) throws IOException {
        in.begin(decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        sequence = in.readInt(decodeString(""), decodeString(""));

        readPayload(in, payloadReader);
        in.end();
    }

    //--------------------------------------------------------------------------
    // reader

    void readPayload(PacketReader in, AuthBase payloadReader)
            throws IOException {
        payloadReader.read(in);
    }

    //--------------------------------------------------------------------------
    // decode
    private static String decodeString(String string) {
        char[] buf = string.toCharArray();
        int len = buf.length;
        for (int i = 0; i < len; i++) {
            int xorValue = 115;
            switch (i % 5) {
            case 0:
                xorValue = 99;
                break;
            case 1:
                xorValue = 25;
                break;
            case 2:
                xorValue = 100;
                break;
            case 3:
                xorValue = 109;
                break;
            }
            buf[i] = (char) (buf[i] ^ xorValue);
        }
        return new String(buf);
    }

}
