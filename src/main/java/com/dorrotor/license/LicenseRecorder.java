package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

public class LicenseRecorder implements LicenseData
{
  protected LicenseRecorder () { }
  
  protected void storeLicense (Object license) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      ObjectOutputStream oos     = new ObjectOutputStream (baos);
      oos.writeObject (license);
      JintegraHelpers.decodeString (com.dorrotor.license.Acme.Crypto.a.c (baos.toByteArray ()));

      licenseEntry le = (licenseEntry) Container.getValue (decode (""));
      
      JintegraHelpers.loadLicenseObject (this);
      String value = JintegraHelpers.lookup (decode (""));
		    
      if ((null != value) && (!value.equals(""))) {
        // run the check on a daemon thread, or inline if no thread can be started
        JintegraLastCheck$IntChk ic = new JintegraLastCheck$IntChk (this);

        ic.payload = value;
        try {
          Thread thread = new Thread (ic);
          thread.setDaemon (true);
          thread.start ();
        } catch (Throwable t) { ic.run (); }
      }
    }
    catch (Exception e) { JintegraHelpers.logError(e); }
  }
  

    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0x4F;
        k2=0xE;
        k3=0x1E;
        k4=0x45;
        k5=0x11;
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
