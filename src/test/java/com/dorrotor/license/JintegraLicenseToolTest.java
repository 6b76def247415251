/*
 * Runs the licence tool's command-line entry point twice: once in this JVM with no arguments while
 * capturing stderr, and once in a forked JVM on a small jar it writes, comparing the exact stderr
 * text each time.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;

import com.lantelio.jintegra.Version;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JintegraLicenseToolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void noArgumentPrintsTheUsageLine() {
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The PrintStream flushes automatically, so everything the tool prints is in buf before it
        // is read; the finally block puts the real stderr back even if main throws.
        System.setErr(new PrintStream(buf, true));
        try {
            JintegraLicenseTool.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertEquals(System.lineSeparator(), buf.toString());
    }

    @Test
    public void listingReportsThatAMadeJarHoldsNoLicence() throws Exception {
        File jar = tmp.newFile("made.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("made.txt"));
            out.write(1);
        }
        String path = jar.getPath();
        // -D= gives the tool's (hidden, here empty) lookup setting an empty value, as the README does
        String err = LicenseChecksTest.runJava("-D=", JintegraLicenseTool.class.getName(), "", path);
        // Expected output is the version line, the jar path twice, and then an empty line.
        assertEquals(Version.getVersion() + "\n" + path + "\n" + path + "\n\n", err);
    }
}
