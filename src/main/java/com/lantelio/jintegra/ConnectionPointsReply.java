/*
 * Builds a request that carries only the ORPC header and parses the reply into one StdObjRef.
 * writeRequest and readResponse each open and close named sections on the stream. readResponse
 * reads the header and then a presence value. It either builds objRef from the stream, or logs an
 * error code and throws.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class ConnectionPointsReply extends Rpc {

    /**
     * Null until readResponse succeeds, and set nowhere else.
     */
    StdObjRef objRef;

    StdObjRef getObjRef() {
        return objRef;

    }

    String getRpcName() {
        return decode("");
    }

    int getOpnum() {
        return 7;
    }


    void writeRequest(NDROutputStream out) throws IOException {
        out.begin(decode(""));
        writeOrpcThis(out);
        out.end();
    }

    void readResponse(PacketReader in) throws IOException {
        in.begin(decode(""));
        readOrpcThat(in);
        in.begin(decode(""));

        long res = in.readUnsignedInt(decode(""), decode(""));
        // A zero value means the reply carries no object reference. The value after it is read as
        // an error code, and if that read fails the logged code stays 0.
        if (res == 0) {
            long code = 0;
            try {
                code = in.readUnsignedInt(decode(""), decode(""));
            } catch (IOException ex) {
            }
            Log.logError(Messages.translate(Messages.NO_PPCP_IN_RESPONSE_TO_ENUM_CONNECTION_POINTS, Long.toString(code)));
            throw new RuntimeException(Messages.NO_PPCP_IN_RESPONSE);
        }

	// StdObjRef reads its fields from the same reader, so it must run before the two sections are
	// closed.
	objRef = new StdObjRef(false, in);

        in.end();
        // Closes the two sections opened at the top, innermost first.
        in.end();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            // Each character is XORed with a key that cycles every five positions, so applying the
            // method twice restores the input.
            switch (i % 5) {
                case 0:
                    key = 91;
                    break;
                case 1:
                    key = 102;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
