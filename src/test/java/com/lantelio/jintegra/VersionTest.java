/*
 * Checks that Version.main prints a banner containing the build version, and that
 * Messages.translate fills indexed placeholders from its arguments.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
    @Test
    public void mainPrintsTheBannerWithTheBuildVersion() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(new String[0]);
        } finally {
            // Restoring the old stream in finally keeps later output visible even if main throws.
            System.setOut(old);
        }
        // Only the first line is checked; \R splits on any line break.
        String banner = buf.toString().split("\\R")[0];
        assertFalse(Version.getVersion().isEmpty());
        assertTrue(banner, banner.contains(Version.getVersion()));
    }

    @Test
    public void translateFillsItsArgumentsIntoThePattern() {
        assertEquals("a 1 b 2", Messages.translate("a {0} b {1}", 1, 2));
        assertEquals("x=y", Messages.translate("x={0}", "y"));
        // An Object[] given alone is taken as the whole argument list, so p fills {0} and q fills
        // {1}.
        assertEquals("[p, q]", Messages.translate("[{0}, {1}]", new Object[] {"p", "q"}));
    }
}
