/*
 * Encrypts single 8-byte blocks with DES in ECB mode through the JDK Cipher; setKey only stores
 * the key bytes in the schedule as 0..255 ints, and each ecbEncrypt rebuilds the key from them.
 */
package com.lantelio.spi;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The default {@link DES}, over the JDK's DES/ECB/NoPadding; the schedule holds the 8 key bytes. */
public class DefaultDES implements DES {
    public void setKey(byte[] key, int[] schedule) {
        for (int i = 0; i < 8; i++)
            schedule[i] = key[i] & 0xff;
    }

    public void ecbEncrypt(byte[] in, byte[] out, int[] schedule) {
        byte[] key = new byte[8];
        for (int i = 0; i < 8; i++)
            key[i] = (byte) schedule[i];
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
            // With NoPadding, exactly bytes 0..7 of in are encrypted into bytes 0..7 of out.
            cipher.doFinal(in, 0, 8, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
