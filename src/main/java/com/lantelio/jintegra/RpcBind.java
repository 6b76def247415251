package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Writes RPC bind requests and reads bind responses.
 */
class RpcBind implements IRpcBind {
	static final int AUTH_TYPE = 10;
	private static final int MAX_XMIT_FRAG = 5840;
	private static final int MAX_RECV_FRAG = 5840;
	/** The NDR transfer syntax. */
	private static final Uuid NDR_SYNTAX = new Uuid("8a885d04-1ceb-11c9-9fe8-08002b104860");
	/** NDR syntax version */
	private static final int SYNTAX_VERSION = 2;
	/** Interface identifier */
	private Uuid interfaceId;
	/** Interface version */
	private int interfaceVersion;
	/** Association group identifier */
	private long assocGroup;
	/** Call identifier */
	private long callId;
	/** Length of the authentication data */
	int authLength = 0;
	/** Authentication context identifier */
	private long authContextId;
	/** Used to refer to the interface in packets. */
	private int presentationIndex;
	/** Authentication handler, may be null */
	private AuthBase authHandler;
	/** Peer's maximum transmit fragment size */
	int peerMaxXmitFrag;
	/** Peer's maximum receive fragment size */
	int peerMaxRecvFrag;
	/** Flags read from the authentication data */
	long flags;
	/** 
	 * the peer's uuid
	 */
	Uuid peerUuid;
	/** Number of presentation contexts the peer offered */
	int contextCount;

	Uuid getPeerUuid() {
		return peerUuid;
	}

	long getFlags() {
		return flags;
	}

	long getAssocGroup() {
		return assocGroup;
	}

	int getPeerMaxXmitFrag() {
		return peerMaxXmitFrag;
	}

	int getPeerMaxRecvFrag() {
		return peerMaxRecvFrag;
	}

	Uuid getInterfaceId() {
		return interfaceId;
	}

	int getInterfaceVersion() {
		return interfaceVersion;
	}

	long getAuthContextId() {
		return authContextId;
	}

	long getCallId() {
		return callId;
	}

	RpcFragmentHeader readHeader(PacketReader in) throws IOException {
		RpcFragmentHeader hdr = new RpcFragmentHeader(in);
		IRpcCommonHeader comm = ((IRpcCommonHeader) InternalInstanciator.getObj(this));
		if (hdr.getPacketType() != (comm.getValue(3))) {
			Log.logError(Messages.translate(Messages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(hdr.getPacketType())));
			throw new RuntimeException(Messages.translate(Messages.EXPECTED_BIND_BUT_GOT, Integer.toString(hdr.getPacketType())));
		}
		return hdr;
	}

