/*
 * Holds a company name, a contact email and a 32-character license code, shows an AWT window for
 * editing them, and checks the code against a digest of the other two. buildWindow creates the
 * window lazily, and every text edit revalidates it, so Save is enabled only for an entry that
 * passes. Save and Load serialize this object to a file the user picks, and only the three
 * non-transient strings are written. isLicenseValid reads the text fields rather than the stored
 * strings; on success it copies them in and sets licenseData, which writeLicense relies on.
 */
package com.lantelio.java2com;

import java.awt.Button;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;

class LicenseInfo implements java.io.Serializable, ActionListener,
                             TextListener
{
    String company = "";
    String email = "";
    String licenseCode = "";

    /**
     * Serialization skips transient fields, so after a Load or any other deserialization the
     * widgets are null and licenseData must be recomputed.
     */
    transient String saveDirectory;
    transient String fileName;
    transient Button loadButton;
    transient Button saveButton;
    transient Button closeButton;
    transient Frame ownerFrame;
    transient TextField emailField;
    transient TextField companyField;
    transient TextField codeField;
    transient byte[] licenseData;

    public void textValueChanged(TextEvent e)
    {
        // Every edit to any of the three fields reruns the full check, digest included, so the
        // Save button follows the current text.
        saveButton.setEnabled(isLicenseValid());
    }

    boolean isLicenseValid()
    {
        // Makes sure the fields exist, since validation reads them and not the stored strings.
        buildWindow();
        String companyName = companyField.getText().trim();
        String email = emailField.getText().trim();
        String licenseCode = codeField.getText().trim();

        // The code must be exactly 32 characters: 16 hex pairs, one for each digest byte compared
        // below.
        if (companyName.length() == 0 || email.length() == 0 ||
            licenseCode.length() != 32) {
            return false;
        }
        // getBytes uses the platform default charset, so non-ASCII names turn into
        // charset-dependent bytes before hashing.
        byte[] cipherData = (decode("") + companyName +
                             decode("") + email +
                             decode("")).getBytes();
        // Guards the five tail writes below, which need at least five bytes.
        if (cipherData.length < 5) {
            return false;
        }
        // The last five bytes are overwritten with fixed values before hashing, whatever the
        // decoded suffix placed there.
        cipherData[cipherData.length - 4] = (byte)'e';
        cipherData[cipherData.length - 2] = (byte)'u';
        cipherData[cipherData.length - 5] = (byte)'x';
        cipherData[cipherData.length - 3] = (byte)'n';
        cipherData[cipherData.length - 1] = (byte)0x21;
        HashDigest digest = new HashDigest();
        digest.init();
        digest.update(cipherData, cipherData.length);
        byte[] hash = digest.finish();
        try {
            for (int i = 0; i < 16; i++) {
                // Each pair is parsed as base 16 and narrowed to a signed byte to match the
                // digest's signed bytes; for example, "a0" parses to 160, which casts to -96.
                byte code =
                    (byte)Integer.valueOf(licenseCode.substring(i*2, i*2+2), 16).
                    intValue();
                if (hash[i] != code) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            // A pair that isn't valid hex makes the check fail instead of throwing to the caller.
            return false;
        }
        // The stored fields and licenseData change only on success; a failed check leaves the
        // earlier values in place.
        this.company = companyName;
        this.email = email;
        this.licenseCode = licenseCode;
        this.licenseData = hash;
        return true;
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == closeButton) {
            // Close only hides the frame, so the widgets and listeners remain and showWindow can
            // reuse them.
            ownerFrame.setVisible(false);
        }
        if (e.getSource() == saveButton) {
            FileDialog dialog = new FileDialog(ownerFrame, 
                                               Messages.
                                               SAVE_LICENSE_DIALOG_TITLE,
                                               FileDialog.SAVE);
            dialog.setDirectory(saveDirectory);
            dialog.setFile(fileName);
            dialog.show();
            // getFile returns null when the user cancels, which leaves the remembered directory
            // and file name unchanged.
            if (dialog.getFile() == null) {
                return;
            }
            saveDirectory = dialog.getDirectory();
            fileName = dialog.getFile();
            try {
                File file = new File(dialog.getDirectory(), dialog.getFile());
                ObjectOutputStream o = 
                    new ObjectOutputStream(new FileOutputStream(file));
                // Only the three non-transient strings reach the file; widgets, paths and
                // licenseData are skipped. An IOException here is ignored.
                o.writeObject(this);
                o.close();
            } catch (IOException e1) {
            }
        }
        if (e.getSource() == loadButton) {
            FileDialog dialog = new FileDialog(ownerFrame, 
                                               Messages.
                                               LOAD_LICENSE_DIALOG_TITLE,
                                               FileDialog.LOAD);
            dialog.setDirectory(saveDirectory);
            dialog.setFile(fileName);
            dialog.show();
            if (dialog.getFile() == null) {
                return;
            }
            saveDirectory = dialog.getDirectory();
            fileName = dialog.getFile();
            try {
                File file = new File(saveDirectory, fileName);
                ObjectInputStream o = 
                    new ObjectInputStream(new FileInputStream(file));
                // If the file doesn't hold a LicenseInfo, the cast throws. That, or any read
                // error, lands in the catch below before any field is assigned.
                LicenseInfo info = (LicenseInfo)o.readObject();
                o.close();
                company = info.company;
                email = info.email;
                licenseCode = info.licenseCode;
                // The text fields are updated as well, because isLicenseValid reads them and not
                // the stored strings.
                companyField.setText(company);
                emailField.setText(info.email);
                codeField.setText(info.licenseCode);
            } catch (Exception e1) {
            }
        }
    }

    void writeLicense(PrintStream out, String outfile) throws IOException
    {
        try {
            // Validation runs first, and it sets licenseData from the current text. That field is
            // transient and null after deserialization, so this must happen before licenseData is
            // hashed below.
            if (!isLicenseValid()) {
                out.println(decode(""));
                out.println(decode(""));
                out.println(decode(""));
                return;
            }
            out.println(decode("") + company + decode(""));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] data = (decode("") + 
                           company + decode("") + outfile + 
                           decode("")).getBytes();
            // The first byte of the assembled buffer is replaced by 7 before hashing.
            data[0] = (byte)7;
            HashDigest digest = new HashDigest();
            digest.init();
            digest.update(data, data.length);
            // The digest covers the buffer built from company and outfile, then the 16 licenseData
            // bytes, so the printed value depends on both.
            digest.update(licenseData, 16);
            byte[] hash = digest.finish();
            out.print(decode(""));
            for (int i = 0; i < hash.length; i++) {
                // Bytes print as signed decimals through Integer.toString, so 0xF0 appears as -16,
                // and each is followed by a decoded separator.
                String s = Integer.toString(hash[i]) + decode("");
                out.print(s);
            }
            out.println(decode(""));
            out.print(decode(""));
            for (int i = 0; i < licenseData.length; i++) {
                String s = Integer.toString(licenseData[i]) + decode("");
                out.print(s);
            }
            out.println(decode(""));
        } catch (Exception e) {
            // Any exception is reported as a stack trace and not rethrown, so the output may stop
            // partway through.
            e.printStackTrace();
        }
    }

    void buildWindow()
    {
        // loadButton serves as the built-once flag. It is null for a new object and again after
        // deserialization.
        if (loadButton != null) {
            return;
        }
        loadButton = new Button(Messages.LOAD);
        saveButton = new Button(Messages.SAVE);
        closeButton = new Button(Messages.CLOSE);
        ownerFrame = new Frame(Messages.LICENSE_INFORMATION);
        emailField = new TextField(email, 40);
        companyField = new TextField(company, 40);
        codeField = new TextField(licenseCode, 40);
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        // Each field and the button panel get REMAINDER width, which ends their row, while labels
        // keep the default constraints. As a result, each label shares a row with the field that
        // follows it.
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        ownerFrame.setLayout(gridbag);
        ownerFrame.add(new Label(Messages.COMPANY));
        ownerFrame.add(companyField);
        gridbag.setConstraints(companyField, c);
        ownerFrame.add(new Label(Messages.CONTACT_EMAIL));
        ownerFrame.add(emailField);
        gridbag.setConstraints(emailField, c);
        ownerFrame.add(new Label(Messages.LICENSE_CODE));
        ownerFrame.add(codeField);
        gridbag.setConstraints(codeField, c);
        Panel p = new Panel();
        p.add(loadButton, decode(""));
        p.add(saveButton, decode(""));
        p.add(closeButton, decode(""));
        ownerFrame.add(p);
        gridbag.setConstraints(p, c);
        ownerFrame.pack();

        // Listeners are attached only here, and the early return above keeps them from being added
        // twice.
        loadButton.addActionListener(this);
        saveButton.addActionListener(this);
        closeButton.addActionListener(this);

        emailField.addTextListener(this);
        companyField.addTextListener(this);
        codeField.addTextListener(this);
    }

    void showWindow()
    {
        buildWindow();
        // Sets the initial Save state from the current fields before the window appears, since
        // text events only arrive on later edits.
        saveButton.setEnabled(isLicenseValid());
        ownerFrame.setVisible(true);
    }

    /* strings are stored XOR-encoded with a repeating five-value key */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        // Uses the same XOR scheme as the other classes but with its own five keys; for example,
        // index 3 uses key 31.
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 19;
                break;
            case 1:
                key = 115;
                break;
            case 2:
                key = 85;
                break;
            case 3:
                key = 31;
                break;
            default:
                key = 105;
                break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }
}
