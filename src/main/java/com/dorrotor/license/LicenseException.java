package com.dorrotor.license;

/** Thrown when a licence is missing, cannot be read or does not allow the use. */
public class LicenseException extends RuntimeException {
    // always false; the branches that read it stay as they are
    static final boolean flowFlag = false;

    /**
     * Unchecked, so callers need not declare it; this form has a null message.
     */
    public LicenseException() {
    }

    public LicenseException(String message) {
        super(message);
    }
}
