/*
 * Loads license data from a resource with JintegraLicParser and builds CachedLicense objects bound
 * to a provider object created by reflection. createLicense reads a LicenseEntry from Container,
 * instantiates its provider with the no-argument constructor, serializes it and feeds the bytes
 * through Acme.Crypto.a.c and JintegraHelpers.decodeString. Any failure there is logged and
 * rethrown as LicenseException, and constant strings pass through a local XOR decode.
 */
package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;

class JintegraLicenseManager implements LicenseService {
    /* Constructors */

    protected JintegraLicenseManager() {
    }

    /**
     * Load the License file.
     */
    public void loadLicense() {
        String l = null;

        // extract the current resource file location
        l = JintegraHelpers.getResourceLocation();
        InputStream i = JintegraHelpers.openResourceStream();

        // A missing resource location is fatal; the stream is opened before this check.
        if (null == l) {
            throw new LicenseException(decode(""));
        } else {
            /* Load the license in */
            JintegraLicParser j = new JintegraLicParser();
            j.loadLicense(l, i);
            l = null;
        }
    }

    /** Create a new CachedLicense Object. */
    public CachedLicense createLicense() {
        CachedLicense cl = new CachedLicense();
        LicenseEntry le = (LicenseEntry) Container
                .getValue(decode(""));

        Object o = null;
        try {
            // The provider class needs an accessible no-argument constructor, and serialization
            // throws NotSerializableException unless the instance is Serializable; both cases end
            // in the LicenseException below.
            Class cls = Class.forName(le.provider);
            o = cls.newInstance();

            ByteArrayOutputStream ba = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(ba);
            os.writeObject(o);
            JintegraHelpers.decodeString(com.dorrotor.license.Acme.Crypto.a.c(ba.toByteArray()));
        } catch (Throwable t) {
            JintegraHelpers.logError(t);
            throw new LicenseException(decode(""));
        }

        // The new provider instance is paired with the entry's featureName as the cached target
        // and method.
        cl.setTargetAndMethod(o, le.featureName);

        return cl;
    }

    /**
     * Same XOR scheme as the checker's decode2 but with its own five-value key, so strings encoded
     * for one class do not decode in the other.
     */
    private static String decode(String s) {
        char[] s_ = s.toCharArray();
        int i_ = s_.length;
        for (int i = 0; i < i_; ++i) {
            s_[i] ^= (char) ((i % 5 == 0) ? 0x51 : (i % 5 == 1) ? 0x4f
                    : (i % 5 == 2) ? 0x69 : (i % 5 == 3) ? 0x57 : 0x48);
        }
        return new String(s_);
    }
}
