package com.lantelio.jintegra;

/**
 * Base64 text of bytes, from the JDK's encoder.
 */
final class Base64 {
    static String encode(byte[] b) {
        // Standard alphabet, with '=' padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(b);
    }
}
