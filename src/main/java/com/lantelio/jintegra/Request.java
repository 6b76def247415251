/*
 * Represents one call on a remote object. One constructor holds an already-encoded message, which
 * writeRequest copies out unchanged. The other records a method's parameter types and values and
 * puts holders in place of missing array or by-reference values. readResponse checks the reply
 * header, reads the part handled by the inherited readOrpcThat, and keeps the stream for
 * getResponseStream.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class Request extends Rpc {

	public int opNum;

	byte[] encodedMessage;

	public PacketReader responseStream;

	public String methodName;

	public Param paramTypes[];

	public Object paramValues[];

	String getRpcName() {
		return methodName;
	}

	PacketReader getResponseStream() {
		return responseStream;
	}

	/*
	 * Creates a request for the given operation number and object id.
	 */
	Request(int opnum, byte[] encodedMessage, String methodName, Uuid obj) {
		// The object id goes to the base class; paramTypes and paramValues stay null in this form.
		super.setObjectId(obj);

		this.opNum = opnum;
		this.encodedMessage = encodedMessage;
		this.methodName = methodName;
	}

	Request(String methodName, int opcode, Param[] params, Object[] values) {
		opNum = opcode;
		this.methodName = methodName;

		paramTypes = params;
		paramValues = values;

		int loopcode = 0;

		// Holders are added only when both arrays are present, non-empty and of equal length;
		// otherwise the values stay as given.
		if ((paramTypes != null) && (paramTypes.length > 0)
				&& (paramValues != null) && (paramValues.length == paramTypes.length)) {

			int i = 0;

			if (Dispatch.flowFlag == 0)
				loopcode = 1;

			// loopcode alternates between a bound check (1) and handling element i (0), so each
			// index from 0 to length - 1 is handled once.
			while (true) {

				if (loopcode != 0) {
					if (i >= paramTypes.length)
						break;

					loopcode = 0;
				} else {
					// array and by-reference parameters need a holder even when no value is given
					if ((paramTypes[i].isArray() || (paramTypes[i].isByRef()))
							&& (paramValues[i] == null)) {
						// The one-element Object[] holder is stored in the caller's own array,
						// since paramValues refers to it rather than to a copy.
						paramValues[i] = new Object[1];
					}
					i++;
					loopcode = 1;
				}
			}
		}
	}

	void writeRequest(NDROutputStream ndrStream) throws IOException {
		// Requires the first constructor, since the second leaves encodedMessage null.
		ndrStream.writeBytes(encodedMessage, 0, encodedMessage.length, null);
	}

	void readResponse(PacketReader stream) throws IOException {
		// The expected header includes methodName, so the reply must belong to this call's method.
		stream.expect(methodName + decodeString(""));

		readOrpcThat(stream);

		// The stream is stored only after both reads succeed; an IOException leaves the previous
		// value in place.
		responseStream = stream;
	}

	int getOpnum() {
		return opNum;
	}

	/**
	 * Decodes a string by XOR with a repeating five-character key.
	 */
	private static String decodeString(String str) {

		// XOR is its own inverse, so the same routine both encodes and decodes and keeps the
		// length unchanged.
		char[] object = str.toCharArray();
		int l = object.length;
		for (int i=0; i < l; i++){
			switch (i % 5){
				case 0:
					object[i] = (char) (object[i] ^ '-');
					break;
				case 1:
					object[i] = (char) (object[i] ^ 'i');
					break;
				case 2:
					object[i] = (char) (object[i] ^ 'N');
					break;
				case 3:
					object[i] = (char) (object[i] ^ 'a');
					break;
				default:
					object[i] = (char) (object[i] ^ '\u0011');
			}
		}
		return new String(object);
	}
}
