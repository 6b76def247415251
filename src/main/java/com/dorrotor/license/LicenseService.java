package com.dorrotor.license;

/** Loads a licence and makes the licence object that checks it. */
public interface LicenseService {
    void loadLicense();

    /**
     * Neither method declares a checked exception, so failures surface only as unchecked ones.
     */
    CachedLicense createLicense();
}
