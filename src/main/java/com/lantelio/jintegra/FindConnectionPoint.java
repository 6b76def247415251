/*
 * Encodes and decodes one remote call that looks up a connection point for the interface id given
 * at construction. writeRequest sends the ORPC header and then that id; readResponse reads the
 * reply header, a presence flag and the returned object reference, which getConnectionPoint
 * returns once a read succeeds.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Class to encapsulate call to IConnectionPointContainer::FindConnectionPoint.
 * Part of the eventing process.
 * 
 */
class FindConnectionPoint extends Rpc{
	Uuid iid;

	StdObjRef connectionPoint;

            public String getRIIDString(){
              return iid+"";
            }
	StdObjRef getConnectionPoint() {
		return connectionPoint;
	}

	public void setConnectionPoint(StdObjRef connectionPoint) {
		this.connectionPoint = connectionPoint;
	}

	FindConnectionPoint(Uuid iid) {
		this.iid = iid;
	}

	
	
	String getRpcName() {
		return decodeString("");
	}

	void writeRequest(NDROutputStream body) throws IOException {
		body.begin(decodeString(""));

		writeOrpcThis(body);

		Log.log(Log.LEVEL_DEBUG, decodeString("") + iid);
		body.writeUuid(iid, decodeString(""));
		body.end();
	}

	void readResponse(PacketReader body) throws IOException {
		body.begin(decodeString(""));

		readOrpcThat(body);

		body.begin(decodeString(""));

		long isPresent = body.readUnsignedInt(decodeString(""), decodeString(""));
		// A zero flag means no reference follows; the status is read only for the log, stays 0 if
		// that read fails, and the call then ends in a RuntimeException.
		if (isPresent == 0) {
			long status = 0;
			try {
				status = body.readUnsignedInt(decodeString(""), decodeString(""));
			} catch (IOException e) {
			}

			Log.logError(Messages.translate(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT, Long.toString(status)));

			throw new RuntimeException(Messages.NO_PPCP_IN_RESPONSE_TO_FIND_CONNECTION_POINT_TEXT);
		}
		connectionPoint = new StdObjRef(false, body);
		// Closes the inner section, then the outer one, matching the two begin calls above.
		body.end();
		body.end();

	}

	int getOpnum() {
		return 4;
	}

	private static String decodeString(String in) {
		char[] chars = in.toCharArray();
		int length = chars.length;
		// XORs each character with a key chosen by its position modulo 5, so applying this twice
		// restores the input.
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 95;
				break;
			case 1:
				key = 49;
				break;
			case 2:
				key = 20;
				break;
			case 3:
				key = 8;
				break;
			default:
				key = 13;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
