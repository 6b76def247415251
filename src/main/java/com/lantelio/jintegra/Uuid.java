/*
 * Holds a 128-bit identifier either as interned lowercase text or as the time, clock-sequence and
 * node fields. It can be built from text, read from an NDR PacketReader or a DataInputStream, or
 * generated from the clock, a shared counter and the local host address. toString builds the text
 * once and caches it, and equals and hashCode depend on that text. marshal parses the fields out
 * of the text when only the text is known, and getBytes caches the marshaled bytes.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Random;

/**
 * Represents dcom Clsid, IID UUID's.
 */
public final class Uuid {

    private int hash;
	private long timeLow;
	private int timeMid;
	private int timeHi;
    private int clockSeqHi;
    private int clockSeqLow;
	/**
	 * Stays null only for text-built instances until marshal parses it; generated instances share
	 * the localNode array itself.
	 */
	private int node[] = null;
    /**
     * Filled once by the static block; with an IPv4 address only the first four entries are set
     * and the last two stay 0.
     */
    private static int localNode[] = new int[6];
    private String text = null;
    private static String nodeSuffix;
    private static Object lock = new Object();
    private static int counter = 0;

    /**
     * Cache for getBytes; null until first requested.
     */
    byte bytes[];

    // the RFC 4122 text layout, which is also the nil UUID's text
    static final String NIL_TEXT = "00000000-0000-0000-0000-000000000000";

    static {
		// The local address supplies the node bytes; if the lookup throws, six random bytes are
		// used instead.
		byte[] address = null;
        try {
            address = InetAddress.getLocalHost().getAddress();
        } catch (Throwable wrong) {
            Log.log(Messages.translate(Messages.CANNOT_GENERATE_UUIDS_USING_IP_ADDRESS, wrong));
            address = new byte[6];
            new Random().nextBytes(address);
        }
        // Takes at most six bytes, so a 16-byte IPv6 address contributes only its first six.
        for(int i=0; i<address.length && i<6; i++) {
            localNode[i] = address[i] & 0xff;
		}
        StringBuffer str = new StringBuffer();
		for(int i=0; i<localNode.length; i++) {
	        // Pads each byte to two hex digits, e.g. 10 becomes "0a", so nodeSuffix is always 12
	        // characters.
	        str.append(localNode[i] < 16 ? "0" : "");
            str.append(Integer.toHexString(localNode[i]&0xff));
        }
        nodeSuffix = str.toString();
       	legacyFormat = DebugSettings.useOldUuidFormat();
    }

    /**
     * Declared after the static block but without an initializer, so the value assigned there is
     * kept.
     */
    static boolean legacyFormat;

    /**
     * Parses the characters from start up to but not including end as hex; non-hex text throws
     * NumberFormatException.
     */
    private static int parseHex(String s, int start, int end) {
        String hex = s.substring(start, end);
        return Integer.parseInt(hex, 16);
    }

    public Uuid(String uuid) {
        // An empty string becomes the nil text. Other text is lowercased but not checked, so a
        // malformed value fails only when marshal parses it. Interning lets equals compare by
        // reference.
        text = (uuid.length() == 0 ? NIL_TEXT : uuid.toLowerCase()).intern();
        hash = text.hashCode();
    }

    // internal constructor for unmarshallng
    Uuid(PacketReader m) throws IOException {
        // Fields are read in the same order that marshal writes them.
        this.timeLow = m.readUnsignedInt(null,null);
        this.timeMid = m.readUnsignedShort(null,null);
        this.timeHi = m.readUnsignedShort(null,null);
        this.clockSeqHi = m.readUnsignedByte(null,null);
        this.clockSeqLow = m.readUnsignedByte(null,null);
        byte bb[] = new byte[6];
        m.readBytes(bb,null);
        ByteArrayInputStream b = new ByteArrayInputStream(bb);
        this.node = new int[6];
        for( int i = 0; i < 6; i++) {
            // ByteArrayInputStream.read yields each byte as 0 to 255, matching the unsigned node
            // values elsewhere.
            node[i] = b.read();
        }
        // Computing the text here sets text, so equals works for unmarshalled instances.
        hash = toString().hashCode();
    }

