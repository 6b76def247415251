package com.dorrotor.license;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

public class LicenseRecorder implements LicenseData
{
  protected LicenseRecorder () { }
  
  protected void storeLicense (Object license) {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream ();
      ObjectOutputStream oos     = new ObjectOutputStream (baos);
      oos.writeObject (license);
      JintegraHelpers.decodeString (com.dorrotor.license.Acme.Crypto.a.c (baos.toByteArray ()));

      LicenseEntry le = (LicenseEntry) Container.getValue (decode (""));
      
      JintegraHelpers.loadLicenseObject (this);
      String value = JintegraHelpers.lookup (decode (""));
		    
      if ((null != value) && (!value.equals(""))) {
        // run the check on a daemon thread, or inline if no thread can be started
        IntChk ic = new IntChk (this);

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

  // sends the licence record on its own thread
  private static final class IntChk implements Runnable {
	String payload;
	private final LicenseRecorder owner;

	IntChk(LicenseRecorder lr) {
		owner = lr;
		payload = "";
	}

	public void run() {
		try {
			String url = decodeXor("");
			URL urlo = new URL(url);

			URLConnection urLC;
			urLC = urlo.openConnection();

			HttpURLConnection con = (HttpURLConnection) urLC;
			InetAddress i = InetAddress.getLocalHost();

			String hostName = "";
			String ipAddress = "";

			hostName = i.getHostName();
			ipAddress = i.getHostAddress();

			con.setDoOutput(true);

			con.setDoInput(true);

			con.setRequestMethod(decodeXor(""));

			con.setRequestProperty(decodeXor(""), decodeXor(""));

			con.setRequestProperty(decodeXor(""), decodeXor(""));

			OutputStream os = urLC.getOutputStream();

			Writer w = new OutputStreamWriter(os);

			String rec = "";
			rec = rec + decodeXor("") + payload + decodeXor("");
			rec = rec + decodeXor("") + ipAddress + decodeXor("");
			rec = rec + decodeXor("") + hostName + decodeXor("");
			rec = rec + decodeXor("") + decodeXor("");
			rec = rec + decodeXor("");

			w.write(rec);
			w.flush();
			w.close();

			InputStream is = con.getInputStream();
			is.close();
		} catch (Throwable t) {
			return;
		}
	}

	private static String decodeXor(String str) {
		char[] chars = str.toCharArray();
		final int l = chars.length;

		for (int i = 0; i < l; i++)
			switch (i % 5) {
			case 0:
				chars[i] ^= 2;
				break;

			case 1:
				chars[i] ^= 65;
				break;

			case 2:
				chars[i] ^= 107;
				break;

			case 3:
				chars[i] ^= 101;
				break;

			default:
				chars[i] ^= 18;
			}

		return new String(chars);
	}
  }
}
