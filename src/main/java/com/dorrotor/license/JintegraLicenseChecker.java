/*
 * Decides whether the product may run by reading license entries held in Container and applying
 * version, environment, type and expiry checks to them. doCheck is the entry point: it reads the
 * entry vector and appends each entry's text to d2, then tries a primary entry chosen by support
 * level, and otherwise falls back to findValidLicense. Every rejection is a LicenseException,
 * except a failure while reading the vector, which prints to stderr and exits. On success the
 * license is passed to LicenseRecorder, and some paths start a daemon thread that ends the JVM
 * after two hours. Constant strings go through decode2 before use.
 */
package com.dorrotor.license;

import com.lantelio.jintegra.Banner;
import com.lantelio.jintegra.Version;

import java.io.Serializable;

class JintegraLicenseChecker extends LicenseChecker implements LicenseData,
        Serializable, Runnable {

    /*
     * Static field that is used to track whether a status message has been
     * displayed yet
     */

    private static boolean bannerShown = true;

    /*
     * Constructors
     */

    protected JintegraLicenseChecker() {
    }

    /*
     * Public protected methods
     */

    /** Does the overall check to see if the license is valid. */
    public boolean doCheck(StringBuffer d1, StringBuffer d2) {
        // If Container has no vector, v stays null and v.size throws inside the try, which lands
        // in the catch below.
        SecureVector v = null;

        /* Create a new license manager */
        try {
            new JintegraLicenseManager();
            v = (SecureVector) Container
                    .getValue(decode2(""));
            for (int i = 0; i < v.size(this); i++) {
                JintegraProductSpecificLicenseImpl dd = (JintegraProductSpecificLicenseImpl) v
                        .get(this, i);
                d2.append(dd.toString());
            }
        } catch (Exception e) {
            // Any exception while reading or casting the entries prints three lines and exits with
            // status 0, so a caller sees a normal exit code.
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.exit(0);
        }

        // Primary path: an entry whose support level matches a fixed value takes priority over the
        // generic search further down.
        JintegraProductSpecificLicenseImpl psl = findPrimaryLicense();

        if (null != psl) {
            checkVersion(psl);
            checkEnvironment(psl);
            // z is reused as a scratch flag for each successive test.
            boolean z = psl.licenseStruct.licenseType
                    .equals(decode2(""));
            if (z) {
                // For the timed license type, an unexpired primary prints the day-count notice,
                // records the license and starts the two-hour limit before returning.
                z = isExpired(psl.licenseStruct.creationDate, psl.copyCount);
                if (!z) {
                    showExpiryNotice(psl);
                    submitLicense();
                    startTimeoutThread();
                    return true;
                }

                /* the primary license has expired, so look for another one */
                JintegraProductSpecificLicenseImpl next = findValidLicense();
                if (null == next)
                    throw new LicenseException(decode2(""));

                // The fallback entry must not carry the rejected support level and, if it is of
                // the timed type, must not be expired; this branch returns without calling
                // submitLicense.
                z = next.supportLevel.equals(decode2(""));
                if (z)
                    throw new LicenseException(decode2(""));

                z = next.licenseStruct.licenseType.equals(decode2(""));
                if (z) {
                    z = isExpired(next.licenseStruct.creationDate, next.copyCount);
                    if (z)
                        throw new LicenseException(decode2(""));
                    showExpiryNotice(next);
                    startTimeoutThread();
                    return true;
                }
            }

            // A second type value prints the plain notice instead of the expiry notice; either way
            // the primary license is recorded.
            z = psl.licenseStruct.licenseType.equals(decode2(""));
            if (z) {
                showNotice(psl);
            }

            /* submit license copy */
            submitLicense();
            return true;
        }

        // Reached only when no entry has the primary support level.
        psl = findValidLicense();

        /* If we still could not find a license, then fail */
        if (null == psl)
            throw new LicenseException(decode2(""));

        checkVersion(psl);

        boolean z = psl.supportLevel
                .equals(decode2(""));
        if (z) {
            throw new LicenseException(decode2(""));
        }

        z = psl.licenseStruct.licenseType
                .equals(decode2(""));
        if (z) {
            z = isExpired(psl.licenseStruct.creationDate, psl.copyCount);
            if (z) {
                throw new LicenseException(decode2(""));
            }
            showExpiryNotice(psl);
        }

        /* submit license copy */
        submitLicense();
        return true;
    }

    /*
     * Protected private methods
     */

    /** Finds the first license whose support level matches. */
    private JintegraProductSpecificLicenseImpl findPrimaryLicense() {
        SecureVector v = (SecureVector) Container
                .getValue(decode2(""));

        for (int i = 0; i < v.size(this); i++) {
            JintegraProductSpecificLicenseImpl psl = (JintegraProductSpecificLicenseImpl) v
                    .get(this, i);
            boolean z = psl.supportLevel
                    .equals(decode2(""));
            if (z) {
                return psl;
            }
        }
        return null;
    }

    /** Checks the license against the running version. */
    private void checkVersion(JintegraProductSpecificLicenseImpl psl) {
        // Example: if the leading integer of the version string is 5, an entry with expiryDays 4
        // is rejected, while 5 or more passes.
        int i = JintegraHelpers.parseLeadingInt(Version.getVersion());

        if (psl.expiryDays < i) {
            String t = decode2("") + psl.productName
                    + decode2("")
                    + Version.getVersion()
                    + decode2("")
                    + decode2("");
            throw new LicenseException(t);
        }
    }

    /** Rejects environments in which certain classes are present. */
    private void checkEnvironment(JintegraProductSpecificLicenseImpl psl) {
        // Unlike the other type tests this one ignores case; for that type each of the three class
        // probes runs and the first one found aborts the check.
        boolean z = psl.licenseStruct.licenseType.equalsIgnoreCase(decode2(""));
        if (z) {
            if (hasFirstBlockedClass())
                throw new LicenseException(decode2(""));

            if (hasSecondBlockedClass())
                throw new LicenseException(decode2(""));

            if (hasThirdBlockedClass())
                throw new LicenseException(decode2(""));
        }
    }

    /** Checks whether the first blocked class can be found. */
    private boolean hasFirstBlockedClass() {
        Class cls = null;

        try {
            // Passing false loads the class without running its static initializers, so the probe
            // only tests presence; only ClassNotFoundException maps to false, and other loading
            // errors propagate.
            cls = Class.forName(decode2(""), false, ClassLoader
                    .getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /** Checks whether the second blocked class can be found. */
    private boolean hasSecondBlockedClass() {
        Class cls = null;

        try {
            cls = Class.forName(decode2(""), false, ClassLoader
                    .getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /** Checks whether the third blocked class can be found. */
    private boolean hasThirdBlockedClass() {
        Class cls = null;

        try {
            cls = Class.forName(decode2(""), false, ClassLoader
                    .getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }

        return true;
    }

    /** Finds the first license whose type matches. */
    private JintegraProductSpecificLicenseImpl findDefaultLicense() {
        SecureVector v = (SecureVector) Container
                .getValue(decode2(""));

        for (int i = 0; i < v.size(this); i++) {
            JintegraProductSpecificLicenseImpl psl = (JintegraProductSpecificLicenseImpl) v
                    .get(this, i);
            boolean z = psl.licenseStruct.licenseType.equals(decode2(""));
            if (z)
                return psl;
        }
        return null;
    }

    /** Get the next license. */
    private JintegraProductSpecificLicenseImpl findValidLicense() {
        // Accepts only entries whose support level equals one of two values, takes each one's
        // vendorName, and returns the first whose name containsLine accepts, or null if none does.
        captureStackTrace();

        SecureVector v = (SecureVector) Container
                .getValue(decode2(""));

        for (int i = 0; i < v.size(this); i++) {
            JintegraProductSpecificLicenseImpl psl = (JintegraProductSpecificLicenseImpl) v
                    .get(this, i);
            String s = psl.supportLevel;
            boolean z = s.equals(decode2(""));
            if (z) {
                s = psl.vendorName;
            } else {
                z = s.equals(decode2(""));
                if (z)
                    s = psl.vendorName;
                else
                    continue;
            }

            if (containsLine(s))
                return psl;
        }
        return null;
    }

    /** Prints the license notice once. */
    private void showNotice(JintegraProductSpecificLicenseImpl psl) {
        if (bannerShown) {
            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));

            bannerShown = false;
        }
    }

    /** Prints the notice with the day count once. */
    private void showExpiryNotice(JintegraProductSpecificLicenseImpl psl) {
        if (bannerShown) {
            // The day count is computed only when the banner is actually printed.
            int i = daysSince(psl.licenseStruct.creationDate);

            System.err.println("\n");
            Banner.printBanner();
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2("")
                    + i + decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));

            bannerShown = false;
        }
    }

    /** Start the thread that will limit the execution of this package. */
    private void startTimeoutThread() {
        try {
            Thread t = new Thread(this);
            // Daemon status keeps this thread from holding the JVM open on its own; any failure to
            // start is swallowed, leaving the process running with no time limit.
            t.setDaemon(true);
            t.start();
        } catch (Throwable t) {
            // swallow any possible errors.
        }
    }

    /**
     * Hands this checker to a fresh LicenseRecorder; called on every successful path except the
     * fallback from an expired primary license.
     */
    private void submitLicense() {
        LicenseRecorder r = new LicenseRecorder();
        r.storeLicense(this);
    }

    /* Run method for the thread that ends the process after two hours */
    public void run() {
        // 3,600,000 ms per hour times 2 gives 7,200,000 ms, two hours.
        int i = 3600000 * 2;

        try {
            // An interrupt during the sleep is caught below, so the thread ends without printing
            // or exiting.
            Thread.sleep(i);
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.err.println(decode2(""));
            System.exit(0);
        } catch (Exception e) {
        }
    }

    /**
     * XORs each char with a five-value key chosen by index mod 5 (index 6 uses 0x11); XOR is its
     * own inverse, so the same function both encodes and decodes, and an empty input returns an
     * empty string.
     */
    private static String decode2(String s) {
        char[] s_ = s.toCharArray();
        int i_ = s_.length;
        for (int i = 0; i < i_; ++i) {
            s_[i] ^= (char) ((i % 5 == 0) ? 0x79 : (i % 5 == 1) ? 0x11
                    : (i % 5 == 2) ? 0x45 : (i % 5 == 3) ? 0x25 : 0x60);
        }
        return new String(s_);
    }
}
