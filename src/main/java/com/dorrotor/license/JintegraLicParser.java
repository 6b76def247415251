/*
 * Reads an XML license with NanoXML, walking the root's children and acting on each by its element
 * name. An ID element seeds the cipher through initCrypto, so it must come before any element
 * whose content is decrypted; otherwise crypto is still null. The signature is registered with
 * JintegraHelpers, and a features element yields LicenseEntry records, shared serialized data and
 * a list of product licenses stored in Container. Any failure is logged and rethrown as
 * LicenseException.
 */
package com.dorrotor.license;

class JintegraLicParser implements LicenseData {
	private JintegraCrypto crypto = null;

	private String licenseId = "";

	private String licenseSignature = "";

	/**
	 * Static, so one successful parse by any instance stops parsing for all instances.
	 */
	private static boolean firstParse = true;

	protected JintegraLicParser() {
		super();
	}

	private void parseLicense(final String systemID, final java.io.InputStream in) {
		try {
			net.n3.nanoxml.IXMLParser parser = net.n3.nanoxml.XMLParserFactory.createDefaultXMLParser();
			net.n3.nanoxml.StdXMLReader reader = new net.n3.nanoxml.StdXMLReader(in);
			reader.setSystemID(systemID);
			parser.setReader(reader);
			net.n3.nanoxml.IXMLElement root = (net.n3.nanoxml.IXMLElement) parser.parse();
			java.util.Enumeration childs = root.enumerateChildren();

			while (childs.hasMoreElements()) {
				net.n3.nanoxml.IXMLElement e = (net.n3.nanoxml.IXMLElement) childs.nextElement();
				if (e.getName().equals(decodeString(""))) {
					licenseId = e.getContent();
					// The cipher key depends on this text, so the cipher is rebuilt each time such
					// an element appears.
					initCrypto(licenseId);
				}
				if (e.getName().equals(decodeString(""))) {
					licenseSignature = e.getContent();
					JintegraHelpers.register(licenseSignature);
				}
				if (e.getName().equals(decodeString(""))) {
					java.util.Enumeration features = e.enumerateChildren();
					while (features.hasMoreElements()) {
						net.n3.nanoxml.IXMLElement ft = (net.n3.nanoxml.IXMLElement) features.nextElement();
						if (ft.getName().equals(decodeString(""))) {
							addFeature(ft.getContent(), ft.getAttribute(decodeString(""), ""));
						}
						if (ft.getName().equals(decodeString(""))) {
							String key = ft.getContent();
							// The decrypted key content goes through two transformations before it
							// is stored in the static JintegraHelpers.serializedData.
							JintegraHelpers.serializedData = com.dorrotor.license.Acme.Crypto.a
								.a(com.dorrotor.license.Acme.Crypto.a.b(this.crypto.decrypt(key)));
						}
						if (ft.getName().equals(decodeString(""))) {
							parseProducts(ft);
						}
					}
				}
			}
		} catch (java.lang.Exception e) {
			JintegraHelpers.logError(e);
			// Only the decoded message reaches the caller; the original exception is only logged.
			throw new LicenseException(decodeString(""));
		}
	}

	// The license is parsed only once; later calls do nothing.
	protected void loadLicense(final String systemID, final java.io.InputStream in) {
		try {
			if (firstParse) {
				parseLicense(systemID, in);
				// Set only after parseLicense returns normally, so a parse that throws leaves the
				// flag true and a later call tries again.
				firstParse = false;
			}
		} catch (final java.lang.Exception e) {
			JintegraHelpers.logError(e);
			throw new LicenseException(decodeString(""));
		}
	}

	private void parseProducts(final net.n3.nanoxml.IXMLElement root) {
		try {
			SecureVector products = new SecureVector();
			java.util.Enumeration e = root.enumerateChildren();
			JintegraProductSpecificLicenseImpl productLic = null;
			while (e.hasMoreElements()) {
				net.n3.nanoxml.IXMLElement prodEl = (net.n3.nanoxml.IXMLElement) e.nextElement();
				if (prodEl.getName().equals(decodeString(""))) {
					productLic = new JintegraProductSpecificLicenseImpl();
					// Products take the ID and signature already read from earlier siblings, so
					// those elements must precede the features element or the fields stay empty.
					productLic.productVersion = this.licenseId;
					productLic.licenseKey = this.licenseSignature;
					readProductIds(prodEl, productLic);
					readDecryptedFields(prodEl, productLic);
					readProductDetails(prodEl, productLic);
					products.add(this, productLic);
				}
			}
			// The list is stored only after every product child is read; one failure stores
			// nothing.
			Container.put(decodeString(""), products);
		} catch (final java.lang.Exception e) {
			JintegraHelpers.logError(e);
			throw new LicenseException(decodeString(""));
		}
	}

