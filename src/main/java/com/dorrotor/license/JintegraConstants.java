package com.dorrotor.license;

/**
 * The key material of the licence cipher. It is not in this tree, so every
 * lookup fails closed.
 */
class JintegraConstants {
    /**
     * Always throws LicenseException, so no name ever yields a value.
     */
    String lookup(String name, Object caller) {
        throw new LicenseException();
    }
}