	void readBody(PacketReader in, RpcFragmentHeader hdr) throws IOException {
		this.callId = hdr.getCallId();
		this.authLength = hdr.getAuthLength();
		this.peerMaxXmitFrag = in.readUnsignedShort(decryptString(""), decryptString(""));
		this.peerMaxRecvFrag = in.readUnsignedShort(decryptString(""), decryptString(""));
		this.assocGroup = in.readUnsignedInt(decryptString(""), decryptString(""));
		in.begin(decryptString(""));
		final int numElements = in.readUnsignedByte(decryptString(""), decryptString(""));
		this.contextCount = numElements;
		in.readUnsignedByte(decryptString(""), decryptString(""));
		in.readUnsignedShort(decryptString(""), decryptString(""));
		in.begin(decryptString(""));
		this.presentationIndex = in.readUnsignedShort(decryptString(""), decryptString(""));
		final int nResults = in.readUnsignedByte(decryptString(""), decryptString(""));
		if (nResults != 1) {
			Log.logError(Messages.RPC_BIND_PROTOCOL_ERROR);
			throw new RuntimeException(Messages.RPC_BIND_ERROR);
		}
		in.readUnsignedByte(decryptString(""), decryptString(""));
		in.begin(decryptString(""));
		this.peerUuid = in.readUuid(decryptString(""), decryptString(""));
		in.readUnsignedInt(decryptString(""), decryptString(""));
		in.begin(decryptString(""));
		this.interfaceId = in.readUuid(decryptString(""), decryptString(""));
		this.interfaceVersion = (int) in.readUnsignedInt(decryptString(""), decryptString(""));
		in.end();
		in.end();
		in.end();
		in.end();
		// the remaining elements are read and checked, their values are not kept
		for (int index = 1; index < numElements; index++) {
			int nResult;
			in.begin(decryptString(""));
			in.readUnsignedShort(decryptString(""), decryptString(""));
			nResult = in.readUnsignedByte(decryptString(""), decryptString(""));
			if (nResult != 1) {
				Log.logError(Messages.RPC_BIND_PROTOCOL_ERROR);
				throw new RuntimeException(Messages.RPC_BIND_ERROR);
			}
			in.readUnsignedByte(decryptString(""), decryptString(""));
			in.begin(decryptString(""));
			in.readUuid(decryptString(""), decryptString(""));
			in.readUnsignedInt(decryptString(""), decryptString(""));
			in.begin(decryptString(""));
			in.readUuid(decryptString(""), decryptString(""));
			in.readUnsignedInt(decryptString(""), decryptString(""));
			in.end();
			in.end();
			in.end();
			in.end();
		}
		if (this.authLength != 0) {
			in.begin(decryptString(""));
			in.readUnsignedByte(decryptString(""), decryptString(""));
			in.readUnsignedByte(decryptString(""), decryptString(""));
			in.readUnsignedByte(decryptString(""), decryptString(""));
			in.readUnsignedByte(decryptString(""), decryptString(""));
			this.authContextId = in.readUnsignedInt(decryptString(""), decryptString(""));
			in.readBytes(7, decryptString(""));
			in.align(4);
			in.readUnsignedInt(decryptString(""), decryptString(""));
			this.flags = in.readUnsignedInt(decryptString(""), decryptString(""));
			// bit 0x2000000 announces 8 extra bytes at the end; it is cleared from the kept flags
			boolean hasExtraBytes = false;
			if ((this.flags & 0x2000000L) != 0) {
				hasExtraBytes = true;
				flags &= ~0x2000000L;
			}
			int peerAddrStrLen = 0;
			if ((this.flags & 0x1000L) != 0) {
				peerAddrStrLen = in.readUnsignedShort(decryptString(""), decryptString(""));
				in.readUnsignedShort(decryptString(""), decryptString(""));
				in.readUnsignedInt(decryptString(""), decryptString(""));
			}
			int localAddrStrLen = 0;
			if ((this.flags & 0x2000L) != 0) {
				localAddrStrLen = in.readUnsignedShort(decryptString(""), decryptString(""));
				in.readUnsignedShort(decryptString(""), decryptString(""));
				in.readUnsignedInt(decryptString(""), decryptString(""));
			}
			if (hasExtraBytes) {
				in.readBytes(8, decryptString(""));
			}
			in.readBytes(localAddrStrLen, decryptString(""));
			in.readBytes(peerAddrStrLen, decryptString(""));
			in.end();
		}
	}

	RpcBind() {
	}

	/**
	 * Read the bind response from the specified stream.
	 */
	RpcBind(PacketReader in) throws IOException {
		in.begin(getPipeName());
		RpcFragmentHeader hdr = readHeader(in);
		IRpcCommonHeader comm = ((IRpcCommonHeader) InternalInstanciator.getObj(this));
		if (hdr.getPacketType() != (comm.getValue(3))) {
			Log.logError(Messages.translate(Messages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(hdr.getPacketType())));
			throw new RuntimeException(Messages.translate(Messages.EXPECTED_BIND_BUT_GOT, Integer.toString(hdr.getPacketType())));
		}
		readBody(in, hdr);
		in.end();
	}

