package com.lantelio.jintegra;

import java.io.InputStream;
import java.util.Properties;

/** What the build stamped into this runtime: its version, a build id and the version banner. */
final class BuildInfo {
    static String buildId, version, versionBanner;

    static {
        Properties p = new Properties();
        try (InputStream in = BuildInfo.class.getResourceAsStream("build.properties")) {
            // A missing resource gives a null stream, which load rejects; that is caught too.
            p.load(in);
        } catch (Exception e) {
            // not built by Maven: the values stay empty
        }
        buildId = p.getProperty("buildId", "");
        version = p.getProperty("version", "");
        // Without a banner of its own, the banner is the version.
        versionBanner = p.getProperty("versionBanner", version);
    }

    private BuildInfo() {
    }
}
