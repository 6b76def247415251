/*
 * An IOException that carries a numeric status and can write itself to an NDROutputStream or be
 * rebuilt from a PacketReader; both directions place the status after one unsigned int, one word
 * and two octets, so they must change together.
 */
package com.lantelio.jintegra;

import java.io.IOException;

final class OffsetIOException extends IOException {
    private long status;

    
    long getStatus() { return status; }

    
    OffsetIOException(long status) {
        this.status = status;
    }

    
    /**
     * Every field except the status is written as zero, framed by writeHeader and writeEnd.
     */
    void writeTo(NDROutputStream outs) throws IOException {
        outs.writeHeader(decode(""));
        outs.writeUnsignedInt(0L,decode(""),decode(""));
        outs.writeWord(0,decode(""),decode(""));
        outs.writeOctet(0,decode(""),decode(""));
        outs.writeOctet(0,decode(""),decode(""));
        outs.writeUnsignedInt(status,decode(""),decode(""));
        outs.writeUnsignedInt(0L,decode(""),decode(""));
        outs.writeEnd();
    }

    
    /**
     * Leading fields are read and dropped in writeTo's order, and only the status is kept.
     */
    OffsetIOException(PacketReader ins) throws IOException {
        ins.readHeader(decode(""));
        ins.readUnsignedInt(decode(""), decode(""));
        ins.readWord(decode(""), decode(""));
        ins.readOctet(decode(""), decode(""));
        ins.readOctet(decode(""), decode(""));
        status = ins.readUnsignedInt(decode(""), decode(""));
        ins.readEnd();
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key repeats every five characters, so index 7 uses case 2's key; XOR with the
            // same key undoes itself.
            switch (i % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 118;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
