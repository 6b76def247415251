/*
 * Carries a ping-set update: an id, a sequence number and two lists of 64-bit values to add and
 * delete. readBody parses an incoming message into add and del, and writeRequest sends the same
 * layout from those lists. readResponse picks up the id, flags and timeout. writeStop writes a
 * short message holding the id, a zero and a stop sequence given by the caller.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

class PingSetUpdate extends Rpc {

    /**
     * Both vectors hold Long objects; writeRequest casts each element to Long, so any other
     * element type throws ClassCastException.
     */
    Vector add, del;

    public Vector getAdd() {
	return this.add;
    }

    public Vector getDel() {
	return this.del;
    }

    /**
     * Set only by readResponse, together with timeout.
     */
    int flags;

    long timeout;

    long pingId;

    long getPingId() {
	return this.pingId;
    }

    void setPingId(long pingId) {
	this.pingId = pingId;
    }

    int sequence;

    PingSetUpdate(Vector add, Vector del, long pingId, int sequence) {
	this.add = add;
	this.del = del;
	this.pingId = pingId;
	this.sequence = sequence;
    }

    PingSetUpdate() {
	this.add = new Vector();
	this.del = new Vector();
    }

    String getRpcName() {
	return decode("");
    }

    int getOpnum() {
	return 2;
    }

    /**
     * setMode(true) is called before anything is read, so it applies to the whole body.
     */
    void readBody(PacketReader in) throws IOException {
 	in.setMode(true);
        in.begin(decode(""));

	// New vectors are made so that a reused object does not keep entries from an earlier message.
	add = new Vector();
	del = new Vector();

         long addCount, delCount;

	pingId = in.readLong(decode(""), decode(""));
	// the three counts are unsigned shorts, and either array may be NULL (MS-DCOM 3.1.2.5.1.3)
	sequence = in.readUnsignedShort(decode(""), decode(""));
	addCount = in.readUnsignedShort(decode(""), decode(""));
	delCount = in.readUnsignedShort(decode(""), decode(""));
	// A nonzero value here is followed by one more unsigned int, which is read and dropped. A zero
	// means nothing follows before the elements. The loop below runs addCount times either way.
	if (in.readUnsignedInt(decode(""), decode("")) != 0)
	    in.readUnsignedInt(decode(""), decode(""));

	in.begin(decode(""));
	// The count comes from the stream; for example, an addCount of 3 reads three hypers, each
	// boxed as a Long.
	for (int i = 0; i < addCount; i++) {
	    add.addElement(new Long(in.readHyper(decode(""), decode(""))));
	}
	in.end();

	// Same presence check and dropped value as for the add list.
	if (in.readUnsignedInt(decode(""), decode("")) != 0)
	    in.readUnsignedInt(decode(""), decode(""));
	in.begin(decode(""));

	for (int i = 0; i < delCount; i++) {
	    del.addElement(new Long(in.readHyper(decode(""), decode(""))));
	}
	in.end();
	in.end();
    }

    void writeRequest(NDROutputStream out) throws IOException {
        out.begin(decode(""));
	out.writeLong(pingId, decode(""), decode(""));
	out.writeShort(sequence, decode(""), decode(""));
	// Both counts are taken from the lists, so they always match the number of elements written
	// below.
	out.writeShort(add.size(), decode(""), decode(""));
	out.writeShort(del.size(), decode(""), decode(""));

	// A new referent id is always written, even when the list is empty, and is followed by the
	// element count.
	out.writeUnsignedInt(out.nextReferentId(), decode(""), decode(""));
	out.writeUnsignedInt(add.size(), decode(""), decode(""));

	out.begin(decode(""));
	for (Enumeration e = add.elements(); e.hasMoreElements();) {
	    out.writeLong(((Long) e.nextElement()).longValue(), decode(""), decode(""));
	}
	out.end();

	out.writeUnsignedInt(out.nextReferentId(), decode(""), decode(""));
	out.writeUnsignedInt(del.size(), decode(""), decode(""));

	out.begin(decode(""));
	for (Enumeration e = del.elements(); e.hasMoreElements();) {
	    out.writeLong(((Long) e.nextElement()).longValue(), decode(""), decode(""));
	}
	out.end();
	out.end();
    }

    /**
     * Reads only the id, flags and timeout; add and del are left untouched.
     */
    void readResponse(PacketReader in) throws IOException {

        in.begin(decode(""));
	pingId = in.readLong(decode(""), decode(""));
	flags = in.readInt(decode(""), decode(""));
	timeout = in.readUnsignedInt(decode(""), decode(""));
        in.end();
    }

    /**
     * Uses the stored pingId, followed by a zero and then stopSequence, in that order.
     */
    void writeStop(NDROutputStream out, long stopSequence) throws IOException {

        out.begin(decode(""));
	out.writeLong(pingId, decode(""), decode(""));
	out.writeInt(0, decode(""), decode(""));
	out.writeUnsignedInt(stopSequence, decode(""), decode(""));
        out.end();
    }

    // Decodes an obfuscated string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 45;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 106;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