	private void addFeature(String provider, String version) {
		provider = this.crypto.decrypt(provider);
		// getAttribute returns "" when the attribute is absent, and that value is kept as is, not
		// decrypted.
		if (!version.equals("")) {
			version = this.crypto.decrypt(version);
		}
		LicenseEntry le = new LicenseEntry();
		// After decryption, the first token becomes the provider and the second the feature name;
		// any further tokens are ignored.
		java.util.StringTokenizer st = new java.util.StringTokenizer(provider, "");
		int i = 1;
		while (st.hasMoreTokens()) {
			String token = st.nextToken();
			if (i == 1) {
				le.provider = token;
			}
			if (i == 2) {
				le.featureName = token;
			}
			i++;
		}
		le.version = version;
		Container.put(decodeString(""), le);
	}

	private void initCrypto(final String s) {
		String xorKey = null;
		JintegraConstants xor = new JintegraConstants();
		// The key is seven looked-up values and a decoded separator, followed by the license ID.
		xorKey = new StringBuffer().append(xor.lookup(decodeString(""), this))
				.append(xor.lookup(decodeString(""), this)).append(xor.lookup(decodeString(""), this))
				.append(xor.lookup(decodeString(""), this)).append(xor.lookup(decodeString(""), this))
				.append(xor.lookup(decodeString(""), this)).append(xor.lookup(decodeString(""), this))
				.append(decodeString("")).append(s).toString();
		this.crypto = new JintegraCrypto(xorKey);
	}

	private void readProductIds(final net.n3.nanoxml.IXMLElement productElement, final JintegraProductSpecificLicenseImpl productLic) {
		String pName = productElement.getAttribute(decodeString(""), "");
		String sNum = productElement.getAttribute(decodeString(""), "");
		productLic.productName = pName;
		productLic.serialNumber = sNum;
	}

	private void readDecryptedFields(final net.n3.nanoxml.IXMLElement productElement, final JintegraProductSpecificLicenseImpl productLic) {
		java.util.Enumeration e = productElement.enumerateChildren();
		while (e.hasMoreElements()) {
			net.n3.nanoxml.IXMLElement el = (net.n3.nanoxml.IXMLElement) e.nextElement();
			if (el.getName().equals(decodeString(""))) {
				String temp = el.getContent();
				// Each matching child is decrypted and parsed in document order, so later ones act
				// on the same license after earlier ones.
				productLic.parseLicense(this.crypto.decrypt(temp));
			}
		}
	}

	private void readProductDetails(final net.n3.nanoxml.IXMLElement productElement, final JintegraProductSpecificLicenseImpl productLic) {
		java.util.Enumeration e = productElement.enumerateChildren();
		while (e.hasMoreElements()) {
			net.n3.nanoxml.IXMLElement el = (net.n3.nanoxml.IXMLElement) e.nextElement();

			if (el.getName().equals(decodeString(""))) {
				String temp = el.getContent();
				// If several matching children exist, the last one's value wins; the same holds
				// for vendorName.
				productLic.supportLevel = this.crypto.decrypt(temp);
			}
			if (el.getName().equals(decodeString(""))) {
				String temp = el.getContent();
				productLic.vendorName = this.crypto.decrypt(temp);
			}
		}
	}

	// XORs each character with a repeating five-value key.
	private static String decodeString(final String strToDecrypt) {
		char[] strChars = strToDecrypt.toCharArray();
		int len = strChars.length;
		int x = 0;
		while (x < len) {
			char tmp = strChars[x];
			// XOR is its own inverse, so decoding twice gives back the input, and the length never
			// changes. Position 7 has 7 % 5 = 2 and gets 0x60, the same key as position 2. The
			// default branch is never reached, because x is never negative.
			switch (x % 5) {
			case 0:
				strChars[x] = (char) (tmp ^ 0x1e);
				break;
			case 1:
				strChars[x] = (char) (tmp ^ 0x5c);
				break;
			case 2:
				strChars[x] = (char) (tmp ^ 0x60);
				break;
			case 3:
				strChars[x] = (char) (tmp ^ 0x67);
				break;
			case 4:
				strChars[x] = (char) (tmp ^ 0x1f);
				break;
			default:
			}
			x++;
		}
		return new String(strChars);
	}
}
