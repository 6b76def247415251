package com.dorrotor.license;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;

class JintegraProductSpecificLicenseImpl {
    protected String productName = "";
    protected String productVersion = "";
    protected String licenseKey = "";
    protected String serialNumber = "";
    protected JintegraLicenseStruct licenseStruct = new JintegraLicenseStruct();
    protected String supportLevel = "";
    protected String vendorName = "";

    protected String licenseData = "";
    protected int copyCount = 0;

    protected int expiryDays = 0;

    protected JintegraProductSpecificLicenseImpl() {
    }

    protected void parseLicense (String encodedLicense) {
        licenseData = encodedLicense;

        StringTokenizer st = new StringTokenizer (licenseData, "");

        boolean endOfStream = false;
        int index = 1;
        while (!endOfStream) {
            if (!st.hasMoreTokens()) {
                endOfStream = true;
                continue;
            }

            String tok = st.nextToken ();
            switch (index) {
            case 1:
                if (!tok.equals (JintegraHelpers.decodeString (productName + "" + productVersion))) {
                    throw new LicenseException (decode (""));
                }
                break;

            case 2:
                // license type; a token starting with 'T' carries the type first and the copy count second
                int index_in_the_token = 1;
                char ch = tok.charAt (0);
                if (ch == 'T') {
                    StringTokenizer stt = new StringTokenizer (tok, "");

                    boolean end = false;
                    while (!end) {
                        if (!stt.hasMoreTokens()) {
                            end = true;
                            continue;
                        }
                        String sp = stt.nextToken();

                        if (index_in_the_token == 1) tok = sp;

                       if (index_in_the_token == 2) {
                           try { copyCount = (new Integer (sp)).intValue(); }
                           catch (Exception e) {}

                       }


                        index_in_the_token++;
                    }
                }



                licenseStruct.licenseType = tok;

                boolean lb = tok.equalsIgnoreCase (decode (""));
                if (lb) {
                    Container.put (decode (""), new Object ());
                }

                break;

            // 3: creation date, either in milliseconds or as a long US date
            case 3:
                licenseStruct.creationDate = tok;
                try { Long.parseLong (tok); }
                catch (NumberFormatException nfe) {
                    try {
                        Date parsedDate = DateFormat.getDateInstance (DateFormat.LONG, Locale.US).parse (tok);
                        licenseStruct.creationDate = parsedDate.getTime() + "";
                    }
                    catch (Exception exc) {}
                }
                break;

            // 4: validity period
            case 4:
                licenseStruct.validity = tok;
                expiryDays = JintegraHelpers.parseLeadingInt (licenseStruct.validity);
                break;

            // 5: usage limit; invalid input is ignored
            case 5:
                if( licenseStruct.licenseType.equalsIgnoreCase(decode("")) ||
                    licenseStruct.licenseType.equalsIgnoreCase(decode("")) )
                {
                    Container.put (decode (""), new Object ());
                    Container.put (decode (""), new Integer (Integer.MAX_VALUE));
                    Container.put (decode (""), new Object ());

                    licenseStruct.limit = Integer.MAX_VALUE;
                }
                else {
                    try {
                        if (tok.equalsIgnoreCase ("")) {
                            Container.put (decode (""), new Object ());
                            Container.put (decode (""), new Integer (Integer.MAX_VALUE));
                        }
                        else {
                            int count = new Integer (tok).intValue ();

                            if( count < 1000 ) count = 1000;
                            licenseStruct.limit = count;

                            Container.put (decode (""), new Integer (count));
                        }
                    }
                    catch (Exception e) { }
                }

            default:
                break;
            }

            ++index;
            tok = null;
        }
    }

    public String toString () {
        Date exp = new Date (Long.parseLong (licenseStruct.creationDate));

        String result = "" + decode ("") + productName;
        result += decode ("") + productVersion;
        result += decode ("");
        result += DateFormat.getDateInstance (DateFormat.LONG).format (exp) ;
        result += decode ("") + licenseStruct.licenseType;

        if (copyCount > 0) {
            result += decode ("");
            result += copyCount;
        }

        result += decode ("");
        result += licenseStruct.validity;

        if (licenseStruct.licenseType.equals (decode (""))) {
            result += decode ("") + licenseStruct.limit + decode ("");
        }

        return result;
    }

    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0x2D;
        k2=0x72;
        k3=0x23;
        k4=0x12;
        k5=0x4B;
        while (i < len) {
            x[i] = (char) (x[i] ^ k1);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k2);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k3);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k4);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k5);
            i++;
        }
        return new String(x);
    }


}
