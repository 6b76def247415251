// Stand-in: a repackaged outside byte/text codec (Base64) under an obfuscated name; hands on to java.util.Base64.
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class a {
    public static String c(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] b(String text) {
        return text.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static byte[] a(byte[] encoded) {
        return Base64.getDecoder().decode(encoded);
    }
}
