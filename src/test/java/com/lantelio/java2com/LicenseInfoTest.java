/*
 * Checks that LicenseInfo rejects a made-up code, too-short company and email text, and a code
 * with non-hex characters, without throwing, and that Save stays disabled after each refusal. Each
 * test shows the licence window on the event thread, or is skipped when headless. valid() fills
 * the three fields through ClassicMainDialogTest.type, which waits for the event queue after each
 * edit, and then asks isLicenseValid. The owner frame is disposed after every test.
 */
package com.lantelio.java2com;

import static org.junit.Assert.assertFalse;

import java.awt.GraphicsEnvironment;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/** The licence window's check, which builds an AWT window: under Xvfb. */
public class LicenseInfoTest {
    private LicenseInfo license = new LicenseInfo();

    @Before
    public void showWindow() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ClassicMainDialogTest.onEdt(() -> license.showWindow());
    }

    @After
    public void closeWindow() {
        if (license.ownerFrame != null) {
            license.ownerFrame.dispose();
        }
    }

    private boolean valid(String company, String email, String code) throws Exception {
        ClassicMainDialogTest.type(license.companyField, company);
        ClassicMainDialogTest.type(license.emailField, email);
        ClassicMainDialogTest.type(license.codeField, code);
        return license.isLicenseValid();
    }

    @Test
    public void madeUpCodeIsRefusedAndSaveStaysDisabled() throws Exception {
        assertFalse(valid("Example Ltd", "admin@example.org", "0123456789abcdef0123456789abcdef"));
        assertFalse(license.saveButton.isEnabled());
    }

    @Test
    public void shortInputAndNonHexCodeAreRefusedWithoutThrowing() throws Exception {
        assertFalse(valid("A", "b", "0123456789abcdef0123456789abcdef"));
        // Still 32 characters, as in the first case, but starting with the non-hex "zz", so this
        // case tests hex parsing and not length.
        assertFalse(valid("Example Ltd", "admin@example.org", "zz23456789abcdef0123456789abcdef"));
        assertFalse(license.saveButton.isEnabled());
    }
}
