// Stand-in: a repackaged outside hash class (SHA-1 of a text, given as hex) under an obfuscated name; hands on to the JDK's SHA-1.
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

public class DefaultDecoder extends Decoder {
    private final MessageDigest md;

    public DefaultDecoder() {
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void update(String text) {
        md.update(text.getBytes(StandardCharsets.UTF_8));
    }

    // the digest of what was added so far; may be asked for again
    public String toString() {
        try {
            return HexFormat.of().formatHex(((MessageDigest) md.clone()).digest());
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
