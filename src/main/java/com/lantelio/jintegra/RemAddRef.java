/*
 * Asks the server to add count references to the interface named by ipid, then checks the status
 * in the reply. writeRequest puts the ORPC header and a single entry of ipid, count and a zero
 * inside nested sections. readResponse skips one value and reads the status. It logs and throws
 * AutomationException for any nonzero status.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RemAddRef extends Rpc {
    
    Uuid ipid;
    int count;
    
    RemAddRef(Uuid ipid, int count) {
        this.ipid = ipid;
        this.count = count;
    }
    
    String getRpcName() {
        return decode("");
    }
    
    int getOpnum() {
        return 4;
    }
    
    void writeRequest(NDROutputStream out) throws IOException {
        out.begin(decode(""));
        writeOrpcThis(out);
        // The two values of 1 come before the nested section, which holds exactly one entry.
        out.writeInt(1, decode(""), decode(""));
        out.writeUnsignedInt(1, decode(""), decode(""));
        out.begin(decode(""));
        // Logs the count and ipid at debug level before the entry is written.
        Log.log(Log.LEVEL_DEBUG, decode("") + count + decode("") + ipid);
        out.writeUuid(ipid, decode(""));
        out.writeUnsignedInt(count, decode(""), decode(""));
        out.writeUnsignedInt(0, decode(""), decode(""));
        out.end();
        out.end();
    }
    
    void readResponse(PacketReader in) throws IOException {
        in.begin(decode(""));
        readOrpcThat(in);
        // A value that is read and discarded before the nested status section.
        in.readUnsignedInt(decode(""), decode(""));
        in.begin(decode(""));
        long status = in.readUnsignedInt(decode(""), decode(""));
        // Zero means success; for example, a status of 5 is logged and thrown as an
        // AutomationException carrying 5.
        if (status != 0) {
            Log.logError(Messages.translate(Messages.ERROR_ATTEMPTING_TO_REM_ADD_REF, Long.toString(status)));
            throw new AutomationException(status);
        }
        in.end();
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
                    key = 102;
                    break;
                case 1:
                    key = 13;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
