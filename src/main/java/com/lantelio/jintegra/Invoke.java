package com.lantelio.jintegra;

import java.io.IOException;

/**
 * Class to encapsulate an IDispatch::Invoke call (MS-OAUT 3.1.4.4): a member, by its dispid, called as a
 * method, a property get or a property put, with its arguments by value. The response gives its result, or
 * the error that the EXCEPINFO carries.
 */
class Invoke extends Rpc {
	static final int DISPATCH_METHOD = 1;

	static final int DISPATCH_PROPERTYGET = 2;

	static final int DISPATCH_PROPERTYPUT = 4;

	// the named argument of a property put: the value it sets
	static final int DISPID_PROPERTYPUT = -3;

	// the error of a name that the object does not know
	static final long DISP_E_UNKNOWNNAME = 0x80020006L;

	private int dispid;

	private int flags;

	private Object[] args;

	private Variant result;

	Invoke(int dispid, int flags, Object[] args) {
		this.dispid = dispid;
		this.flags = flags;
		this.args = args;
	}

	Object getResult() {
		return result == null ? null : result.getVARIANT();
	}

	String getRpcName() {
		return Messages.INVOKE;
	}

	int getOpnum() {
		// IDispatch's Invoke comes after IUnknown's three, GetTypeInfoCount, GetTypeInfo and
		// GetIDsOfNames.
		return 6;
	}

	void writeRequest(NDROutputStream out) throws IOException {
		writeOrpcThis(out);

		out.writeInt(dispid, null, null);
		// The reserved riid, which must be IID_NULL.
		out.writeUuid(InterfaceIds.NULL_UUID, null);
		// locale id 1033 (en-US)
		out.writeUnsignedInt(1033L, null, null);
		out.writeUnsignedInt(flags, null, null);

		// DISPPARAMS: the arguments, last first, each behind the pointer NDR gives a user-marshalled type, and
		// for a property put the named argument of its value
		boolean named = flags == DISPATCH_PROPERTYPUT;
		// args must not be null; no arguments is an empty array, which is sent as a null pointer.
		out.writeUnsignedInt(args.length == 0 ? 0 : out.nextReferentId(), null, null);
		// Only a bare property put is named: flags that add other bits to it send no named
		// argument.
		out.writeUnsignedInt(named ? out.nextReferentId() : 0, null, null);
		out.writeUnsignedInt(args.length, null, null);
		out.writeUnsignedInt(named ? 1 : 0, null, null);
		if (args.length > 0) {
			out.writeUnsignedInt(args.length, null, null);
			for (int i = 0; i < args.length; i++) {
				out.writeString(Variant.USER_MARSHAL_MARKER, null);
			}
			// The pointees follow the markers, in reverse order: args {a, b} go out as b, then a.
			for (int i = args.length - 1; i >= 0; i--) {
				new Variant(null, Variant.vtOf(args[i]), args[i]).writeTo(out);
			}
		}
		if (named) {
			out.writeUnsignedInt(1, null, null);
			out.writeInt(DISPID_PROPERTYPUT, null, null);
		}

		// no arguments by reference: their count and the two empty arrays
		out.writeUnsignedInt(0, null, null);
		out.writeUnsignedInt(0, null, null);
		out.writeUnsignedInt(0, null, null);
	}

	void readResponse(PacketReader in) throws IOException {
		readOrpcThat(in);

		// the result, a VARIANT behind its pointer
		in.readUnsignedInt(null, null);
		result = new Variant(null);
		result.readFrom(in);

		// EXCEPINFO (MS-OAUT 2.2.36): codes, the pointers of source, description and help file, help context,
		// two reserved words, the error code, then the strings
		in.readUnsignedShort(null, null);
		in.readUnsignedShort(null, null);
		long[] pointers = {in.readUnsignedInt(null, null), in.readUnsignedInt(null, null),
				in.readUnsignedInt(null, null)};
		in.skip(12);
		long scode = in.readUnsignedInt(null, null);
		String[] texts = new String[pointers.length];
		for (int i = 0; i < texts.length; i++) {
			// Only a non-null pointer has its string in the stream, in the order source,
			// description, help file.
			texts[i] = pointers[i] == 0 ? null : in.readBstring(null);
		}

		// the argument in error, the empty array of arguments by reference, the result
		in.readUnsignedInt(null, null);
		in.readUnsignedInt(null, null);
		long hresult = in.readUnsignedInt(null, null);
		if (hresult != 0) {
			// The object's scode, where set, wins over the call's result; the help file text is
			// not passed on.
			throw new AutomationException(scode != 0 ? scode : hresult, texts[0], texts[1]);
		}
	}
}
