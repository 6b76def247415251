/*
 * Reads configuration settings from a property source and turns them into flags, integers, longs
 * and strings. The source is obtained once, during class initialization, from Manager.get using
 * the two class fields. Each accessor decodes its key and reads through getRawProperty. A flag is
 * on whenever its setting is present. The numeric readers give a fixed default when a setting is
 * absent or fails to parse, except the two separator-based readers, which let parse errors reach
 * the caller.
 */
package com.lantelio.jintegra;

class DebugSettings {
    /**
     * Passed as the first class argument to Manager.get; the initializer below loads a class by
     * name only when this field is null.
     */
    static Class sourceClass = com.lantelio.spi.PropertySource.class;
    static Class fallbackClass = com.lantelio.spi.SystemPropertySource.class;

    /**
     * Resolved once during class initialization; every accessor reads through this single
     * instance, so the manager is not consulted again.
     */
    private static com.lantelio.spi.PropertySource propertySource = (com.lantelio.spi.PropertySource) com.lantelio.spi.Manager.get(
        DebugSettings.sourceClass == null ? (DebugSettings.sourceClass = loadClass(decodeString(""))) : DebugSettings.sourceClass,
        DebugSettings.fallbackClass == null ? (DebugSettings.fallbackClass = loadClass(decodeString(""))) : DebugSettings.fallbackClass
    );

    static String getLogFileName() {
        return getRawProperty(decodeString(""));
    }

    static boolean showFreeMemory() {
        return hasProperty(decodeString(""));
    }

    static boolean useTimestampSuffix() {
        return hasProperty(decodeString(""));
    }

    static boolean isThreadContextEnabled() {
        return hasProperty(decodeString(""));
    }

    static boolean useMainThreadGroup() {
        return hasProperty(decodeString(""));
    }

    /**
     * Returns -1 when the setting is absent or is not a valid int.
     */
    static int getIntSettingF() {
        return getIntProperty(decodeString(""), -1);
    }

    static int getIntSettingG() {
        return getIntProperty(decodeString(""), -1);
    }

    /**
     * Parsed as an int and then widened, so a value outside int range makes parseInt throw and the
     * result falls back to 0.
     */
    static long getFlushThreshold() {
        return getIntProperty(decodeString(""), 0);
    }

    static int getLogLevel() {
        return getIntProperty(decodeString(""), 0);
    }

    /**
     * Falls back to 300000 when the setting is absent or unparsable; as with getFlushThreshold,
     * the value must fit in an int.
     */
    static long getIdleThreadTimeout() {
        return getIntProperty(decodeString(""), 300000);
    }

    static String getCredentials() {
        return getRawProperty(decodeString(""));
    }

    static boolean useOldUuidFormat() {
        return hasProperty(decodeString(""));
    }

    static int getMaxThreads() {
        return getIntProperty(decodeString(""), 20);
    }

    static boolean useEnumerationLookahead() {
        return hasProperty(decodeString(""));
    }

    static boolean isVerbose() {
        return hasProperty(decodeString(""));
    }

    static boolean isNetwork() {
        return hasProperty(decodeString(""));
    }

    static boolean isLimit() {
        return hasProperty(decodeString(""));
    }

    static boolean isTrackingEnabled() {
        return hasProperty(decodeString(""));
    }

    static boolean isTcpNoDelay() {
        return hasProperty(decodeString(""));
    }

    static String getLocalHostName() {
        return getRawProperty(decodeString(""));
    }

    static int getSoTimeout() {
        return getIntProperty(decodeString(""), 0);
    }

    static boolean isKeyedThreading() {
        return hasProperty(decodeString(""));
    }

    static boolean isDebugLogging() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagX() {
        return hasProperty(decodeString(""));
    }

    static String getStringY() {
        return getRawProperty(decodeString(""));
    }

    static int getIntSettingZ() {
        return getIntProperty(decodeString(""), 0);
    }