    Uuid(DataInputStream in) throws IOException {
        // Masks to an unsigned value, e.g. a stored -1 becomes 4294967295.
        timeLow = in.readInt() & 0xffffffffL;
        timeMid = in.readUnsignedShort();
        timeHi = in.readUnsignedShort();
        clockSeqHi = in.readUnsignedByte();
        clockSeqLow = in.readUnsignedByte();
        node = new int[6];
        for (int i = 0; i < 6; i++) {
            node[i] = in.readUnsignedByte();
        }
        hash = toString().hashCode();
    }

    static byte[] bytesOf(String str) throws IOException {
        return (new Uuid(str)).getBytes();
    }

	byte[] getBytes() throws IOException {
        // Marshals only on the first call; later calls return the same array.
        if( bytes == null ) {
            NDROutputStream marshaler = new NDROutputStream(true,null);
            marshal(marshaler);
            bytes = marshaler.toByteArray();
        }
        return bytes;
    }

    public Uuid() {
        long system = System.currentTimeMillis();
        int sequence;
        // The counter is shared, so it is guarded by lock. It wraps from 16384 back to 1, giving a
        // 14-bit sequence where 0 appears only for the first UUID made.
        synchronized (lock) {
            if (counter >= 16384) {
                counter = 1;
            }
            sequence = counter++;
        }
        // Splits the millisecond clock into 32, 16 and 12 bits; OR-ing 0x1000 sets the version
        // nibble to 1.
        timeLow = system & 0xffffffffL;
        timeMid = (int) ((system >>> 32) & 0xffff);
        timeHi = (int) ((system >>> 48) & 0x0fff);
        timeHi |= 0x1000;
        // Example: sequence 300 = 0x12C gives clockSeqLow 0x2C and clockSeqHi 0x01, which 0x80
        // turns into 0x81.
        clockSeqLow = sequence & 0xff;
        clockSeqHi = (sequence >>> 8) & 0x3f;
        clockSeqHi |= 0x80;
        // Shares the array by reference, which toString checks to reuse nodeSuffix.
        node = localNode;
        hash = toString().hashCode();
    }

    /**
     * Returns the old string representation.
     */
    public String oldToString() {
        // Pads each field with leading zeros to 8, 4, 4, 2+2 and 12 hex digits; e.g. timeLow 0xabc
        // becomes "00000abc".
        if (text != null) return text;
        StringBuffer uuid = new StringBuffer(36);
        StringBuffer temp = new StringBuffer(Long.toHexString(timeLow));
        switch (temp.length()) {
            case 1:
                temp.insert(0, "0000000");
                break;
            case 2:
                temp.insert(0, "000000");
                break;
            case 3:
                temp.insert(0, "00000");
                break;
            case 4:
                temp.insert(0, "0000");
                break;
            case 5:
                temp.insert(0, "000");
                break;
            case 6:
                temp.insert(0, "00");
                break;
            case 7:
                temp.insert(0, "0");
        }
        uuid.append(temp.toString()+ "-");
        temp = new StringBuffer(Integer.toHexString(timeMid));
        switch (temp.length()) {
            case 1:
                temp.insert(0, "000");
                break;
            case 2:
                temp.insert(0, "00");
                break;
            case 3:
                temp.insert(0, "0");
        }
        uuid.append(temp.toString()+ "-");
        temp = new StringBuffer(Integer.toHexString(timeHi));
        switch (temp.length()) {
            case 1:
                temp.insert(0, "000");
                break;
            case 2:
                temp.insert(0, "00");
                break;
            case 3:
                temp.insert(0, "0");
        }
        uuid.append(temp.toString()+ "-");
        temp = new StringBuffer(Integer.toHexString(clockSeqHi));
        if (temp.length() == 1)
            temp.insert(0, "0");
        uuid.append(temp);
        temp = new StringBuffer(Integer.toHexString(clockSeqLow));
        if (temp.length() == 1)
            temp.insert(0, "0");
        uuid.append(temp.toString()+ "-");
        if (node == localNode) {
            uuid.append(nodeSuffix);
        } else {
        	for (int i = 0; i < node.length; i++) {
	            uuid.append(node[i] < 16 ? "0" : "");
                uuid.append(Integer.toHexString(node[i]&0xff));
	        }
        }
        this.text = uuid.toString().intern();
        return this.text;
    }

