package com.dorrotor.license;

import java.util.Hashtable;

/** The process-wide licence state, filled while the licence is read. */
public class Container {
    /**
     * Shared by every caller in the process; Hashtable synchronizes each single get and put.
     */
    private static Hashtable values = new Hashtable();

    private Container() {
    }

    /**
     * Returns null for a key that was never put.
     */
    public static Object getValue(String key) {
        return values.get(key);
    }

    // package-private: nothing outside the licence package may set a value
    static void put(String key, Object value) {
        values.put(key, value);
    }
}
