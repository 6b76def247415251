package com.dorrotor.license;

import com.lantelio.spi.License;

import java.util.Hashtable;

public class LicenseFactory 
{
  // Attributes
  protected static Hashtable cache = new Hashtable ();
  
  protected static final String licensedPackagePrefix = "";

  protected static final String alternatePackagePrefix = "";
    
  // Public API
  
  public static License getLicense (Class referenceClass) {

    try { return findLicense (referenceClass); }
    catch (Throwable t) { 
      JintegraHelpers.logError (t);
      if (t instanceof LicenseException) throw new LicenseException (t.getMessage ());
      throw new LicenseException (decode (""));
    }
  }
  
  // Private
  private static License findLicense (Class referenceClass) {
    synchronized (cache) {
      String cn = referenceClass.getName ();
      int ind = cn.lastIndexOf ("");
      String pp = cn.substring (0, ind);
      CachedLicense result = (CachedLicense) cache.get (pp);

      if (null == result) {
        try {
          // other packages get no license
          if (!pp.equals (decode ("")) && !pp.equals (decode (""))) return null;
          LicenseService manager = LicenseManagerFactory.createManager (decode (""));
          manager.loadLicense ();
          result = manager.createLicense ();
          cache.put (pp, result);
        }
        catch (Throwable t) {
          JintegraHelpers.logError (t);
          if (t instanceof LicenseException) throw new LicenseException (t.getMessage ());
          throw new LicenseException (decode (""));
        }
      }

      return result;
    }
  }

    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0xB;
        k2=0x4C;
        k3=0x62;
        k4=0x1B;
        k5=0x61;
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
