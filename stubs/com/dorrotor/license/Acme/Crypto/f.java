// Stand-in: a repackaged outside stream cipher (RC4) with a text key, under an obfuscated name; hands on to the JDK's RC4.
package com.dorrotor.license.Acme.Crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class f {
    private final Cipher rc4;

    public f(String key) throws GeneralSecurityException {
        rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), "ARCFOUR"));
    }

    public void c(byte[] in, int inOff, byte[] out, int outOff, int len) throws GeneralSecurityException {
        rc4.update(in, inOff, len, out, outOff);
    }

    // RC4 decrypts with the same key stream
    public void d(byte[] in, int inOff, byte[] out, int outOff, int len) throws GeneralSecurityException {
        c(in, inOff, out, outOff, len);
    }
}
