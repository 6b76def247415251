package com.lantelio.jintegra;

import java.io.IOException;
import java.io.Serializable;

/**
 *  String bindings and security bindings of an object, read from and
 *  written to an NDR stream.
 *
 *         STRING-TABLE ::= TWR-WCHAR                       // Total number of WCHARs
 *                          TWR-WCHAR                       // Number of WCHARs of STRINGS
 *                          STRINGS
 *                          SECURITIES
 */
final class BindingTable implements Serializable
{
	//---------------------------------------------------------------------
	//	implementation
	//---------------------------------------------------------------------

	private int 		securityCount,		// count of security bindings for this object
						bindingCount,		// count of binding strings for this object
						index,				// port added to the name when the name carries none
						cursor;				// used for enumerating names

	private String  	name, 				// the full binding name
						cachedString;		// cached result of toString

	private int			securityMinors[],	// first id of each security binding
						securityMajors[],	// second id of each security binding
						bindingTypes[];		// type identifiers for the string bindings

	private String		securityNames[],	// principal names for the security bindings
						bindingValues[];	// string binding values

	//---------------------------------------------------------------------
	//	constants
	//---------------------------------------------------------------------

	private static final int 		MAX_BINDINGS 		= 0xFF;		// capacity of each binding array

	static final int 			TAG_4 					= 0x04;

	static final int 			TAG_8 					= 0x08;

	static final int 			TAG_10 					= 0x0A;

	static final int 			TAG_12 					= 0x0C;
	static final int 			TAG_13 					= 0x0D;

	static final int 			TAG_14 					= 0x0E;

	static final int 			TAG_18 					= 0x12;
	
	/**
	 * Type of the string bindings that carry the name
	 */
	static final int 			TYPE_STRING 			= 0x07;	

	static final int			MAX_USHORT				= 0xFFFF;

	static final int			HASH_FACTOR				= 31;

	public String toString()
	{
		if (cachedString != null) return cachedString;

		
		cachedString = decodeString("");
		for (int i =0; i < bindingCount; i++)
		{
		    if (i != 0)
		        cachedString = cachedString + decodeString("");

            cachedString = cachedString + decodeString("")
                                        + Integer.toHexString(bindingTypes[i]) + decodeString("")
                                        + bindingValues[i]				     + "";
		}

		cachedString = cachedString + decodeString("");
		for (int i =0; i < securityCount; i++)
		{
		    if (i != 0)
		        cachedString = cachedString + decodeString("");

		    cachedString = cachedString + decodeString("")
                                        + Integer.toHexString(securityMinors[i])    + decodeString("")
                                        + Integer.toHexString(securityMajors[i])    + decodeString("")
                                        + securityNames[i]                          + "";
		}

		cachedString = cachedString + "";
		return cachedString;
	}

