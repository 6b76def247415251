package com.lantelio.jintegra;

/**
 * The version of the runtime that generated classes are made with.
 */
final class VersionInfo {
    /**
     * Taken from BuildInfo when this class is first loaded; the field is not final.
     */
    static String CONFIG_VERSION = BuildInfo.version;
}
