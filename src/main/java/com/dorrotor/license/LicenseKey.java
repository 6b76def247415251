/*
 * Builds and reads 13-byte license records. generate packs a seven-character product code, a
 * random 13-bit serial and a start time in minutes into bytes 0 to 8. It appends four check bytes
 * that an i computes over those nine, transforms all 13 bytes with an f keyed by the secret, and
 * encodes the result as 21 characters. The constructor runs the reverse path: isValid decodes the
 * text, inverts the transform and compares the check bytes, and only then does load fill product,
 * serial and date. encode picks its output characters from decryptText's result.
 */
package com.dorrotor.license;

import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.util.Date;
import java.util.GregorianCalendar;

public class LicenseKey {

	private String key = null;

	private String secret = null;

	private String product = null;

	private Date date = null;

	/**
	 * serial stays -1, and product and date stay null, when the key fails isValid or the
	 * no-argument constructor is used.
	 */
	private int serial = -1;

	/**
	 * Constructor
	 * 
	 * @param key the key
	 * @param secret the secret
	 * @throws Exception
	 */
	public LicenseKey(String key, String secret) throws Exception {
		this.key = key;
		this.secret = secret;

		// An invalid key is stored as given, without an exception, so callers must check isValid
		// or the null getters.
		if (isValid()) {
			load();
		}
	}

	public LicenseKey() {
	}

	/**
	 * Create
	 * 
	 * @param product the product
	 * @param secretKey the secret key
	 * @return the license key
	 * @throws Exception
	 */
	public static LicenseKey create(String product, String secretKey) throws Exception {
		return generate(product, new Date(), secretKey);
	}

	/**
	 * Generate
	 * 
	 * @param product the product
	 * @param startDate the start date
	 * @param secretKey the secret key
	 * @return the license key
	 * @throws Exception
	 */
	public static LicenseKey generate(String product, Date startDate, String secretKey) throws Exception {
		byte[] data = new byte[13];
		int dataPos = 0;

		product = product.toUpperCase();

		// anything other than A-Z or a space becomes '_'
		byte[] s = product.getBytes();
		for (int p = 0; p < product.length(); p++) {
			// Characters outside A-Z and space become '_', so "ab-c" becomes "AB_C"; '_' is later
			// packed as 95 - 65 = 30.
			int m = s[p] >= 'A' && s[p] <= 'Z' || s[p] == ' ' ? s[p] : '_';
			if (m != ' ' && (m < 'A' || m > 'Z'))
				s[p] = '_';
		}

		product = new String(s);

		// Shorter names are padded with spaces to seven, and packBits reads only the first seven
		// characters, so longer names are truncated.
		if (product.length() < 7) {
			String n = product;
			for (int i = 0; i < 7 - product.length(); i++) {
				n += " ";
			}
			product = n;
		}

		s = new byte[5];
		packBits(product, s, 7);

		for (int i = 0; i < s.length; i++) {
			data[dataPos++] = s[i];
		}

		// 13-bit serial number shares the last product byte
		int sn = (int) (Math.random() * 100000) % 0x2000;
		// sn is 0 to 8191. Its high 5 bits fill the low 5 bits of byte 4, which the 35 packed
		// product bits leave free. For example, sn 5000 puts 19 here and 136 in byte 5.
		data[dataPos - 1] |= (sn >> 8);
		data[dataPos++] = (byte) sn;

		// start date stored as minutes since the base date, 3 bytes
		Date start = new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime();
		// Minutes since the base instant, in local time. Only the low 24 bits are stored, about
		// 31.9 years; one day is 1440, stored as 00 05 A0.
		int sm = (int) ((startDate.getTime() - start.getTime()) / 1000 / 60);
		for (int i = 0; i < 3; i++) {
			data[dataPos++] = (byte) (sm >> (2 - i) * 8);
		}

		i sha = new i();
		// The check covers only bytes 0 to 8, and isValid recomputes it over the same range.
		sha.d(data, 0, 9);

		for (int i = 0; i < 4; i++) {
			data[dataPos++] = sha.d()[i];
		}

		// All 13 bytes, check bytes included, are transformed with the secret before encoding.
		byte[] key = new byte[13];
		(new f(secretKey)).c(data, 0, key, 0, 13);

		String keyString = encode(key);

		return new LicenseKey(keyString, secretKey);
	}

