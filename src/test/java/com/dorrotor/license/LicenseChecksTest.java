/*
 * Checks the licence classes from outside. doCheck runs in a forked JVM because it ends the
 * process. The other tests cover four refusals: CachedLicense refusing a check it cannot call,
 * SecureVector checking its caller, Container.put staying package-only, and the parser and manager
 * rejecting made licence files. runJava is also used by JintegraLicenseToolTest.
 */
package com.dorrotor.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LicenseChecksTest {

    // runs a class of this build in a JVM of its own and returns what it wrote on stderr
    static String runJava(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(List.of(args));
        // Stdout is discarded, and stderr is read to its end before waitFor, so the child never
        // waits on a full pipe.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        String err = new String(p.getErrorStream().readAllBytes());
        // A nonzero exit status fails the test, with the captured stderr as the message.
        assertEquals(err, 0, p.waitFor());
        // Line separators become \n, so the expected strings hold on every platform.
        return err.replace(System.lineSeparator(), "\n");
    }

    // the forked JVM of doCheckExitsWhenNoLicenceIsLoaded: exit status 3 if doCheck returns
    public static void main(String[] args) {
        new JintegraLicenseChecker().doCheck(new StringBuffer(), new StringBuffer());
        System.exit(3);
    }

    @Test
    public void doCheckExitsWhenNoLicenceIsLoaded() throws Exception {
        // Passes only if doCheck ends the JVM itself with status 0 after printing three empty
        // lines; if doCheck returned, main would exit with 3 and runJava would fail.
        assertEquals("\n\n\n", runJava(LicenseChecksTest.class.getName()));
    }

    @Test
    public void cachedLicenseRefusesUnlessVerboseAndWhenTheCheckCannotBeCalled() {
        CachedLicense cl = new CachedLicense();
        // The named method is not a check the cache can call, so check must throw LicenseException
        // whether verbose is false or true.
        cl.setTargetAndMethod(new Object(), "toString");
        for (boolean verbose : new boolean[] {false, true}) {
            try {
                cl.check(verbose, new StringBuffer(), new StringBuffer());
                fail("licence check passed");
            } catch (LicenseException expected) {
            }
        }
    }

    @Test
    public void secureVectorServesOnlyLicenseDataCallers() {
        SecureVector v = new SecureVector();
        // An anonymous LicenseData subclass passes SecureVector's caller check, and a plain Object
        // does not, so size then throws.
        LicenseData reader = new LicenseData() { };
        v.add(reader, "product");
        assertEquals("product", v.get(reader, 0));
        try {
            v.size(new Object());
            fail("read by a caller that is not LicenseData");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void containerPutIsNotVisibleOutsideItsPackage() throws Exception {
        int put = Container.class.getDeclaredMethod("put", String.class, Object.class).getModifiers();
        // Package-private means none of public, protected or private, and the loop also makes sure
        // no public method named put is visible, inherited ones included.
        assertFalse(Modifier.isPublic(put) || Modifier.isProtected(put) || Modifier.isPrivate(put));
        for (Method m : Container.class.getMethods()) {
            assertFalse(m.getName().equals("put"));
        }
        assertTrue(Modifier.isPublic(Container.class.getMethod("getValue", String.class).getModifiers()));
    }

    @Test
    public void madeLicenceFileIsRefused() {
        JintegraLicParser parser = new JintegraLicParser();
        try {
            // The products element is never closed, so loading must fail.
            parser.loadLicense("file:/made.xml", xml("<licence><id>1</id><products></licence>"));
            fail("broken licence file read");
        } catch (LicenseException expected) {
        }
        // A well-formed file loads, yet createLicense must still refuse to build a licence from
        // it.
        parser.loadLicense("file:/made.xml", xml("<licence><id>1</id><signature>made</signature>"
                + "<features><feature version=\"1\">made</feature></features></licence>"));
        try {
            new JintegraLicenseManager().createLicense();
            fail("licence made from a file with no real key");
        } catch (LicenseException expected) {
        }
    }

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
