package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Perform the rpc alter-context-packet for DCOM.  Alter-context is the
 * packet to ask for a new interface.
 *
 * @see RpcBind
 */
final class RpcAlterContext extends RpcBind {

	RpcAlterContext(Uuid interfaceToBind,
					int interfaceVersion,
					RpcConnectionHandler ch) {
		super(interfaceToBind, interfaceVersion, ch, ch.getAuth());
	}

	String getPipeName() {
		return decryptString2("");
	}

	void writeHeader(NDROutputStream out, long callId) throws IOException {
		IRpcCommonHeader comm = ((IRpcCommonHeader) InternalInstanciator.getObj(this));
		RpcFragmentHeader hdr = new RpcFragmentHeader(comm.getValue(6), comm.getValue(26), callId);
		hdr.write(out);
	}

	/**
	 * Read the alter context response from the specified stream.
	 */
	RpcAlterContext(PacketReader in, RpcFragmentHeader hdr) throws IOException {
		in.begin(getPipeName());
		readBody(in, hdr);
		in.end();
	}

	/**
	 * Write the authentication data into the stream and record its length
	 * in authLength.
	 * @throws IOException if an I/O error occurs.
	 */
	void writeBody(NDROutputStream out) throws IOException {
		out.begin(decryptString2(""));
		int start = out.getPosition();
		out.writeString(AuthBase.NTLM_SIGNATURE, decryptString2(""));
		out.writeUnsignedByte(0, decryptString2(""), decryptString2(""));
		out.writeUnsignedInt(3L, decryptString2(""), decryptString2(""));
		final int size = 52;
		byte buffer[] = new byte[size];
		buffer[40] = (byte) 23;
		out.writeBytes(buffer, 0, size, decryptString2(""));
		out.end();
		int end = out.getPosition();
		authLength = (end - start);
	}

	/** Decodes an obfuscated string literal. */
	private static String decryptString2(String in) {
		char[] array = in.toCharArray();
		for (int i = 0, len = array.length; i < len; ++i)
			array[i] ^= (char) (0 == (i % 5) ? 97 : (1 == (i % 5) ? 26 : (2 == (i % 5) ? 87 : (3 == (i % 5) ? 90 : 41))));
		return new String(array);
	}

}
