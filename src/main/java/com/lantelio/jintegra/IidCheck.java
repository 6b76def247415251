/*
 * Sends an interface ID after the ORPC header and records whether the server's result value was
 * zero. Construct it with the Uuid to check, let writeRequest and readResponse run, then read
 * isFound.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class IidCheck extends Rpc {
    
    Uuid iid;
    /**
     * False until a response is read. It stays false for any nonzero result, because readResponse
     * throws nothing in that case.
     */
    boolean found;
    
    boolean isFound() {
        return found;
    }
    
    IidCheck(Uuid iid) {
        this.iid = iid;
    }
    
    String getRpcName() {
        return decode("");
    }
    
    int getOpnum() {
        return 3;
    }
    
    void writeRequest(NDROutputStream out) throws IOException {
        out.begin(decode(""));
        writeOrpcThis(out);
        out.writeUuid(iid, decode(""));
        out.end();
    }
    
    void readResponse(PacketReader in) throws IOException {
        in.begin(decode(""));
        readOrpcThat(in);
	
        long res = in.readUnsignedInt(decode(""), decode(""));
        
        // Only an exact 0 counts as found; a result of 1, for example, gives false.
        found = (res == 0);
        
        in.end();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            // Same five-position XOR scheme as the other classes, with its own keys.
            switch (i % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 5;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 2;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
