package com.lantelio.jintegra;

import java.io.IOException;

final class ResponsePdu implements DcomPdu {

    long objectRef;
    byte data[], extraData[];
    AuthBase body;
    String user, serverName, domain;
    int length;

    int getAuthLength() {
        return length;
    }

    ResponsePdu(AuthBase body, long objRef) {
        this.body = body;
        objectRef = objRef;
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
        long burp = ps.readUnsignedInt(decode(""), decode(""));
        if(burp!= 3){
        	Log.error(Messages.translate(Messages.UNEXPECTED_MESSAGE_TYPE_IN_SPDU, Long.toString(burp)));
        	return;
        }
        int bodyLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int refIdentifier = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int hostLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        long knownNow = ps.readUnsignedInt(decode(""), decode(""));
        int principalLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        int serverLength = ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedShort(decode(""), decode(""));
        ps.readUnsignedInt(decode(""), decode(""));
        boolean unicode = true;
        boolean skipParsingAuthInfo = knownNow == 0x34;
        if (skipParsingAuthInfo) {
        	Log.log(3, decode(""));
        }
        int authUpTo = 0;
        long authTypeKey = 0;
        if(!skipParsingAuthInfo){
            authUpTo = ps.readUnsignedShort(decode(""), decode(""));
            ps.readUnsignedShort(decode(""), decode(""));
            ps.readUnsignedInt(decode(""), decode(""));
            authTypeKey = ps.readUnsignedInt(decode(""), decode(""));
            unicode = ((authTypeKey & 0x01) == 0);
        }
        // extra data
        if ((authTypeKey & 0x02000000) != 0) {
            ps.readString(8, decode(""));
        }
        domain = unicode ? ps.readString(hostLength, decode("")) : ps.readChars(decode(""), hostLength/2);
        user =unicode ? ps.readString(principalLength, decode("")) : 
            ps.readChars(decode(""), principalLength/2);
        serverName = unicode ? ps.readString(serverLength, decode("")) : 
            ps.readChars(decode(""), serverLength/2);
        
        data = new byte[checkLength(bodyLength)];
        ps.readBytes(data, decode(""));
        
        extraData = new byte[checkLength(refIdentifier)];
        ps.readBytes(extraData, decode(""));
        if(!skipParsingAuthInfo){
        // skip security stuff
            ps.readBytes(new byte[checkLength(authUpTo)], decode(""));
        }
        ps.endStruct();
        ps.endStruct();
        ps.endStruct();
    }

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
        nds.writeUnsignedInt(objectRef, decode(""), decode(""));
        // remember how many bytes the body takes
        int pos = nds.getPosition();
        body.write(nds);
        length = nds.getPosition() - pos;
        nds.endStruct();
        nds.endStruct();
    }

    private static int checkLength(int len) throws IOException {
        if (len < 0) {
            throw new IOException("Invalid length in PDU: " + len);
        }
        return len;
    }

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
