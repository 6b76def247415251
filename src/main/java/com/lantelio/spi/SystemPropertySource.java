package com.lantelio.spi;

/** The default {@link PropertySource}: the JVM's system properties. */
public class SystemPropertySource implements PropertySource {
    public String getStringProperty(String key) {
        // Reads the live properties on each call; an unset key gives null.
        return System.getProperties().getProperty(key);
    }
}
