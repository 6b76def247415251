package com.dorrotor.license;

/** The fields of one product's licence. */
class JintegraLicenseStruct {
    /**
     * Text fields start as empty strings, not null; limit starts at 0.
     */
    String licenseType = "";
    String creationDate = "";
    String validity = "";
    int limit;
}
