// Stand-in: a repackaged outside hash class (SHA-1) under an obfuscated name; hands on to the JDK's SHA-1.
package com.dorrotor.license.Acme.Crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class i {
    private final MessageDigest md;

    public i() throws NoSuchAlgorithmException {
        md = MessageDigest.getInstance("SHA-1");
    }

    public void d(byte[] data, int off, int len) {
        md.update(data, off, len);
    }

    // the digest of what was added so far; may be asked for again
    public byte[] d() throws CloneNotSupportedException {
        return ((MessageDigest) md.clone()).digest();
    }
}