	public boolean equals(Object o)
	{
		if (!(o instanceof BindingTable)) return false;
		BindingTable bindingTable = (BindingTable) o;

		return name.equals(bindingTable.name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	void rewind()
	{
		cursor = -1;
	}

	String nextHost()
	{
		cursor++;

		//--------------------------------------------------------------
		// 	return the host of the next string binding
		//	of type TYPE_STRING
		//--------------------------------------------------------------

		for(;cursor < bindingValues.length; cursor++)
		{
			if (bindingTypes[cursor] == TYPE_STRING)
			{
				String name = bindingValues[cursor];
				int i = name.indexOf("[");
				return i == -1 ? name : name.substring(0, i);
			}
		}
		return null;
	}

	//-------------------------------------------------------------------
	//	methods used to manage binding entries
	//-------------------------------------------------------------------

	String getName()
	{
		return name;
	}

	/**
	 *	makes the binding whose host nextHost last returned the name of this table.
	 */
	void selectCurrent()
	{
		name = bindingValues[cursor];
	}

	/**
	 *	extracts the host from a full binding name.
	 */
	String getHost()
	{
		if (name == null) return null;
		int i = name.indexOf("[");
		return i == -1 ? name : name.substring(0, i);
	}

	/**
	 *	sets the default port of this entry and, if the
	 *	name has already been obtained, adds the port to it.
	 */
	void setDefaultPort(int port)
	{
		this.index = port;

		if (name == null)
			return;

		if (name.indexOf("") == -1 && this.index != -1)
			name = name + "" + this.index + "";
	}

	/**
	 *	Obtains the port of the current binding
	 *	name (either contained there in or obtained earlier)
	 */
	int getPort()
	{
		int i = name.indexOf("[");
		if (i == -1)
		{
			if (index == -1)
				throw new RuntimeException(decodeString("") + this);
			return index;
		}
		int j = name.indexOf("]");
		return Integer.parseInt(name.substring(i + 1, j));
	}

	BindingTable()
	{
		cursor = -1;
		index = -1;
		bindingTypes  = new int[MAX_BINDINGS];
		bindingValues = new String[MAX_BINDINGS];
		securityMajors = new int[MAX_BINDINGS];
		securityMinors = new int[MAX_BINDINGS];
		securityNames  = new String[MAX_BINDINGS];
	}

	/**
	 *	Appends a new security binding to this table of bindings
	 */
	void addSecurityBinding(int minor, int major, String name)
	{
		securityMinors[securityCount] = minor;
		securityMajors[securityCount] = major;
		securityNames[securityCount++] = name;
		cachedString = null;
	}

	/**
	 *	Appends a new binding to this table of bindings
	 */
	void addBinding(int type, String value)
	{
		if (type == TYPE_STRING)
		{
			name = value;
			if (name.indexOf("") == -1 && index != -1)
				name = name + "" + index + "";
		}
		bindingTypes[bindingCount] = type;
		bindingValues[bindingCount++] = value;
		cachedString = null;
	}

	/**
	 *	Reads the string bindings and security bindings at the current
	 *	location in the NDR stream. The first binding of type TYPE_STRING
	 *	becomes the name of this table.
	 */
	BindingTable(PacketReader reader) throws IOException
	{
		cursor = -1;
		index = -1;
		bindingTypes  = new int[MAX_BINDINGS];
		bindingValues = new String[MAX_BINDINGS];
		securityMajors = new int[MAX_BINDINGS];
		securityMinors = new int[MAX_BINDINGS];
		securityNames  = new String[MAX_BINDINGS];

		//---------------------------------------------------------
		//	STRING-TABLE ::= TWR-WCHAR           	// Total number of WCHARs
		//                   TWR-WCHAR 		        // Number of WCHARs in STRINGS
		//                   STRINGS 		        // List of STRING-BINDINGs
		//---------------------------------------------------------

		reader.beginStruct(decodeString(""));
		int uTotalWCHARs   = reader.readShort(decodeString(""), decodeString(""));
		int uStringWCHARs  = reader.readShort(decodeString(""), decodeString(""));
        int stringsEnd = reader.getPosition() + (uStringWCHARs * 2) - 3;
		int securityEnd = reader.getPosition() + (uTotalWCHARs * 2) - 2;

		while (reader.getPosition() < (stringsEnd-2))
		{
			reader.beginStruct(decodeString(""));
			bindingTypes[bindingCount] = reader.readShort(decodeString(""), decodeString(""));
			bindingValues[bindingCount] = reader.readString(decodeString(""));
			if (bindingTypes[bindingCount] == TYPE_STRING && name == null)
			{
				this.cursor = bindingCount;
				name = bindingValues[bindingCount];
				if (name.indexOf("") == -1 && this.index != -1)
					name = name + "" + this.index + "";
			}
			bindingCount++;
			if (bindingCount == MAX_BINDINGS)
				throw new RuntimeException(Messages.TOO_MANY_STRING_BINDINGS);
			reader.endStruct();
		}

		//------------------------------------------------------------
		//	skip null delimiter
		//------------------------------------------------------------

		reader.readShort(decodeString(""), decodeString(""));

		//------------------------------------------------------------
		//	security bindings
		//------------------------------------------------------------

		while (reader.getPosition() < (securityEnd-2))
		{
			reader.beginStruct(decodeString(""));
			securityMinors[securityCount] = reader.readShort(decodeString(""), decodeString(""));
			securityMajors[securityCount] = reader.readShort(decodeString(""), decodeString(""));

			//--------------------------------------------------------------
			// 	capture principal name
			//--------------------------------------------------------------

			securityNames[securityCount] = reader.readString(decodeString(""));
			securityCount++;

			if (securityCount == MAX_BINDINGS)
				throw new RuntimeException(Messages.TOO_MANY_SECURITY_BINDINGS);

			reader.endStruct();
		}

		//------------------------------------------------------------
		//	skip null delimiter
		//------------------------------------------------------------

		reader.readShort(decodeString(""), decodeString(""));
		reader.endStruct();
	}
	
	/**
	 * Returns an approximation of the amount of space required to write the serialized
	 * form of the binding table to the NDRStream.
	 */
	int size() {
		int length = 4; // includes extra string terminator and trailing terminator

		for (int i = 0; i < bindingCount; i++) {
			length += 1 // for type
			        + bindingValues[i].length() + 1; // for value and terminator
		}
		for (int i = 0; i < securityCount; i++) {
			length +=  2 // for the two security ids
			        + securityNames[i].length() + 1; // for value and terminator
		}
		return length;
	}
	
	/**
	 * Returns an approximation of the amount of space required to write 
	 * just the binding table entries themselves.
	 */
    private int namesSize() {
		int length = 0;
		
		// include one for the tag, length of value & null terminator  
		for(int i=0; i < bindingCount; i++)
			length += 1 + bindingValues[i].length() + 1;
		
		length++;
		
		return length;
	}

	/**
	 * Writes an ndr version of the binding table to the NDRStream: each string is UTF-16 and ends with a NUL
	 * (MS-DCOM 2.2.19.3, 2.2.19.4)
	 */
	void write(NDROutputStream dos) throws IOException {
		dos.beginStruct(decodeString(""));

		if (bindingCount == 0) {
			dos.writeLong(0L, decodeString(""), decodeString(""));
			dos.endStruct();
			return;
		}

		dos.writeShort(size() - 2, decodeString(""), decodeString(""));
		dos.writeShort(namesSize(), decodeString(""), decodeString(""));
		
		// write bindings
		for (int i = 0; i < bindingCount; i++) {
			dos.beginStruct(decodeString(""));

			dos.writeShort(bindingTypes[i], decodeString(""), decodeString(""));
			dos.writeUnicodeChars(bindingValues[i] + "\0", decodeString(""));

			dos.endStruct();
		}

		// null terminate
		dos.writeShort(0, decodeString(""), decodeString(""));

		// write security bindings
		for (int i = 0; i < securityCount; i++) {
			dos.beginStruct(decodeString(""));
			dos.writeShort(securityMinors[i], decodeString(""), decodeString(""));
			dos.writeShort(securityMajors[i], decodeString(""), decodeString(""));

			dos.writeUnicodeChars(securityNames[i] + "\0", decodeString(""));

			dos.endStruct();
		}

		// null terminate
		dos.writeShort(0, decodeString(""), decodeString(""));
		dos.endStruct();
	}
	
	private static String decodeString(String in) {
		char c[] = in.toCharArray();
		for (int i = 0, n = c.length; i < n; i++)
			c[i] ^= (i % 5) != 0
			        ? ((i % 5) != 1 ? ((i % 5) != 2 ? ((i % 5) != 3 ? 0x59 : 0x34) : 0x40) : 0x75)
			        : 0xb;
		return new String(c);
	}
}
