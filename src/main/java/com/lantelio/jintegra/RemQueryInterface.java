/*
 * Sends one count after the ORPC header and parses the reply into an array of cookies.
 * readResponse checks the returned count against the requested one. It reads a pair of values for
 * each entry and keeps the second as that entry's cookie. It then parses one StdObjRef per entry
 * and reads two trailing values.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemQueryInterface extends Rpc {
    
    /**
     * Upper bound on the count accepted in the reply.
     */
    int count;
    // the cookies of the connections read
    long cookies[];
    
    /**
     * Only stores count; no I/O happens until writeRequest.
     */
    RemQueryInterface(int count) throws IOException {
        this.count = count;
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
        out.writeUnsignedInt(count, decode(""), decode(""));
        out.end();
    }
    
    void readResponse(PacketReader in) throws IOException {
        in.begin(decode(""));
        readOrpcThat(in);
        // Two values are read and discarded before the count.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        long refCount = in.readUnsignedInt(decode(""), decode(""));
        // Rejects a count above the requested one before any array is allocated. For example, with
        // count 2, a reply of 5 throws IOException and leaves cookies as it was.
        if (refCount < 0 || refCount > count) {
            throw new IOException("Invalid interface reference count: " + refCount);
        }
        cookies = new long[(int) refCount];
        StdObjRef objRefs[] = new StdObjRef[(int) refCount];
        
        // For each entry the first value is dropped and the second kept, so entry n's cookie lands
        // in cookies[n].
        for (int n = 0; n < refCount; n++) {
            in.readUnsignedInt(decode(""), decode(""));
            cookies[n] = in.readUnsignedInt(decode(""), decode(""));
        }
        
        // All cookie pairs come before all object references in the stream, so these two loops
        // must stay separate and in this order.
        for (int n = 0; n < refCount; n++) {
            objRefs[n] = new StdObjRef(false, false, in);
        }
        
        // Two trailing values are read and discarded so that the reader sits at the section's end
        // when it closes.
        in.readUnsignedInt(decode(""), decode(""));
        in.readUnsignedInt(decode(""), decode(""));
        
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
                    key = 112;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 99;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 68;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
