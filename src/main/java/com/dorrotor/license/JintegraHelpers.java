/*
 * Static helpers for a license check: they read system properties, search delimiter-separated path
 * lists for a named file by trying to open it, find a resource through a lazily loaded class, and
 * deserialize a license object into Container once. Every key, message and file name they use
 * comes from a decodeXor call. The static initializer sets pathDelimiters and fileSeparator, which
 * the path searches and stripSuffix depend on, and debugEnabled, which gates logError. A namespace
 * passed to register goes into both registry and Container.
 */
package com.dorrotor.license;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.StringTokenizer;

class JintegraHelpers {
    /**
     * Input to every decodeXor call here, so each decoded key, message and file name is derived
     * from it.
     */
    private static final String placeholder = "";
    protected static final String emptyValue = "";
    protected static final String emptyPrefix = "";
    protected static final String emptySuffix = "";
    /**
     * Filled from a system property by the static initializer and used as the StringTokenizer
     * delimiter set when splitting search paths.
     */
    protected static String pathDelimiters = "";
    /**
     * Filled from a system property; it joins directory and file name and is the cut point that
     * stripSuffix looks for.
     */
    protected static String fileSeparator = "";
    /**
     * Read by loadLicenseObject while pendingLoad is true; a null array makes the
     * ByteArrayInputStream constructor throw, and that error is swallowed there.
     */
    protected static byte[] serializedData = null;
    /**
     * Cleared only after a successful deserialize and Container.put, so a failed attempt is tried
     * again on the next call.
     */
    private static boolean pendingLoad = true;
    private static boolean debugEnabled = false;
    /**
     * Hashtable rejects null keys and values, so register(null) throws NullPointerException before
     * Container is touched.
     */
    private static Hashtable registry = new Hashtable();
    /**
     * Resolved on first use by loadClass and cached; a repeated first load yields the same Class.
     */
    static Class helperClass;
    static Class licenseClass;

    static {
        // The catch keeps class initialization from failing if a property read throws, leaving the
        // remaining fields at their defaults.
        try {
            String value = System.getProperty(decodeXor(placeholder));

            // Debug output is enabled only when the property equals one specific decoded value,
            // not merely when it is present.
            if ((value != null) && (value.equals(decodeXor(placeholder)))) {
                debugEnabled = true;
            }

            pathDelimiters = System.getProperty(decodeXor(placeholder));
            fileSeparator = System.getProperty(decodeXor(placeholder));
        } catch (Throwable t) {
        }
    }

    protected static void register(String namespace) {
        registry.put(decodeXor(placeholder), namespace);
        Container.put(decodeXor(placeholder), namespace);
    }

    protected static String lookup(String key) {
        return (String) registry.get(key);
    }

    protected static void doCheck(boolean valid) {
        if (!valid) {
            throw new RuntimeException(decodeXor(placeholder));
        }
    }

    /**
     * Same as the one-argument form, but the caller text is appended to the message.
     */
    protected static void doCheck(boolean valid, String caller) {
        if (!valid) {
            throw new RuntimeException(decodeXor(placeholder) + caller);
        }
    }

    /**
     * Cuts at the first space, then at a decoded marker, then parses; "12 abc" becomes "12" and
     * returns 12, while a leading space (indexOf returns 0, so nothing is cut) or any unparseable
     * text returns 0.
     */
    protected static int parseLeadingInt(String num) {
        int n = 0;
        String parsedString = "";

        if (num.indexOf(" ") > 0) {
            num = num.substring(0, num.indexOf(" "));
        }

        boolean done = false;

        // The body sets done to true, so it runs exactly once.
        while (!done) {
            if (num.indexOf(decodeXor(placeholder)) > 0) {
                num = num.substring(0, num.indexOf(decodeXor(placeholder)));
            }

            done = true;
        }

        StringTokenizer t = new StringTokenizer(num, "");
        int cnt = 0;

        // Joins at most the first two tokens before parsing.
        while (cnt <= 1 && t.hasMoreTokens()) {
            String t2 = t.nextToken();
            parsedString = parsedString + t2;
            cnt++;
        }

        try {
            n = new Integer(parsedString).intValue();
        } catch (NumberFormatException nfe) {
            return n;
        }

        return n;
    }

    /**
     * Returns null when the property is unset, empty, or its read throws; otherwise the first
     * matching entry found by findJarPath.
     */
    protected static String findLicensePath() {
        String results = null;
        String propVal = null;

        try {
            propVal = System.getProperty(decodeXor(placeholder));

            if ((null != propVal) && (!propVal.equals(""))) {
                results = findJarPath(propVal);
            } else {
                results = null;
            }
        } catch (Exception e) {
            results = null;
        }

        return results;
    }

    /**
     * A missing resource makes getResource return null and toString throw NullPointerException,
     * unlike openResourceStream, which returns null.
     */
    protected static String getResourceLocation() {
        Class cl = helperClass;

        if (helperClass == null) {
            helperClass = loadClass(decodeXor(placeholder));
            cl = helperClass;
        }

        return cl.getResource(decodeXor(placeholder)).toString();
    }

    protected static InputStream openResourceStream() {
        Class cl = helperClass;

        if (helperClass == null) {
            helperClass = loadClass(decodeXor(placeholder));
            cl = helperClass;
        }

        InputStream is = null;

        try {
            is = cl.getResource(decodeXor(placeholder)).openStream();
        } catch (Exception e) {
            is = null;
        }

        return is;
    }