	/**
	 * Creates an instance of RpcBind.  Fill in the request with the information
	 * specified the conversation handler.
	 *
	 * @param interfaceId uuid of the interface to bind to.
	 * @param interfaceVersion version of the interface
	 * @param ch conversation handler
	 * @param authHandler authentication handler, may be null
	 */
	RpcBind(Uuid interfaceId, int interfaceVersion, RpcConnectionHandler ch, AuthBase authHandler) {
		this.interfaceId = interfaceId;
		this.interfaceVersion = interfaceVersion;
		this.callId = ch.getCallId();
		this.authContextId = ch.getAuthContextId();
		this.presentationIndex = ch.getContextId(interfaceId);
		this.assocGroup = ch.getAssocGroup();
		this.authHandler = authHandler;
	}

	final int getAuthLength() {
		return this.authLength;
	}

	/**
	 * Write the fragment header.
	 */
	void writeHeader(NDROutputStream out, long callId) throws IOException {
		IRpcCommonHeader comm = ((IRpcCommonHeader) InternalInstanciator.getObj(this));
		RpcFragmentHeader hdr = new RpcFragmentHeader(comm.getValue(3), comm.getValue(26), callId);
		hdr.write(out);
	}

	String getPipeName() {
		return decryptString("");
	}

	/**
	 * Write bind request to the specified stream.
	 */
	final void writePdu(NDROutputStream out) throws IOException {
		out.begin(getPipeName());

		writeHeader(out, callId);

		// write the bind request
		out.writeUnsignedShort(MAX_XMIT_FRAG, decryptString(""), decryptString(""));
		out.writeUnsignedShort(MAX_RECV_FRAG, decryptString(""), decryptString(""));
		out.writeUnsignedInt(assocGroup, decryptString(""), decryptString(""));
		out.begin(decryptString(""));
		out.writeUnsignedByte(1, decryptString(""), decryptString(""));
		out.writeUnsignedByte(0, decryptString(""), decryptString(""));
		out.writeUnsignedShort(0, decryptString(""), decryptString(""));
		out.begin(decryptString(""));
		out.writeUnsignedShort(presentationIndex, decryptString(""), decryptString(""));
		out.writeUnsignedByte(1, decryptString(""), decryptString(""));
		out.writeUnsignedByte(0, decryptString(""), decryptString(""));
		out.begin(decryptString(""));
		out.writeUuid(interfaceId, decryptString(""));
		out.writeUnsignedInt(interfaceVersion, decryptString(""), decryptString(""));
		out.begin(decryptString(""));
		out.writeUuid(NDR_SYNTAX, decryptString(""));
		out.writeUnsignedInt(SYNTAX_VERSION, decryptString(""), decryptString(""));
		out.end();
		out.end();
		out.end();
		out.end();
		if (authHandler != null &&
			(! (authHandler instanceof NullAuth))) {
			out.begin(decryptString(""));
			out.writeUnsignedByte(AUTH_TYPE, decryptString(""), decryptString(""));
			out.writeUnsignedByte(2, decryptString(""), decryptString(""));
			out.writeUnsignedByte(0, decryptString(""), decryptString(""));
			out.writeUnsignedByte(0, decryptString(""), decryptString(""));
			out.writeUnsignedInt(authContextId, decryptString(""), decryptString(""));
			writeBody(out);
			out.end();
		}
	}

	/**
	 * Write the authentication data into the stream and record its length
	 * in authLength.
	 * @param out is the ndr output stream.
	 * @throws IOException if an I/O error occurs.
	 */
	void writeBody(NDROutputStream out) throws IOException {
		int start = out.getPosition();
		authHandler.write(out);
		int end = out.getPosition();
		authLength = (end - start);
	}

	/** Decodes an obfuscated string literal. */
	private static String decryptString(String in) {
		char[] array = in.toCharArray();
		for (int i = 0, len = array.length; i < len; ++i)
			array[i] ^= (char) (0 == (i % 5) ? 48 : (1 == (i % 5) ? 105 : (2 == (i % 5) ? 30 : (3 == (i % 5) ? 36 : 71))));
		return new String(array);
	}

}
