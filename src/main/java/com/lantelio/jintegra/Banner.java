package com.lantelio.jintegra;

/** Prints the runtime's version banner on standard error. */
public final class Banner {
    private Banner() {
    }

    public static void printBanner() {
        // Falls back to the version when build.properties names no banner.
        System.err.println(BuildInfo.versionBanner);
    }
}