    /**
     * Probes each path entry by opening and closing a FileInputStream; with ":" as delimiter,
     * "a:b" tries a then b. The first that opens is returned, and null once the entries run out.
     */
    protected static String findJarPath(String propVal) {
        StringTokenizer t = new StringTokenizer(propVal, pathDelimiters);
        boolean done = false;

        while (done != true) {
            if (t.hasMoreTokens() == false) {
                return null;
            }

            String next = stripSuffix(t.nextToken());

            String results = next + fileSeparator + decodeXor(placeholder);

            try {
                new FileInputStream(results).close();

                return new String("" + results);
            } catch (Exception e) {
                done = false;
            }
        }

        return null;
    }

    /**
     * Returns the directory, not the file path: first the directory from one property if the file
     * exists there, else the first list entry that holds it.
     */
    protected static String findLibraryDir(String name) {
        String path = null;
        path = System.getProperties().getProperty(decodeXor(placeholder));

        File file = new File(path + fileSeparator + name);

        if (file.exists()) {
            return path;
        }

        path = System.getProperties().getProperty(decodeXor(placeholder));

        // A null list property makes this constructor throw NullPointerException; findLibraryFile
        // avoids that by tokenizing fn instead.
        StringTokenizer t = new StringTokenizer(path, pathDelimiters);

        boolean done = false;

        while (done != true) {
            if (t.hasMoreTokens() == false) {
                return null;
            }

            String next = stripSuffix(t.nextToken());
            String results = next + fileSeparator + name;

            try {
                new FileInputStream(results).close();

                return next;
            } catch (Exception e) {
                done = false;
            }
        }

        return null;
    }

    /**
     * Like findLibraryDir but returns the full file path, and falls back to tokenizing fn when the
     * list property is null.
     */
    protected static String findLibraryFile(String name) {
        String path = null;
        String fn = System.getProperties().getProperty(decodeXor(placeholder)) + fileSeparator + name;

        File file = new File(fn);

        if (file.exists()) {
            return fn;
        }

        path = System.getProperties().getProperty(decodeXor(placeholder));

        StringTokenizer t = new StringTokenizer(path == null ? fn : path, pathDelimiters);
        boolean done = false;

        while (done != true) {
            if (t.hasMoreTokens() == false) {
                return null;
            }

            String next = stripSuffix(t.nextToken());
            String results = next + fileSeparator + name;

            try {
                new FileInputStream(results).close();

                return results;
            } catch (Exception e) {
                done = false;
            }
        }

        return null;
    }

    // Drops a 4-character suffix and then the last path element, if a separator is found.
    private static String stripSuffix(String str) {
        String tmpStr = str;

        if (tmpStr.length() <= 4) {
            return str;
        }

        tmpStr = str.substring(str.length() - 4, str.length());

        if (tmpStr.equals(decodeXor(placeholder))) {
            tmpStr = str.substring(0, str.length() - 4);

            int i;

            for (i = tmpStr.length() - 1; i > 1; i--) {
                String t3 = "" + tmpStr.charAt(i);

                if (t3.equals(fileSeparator)) {
                    tmpStr = tmpStr.substring(0, i);

                    return tmpStr;
                }
            }

            return tmpStr;
        }

        return str;
    }

    /**
     * One update followed by toString; the Decoder does all the work.
     */
    protected static String decodeString(String str) {
        com.dorrotor.license.Acme.Crypto.Decoder decoder = new com.dorrotor.license.Acme.Crypto.DefaultDecoder();
        decoder.update(str);

        String out = decoder.toString();

        return out;
    }

    /**
     * licobj is only type-checked. Any Throwable except NoClassDefFoundError is swallowed and
     * pendingLoad stays true, so a later call retries.
     */
    protected static void loadLicenseObject(Object licobj) {
        if (!(licobj instanceof LicenseData)) {
            throw new LicenseException(decodeXor(placeholder));
        }

        try {
            if (pendingLoad) {
                ByteArrayInputStream bis = new ByteArrayInputStream(serializedData);

                ObjectInputStream ois = new ObjectInputStream(bis);
                Object fgir = ois.readObject();

                Class cl = licenseClass;

                if (licenseClass == null) {
                    licenseClass = loadClass(decodeXor(placeholder));
                    cl = licenseClass;
                }

                Container.put(cl.getName(), fgir);
                // Cleared before close, so a failing close does not cause a second load.
                pendingLoad = false;

                ois.close();
            }
        } catch (Throwable t) {
            if (t instanceof NoClassDefFoundError) {
                throw new LicenseException();
            }
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, which
     * loadLicenseObject then maps to LicenseException.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * XORs each char with a key that repeats every five positions, so applying it twice restores
     * the input and the length never changes; 'A' (65) at position 0 becomes 65 ^ 23 = 86, 'V'.
     */
    private static String decodeXor(String str) {
        char[] chars = str.toCharArray();
        final int l = chars.length;

        for (int i = 0; i < l; i++)
            switch (i % 5) {
            case 0:
                chars[i] ^= 23;
                break;

            case 1:
                chars[i] ^= 125;
                break;

            case 2:
                chars[i] ^= 127;
                break;

            case 3:
                chars[i] ^= 100;
                break;

            default:
                chars[i] ^= 1;
            }

        return new String(chars);
    }

    /**
     * Prints nothing unless debugEnabled; otherwise writes two decoded lines to System.err around
     * the message and stack trace.
     */
    protected static void logError(Throwable t) {
        if (!debugEnabled) {
            return;
        }

        System.err.println(decodeXor(placeholder));
        System.err.println(t.getMessage());
        t.printStackTrace();
        System.err.println(decodeXor(placeholder));
    }
}