    /**
	 * Generates the string representation of a Uuid.
	 */
    public String toString() {
        if( text != null ) return text;
        if( legacyFormat ) return oldToString();

        // Starts from the all-zero template and copies each field's hex digits so that they end at
        // positions 8, 13, 18, 21 and 23, leaving leading zeros in place. For example, timeMid
        // 0x2a is copied to index 11, giving "002a".
        char uuid [] = NIL_TEXT.toCharArray();
        char temp[] = Long.toHexString(timeLow).toCharArray();
        System.arraycopy(temp,0,uuid,8 - temp.length,temp.length);
        temp = Integer.toHexString(timeMid).toCharArray();
        System.arraycopy(temp,0,uuid,13 - temp.length,temp.length);
        temp = Integer.toHexString(timeHi).toCharArray();
        System.arraycopy(temp,0,uuid,18 - temp.length,temp.length);
        temp = Integer.toHexString(clockSeqHi).toCharArray();
        System.arraycopy(temp,0,uuid,21 - temp.length,temp.length);
        temp = Integer.toHexString(clockSeqLow).toCharArray();
        System.arraycopy(temp,0,uuid,23 - temp.length,temp.length);
        // The node always fills the last 12 characters from index 24.
        if( node == localNode ) {
            temp = nodeSuffix.toCharArray();
            System.arraycopy(temp,0,uuid,24,temp.length);
        } else {
            StringBuffer b = new StringBuffer();
        	for (int i = 0; i < node.length; i++) {
	            b.append(node[i] < 16 ? "0" : "");
                b.append(Integer.toHexString(node[i]&0xff));
	        }
            temp = b.toString().toCharArray();
            System.arraycopy(temp,0,uuid,24,temp.length);
        }
        // Interning is what allows equals to use reference comparison.
        this.text = new String(uuid).intern();
        return this.text;
    }

	/**
	 * Set up and initialize the object for sending across the wire.
	 * @param marshaler the marshaling object
	 * @exception IOException failure on marshaling
	 */
	final void marshal(NDROutputStream marshaler) throws IOException {
        // fields are parsed from the text form when not yet known
        if(node == null) {
            // Reads the fields from fixed positions in the text. For example, "8123" at index 19
            // gives clockSeqHi 0x81 and clockSeqLow 0x23.
            timeLow = Long.valueOf(text.substring(0,8),16).longValue();
            timeMid = parseHex(text,9,13);
            timeHi = parseHex(text,14,18);
            clockSeqHi = parseHex(text,19,21);
            clockSeqLow = parseHex(text,21,23);

            node = new int[6];
            for (int i = 0; i < node.length; i++) {
                node[i] = parseHex(text,24+i*2,24+i*2+2);
            }
        }

        // Writes 4, 2, 2, 1, 1 and then six single bytes: 16 bytes in all.
        marshaler.writeUnsignedInt(timeLow,null,null);
        marshaler.writeUnsignedShort(timeMid,null,null);
        marshaler.writeUnsignedShort(timeHi,null,null);
        marshaler.writeUnsignedByte(clockSeqHi,null,null);
        marshaler.writeUnsignedByte(clockSeqLow,null,null);
        for( int i = 0; i < node.length; i++) {
            marshaler.writeUnsignedByte(node[i],null,null);
        }
    }

	/**
	 * Returns the hash code of the string form.
	 * @return a hash code value
	 */
	public int hashCode() {
	    // Hashes the text, so two Uuids that are equal always hash the same.
	    return hash;
	}

	/**
	 * Compares the interned string forms of two Uuids.
	 * @param	other	the Uuid to compare against
	 * @return	true if the string forms are the same
	 */
	public boolean equals(Object other){
	    // instanceof is false for null, so null returns false.
	    if (!(other instanceof Uuid)) return false;
	    Uuid that = (Uuid)other;
	    // Every constructor leaves text set and interned, so identical text means the same String
	    // instance.
	    return this.text == that.text;
	}

    private static String decode(java.lang.String s) {
        char[] cc = s.toCharArray();
        int len = cc.length;
        for( int i = 0; i < len; i++) {
            switch(i % 5) {
                case 0: cc[i] ^= 0x79; break;
                case 1: cc[i] ^= 0x46; break;
                case 2: cc[i] ^= 0x6b; break;
                case 3: cc[i] ^= 0x68; break;
                default: cc[i] ^= 0x2d;
            }
        }
        return new java.lang.String(cc);
    }
}
