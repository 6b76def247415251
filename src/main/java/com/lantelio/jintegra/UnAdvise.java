/*
 * Builds a remote call with operation number 6 whose only argument is the stored cookie.
 * writeRequest marshals the ORPC "this" header and then the cookie as an unsigned 32-bit value.
 * readResponse reads the ORPC "that" header and one unsigned int.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class UnAdvise extends Rpc {

    /**
     * Set once by the constructor and written by writeRequest as an unsigned int.
     */
    long cookie;

    UnAdvise(
        long cookie) {
        this.cookie = cookie;
    }

    public long getCookie() {
        return this.cookie;
    }

    String getRpcName() {
        return decode("");
    }

    /**
     * Each begin is paired with an end, and the header is written before the argument in the order
     * the response side reads.
     */
    void writeRequest(NDROutputStream out) throws IOException {
        out.begin(decode(""));
        writeOrpcThis(out);
        out.writeUnsignedInt(this.cookie, decode(""), decode(""));
        out.end();
    }

    void readResponse(PacketReader in) throws IOException {
        in.begin(decode(""));
        readOrpcThat(in);
        // The returned unsigned int is read but not stored.
        in.readUnsignedInt(decode(""), decode(""));
        in.end();
    }

    int getOpnum() {
        return 6;
    }

    /**
     * XORs each character with a key that repeats every five positions, so applying it twice gives
     * back the input.
     */
    private static String decode(java.lang.String s) {
        char[] cc = s.toCharArray();
        int len = cc.length;
        for( int i = 0; i < len; i++) {
            switch(i % 5) {
                case 0: cc[i] ^= 0x6c; break;
                case 1: cc[i] ^= 0x39; break;
                case 2: cc[i] ^= 0x3c; break;
                case 3: cc[i] ^= 0x19; break;
                default: cc[i] ^= 0x35;
            }
        }
        return new java.lang.String(cc);
    }
}
