/*
 * Runs a three-step native authentication exchange. writeAuthRequest sends the negotiate message
 * from the native library, and readFrom keeps the reply's remaining bytes as the challenge.
 * writeAuthResponse then sends the native authenticate message computed from that challenge, so
 * the three calls must come in that order. The static loadNativeLibrary loads the library at most
 * once per class and reports whether it succeeded.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Authentication whose negotiate and authenticate messages are produced by a native library. <br>
 * The library is loaded through loadNativeLibrary.
 */

public final class NativeAuth extends AuthBase
{
	void writeAuthRequest(NDROutputStream stream) throws IOException
	{
		stream.writeProtocol(decryptString(""));
		byte[] negotiate = getNegociateMessage();
		// A null message from the native side becomes an unchecked RuntimeException, not an
		// IOException, so callers catching only IOException will not see it.
		if (negotiate == null)
		{
			throw new RuntimeException(Messages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
		}
		stream.writeBytes(negotiate, 0, negotiate.length, decryptString(""));
		stream.endMessage();
	}

	void readFrom(PacketReader reader) throws IOException
	{
		// Every byte left in the packet is taken as the challenge; before this runs, challenge is
		// null and would be passed as null to getAuthenticateMessage.
		challenge = new byte[reader.remaining()];
		reader.readBytes(challenge, decryptString(""));
	}

	void writeAuthResponse(NDROutputStream stream) throws IOException
	{
		stream.writeProtocol(decryptString(""));
		byte[] authenticate = getAuthenticateMessage(challenge);
		if (authenticate == null)
		{
			throw new RuntimeException(Messages.ERROR_INITIALISING_NATIVE_AUTH_SERVICES);
		}
		stream.writeBytes(authenticate, 0, authenticate.length, decryptString(""));
		stream.endMessage();
	}

	native void release();

	// the credentials are the logged-in user's, held by the native library
	AuthInfo getAuthInfo()
	{
		return null;
	}

	int getAuthInfoFlags()
	{
		return 0;
	}

	native byte[] getNegociateMessage();

	native byte[] getAuthenticateMessage(byte[] challenge);

	private byte[] challenge;
	private static boolean initAttempted;
	private static boolean libraryLoaded;

	static synchronized boolean loadNativeLibrary()
	{
		// Only the first call tries to load; later calls return the stored outcome, so a failed
		// load is never retried.
		if (!initAttempted)
		{
			initAttempted = true;
			try
			{
				System.loadLibrary(decryptString(""));
				Log.log(Log.LEVEL_DEBUG, decryptString(""));
				libraryLoaded = true;
			}
			catch (Throwable t)
			{
				// Throwable is caught so that a link or security error is logged and the method
				// returns false instead of throwing.
				Log.log(Log.LEVEL_ERROR, Messages.translate(Messages.FAILED_TO_LOAD_NATIVE_AUTH_LIBRARY, t));
			}
		}
		return libraryLoaded;
	}

	public long context;

	public String toString()
	{
		return decryptString("");
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public boolean equals(Object o)
	{
		// Any two NativeAuth instances are equal; hashCode stays consistent because toString is
		// built from the same constant for every instance.
		return o instanceof NativeAuth;
	}

	/*
	 * Decodes a string obfuscated with a repeating five-character XOR key.
	 */
	private static String decryptString(String crypt)
	{
		int xor = 0;
		char[] carray = crypt.toCharArray();
		// Each character is XORed with a key character chosen by its position mod 5, so applying
		// the method twice returns the input.
		for (int i = 0, n = carray.length; i < n; i++)
		{
			switch (i % 5)
			{
				case 0:
					xor = 'A';
					break;
				case 1:
					xor = 'a';
					break;
				case 2:
					xor = '*';
					break;
				case 3:
					xor = 'r';
					break;
				case 4:
					xor = 0x1c;
					break;
			}
			carray[i] = (char) (carray[i] ^ xor);
		}
		return new String(carray);
	}
}