    static boolean isFlagCapA() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapB() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapC() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapD() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapE() {
        return hasProperty(decodeString(""));
    }

    static int getReleaseTimeoutMinutes() {
        return getIntProperty(decodeString(""), 6);
    }

    /**
     * Worked example: given -1 and Math.random() returning 0.5, the default becomes 1025 + 1500 =
     * 2525. A valid setting still overrides it, and any other caller value is used unchanged as
     * the default.
     */
    static int choosePort(int defaultPort) {
        // -1 means: pick a random port between 1025 and 4024
        if (defaultPort == -1) {
            defaultPort = 1025 + (int) (Math.random() * 3000);
        }
        return getIntProperty(decodeString(""), defaultPort);
    }

    /**
     * The key is a fixed prefix plus the caller's key, and the part before the first separator is
     * parsed. When the separator is missing or at position 0, the whole value is parsed. A
     * malformed value throws NumberFormatException to the caller; 0 is returned only when the
     * setting is absent.
     */
    static int getIntBeforeSeparator(String key) {
        String rawValue = getRawProperty(decodeString("") + key);
        if (rawValue != null) {
            int separator = rawValue.indexOf("");
            return Integer.parseInt(separator > 0 ? rawValue.substring(0, separator) : rawValue);
        }
        return 0;
    }

    /**
     * When no separator is found, indexOf gives -1, so substring starts at 0 and the whole value
     * is parsed. Parse errors propagate, and an absent setting gives 0.
     */
    static int getIntAfterSeparator(String key) {
        String rawValue = getRawProperty(decodeString("") + key);
        if (rawValue != null) {
            return Integer.parseInt(rawValue.substring(rawValue.indexOf("") + 1));
        }
        return 0;
    }

    /**
     * Tries a first key and then a second one, returning null only if neither is set.
     */
    static String getStringOrDefault() {
        String value = getRawProperty(decodeString(""));
        if (value != null) {
            return value;
        }
        return getRawProperty(decodeString(""));
    }

    static int getIntSettingCapH() {
        return getIntProperty(decodeString(""), 0);
    }

    static boolean isFlagCapI() {
        return hasProperty(decodeString(""));
    }

    static long getLongSettingCapJ() {
        return getLongProperty(decodeString(""), 0L);
    }

    static boolean isFlagCapK() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapL() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapM() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagCapN() {
        return hasProperty(decodeString(""));
    }

    private static String getRawProperty(String key) {
        return propertySource.getStringProperty(key);
    }

    /**
     * Catching Throwable means any failure, whether from the source or from parseInt, yields
     * defaultValue, as does an absent setting.
     */
    private static int getIntProperty(String key, int defaultValue) {
        int result;
        try {
            String rawValue = getRawProperty(key);
            result = rawValue != null ? Integer.parseInt(rawValue) : defaultValue;
        } catch (Throwable ignored) {
            result = defaultValue;
        }
        return result;
    }

    private static long getLongProperty(String key, long defaultValue) {
        long result;
        try {
            String rawValue = getRawProperty(key);
            result = rawValue != null ? Long.parseLong(rawValue) : defaultValue;
        } catch (Throwable ignored) {
            result = defaultValue;
        }
        return result;
    }

    /**
     * A flag is on when the setting exists at all, whatever its text, so a value such as false
     * still counts as true.
     */
    private static boolean hasProperty(String key) {
        return getRawProperty(key) != null;
    }

    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError so the method can be used
     * inside static field initializers, which cannot throw checked exceptions.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * XORs each character with a five-entry key picked by index modulo 5. Applying it twice
     * restores the input, and the output has the same length as the input.
     */
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        char[] keys = new char[]{1, 127, 125, 7, 90};
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int keyIndex = i % keys.length;
            int currentKey = keys[keyIndex];
            int charValue = chars[i];
            chars[i] = ((char) (charValue ^ currentKey));
        }
        return new String(chars);
    }
}
