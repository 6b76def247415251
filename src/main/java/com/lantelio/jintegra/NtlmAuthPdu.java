/*
 * Builds and parses the connection-oriented RPC reply to a bind request, optionally carrying an
 * NTLM challenge message in its auth verifier. The RpcBind constructor copies the fragment sizes,
 * call id, context count, flags and auth context id. write then emits the common header, the
 * fragment sizes, the association group, the secondary address and one result per presentation
 * context. When the bind carried auth data, write also builds the challenge message and records
 * its size in authLength. The PacketReader constructor walks the same layout from the other side,
 * requiring exactly one accepted context before it hands any auth verifier to an AuthBase.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

//------------------------------------------------------------------------------
// ntlm pdu
//------------------------------------------------------------------------------

class NtlmAuthPdu implements D5F73474_B4DE_4f02_BDEB_ADAB1ABB5A7D {

    private static final int AUTH_LENGTH = 40;
    /**
     * Read once when the class is initialized. When it is non-null, write asks NTLMAuthenticate
     * for the challenge and target name instead of generating them.
     */
    private static String CREDENTIALS = DebugSettings.getCredentials();

    private Uuid interfaceUuid;
    private int interfaceVersion;
    private int contextCount;

    int maxXmitFrag;
    int maxRecvFrag;
    long assocGroup;
    long callId;
    /**
     * Starts as 40 when the bind had auth data, which only serves as the nonzero marker that write
     * tests. write replaces it with the measured size of the NTLM message, which excludes the 8
     * verifier bytes before the signature.
     */
    int authLength;
    long negotiateFlags;
    String secondaryAddress;
    /**
     * Eight-byte server challenge. It stays null until write fills it, either from
     * NTLMAuthenticate or from random.
     */
    byte[] challenge;
    String targetName;
    long authContextId;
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

    long getAssocGroup() {
        return assocGroup;
    }

    long getAuthContextId() {
        return authContextId;
    }

    int getMaxXmitFrag() {
        return maxXmitFrag;
    }

    //--------------------------------------------------------------------------
    // type name

    String getTypeName() {
        String s = "";
        return decodeString(s);
    }

    //--------------------------------------------------------------------------
    // construct pdu from bind pdu

    NtlmAuthPdu(RpcBind request, long assocGroup, String secondaryAddress) {
        interfaceUuid = request.getInterfaceId();
        interfaceVersion = request.getInterfaceVersion();
        maxXmitFrag = request.getPeerMaxXmitFrag();
        maxRecvFrag = request.getPeerMaxRecvFrag();
        callId = request.getCallId();
        this.assocGroup = assocGroup;
        this.secondaryAddress = secondaryAddress;
        authContextId = request.getAuthContextId();
        negotiateFlags = request.getFlags();
        contextCount = request.contextCount;
        // Only the presence of auth data in the bind matters here. Any nonzero length sets the 40
        // marker, which makes write append the NTLM challenge.
        if (request.getAuthLength() != 0)
            authLength = AUTH_LENGTH;
    }

    int getPacketType() {
        // Packet type for the reply header. Subclasses override it, as NtlmAuthNullPdu does.
        return ((IRpcCommonHeader) InternalInstanciator.getObj(this)).getValue(4);
    }

    //--------------------------------------------------------------------------
    // write pdu

    void write(NDROutputStream out) throws IOException {
        out.begin(getTypeName());
        IRpcCommonHeader constants = (IRpcCommonHeader) InternalInstanciator.getObj(this);
        // The header is written with zero fragment and auth lengths, because the body size is not
        // known yet. authLength is only measured at the end of this method.
        RpcFragmentHeader header = new RpcFragmentHeader(getPacketType(), constants.getValue(26), callId);
        header.write(out);
        out.writeShort(maxXmitFrag, decodeString(""), decodeString(""));
        out.writeShort(maxRecvFrag, decodeString(""), decodeString(""));
        out.writeInt(assocGroup, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        // The length counts the terminating zero byte written after the characters. For example,
        // "135" is sent as length 4, then its characters, then a 0. A null secondaryAddress throws
        // here.
        out.writeShort(secondaryAddress.length() + 1, decodeString(""), decodeString(""));
        out.writeString(secondaryAddress, decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.end();
        // Alignment is switched on before padding to 4, so the result list starts on a 4-byte
        // boundary after the variable-length address.
        out.setAlignment(true);
        out.align(4);
        out.begin(decodeString(""));
        // The context count is echoed from the bind, followed by a reserved byte and a reserved
        // short. The first result is an acceptance with zero result and reason, followed by the
        // interface id and version copied from the bind.
        out.writeByte(contextCount, decodeString(""), decodeString(""));
        out.writeByte(0, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.writeShort(0, decodeString(""), decodeString(""));
        out.begin(decodeString(""));
        out.writeUuid(interfaceUuid, decodeString(""));
        out.writeInt(interfaceVersion, decodeString(""), decodeString(""));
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
        // Bit value 4 of the flags copied from the bind decides whether the target-name and
        // target-info fields are written.
        boolean requestTarget = (negotiateFlags & 4L) != 0L;

        if (authLength != 0) {
            // Failures while preparing credentials are only logged. The message is still written,
            // using a random challenge when negotiate returned none, and the empty target name set
            // just below unless one was obtained.
            try {
                targetName = "";
                if (CREDENTIALS != null) {
                    ntlmAuth = new NTLMAuthenticate(CREDENTIALS);
                    challenge = ntlmAuth.negotiate();
                    targetName = ntlmAuth.getTargetName();
                }
            } catch (Exception ex) {
                Log.log(Messages.translate(Messages.INITIALIZING_AUTH_EXCEPTION, ex));
            }
            out.begin(decodeString(""));
            out.writeByte(10, decodeString(""), decodeString(""));
            out.writeByte(2, decodeString(""), decodeString(""));
            out.writeByte(0, decodeString(""), decodeString(""));
            out.writeByte(0, decodeString(""), decodeString(""));
            out.writeInt(authContextId, decodeString(""), decodeString(""));
            // authPos marks the start of the NTLM message, after the 8 verifier bytes, so the
            // length computed at the end covers only the message itself.
            int authPos = out.getPosition();
            out.writeString(AuthBase.NTLM_SIGNATURE, decodeString(""));
            out.align(4);
            // Message type 2 follows the signature once it is padded to 4 bytes.
            out.writeInt(2L, decodeString(""), decodeString(""));
            targetFields: {
                if (requestTarget) {
                    int targetNameLength = targetName.length();
                    out.writeShort(targetNameLength, decodeString(""), decodeString(""));
                    out.writeShort(targetNameLength, decodeString(""), decodeString(""));
                    // 48 is 8 more than the 40 used in the default fields. The extra 8 bytes are
                    // the target-info length and offset ints, which are written after the
                    // challenge only when requestTarget holds.
                    out.writeInt(48L, decodeString(""), decodeString(""));
                    // The flags sent back are the bind's flags with bit 0x10000 set and bit 0
                    // cleared. For example, 0x00000005 becomes 0x00010004.
                    out.writeInt((negotiateFlags | 0x10000L) & ~1L, decodeString(""), decodeString(""));
                    // With Dispatch.controlFlag zero, the default fields are skipped. Otherwise
                    // they are written as well, directly after the target fields.
                    if (Dispatch.controlFlag == 0) {
                        break targetFields;
                    }
                }
                // Default fields: an empty target name at offset 40, and the bind's flags
                // unchanged.
                out.writeShort(0, decodeString(""), decodeString(""));
                out.writeShort(0, decodeString(""), decodeString(""));
                out.writeInt(40L, decodeString(""), decodeString(""));
                out.writeInt(negotiateFlags, decodeString(""), decodeString(""));
            }
            // challenge is still null when no credentials were set or negotiate failed, and eight
            // SecureRandom bytes are used in that case.
            if (challenge == null) {
                challenge = new byte[8];
                random.nextBytes(challenge);
            }
            out.writeBytes(challenge, 0, 8, decodeString(""));
            // The eight bytes after the challenge are sent as zeros.
            challenge = new byte[8];
            out.writeBytes(challenge, 0, 8, decodeString(""));

            if (requestTarget) {
                {
                    // A single zero int writes both 16-bit target-info lengths as 0.
                    out.writeInt(0L, decodeString(""), decodeString(""));
                    // the empty target information stands after the target name
                    out.writeInt(48L + targetName.length(), decodeString(""), decodeString(""));
                    out.writeString(targetName, decodeString(""));
                }
            }

            out.end();
            // After write, getAuthLength returns this measured value. Before write it is 0 or 40.
            authLength = out.getPosition() - authPos;
        }
        out.end();
    }

    //--------------------------------------------------------------------------
    // reader

    NtlmAuthPdu(PacketReader in, RpcFragmentHeader fragmentHeader,
            AuthBase auth) throws IOException {
        // Fields are read in the order write emits them. The secondary address is read through its
        // length prefix and then discarded.
        in.begin(getTypeName());
        maxXmitFrag = in.readShort(decodeString(""), decodeString(""));
        maxRecvFrag = in.readShort(decodeString(""), decodeString(""));
        assocGroup = in.readInt(decodeString(""), decodeString(""));
        in.begin(decodeString(""));
        in.readString(in.readShort(decodeString(""), decodeString("")), decodeString(""));
        in.end();

        in.align(4);

        in.begin(decodeString(""));
        // ierr first holds the result count, which must be exactly 1. Any other count throws
        // before a result is read.
        int ierr = in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readShort(decodeString(""), decodeString(""));
        if (ierr != 1) {
            throw new RuntimeException(Messages.translate(
                    Messages.EXPECTED_RESULT_EQUAL_TO_ONE_BUT_GOT,
                    Integer.toString(ierr)));
        } else {
            in.begin(decodeString(""));
            // ierr is now reused for the result code. Any nonzero code is logged and thrown
            // together with its reason.
            ierr = in.readShort(decodeString(""), decodeString(""));
            int reason = in.readShort(decodeString(""), decodeString(""));
            if (ierr != 0) {
                Log.log(Messages.translate(
                        Messages.EXPECTED_ACCEPTANCE_BUT_GOT, ierr, reason));
                throw new RuntimeException(Messages.translate(
                        Messages.EXPECTED_ACCEPTANCE_BUT_GOT, ierr, reason));
            }
            in.begin(decodeString(""));
            in.readUuid(decodeString(""), decodeString(""));
            in.readInt(decodeString(""), decodeString(""));
            in.end();
            in.end();
            in.end();

            if (fragmentHeader.getAuthLength() != 0)
                read(in, auth);
        }
        in.end();
    }

    //--------------------------------------------------------------------------
    // reader

    void read(PacketReader in, AuthBase auth) throws IOException {
        in.begin(decodeString(""));
        // The four leading verifier bytes are skipped, and only the auth context id is kept.
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        in.readByte(decodeString(""), decodeString(""));
        authContextId = in.readInt(decodeString(""), decodeString(""));

        readPayload(in, auth);
        in.end();
    }

    //--------------------------------------------------------------------------
    // reader

    void readPayload(PacketReader in, AuthBase auth)
            throws IOException {
        // Subclasses can override this method. The default hands the remaining verifier bytes to
        // the given AuthBase.
        auth.read(in);
    }

    //--------------------------------------------------------------------------
    // decode
    private static String decodeString(String string) {
        // Uses the same XOR scheme as the other PDU classes, with its own keys chosen by index mod
        // 5.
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
