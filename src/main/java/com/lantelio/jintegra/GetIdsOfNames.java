package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Class to encapsulate a GetIDsOfNames call for a single method name or
 * property name.
 * 
 */
class GetIdsOfNames extends Rpc {
	public String name;

	public int id;

	public boolean failed = false;

	boolean isFailed() {
		return failed;
	}

	int getId() {
		return id;
	}

	void setId(int id) {
		this.id = id;
	}

	String getName() {
		return name;
	}

	GetIdsOfNames(String name) {
		this.name = name;
	}

	String getRpcName() {
		return decodeString("");
	}

	void writeRequest(NDROutputStream out) throws IOException {
		out.begin(decodeString(""));

		writeOrpcThis(out);

		out.writeUuid(InterfaceIds.NULL_UUID, decodeString(""));
		out.writeUnsignedInt(1L, decodeString(""), decodeString(""));
		out.writeUnsignedInt(out.nextSequence(), decodeString(""), decodeString(""));

		// the name is sent null-terminated
		String s = name;
		if (name.charAt(name.length() - 1) != '\u0000') {
			s += '\u0000';
		}

		out.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
		out.writeUnsignedInt(0L, decodeString(""), decodeString(""));
		out.writeUnsignedInt(s.length(), decodeString(""), decodeString(""));
		out.writeUnicodeChars(s, decodeString(""));

		out.writeUnsignedInt(1L, decodeString(""), decodeString(""));

		// locale id 1033 (en-US)
		out.writeUnsignedInt(1033L, decodeString(""), decodeString(""));

		out.end();
	}

	void readResponse(PacketReader in) throws IOException {
		in.begin(decodeString(""));

		readOrpcThat(in);

		long count = in.readUnsignedInt(decodeString(""), decodeString(""));
		if (count != 1) {
			Log.logError(
					Messages.translate(Messages.RESPONSE_LENGTH_WAS_NOT_ONE, name, Long.toString(count)));
			failed = true;
			return;
		}

		id = in.readInt(decodeString(""), decodeString(""));
		long status = in.readUnsignedInt(decodeString(""), decodeString(""));
		if (status != 0) {

			Log.logError(
					Messages.translate(Messages.RESPONSE_STATUS_NOT_OK, name, Long.toString(status)));
			failed = true;
			return;
		} else {
			Log.log(Log.LEVEL_DEBUG,
					decodeString("") + name + decodeString("") + id);
		}

	}

	int getOpnum() {
		return 5;
	}

	private static String decodeString(String in) {
		char[] chars = in.toCharArray();
		int length = chars.length;
		for (int i = 0; i < length; i++) {
			char c = chars[i];
			int key;
			switch (i % 5) {
			case 0:
				key = 103;
				break;
			case 1:
				key = 95;
				break;
			case 2:
				key = 97;
				break;
			case 3:
				key = 94;
				break;
			default:
				key = 6;
				break;
			}
			chars[i] = (char) (c ^ key);
		}
		return new String(chars);
	}
}
