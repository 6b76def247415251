package com.dorrotor.license;

public class LicenseManagerFactory
{
    // Making the ctor private
    private LicenseManagerFactory() {
    }

    public static LicenseService createManager (java.lang.String name) {
        LicenseService mgr = null;

        try {
            if (name.equals (decode (""))) mgr = new JintegraLicenseManager ();
        }
        catch (Exception e) { throw new LicenseException (e.getMessage ()); }
        return mgr;
    }

    
    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0x5B;
        k2=0x7D;
        k3=0x45;
        k4=0x61;
        k5=0x6;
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
