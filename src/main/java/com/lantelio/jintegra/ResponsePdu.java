/*
 * Represents an authentication response PDU that is either built for sending (first constructor
 * plus writeTo) or parsed from incoming bytes (second constructor). Parsing reads a common header,
 * a four-octet trailer and a context id, then an 8-byte prefix and a message type that must be 3.
 * Next come five length/offset entries and optional key and flag fields. After those, the domain,
 * user and workstation strings and the LM and NT response bytes are read in sequence. Writing
 * emits a fragment header, a trailer and the serialized auth, and records the auth's byte size.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class ResponsePdu implements DcomPdu {

    long authContextId;
    byte lmResponse[], ntResponse[];
    AuthBase auth;
    String user, workstation, domain;
    int authLength;

    /**
     * Stays zero until writeTo has run on this instance.
     */
    int getAuthLength() {
        return authLength;
    }

    ResponsePdu(AuthBase auth, long authContextId) {
        this.auth = auth;
        this.authContextId = authContextId;
    }

    ResponsePdu(PacketReader ps, RpcFragmentHeader header) throws IOException {
        ps.beginStruct(decode(""));
        ps.readBytes(new byte[4], decode(""));
        ps.beginStruct(decode(""));
        ps.readUnsignedByte(decode(""), decode(""));
        ps.readUnsignedByte(decode(""), decode(""));
        ps.readUnsignedByte(decode(""), decode(""));
        ps.readUnsignedByte(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        ps.beginStruct(decode(""));
        ps.readBytes(new byte[8], decode(""));
        // only message type 3 is parsed
        long messageType = ps.readUnsignedInt(decode(""), decode(""));
        // For any other type the constructor returns early, leaving the strings and response
        // arrays null.
        if(messageType!= 3){
        	Log.error(Messages.translate(Messages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(messageType)));
        	return;
        }
        int lmLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int ntLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int domainLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        // Of the offsets, only the domain offset is used; the strings are read back to back rather
        // than located by their offsets.
        long domainOffset = ps.readUnsignedInt(decode(""), decode(""));
        int userLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int workstationLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        boolean oem = true;
        // 0x34 is 52, which is 8 prefix bytes plus a 4-byte type plus five 8-byte length/offset
        // entries. A domain starting there leaves no room for the key entry or flags, so both are
        // skipped and the strings are read as OEM.
        boolean skipParsingAuthInfo = domainOffset == 0x34;
        if (skipParsingAuthInfo) {
        	Log.log(Log.LEVEL_DEBUG, decode(""));
        }
        int sessionKeyLength = 0;
        long negotiateFlags = 0;
        if(!skipParsingAuthInfo){
            sessionKeyLength = ps.readUnsignedShort(decode(""), decode(""));
            ps.readUnsignedShort(decode(""), decode(""));
            ps.readUnsignedInt(decode(""), decode(""));
            negotiateFlags = ps.readUnsignedInt(decode(""), decode(""));
            // Flag bit 0x01 selects Unicode; lengths are byte counts, so a 12-byte Unicode domain
            // is read as 6 chars.
            oem = ((negotiateFlags & 0x01) == 0);
        }
        // extra data
        if ((negotiateFlags & 0x02000000) != 0) {
            // When flag bit 0x02000000 is set, the 8 bytes after the flags are consumed and
            // discarded before the strings.
            ps.readString(8, decode(""));
        }
        domain = oem ? ps.readString(domainLength, decode("")) : ps.readChars(decode(""), domainLength/2);
        user =oem ? ps.readString(userLength, decode("")) : 
            ps.readChars(decode(""), userLength/2);
        workstation = oem ? ps.readString(workstationLength, decode("")) : 
            ps.readChars(decode(""), workstationLength/2);
        
        // checkLength turns a negative length into an IOException instead of a
        // NegativeArraySizeException.
        lmResponse = new byte[checkLength(lmLength)];
        ps.readBytes(lmResponse, decode(""));
        
        ntResponse = new byte[checkLength(ntLength)];
        ps.readBytes(ntResponse, decode(""));
        if(!skipParsingAuthInfo){
        // skip security stuff
            ps.readBytes(new byte[checkLength(sessionKeyLength)], decode(""));
        }
        ps.endStruct();
        ps.endStruct();
        ps.endStruct();
    }

    /**
     * Header values 8 and 26 come from the common-header object InternalInstanciator returns for
     * this PDU. Eight zero bytes follow, then octets 10, 2, 0, 0 and the context id.
     */
    final void writeTo(NDROutputStream nds) throws IOException {
        nds.beginStruct(decode(""));
        IRpcCommonHeader hdr = (IRpcCommonHeader) InternalInstanciator
                .getObj(this);
        (new RpcFragmentHeader(hdr.getValue(8), hdr.getValue(26), 0)).write(nds);
        nds.writeBytes(new byte[] {0, 0, 0, 0, 0, 0, 0, 0}, 0, 8, decode(""));
        nds.beginStruct(decode(""));
        nds.writeOctet(10, decode(""), decode(""));
        nds.writeOctet(2, decode(""), decode(""));
        nds.writeOctet(0, decode(""), decode(""));
        nds.writeOctet(0, decode(""), decode(""));
        nds.writeUnsignedInt(authContextId, decode(""), decode(""));
        // remember how many bytes the auth value takes
        int pos = nds.getPosition();
        auth.write(nds);
        // The auth's size is the change in stream position; going from 40 to 56 gives 16.
        authLength = nds.getPosition() - pos;
        nds.endStruct();
        nds.endStruct();
    }

    private static int checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length in PDU: " + len);
        }
        return len;
    }

    /**
     * XORs each char with one of five keys chosen by index modulo 5, so applying it twice returns
     * the input.
     */
    private static String decode(String str) {
        char[] ret = str.toCharArray();
        int len = ret.length;
        for (int i = 0; i < len; i++) {
            switch (i % 5) {
            case 0:
                ret[i] ^= 20;
                break;

            case 1:
                ret[i] ^= 121;
                break;

            case 2:
                ret[i] ^= 88;
                break;

            case 3:
                ret[i] ^= 45;
                break;

            default:
                ret[i] ^= 53;
            }
        }
        return new String(ret);
    }
}
