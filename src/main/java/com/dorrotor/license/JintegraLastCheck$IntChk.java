package com.dorrotor.license;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;

class JintegraLastCheck$IntChk implements Runnable {
	String payload;
	private final LicenseRecorder owner;

	JintegraLastCheck$IntChk(LicenseRecorder lr) {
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