	private void load() throws Exception {
		if (!isValid()) {
			throw new IllegalArgumentException(decryptText("") + key + decryptText(""));
		}

		byte[] keyBytes = decode(key);

		byte[] data = new byte[13];
		(new f(secret)).d(keyBytes, 0, data, 0, 13);

		byte[] s = new byte[5];
		for (int i = 0; i < 5; i++) {
			s[i] = data[i];
		}
		// Clears the five serial bits so that unpackBits sees only product bits.
		s[4] &= 0xE0;
		product = unpackBits(s, 7);

		// The mask 0x1FFF drops the three product bits that share byte 4.
		int sn = ((0xFF & data[4]) << 8) & 0x1FFF | (0xFF & data[5]);
		serial = sn;

		int sm = 0;
		for (int i = 0; i < 3; i++) {
			sm |= (0xFF & data[6 + i]) << (2 - i) * 8;
		}
		// Reverses generate's minute count from the same base; 60L keeps the product in long.
		date = new Date(new GregorianCalendar(2000, 0, 0, 0, 0, 0).getTime().getTime() + sm * 60L * 1000L);
	}

	/**
	 * Inverts the transform with the secret and rebuilds a big-endian int from bytes 9 to 12. It
	 * returns whether that int equals one built from the i's first four output bytes over bytes 0
	 * to 8. A wrong secret or an altered key makes them differ, and malformed text throws from
	 * decode.
	 */
	public boolean isValid() throws Exception {
		byte[] data = new byte[13];

		byte[] s = decode(key);

		(new f(secret)).d(s, 0, data, 0, 13);

		int sha = 0;
		for (int i = 0; i < 4; i++) {
			sha |= (0xFF & data[9 + i]) << (3 - i) * 8;
		}

		i c = new i();
		c.d(data, 0, 9);

		int eSha = 0;
		for (int i = 0; i < 4; i++) {
			eSha |= (0xFF & c.d()[i]) << (3 - i) * 8;
		}

		return eSha == sha;
	}

	// packs each character as 5 bits (A-Z = 0-25, space = 26)
	private static int packBits(String s, byte[] d, int columns) {
		byte[] n = s.getBytes();

		int p = 0;
		for (int i = 0; i < columns; i++) {
			byte ch = n[i] == ' ' ? 26 : (byte) (n[i] - 'A');

			if (p % 8 <= 3) {
				d[p / 8] |= (ch << 3 - p % 8);
			} else {
				d[p / 8] |= (ch >> p % 8 - 3);
				d[p / 8 + 1] = (byte) (ch << 11 - p % 8);
			}

			p += 5;
		}
		return p % 8;
	}

	private static String unpackBits(byte[] d, int columns) {
		byte[] s = new byte[columns];

		int p = 0;
		for (int i = 0; i < s.length; i++) {
			int ch = 0;
			if (p % 8 <= 3) {
				ch = (d[p / 8] >>> (3 - p % 8)) & 0x1F;
			} else {
				int m = d[p / 8] & 0xFF;
				int n = p / 8 + 1 >= d.length ? 0 : d[p / 8 + 1] & 0xFF;

				// For a split character, as at p = 5, the low 3 bits of byte 0 are shifted left 2
				// and ORed with the top 2 bits of byte 1.
				ch = ((m & 0xFF >>> (p % 8)) << (p % 8 - 3)) | n >>> (11 - (p % 8));
			}

			s[i] = (byte) (ch + 'A');
			// Code 26 plus 'A' is '[', so it is mapped back to space.
			if (s[i] == '[') {
				s[i] = ' ';
			}
			p += 5;
		}

		return new String(s);
	}

	public String toString() {
		return key;
	}

	public String getProduct() {
		return product;
	}

	public int getSerial() {
		return serial;
	}

	public Date getDate() {
		return date;
	}

	private static final byte decodeTable[] = { (byte) 26, (byte) 27, (byte) 28, (byte) 29, (byte) 30, (byte) 31, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15, (byte) 16, (byte) 17, (byte) 18, (byte) 19, (byte) 20, (byte) 21, (byte) 22, (byte) 23, (byte) 24, (byte) 25, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 255, (byte) 0, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8, (byte) 9, (byte) 10, (byte) 11, (byte) 12, (byte) 13, (byte) 14, (byte) 15,
			(byte) 16, (byte) 17, (byte) 18, (byte) 19, (byte) 20, (byte) 21, (byte) 22, (byte) 23, (byte) 24, (byte) 25 };

	private static final String EMPTY_STRING = "";

