package com.lantelio.spi;

/** DES in ECB mode on one 8-byte block, as NTLM uses it. */
public interface DES {
    /**
     * The caller owns schedule; setKey fills it and ecbEncrypt later reads the same array.
     */
    void setKey(byte[] key, int[] schedule);

    void ecbEncrypt(byte[] in, byte[] out, int[] schedule);
}
