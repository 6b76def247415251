package com.dorrotor.license;

/** The feature read from the licence: the class and method that check it, and its version. */
class LicenseEntry {
    /**
     * All three fields stay null until the licence reader sets them.
     */
    String provider;
    String featureName;
    String version;
}
