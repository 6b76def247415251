package com.dorrotor.license;

/**
 * Decrypts the licence's fields. Its cipher is not in this tree, so nothing
 * is decrypted: every call fails closed.
 */
class JintegraCrypto {
    JintegraCrypto(String key) {
    }

    /**
     * Always throws LicenseException; any caller of decrypt must expect the exception.
     */
    String decrypt(String text) {
        throw new LicenseException();
    }
}
