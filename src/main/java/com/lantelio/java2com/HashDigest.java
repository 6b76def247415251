package com.lantelio.java2com;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The 16-byte message digest that LicenseInfo checks licence codes and stamps
 * generated output with: the JDK's MD5.
 */
class HashDigest
{
    private MessageDigest digest;

    /**
     * Must run before update, and each call starts a fresh digest.
     */
    void init()
    {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e.toString());
        }
    }

    void update(byte[] data, int length)
    {
        digest.update(data, 0, length);
    }

    byte[] finish()
    {
        // Answers 16 bytes and resets the digest for a new message.
        return digest.digest();
    }
}
