/*
 * Implements the client side of an NTLM-style password handshake. writeAuthRequest sends the
 * negotiate message (type 1). readFrom parses the server's reply and stores its 8-byte challenge,
 * its target name and its OEM-or-Unicode choice in fields. writeAuthResponse then builds the
 * authenticate message (type 3) from those fields, so readFrom must run before it. Responses come
 * from computeNtlmResponse, which DES-encrypts the challenge under three keys cut from a password
 * hash held by the AuthInfo, using a DES implementation obtained through Manager.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.DES;
import com.lantelio.spi.Manager;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class PureAuth extends AuthBase {

	/**
	 * Set by readFrom from the server's flags. When true, the response text fields take one byte
	 * per character; otherwise they take two.
	 */
	private boolean oem;

	/**
	 * Eight-byte challenge read by readFrom. It is null until then, and writeAuthResponse encrypts
	 * it.
	 */
	private byte[] serverChallenge;

	/**
	 * Target name read from the server's message, with the length that message declares.
	 */
	private String targetName;

	String label;

	/**
	 * Supplies user, domain, password hashes and flags; equals and hashCode delegate to it.
	 */
	private AuthInfo authInfo;

	/**
	 * The negotiate message sets both of these bits; the response sets only the one that matches
	 * oem.
	 */
	private static final long
	FLAG_REQUEST_UNICODE = 0x01,
	FLAG_REQUEST_OEM = 0x02;

	static final long MESSAGE_TYPE_AUTHENTICATE = 0x3;

	static final long MESSAGE_TYPE_NEGOTIATE = 0x1;

	static final long FLAG_TYPE_2 = 0x2;

	static final long FLAG_TYPE_4 = 0x4;

	private static final long FLAG_NEGOTIATE_SIGN = 0x10;

	private static final long FLAG_NEGOTIATE_SEAL = 0x20;

	private static final long FLAG_NEGOTIATE_DATAGRAM = 0x40;

	private static final long FLAG_NEGOTIATE_LM_KEY = 0x80;

	private static final long FLAG_RESERVED_R9 = 0x100;

	private static final long FLAG_NEGOTIATE_NTLM = 0x200;

	static final long FLAG_NEGOTIATE_OEM_DOMAIN_SUPPLIED = 0x1000;

	static final long FLAG_NEGOTIATE_OEM_WORKSTATION_SUPPLIED = 0x2000;

	private static final long FLAG_RESERVED_R7 = 0x4000;

	private static final long FLAG_NEGOTIATE_ALWAYS_SIGN = 0x8000;

	static final long FLAG_TARGET_TYPE_DOMAIN = 0x10000;

	static final long FLAG_NEGOTIATE_VERSION = 0x2000000;

	/**
	 * Interface and provider classes passed to Manager.get; when either is null, encryptWithKey
	 * reloads it by name through loadClass and stores it back here.
	 */
	static Class desClass = DES.class;

	static Class desProviderClass = com.lantelio.spi.DefaultDES.class;

	/**
	 * Computes the response to be returned to the server from the NT password hash.
	 *
	 * @param challenge
	 *            a random block of bytes used in the NT authentication protocol
	 * @return the response, or an empty array if there is no NT hash
	 */
	public byte[] ntResponseForChallenge(byte[] challenge) {
		// writeAuthResponse uses the same rule, turning a missing hash into an empty array instead
		// of failing.
		byte[] ntHash = authInfo.getNtHash();

		if (ntHash == null) {
			return new byte[0];
		}

		return computeNtlmResponse(challenge, ntHash);
	}

	/**
	 * Computes the response to be returned to the server from the LanMan password hash.
	 *
	 * @param challenge
	 *            a random block of bytes used in the NT authentication protocol
	 * @return the response, or an empty array if there is no LanMan hash
	 */
	byte[] lmResponseForChallenge(byte[] challenge) {
		byte[] lmHash = authInfo.getLmHash();

		if (lmHash == null) {
			return new byte[0];
		}

		return computeNtlmResponse(challenge, lmHash);
	}

	@Override
	void readFrom(PacketReader packetStream) throws IOException {
		packetStream.expect(decodeString(""));
		packetStream.readString(7, decodeString(""));
		packetStream.readPadding(4);
		packetStream.readUnsignedInt(decodeString(""),
				decodeString(""));

		int targetNameLength = packetStream.readUnsignedShort(decodeString(""), decodeString(""));

		packetStream.readUnsignedShort(decodeString(""), decodeString(""));

		long targetNameOffset = packetStream.readUnsignedInt(decodeString(""), decodeString(""));

		// Only bit 0x02 of the server flags is kept; when it is set, the response uses 8-bit text.
		oem = (packetStream.readUnsignedInt(decodeString(""), decodeString("")) & FLAG_REQUEST_OEM) != 0;

		// The challenge is a fixed eight bytes, read directly after the flags.
		serverChallenge = new byte[8];
		packetStream.readBytes(serverChallenge, decodeString(""));

		// the target name follows the reserved bytes and the target information fields
		if (targetNameLength > 0) {
			// The skip assumes 32 bytes of the message have been read at this point, so an offset
			// of 48 skips 16 bytes to reach the name. With a zero length nothing is skipped and an
			// empty name is read.
			packetStream.skip((int) targetNameOffset - 32);
		}
		targetName = packetStream.readString(targetNameLength, decodeString(""));

		packetStream.finish();
	}

	@Override
	void writeAuthResponse(NDROutputStream ndrStream) throws IOException {
		byte[] ntResponse;
		byte[] lmResponse;

		byte[] ntHash = authInfo.getNtHash();
		byte[] lmHash = authInfo.getLmHash();

		byte[] nullBytes = new byte[0];

		// Both responses encrypt the challenge stored by readFrom; a null hash gives a zero-length
		// field whose offset equals the next one.
		ntResponse = (ntHash == null) ? nullBytes : computeNtlmResponse(serverChallenge, ntHash);

		lmResponse = (lmHash == null) ? nullBytes : computeNtlmResponse(serverChallenge, lmHash);

		String domain = authInfo.getDomain();

		String user = authInfo.getUser();

		String workstationName = AuthInfo.getWorkstationName();

		ndrStream.writeSignature(decodeString(""));

		// the variable data starts after the fixed 64-byte header
		int currentPos = 64;

		// in OEM mode domain, user and workstation are 8-bit text
		int charSize = oem ? 1 : 2;

		// The payload order is domain, user, workstation, LM response, NT response, and each
		// offset is the running total. In Unicode mode with domain "AB", user "joe", workstation
		// "PC1" and two 24-byte responses, the offsets are 64, 68, 74, 80 and 104, ending at 128.
		int domainPos = currentPos;
		currentPos += domain.length() * charSize;

		int userPos = currentPos;

		// Equal to user.length() * charSize.
		currentPos += oem ? user.length() : user.length() * 2;

		int wsPos = currentPos;
		currentPos += workstationName.length() * charSize;

		int lmPos = currentPos;
		currentPos += lmResponse.length;

		int ntPos = currentPos;
		currentPos += ntResponse.length;

		ndrStream.writeString(NTLM_SIGNATURE, decodeString(""));

		ndrStream.writeOctet(0, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(MESSAGE_TYPE_AUTHENTICATE,
				decodeString(""),
				decodeString(""));

		// Each field descriptor is the length written twice (as length and as maximum length)
		// followed by the offset. Descriptors must match the payload order written below.
		ndrStream.writeWord(lmResponse.length, decodeString(""), decodeString(""));

		ndrStream.writeWord(lmResponse.length, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(lmPos, decodeString(""), decodeString(""));

		ndrStream.writeWord(ntResponse.length, decodeString(""), decodeString(""));

		ndrStream.writeWord(ntResponse.length, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(ntPos, decodeString(""), decodeString(""));

		ndrStream.writeWord(domain.length() * charSize, decodeString(""), decodeString(""));

		ndrStream.writeWord(domain.length() * charSize, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(domainPos, decodeString(""), decodeString(""));

		ndrStream.writeWord(oem ? user.length() : user.length() * 2, decodeString(""), decodeString(""));

		ndrStream.writeWord(oem ? user.length() : user.length() * 2, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(userPos, decodeString(""), decodeString(""));

		ndrStream.writeWord(workstationName.length() * charSize, decodeString(""), decodeString(""));

		ndrStream.writeWord(workstationName.length() * charSize, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(wsPos, decodeString(""), decodeString(""));

		// The final descriptor has zero length and points at currentPos, the end of the payload.
		ndrStream.writeWord(0, decodeString(""), decodeString(""));

		ndrStream.writeWord(0, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(currentPos, decodeString(""), decodeString(""));

		// The flags echo the server's text choice: OEM when oem is set, Unicode otherwise.
		ndrStream.writeUnsignedInt(FLAG_NEGOTIATE_ALWAYS_SIGN
				| FLAG_NEGOTIATE_NTLM
				| (oem ? FLAG_REQUEST_OEM : FLAG_REQUEST_UNICODE), decodeString(""), decodeString(""));

		// Strings must be written in the same order and encoding that the offsets assumed;
		// changing either one shifts every later field.
		if (oem) {
			ndrStream.writeString(domain, decodeString(""));
		} else {
			ndrStream.writeUnicodeChars(domain, decodeString(""));
		}

		if (oem) {
			ndrStream.writeString(user, decodeString(""));

			if (Dispatch.flowFlag != 0) {
				ndrStream.writeUnicodeChars(user, decodeString(""));
			}
		} else {
			ndrStream.writeUnicodeChars(user, decodeString(""));
		}

		if (oem) {
			ndrStream.writeString(workstationName, decodeString(""));
		} else {
			ndrStream.writeUnicodeChars(workstationName, decodeString(""));
		}

		// The responses come last, LM before NT, matching lmPos < ntPos.
		ndrStream.writeBytes(lmResponse, 0, lmResponse.length, decodeString(""));

		ndrStream.writeBytes(ntResponse, 0, ntResponse.length, decodeString(""));

		ndrStream.finish();
	}

	/**
	 * Builds the 24-byte response by DES-encrypting the server challenge with three 7-byte parts of the
	 * zero-padded password hash.
	 */
	static byte[] computeNtlmResponse(byte[] challenge, byte[] hash) {
		// The hash is copied into 21 zero bytes, so a 16-byte hash leaves the last five bytes
		// zero; a hash longer than 21 bytes makes arraycopy throw.
		byte[] hash21 = new byte[21];

		System.arraycopy(hash, 0, hash21, 0, hash.length);

		// The keys start at offsets 0, 7 and 14 and are seven bytes each.
		byte[] ntr1 = encryptWithKey(challenge, hash21, 0);

		byte[] ntr2 = encryptWithKey(challenge, hash21, 7);

		byte[] ntr3 = encryptWithKey(challenge, hash21, 14);

		byte[] response = new byte[24];

		// Each 8-byte block goes to offset 0, 8 or 16, filling the 24-byte response.
		System.arraycopy(ntr1, 0, response, 0, ntr1.length);

		System.arraycopy(ntr2, 0, response, 8, ntr1.length);

		System.arraycopy(ntr3, 0, response, 16, ntr1.length);

		return response;
	}

	/**
	 * Reads seven bytes of keyData starting at pos, expands them into an eight-byte DES key, and
	 * encrypts the challenge under it in ECB mode, returning a new 8-byte block.
	 */
	static byte[] encryptWithKey(byte[] challenge, byte[] keyData, int pos) {
		int flowFlag = Dispatch.flowFlag;

		// algorithm buffers

		int[] keySchedule = new int[32];
		byte[] encrypted = new byte[8];
		byte[] desKey = new byte[8];

		int[] keyBytes = new int[7];
		// read returns each byte as 0 to 255, so the shifts below work on unsigned values.
		ByteArrayInputStream keyIn = new ByteArrayInputStream(keyData, pos, 7);
		for (int f = 0; f < 7; f++) {
			keyBytes[f] = keyIn.read();
		}
		while (true) {
			// spread the 56 key bits over eight bytes of seven bits each
			desKey[0] = (byte) (keyBytes[0] >> 1);
			// For example, key bytes 0xFF and 0x00 give desKey[0] = 0x7F and desKey[1] = 0x40,
			// because the low bit of 0xFF moves to bit 6.
			desKey[1] = (byte) ((keyBytes[0] & 1) << 6 & 0xff | keyBytes[1] >> 2);
			desKey[2] = (byte) ((keyBytes[1] & 3) << 5 & 0xff | keyBytes[2] >> 3);
			desKey[3] = (byte) ((keyBytes[2] & 7) << 4 & 0xff | keyBytes[3] >> 4);
			desKey[4] = (byte) ((keyBytes[3] & 0xf) << 3 & 0xff | keyBytes[4] >> 5);
			desKey[5] = (byte) ((keyBytes[4] & 0x1f) << 2 & 0xff | keyBytes[5] >> 6);
			desKey[6] = (byte) ((keyBytes[5] & 0x3f) << 1 & 0xff | keyBytes[6] >> 7);
			desKey[7] = (byte) (keyBytes[6] & 0x7f);
			if (flowFlag == 0) {
				// Shifting left by one puts the seven key bits in the top of each byte and leaves
				// bit 0, the DES parity position, zero: 0x7F becomes 0xFE and 0x40 becomes 0x80.
				for (int w = 0; w < 8; w++) {
					desKey[w] <<= 1;
				}
				// Here call SPI object
				DES des = (DES) Manager.get((desClass == null ? (desClass = loadClass(decodeString(""))) : desClass),
						(desProviderClass == null ? (desProviderClass = loadClass(decodeString(""))) : desProviderClass));

				// A null from Manager.get means no DES provider is available and ends in a
				// RuntimeException.
				if (des == null)
					throw new RuntimeException(Messages.NO_SPI_DES);
				// setKey fills the 32-entry keySchedule, which ecbEncrypt then uses to encrypt the
				// challenge into encrypted.
				des.setKey(desKey, keySchedule);
				des.ecbEncrypt(challenge, encrypted, keySchedule);
				return encrypted;
			}
		}
	}

	@Override
	void release() {
	}

	public String toString() {
		StringBuffer buf = new StringBuffer();
		return buf.append(authInfo).append("").toString();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PureAuth)) {
			return false;
		}

		PureAuth otherAuth = (PureAuth) obj;

		// Two objects without AuthInfo are equal; otherwise equality follows AuthInfo.equals.
		if (otherAuth.authInfo == null && authInfo == null) {
			return true;
		}

		return authInfo.equals(otherAuth.authInfo);
	}

	@Override
	public int hashCode() {
		// Consistent with equals, since both use authInfo.
		return authInfo.hashCode();
	}

	@Override
	AuthInfo getAuthInfo() {
		return authInfo;
	}

	/**
	 * Constructs a new password authentication object based on an authInfo object.
	 *
	 * @param authInfo
	 *            contains domain, user, and password information
	 */
	public PureAuth(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	@Override
	void writeAuthRequest(NDROutputStream ndrStream) throws IOException {
		ndrStream.writeSignature(decodeString(""));

		String domain = authInfo.getDomain();

		String workstationName = AuthInfo.getWorkstationName();

		ndrStream.writeString(NTLM_SIGNATURE, decodeString(""));

		ndrStream.writeOctet(0, decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(MESSAGE_TYPE_NEGOTIATE, decodeString(""), decodeString(""));

		// The negotiate message asks for both OEM and Unicode text and marks domain and
		// workstation as supplied; readFrom later reads which text form the reply chose.
		ndrStream.writeUnsignedInt(FLAG_NEGOTIATE_ALWAYS_SIGN | FLAG_NEGOTIATE_OEM_WORKSTATION_SUPPLIED
				| FLAG_NEGOTIATE_OEM_DOMAIN_SUPPLIED | FLAG_NEGOTIATE_NTLM | FLAG_REQUEST_OEM | FLAG_REQUEST_UNICODE,
				decodeString(""),
				decodeString(""));

		// Lengths are character counts because writeString writes 8-bit text. The workstation goes
		// first at offset 32, after a 32-byte header of 12 bytes plus five 4-byte words, and the
		// domain follows it. With workstation "PC1" the domain sits at 35.
		ndrStream.writeWord(domain.length(), decodeString(""), decodeString(""));

		ndrStream.writeWord(domain.length(), decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(12 + (4 * 5) + workstationName.length(), decodeString(""), decodeString(""));

		ndrStream.writeWord(workstationName.length(), decodeString(""), decodeString(""));

		ndrStream.writeWord(workstationName.length(), decodeString(""), decodeString(""));

		ndrStream.writeUnsignedInt(12 + (4 * 5), decodeString(""), decodeString(""));

		// The workstation is written before the domain, matching the offsets above.
		ndrStream.writeString(workstationName, decodeString(""));

		ndrStream.writeString(domain, decodeString(""));

		ndrStream.finish();
	}

	@Override
	int getAuthInfoFlags() {
		return authInfo.getFlags();
	}

	/**
	 * Loads a class by name, turning a missing class into a NoClassDefFoundError.
	 */
	static Class loadClass(String className) {
		try {
			// ClassNotFoundException is rethrown as an Error, so callers such as encryptWithKey
			// need no checked-exception handling.
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	/**
	 * Decodes a string by XOR with a repeating five-character key.
	 */
	private static String decodeString(String str) {

		// XOR is its own inverse, so applying this routine twice restores the input; the output
		// has the same length as the input.
		char[] object = str.toCharArray();
		int l = object.length;
		for (int i = 0; i < l; i++) {
			switch (i % 5) {
			case 0:
				object[i] = (char) (object[i] ^ 'y');
				break;
			case 1:
				object[i] = (char) (object[i] ^ 'T');
				break;
			case 2:
				object[i] = (char) (object[i] ^ 'C');
				break;
			case 3:
				object[i] = (char) (object[i] ^ '_');
				break;
			default:
				object[i] = (char) (object[i] ^ 't');
			}
		}
		return new String(object);
	}
}