	// base32-style encoding, 5 bits per output character
	private static String encode(byte[] text) {
		// Capacity is one character per 5 bits, rounded up: 13 bytes give (104 + 4) / 5 = 21.
		StringBuffer sb = new StringBuffer((text.length * 8 + 4) / 5);

		int c;
		int c2;

		// Each pass takes up to five bytes and emits eight characters. A short last group writes
		// its leftover bits, left-aligned and zero-padded, as one final character. Thirteen bytes
		// make two full groups plus three bytes, which give 5 characters.
		for (int i = 0; i < text.length;) {

			c = text[i++] & (int) 0xff;

			sb.append(decryptText("").charAt(c >> 3));

			c2 = (c & (int) 7) << 2;
			if (i >= text.length) {
				sb.append(decryptText("").charAt(c2));

				break;
			}

			c = text[i++] & (int) 0xff;

			sb.append(decryptText("").charAt(c2 | (c >> 6)));
			sb.append(decryptText("").charAt((c >> 1) & (int) 31));

			c2 = (c & (int) 1) << 4;
			if (i >= text.length) {
				sb.append(decryptText("").charAt(c2));

				break;
			}

			c = text[i++] & (int) 0xff;

			sb.append(decryptText("").charAt(c2 | (c >> 4)));

			c2 = (c & (int) 15) << 1;
			if (i >= text.length) {
				sb.append(decryptText("").charAt(c2));

				break;
			}

			c = text[i++] & (int) 0xff;

			sb.append(decryptText("").charAt(c2 | (c >> 7)));
			sb.append(decryptText("").charAt((c >> 2) & (int) 31));

			c2 = (c & (int) 3) << 3;
			if (i >= text.length) {
				sb.append(decryptText("").charAt(c2));

				break;
			}

			c = text[i++] & (int) 0xff;

			sb.append(decryptText("").charAt(c2 | (c >> 5)));
			sb.append(decryptText("").charAt(c & (int) 31));
		}

		return sb.toString();
	}

	// inverse of encode; leftover bits in a partial group must be zero
	private static byte[] decode(String text) throws IllegalArgumentException {
		byte[] rc;
		{
			int n = 0;
			// Remainders of 1, 3 and 6 characters cannot come from whole bytes.
			if ((n = text.length() % 8) != 0) {
				switch (n) {
				case 1:
				case 3:
				case 6:
					throw new IllegalArgumentException(decryptText(""));
				}

				// 21 characters give 21 * 5 / 8 = 13 bytes.
				rc = new byte[text.length() * 5 / 8];
			} else {
				rc = new byte[text.length() * 5 / 8];
			}
		}

		int index = 0;
		for (int i = 0; i < text.length();) {

			byte d = 0;

			// Each character minus '2' indexes decodeTable; an index out of range or an entry of
			// -1 rejects the text.
			int v0 = text.charAt(i++) - '2';
			if (v0 < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}
			d |= (byte) (v0 << 3);

			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}

			rc[index++] = (byte) (d | (v0 >> 2));
			d = (byte) ((v0 & 3) << 6);

			if (i >= text.length()) {
				// Non-zero leftover bits are text that encode never produces, so each byte array
				// has exactly one accepted text.
				if (d != 0) {
					throw new IllegalArgumentException(decryptText(""));
				}
				return rc;
			}
			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}
			d |= (byte) (v0 << 1);

			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}

			rc[index++] = (byte) (d | (v0 >> 4));
			d = (byte) ((v0 & 15) << 4);

			if (i >= text.length()) {
				if (d != 0) {
					throw new IllegalArgumentException(decryptText(""));
				}
				return rc;
			}
			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}

			rc[index++] = (byte) (d | (v0 >> 1));
			d = (byte) ((v0 & 1) << 7);

			if (i >= text.length()) {
				if (d != 0) {
					throw new IllegalArgumentException(decryptText(""));
				}
				return rc;
			}
			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}
			d |= (byte) (v0 << 2);

			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}

			rc[index++] = (byte) (d | (v0 >> 3));
			d = (byte) ((v0 & 7) << 5);

			if (i >= text.length()) {
				if (d != 0) {
					throw new IllegalArgumentException(decryptText(""));
				}
				return rc;
			}
			if ((v0 = text.charAt(i++) - '2') < 0 || v0 >= decodeTable.length || (v0 = decodeTable[v0]) == -1) {
				throw new IllegalArgumentException(decryptText(""));
			}

			rc[index++] = (byte) (d | v0);
		}

		return rc;
	}

	/**
	 * XORs each character with a five-character key, repeating by position. XOR applied twice
	 * restores the input, so the same function both encodes and decodes.
	 */
	private static String decryptText(String text) {
		char[] cha = text.toCharArray();
		int i = 0;
		for (int len = cha.length; i < len; i++) {
			char keyword;
			switch (i % 5) {
			case 0:
				keyword = 'f';
				break;
			case 1:
				keyword = 'n';
				break;
			case 2:
				keyword = '*';
				break;
			case 3:
				keyword = '5';
				break;
			default:
				keyword = 'l';
				break;
			}
			cha[i] = (char) (cha[i] ^ keyword);
		}
		return new String(cha);
	}
}
