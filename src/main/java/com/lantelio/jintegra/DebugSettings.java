package com.lantelio.jintegra;

class DebugSettings {
    static Class sourceClass = com.lantelio.spi.PropertySource.class;
    static Class fallbackClass = com.lantelio.spi.SystemPropertySource.class;

    private static com.lantelio.spi.PropertySource propertySource = (com.lantelio.spi.PropertySource) com.lantelio.spi.Manager.get(
        DebugSettings.sourceClass == null ? (DebugSettings.sourceClass = loadClass(decodeString(""))) : DebugSettings.sourceClass,
        DebugSettings.fallbackClass == null ? (DebugSettings.fallbackClass = loadClass(decodeString(""))) : DebugSettings.fallbackClass
    );

    static String getStringA() {
        return getRawProperty(decodeString(""));
    }

    static boolean isFlagB() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagC() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagD() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagE() {
        return hasProperty(decodeString(""));
    }

    static int getIntSettingF() {
        return getIntProperty(decodeString(""), -1);
    }

    static int getIntSettingG() {
        return getIntProperty(decodeString(""), -1);
    }

    static long getLongSettingH() {
        return getIntProperty(decodeString(""), 0);
    }

    static int getIntSettingI() {
        return getIntProperty(decodeString(""), 0);
    }

    static long getLongSettingJ() {
        return getIntProperty(decodeString(""), 300000);
    }

    static String getStringK() {
        return getRawProperty(decodeString(""));
    }

    static boolean isFlagL() {
        return hasProperty(decodeString(""));
    }

    static int getIntSettingM() {
        return getIntProperty(decodeString(""), 20);
    }

    static boolean isFlagN() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagO() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagP() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagQ() {
        return hasProperty(decodeString(""));
    }

    static boolean isTrackingEnabled() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagS() {
        return hasProperty(decodeString(""));
    }

    static String getStringT() {
        return getRawProperty(decodeString(""));
    }

    static int getIntSettingU() {
        return getIntProperty(decodeString(""), 0);
    }

    static boolean isFlagV() {
        return hasProperty(decodeString(""));
    }

    static boolean isFlagW() {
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

    static int getIntSettingCapF() {
        return getIntProperty(decodeString(""), 6);
    }

    static int choosePort(int defaultPort) {
        // -1 means: pick a random port between 1025 and 4024
        if (defaultPort == -1) {
            defaultPort = 1025 + (int) (Math.random() * 3000);
        }
        return getIntProperty(decodeString(""), defaultPort);
    }

    static int getIntBeforeSeparator(String key) {
        String rawValue = getRawProperty(decodeString("") + key);
        if (rawValue != null) {
            int separator = rawValue.indexOf("");
            return Integer.parseInt(separator > 0 ? rawValue.substring(0, separator) : rawValue);
        }
        return 0;
    }

    static int getIntAfterSeparator(String key) {
        String rawValue = getRawProperty(decodeString("") + key);
        if (rawValue != null) {
            return Integer.parseInt(rawValue.substring(rawValue.indexOf("") + 1));
        }
        return 0;
    }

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

    private static boolean hasProperty(String key) {
        return getRawProperty(key) != null;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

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

    // The settings under the names their callers use.
    static String getLogFileName() {
        return getStringA();
    }

    static String getCredentials() {
        return getStringK();
    }

    static String getLocalHostName() {
        return getStringT();
    }

    static int getLogLevel() {
        return getIntSettingI();
    }

    static int getSoTimeout() {
        return getIntSettingU();
    }

    static int getMaxThreads() {
        return getIntSettingM();
    }

    static int getReleaseTimeoutMinutes() {
        return getIntSettingCapF();
    }

    static long getFlushThreshold() {
        return getLongSettingH();
    }

    static long getIdleThreadTimeout() {
        return getLongSettingJ();
    }

    static boolean showFreeMemory() {
        return isFlagB();
    }

    static boolean useTimestampSuffix() {
        return isFlagC();
    }

    static boolean isThreadContextEnabled() {
        return isFlagD();
    }

    static boolean useMainThreadGroup() {
        return isFlagE();
    }

    static boolean useOldUuidFormat() {
        return isFlagL();
    }

    static boolean useEnumerationLookahead() {
        return isFlagN();
    }

    static boolean isVerbose() {
        return isFlagO();
    }

    static boolean isNetwork() {
        return isFlagP();
    }

    static boolean isLimit() {
        return isFlagQ();
    }

    static boolean isTcpNoDelay() {
        return isFlagS();
    }

    static boolean isKeyedThreading() {
        return isFlagV();
    }

    static boolean isDebugLogging() {
        return isFlagW();
    }
}
