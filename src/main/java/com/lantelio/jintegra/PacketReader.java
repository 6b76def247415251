/*
 * Decodes NDR-encoded values from an InputStream, keeping a running byte count in the inherited
 * position field so that align can skip the padding that brings the next read to a multiple of 2,
 * 4 or 8. Most multi-byte readers call align first when alignmentEnabled is set, assemble the
 * bytes in the stream's byte order, advance position and pass the value to trace. Higher-level
 * readers for decimals, BSTRs, counted and terminated strings, and dates are built from these
 * primitives. Many further methods only forward under other names. Reads depend on position
 * matching the bytes already consumed, so calls must follow the wire order of the data.
 */
package com.lantelio.jintegra;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UTFDataFormatException;
import java.math.BigDecimal;
import java.util.Date;

/**
 * An input stream which has NDR-specific methods.
 */
final class PacketReader extends NDRStream {
    /**
     * The only byte source; every read except readModifiedUtf8 takes bytes from here, and position
     * counts only bytes taken through this class.
     */
    private InputStream input;
    /**
     * Set only by the four-argument constructor, so it is null for readers made any other way,
     * including those made by forBytes.
     */
    String sourceName;
    /**
     * Only reported by hasIntegrityCheck; nothing in this class assigns it, so it stays false
     * unless code in the package sets it.
     */
    boolean integrityCheck;

    String getSourceName() {
        return sourceName;
    }

    /**
     * Create a new packet reader which reads from memory.
     */
    PacketReader forBytes(byte[] b) {
        // The new reader keeps this reader's byte order and context but logs to the default log,
        // and sourceName and integrityCheck are not carried over.
        InputStream input = new ByteArrayInputStream(b);
        PacketReader reader = new PacketReader(littleEndian, input, NDRStream.defaultLog);
        reader.context = context;
        return reader;
    }

    PacketReader(boolean little_endian, InputStream input, PrintStream log) {
        super(little_endian, log);
        this.input = input;
        this.littleEndian = little_endian;
    }

    PacketReader(boolean little_endian, InputStream input, PrintStream log, String sourceName) {
        super(little_endian, log);
        this.input = input;
        this.littleEndian = little_endian;
        this.sourceName = sourceName;
    }

    /**
     * Return an estimate of the number of bytes available.
     */
    final int available() throws IOException {
        return input.available();
    }

    final void align(int boundary) throws IOException {
        // Padding depends on the count of bytes read so far. For example, position 6 with boundary
        // 4 gives d = 2, so n = 2 bytes are read and discarded. A boundary of 0 throws
        // ArithmeticException here.
        int offset = position;
        int d = offset % boundary;

        if (d != 0) {
            int n = boundary - d;
            if (n != 0) {
                byte[] buf = new byte[n];
                // The padding bytes go through readFully so that position also advances past them.
                readFully(buf, xorDecode(""));
            }
        }
    }

    Uuid readUuid(String sep, String elemName) throws IOException {
        if (alignmentEnabled) {
            align(4);
        }

        Uuid u = new Uuid(this);

        if (traceEnabled) {
            trace(sep, elemName, u.toString());
        }

        return u;
    }

    /**
     * Reads a 16-byte decimal in the order reserved short, scale byte, sign byte, 32-bit high part
     * and 64-bit low part, and converts it with toBigDecimal. The fields are logged at debug level
     * but not otherwise checked.
     */
    BigDecimal readDecimal(String elemName) throws IOException {
        beginElement(xorDecode("") + elemName);
        if (alignmentEnabled) {
            align(8);
        }

        short reserved = readShort(xorDecode(""), xorDecode(""));

        // readByte returns a signed byte, so a scale or sign byte above 127 arrives here as a
        // negative int.
        int scale = readByte(xorDecode(""), xorDecode(""));
        int sign = readByte(xorDecode(""), xorDecode(""));

        long hi = readUnsignedInt(xorDecode(""), xorDecode(""));
        // readAlignedLong aligns to 8 even when alignmentEnabled is off.
        long lo = readAlignedLong(xorDecode(""), xorDecode(""));

        Log.log(Log.LEVEL_DEBUG, xorDecode("") + reserved);
        Log.log(Log.LEVEL_DEBUG, xorDecode("") + scale);
        Log.log(Log.LEVEL_DEBUG, xorDecode("") + sign);
        Log.log(Log.LEVEL_DEBUG, xorDecode("") + hi);
        Log.log(Log.LEVEL_DEBUG, xorDecode("") + lo);

        endElement();

        return toBigDecimal(scale, sign, hi, lo);
    }

    String readFixedString(int len, String elemName) throws IOException {
        byte[] buf = new byte[len];
        readFully(buf, null);
        // Decodes with the platform default charset, so bytes above 127 can give different
        // characters on different hosts.
        String str = new String(buf);
        if (traceEnabled) {
            trace(xorDecode(""), elemName, str);
        }
        return str;
    }

    final void readFully(byte[] b, String elemName) throws IOException {
        readFullyAt(b, 0, b.length, elemName);
    }

    final void readFullyAt(byte[] b, int off, int len, String elemName)
            throws IOException {
        int n = 0;
        // InputStream.read may return fewer bytes than asked, so the loop repeats until len bytes
        // are in, and it throws EOFException as soon as the stream ends.
        while (n < len) {
            int count = this.input.read(b, (off + n), (len - n));
            if (count < 0) {
                throw new EOFException();
            }
            n += count;
        }
        // position is advanced only after every byte has arrived, so after an EOFException it no
        // longer matches the bytes actually consumed.
        position += len;

        if (traceEnabled) {
            if (elemName != null) {
                byte[] buf = new byte[len];
                // Only the filled slice is copied for tracing, so the trace does not show bytes of
                // b outside off to off + len.
                System.arraycopy(b, off, buf, 0, len);
                trace(xorDecode(""), elemName, buf);
            }
        }
    }

    /**
     * No alignment and no trace; any nonzero byte reads as true.
     */
    final boolean readBoolean() throws IOException {
        int ch = this.input.read();

        if (ch < 0) {
            throw new EOFException();
        }
        position++;

        return (ch != 0);
    }

    final int readInt(String sep, String elemName) throws IOException {
        if (alignmentEnabled) {
            align(4);
        }

        int ch1 = this.input.read();
        int ch2 = this.input.read();
        int ch3 = this.input.read();
        int ch4 = this.input.read();
        // InputStream.read returns -1 at end of stream, so OR-ing the four results is negative
        // exactly when at least one read hit the end.
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }

        int v;

        if (littleEndian) {
            // For example, bytes 0x78 0x56 0x34 0x12 give 0x12345678. Four bytes of 0xFF give -1
            // through int overflow, where readUnsignedInt gives 4294967295.
            v = ((ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0));
            // When Dispatch.controlFlag is nonzero, a little-endian stream is assembled in
            // big-endian order instead; the same switch appears in every multi-byte reader here
            // except readChar.
            if (Dispatch.controlFlag != 0) {
                v = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
            }
        } else {
            v = ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
        }
        position += 4;

        trace(sep, elemName, v);

        return v;
    }

    final short readShort(String sep, String elemName) throws IOException {
        if (alignmentEnabled) {
            align(2);
        }

        InputStream in = this.input;
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        short v;
        if (littleEndian) {
            // For example, bytes 0x34 0x12 give 0x1234, and the cast to short makes 0xFF 0xFF read
            // as -1.
            v = (short) ((ch2 << 8) + (ch1 << 0));
            if (Dispatch.controlFlag != 0) {
                v = (short) ((ch1 << 8) + (ch2 << 0));
            }

        } else {
            v = (short) ((ch1 << 8) + (ch2 << 0));
        }
        position += 2;

        trace(sep, elemName, v);

        return v;
    }

    final float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt(null, null));
    }

    final int readByte(String sep, String element) throws IOException {
        int ch = this.input.read();
        if (ch < 0) {
            throw new EOFException();
        }
        position++;

        trace(sep, element, ch);

        // trace receives the unsigned value 0 to 255, while the caller gets it sign-extended
        // through the byte cast.
        return (byte) ch;
    }

    /**
     * Unlike readShort, this neither aligns nor traces, and it ignores Dispatch.controlFlag.
     */
    final char readChar() throws IOException {
        InputStream in = this.input;
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        position += 2;
        return littleEndian ? (char) ((ch2 << 8) + (ch1 << 0)) : (char) ((ch1 << 8) + (ch2 << 0));
    }

    final long readUnsignedInt(String sep, String elemName) throws IOException {
        if (alignmentEnabled) {
            align(4);
        }

        InputStream in = this.input;
        // The bytes are held as longs so the shift by 24 cannot turn the result negative, which
        // keeps the full range 0 to 4294967295.
        long ch1 = in.read();
        long ch2 = in.read();
        long ch3 = in.read();
        long ch4 = in.read();
        if ((ch1 | ch2 | ch3 | ch4) < 0) {
            throw new EOFException();
        }

        long v;

        if (littleEndian) {
            v = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
            if (Dispatch.controlFlag != 0) {
                v = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
            }
        } else {
            v = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
        }

        position += 4;

        trace(sep, elemName, v);

        return v;
    }

    final int readUnsignedShort(String sep, String elemName) throws IOException {
        if (alignmentEnabled) {
            align(2);
        }

        InputStream in = this.input;
        int ch1 = in.read();
        int ch2 = in.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }

        int v;
        if (littleEndian) {
            v = (ch2 << 8) + (ch1 << 0);
            if (Dispatch.controlFlag != 0) {
                v = (ch1 << 8) + (ch2 << 0);
            }
        } else {
            v = (ch1 << 8) + (ch2 << 0);
        }

        position += 2;

        trace(sep, elemName, v);

        return v;
    }

    final int readUnsignedByte(String sep, String elemName) throws IOException {
        int ch = this.input.read();
        if (ch < 0) {
            throw new EOFException();
        }
        position++;

        trace(sep, elemName, ch);

        return ch;
    }

    /**
     * Decodes Java's modified UTF-8 from the DataInput passed in rather than from this reader's
     * stream, so position does not change. The leading unsigned short is the length in bytes, not
     * in characters.
     */
    final String readModifiedUtf8(DataInput in) throws IOException {
        final int utflen = in.readUnsignedShort();
        final char[] chararr = new char[utflen];

        int c, char2, char3;
        int count = 0;
        int chararr_count = 0;

        while (count < utflen) {
            c = in.readUnsignedByte();
            // The top four bits of the lead byte select the form. Values 0 to 7 give one byte, 12
            // and 13 begin a two-byte sequence and 14 a three-byte one. Continuation bytes (8 to
            // 11) and 15 are rejected.
            switch (c >> 4) {

                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    /* 0xxxxxxx*/
                    count++;
                    chararr[chararr_count++] = (char) c;
                    break;
                case 12:
                case 13:
                    /* 110x xxxx   10xx xxxx*/
                    count += 2;
                    // Stops a multi-byte sequence from running past the declared length before its
                    // remaining bytes are read.
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = in.readUnsignedByte();
                    if ((char2 & 0xC0) != 0x80)
                        throw new UTFDataFormatException();
                    chararr[chararr_count++] = (char) (((c & 0x1F) << 6) |
                            (char2 & 0x3F));
                    break;
                case 14:
                    /* 1110 xxxx  10xx xxxx  10xx xxxx */
                    count += 3;
                    if (count > utflen)
                        throw new UTFDataFormatException();
                    char2 = in.readUnsignedByte();
                    char3 = in.readUnsignedByte();
                    if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
                        throw new UTFDataFormatException();
                    chararr[chararr_count++] = (char) (((c & 0x0F) << 12) |
                            ((char2 & 0x3F) << 6) |
                            ((char3 & 0x3F) << 0));
                    break;
                default:
                    /* 10xx xxxx,  1111 xxxx */
                    throw new UTFDataFormatException();
            }
        }
        // The number of chars produced may be less than utflen
        return new String(chararr, 0, chararr_count);
    }

    final int skipBytes(int n) throws IOException {
        readFully(new byte[n], null);
        return n;
    }

    /**
     * Decodes four bytes from an array without touching any stream or position; the array needs at
     * least vidx + 4 bytes.
     */
    static long decodeUnsignedInt(boolean little_endian, byte[] v, int vidx) {
        // The 0xFF mask removes the sign extension of Java's signed byte so each value lies in 0
        // to 255.
        long ch1 = (v[vidx + 0] & 0xFF);
        long ch2 = (v[vidx + 1] & 0xFF);
        long ch3 = (v[vidx + 2] & 0xFF);
        long ch4 = (v[vidx + 3] & 0xFF);

        long val;

        if (little_endian) {
            val = ((ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));
            if (Dispatch.controlFlag != 0) {
                val = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
            }
        } else {
            val = ((ch1 << 24) | (ch2 << 16) | (ch3 << 8) | (ch4 << 0));
        }

        return val;
    }

    String readWideString(String elemName) throws IOException {
        beginElement(xorDecode(""));

        StringBuffer sb = new StringBuffer();
        // maximum count and offset are read but not used
        readUnsignedInt(xorDecode(""), xorDecode(""));
        readUnsignedInt(xorDecode(""), xorDecode(""));
        long count = readUnsignedInt(xorDecode(""), xorDecode(""));
        for (int i = 0; i < count; i++) {
            // Each unit goes through readUnsignedShort, which aligns to 2 when alignment is on;
            // after the 4-byte counts position is already even, so no padding is read.
            sb.append((char) readUnsignedShort(null, null));
        }

        trace(xorDecode(""), elemName, sb.toString());

        endElement();

        return sb.toString();
    }

    /**
     * Reads single bytes up to a terminating zero byte.
     */
    String readNarrowString(String elemName) throws IOException {
        beginElement(xorDecode(""));

        StringBuffer sb = new StringBuffer();
        int c = this.input.read();

        // The terminating zero is read but not added. Each byte becomes the char with the same
        // code, 0 to 255.
        while (c != 0) {
            if (c < 0) {
                throw new EOFException();
            }
            sb.append((char) c);
            c = this.input.read();
        }
        // Bytes were read straight from the stream, so position is advanced here by the characters
        // plus one for the terminator.
        position += sb.length() + 1;

        trace(xorDecode(""), elemName, sb.toString());

        endElement();

        return sb.toString();
    }

    String readNullTerminatedWideString(String elemName) throws IOException {
        StringBuffer sb = new StringBuffer();
        // Reads 16-bit units until a zero unit, which is consumed but not returned; an empty
        // string is a single zero unit.
        int c = readUnsignedShort(null, null);

        while (c != 0) {
            sb.append((char) c);
            c = readUnsignedShort(null, null);
        }

        trace(xorDecode(""), elemName, sb.toString());

        return sb.toString();
    }

    String readWideChars(String elemName, int num_chars) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < num_chars; i++) {
            sb.append((char) readUnsignedShort(null, null));
        }
        trace(xorDecode(""), elemName, sb.toString());
        return sb.toString();
    }

    /**
     * Reads eight bytes with no alignment of its own; callers needing 8-byte alignment use
     * readAlignedLong.
     */
    long readLong(String sep, String elemName) throws IOException {
        long ch1 = this.input.read();
        long ch2 = this.input.read();
        long ch3 = this.input.read();
        long ch4 = this.input.read();
        long ch5 = this.input.read();
        long ch6 = this.input.read();
        long ch7 = this.input.read();
        long ch8 = this.input.read();
        if ((ch1 | ch2 | ch3 | ch4 | ch5 | ch6 | ch7 | ch8) < 0) {
            throw new EOFException();
        }

        long v;

        if (littleEndian) {
            v = ((ch8 << 56) | (ch7 << 48) | (ch6 << 40) | (ch5 << 32) |
                    (ch4 << 24) | (ch3 << 16) | (ch2 << 8) | (ch1 << 0));

            if (Dispatch.controlFlag != 0) {
                v = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) |
                        (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));

            }
        } else {
            v = ((ch1 << 56) | (ch2 << 48) | (ch3 << 40) | (ch4 << 32) |
                    (ch5 << 24) | (ch6 << 16) | (ch7 << 8) | (ch8 << 0));
        }

        position += 8;

        trace(sep, elemName, v);

        return v;
    }

    long readAlignedLong(String sep, String elemName) throws IOException {
        // Aligns whether or not alignmentEnabled is set.
        align(8);
        return readLong(sep, elemName);
    }

    final float readFloatValue(String sep, String elemName) throws IOException {
        float value = Float.intBitsToFloat(readInt(null, null));
        trace(sep, elemName, value + "");
        return value;
    }

    final double readDouble(String sep, String elemName) throws IOException {
        // The double is taken from the 64-bit pattern after 8-byte alignment, with no tracing of
        // the raw long.
        double value = Double.longBitsToDouble(readAlignedLong(null, null));
        trace(sep, elemName, value + "");
        return value;
    }

    final Date readDate(String elemName) throws IOException {
        double value = readDouble(null, null);
        // The double is converted by comDateToJavaDate, so its meaning as a date is defined there.
        Date d = NDRStream.comDateToJavaDate(value);
        trace(xorDecode(""), elemName, d.toString());
        return d;
    }

    // The forms callers use, over the methods above.
    final void readBytes(byte[] b, String elemName) throws IOException {
        readFully(b, elemName);
    }

    final void readBytes(byte[] b, int off, int len, String elemName) throws IOException {
        readFullyAt(b, off, len, elemName);
    }

    String readBytes(int len, String elemName) throws IOException {
        return readFixedString(len, elemName);
    }

    String readString(int len, String elemName) throws IOException {
        return readFixedString(len, elemName);
    }

    String readAnsiString(int len, String elemName) throws IOException {
        return readFixedString(len, elemName);
    }

    String readString(String elemName) throws IOException {
        return readNullTerminatedWideString(elemName);
    }

    String readChars(String elemName, int num_chars) throws IOException {
        return readWideChars(elemName, num_chars);
    }

    String readWideString(String elemName, int num_chars) throws IOException {
        return readWideChars(elemName, num_chars);
    }

    final int skip(int n) throws IOException {
        return skipBytes(n);
    }

    final int remaining() throws IOException {
        return available();
    }

    final void readPadding(int boundary) throws IOException {
        align(boundary);
    }

    final void skipPadding(int boundary) throws IOException {
        align(boundary);
    }

    /**
     * Return how far the position is past the last multiple of the boundary.
     */
    final int alignmentOffset(int boundary) {
        // For example, position 13 with boundary 8 gives 5, which is how far align would be from
        // the next multiple, counted backwards.
        return position % boundary;
    }

    final int readOctet(String sep, String elemName) throws IOException {
        return readUnsignedByte(sep, elemName);
    }

    final int readWord(String sep, String elemName) throws IOException {
        return readUnsignedShort(sep, elemName);
    }

    long readHyper(String sep, String elemName) throws IOException {
        return readAlignedLong(sep, elemName);
    }

    long readUInt64(String sep, String elemName) throws IOException {
        return readAlignedLong(sep, elemName);
    }

    long readAlignedInt64(String sep, String elemName) throws IOException {
        return readAlignedLong(sep, elemName);
    }

    final float readFloat(String sep, String elemName) throws IOException {
        return readFloatValue(sep, elemName);
    }

    /**
     * Read a conformance count.
     */
    int readCount() throws IOException {
        // The unsigned 32-bit value is cast to int, so counts above Integer.MAX_VALUE come back
        // negative.
        return (int) readUnsignedInt(null, null);
    }

    /**
     * Read the body of a BSTR: count, length in bytes (all ones for a null BSTR), count and characters.
     */
    String readBstring(String elemName) throws IOException {
        // The first value is read only to consume it.
        readUnsignedInt(null, null);
        long byteLength = readUnsignedInt(null, null);
        // The characters are read even for a null BSTR so that the stream stays positioned after
        // the structure.
        String str = readWideChars(elemName, (int) readUnsignedInt(null, null));
        // A byte length of all ones marks a null BSTR, so null is returned instead of the
        // characters read.
        return byteLength == 0xffffffffL ? null : str;
    }

    /**
     * Turns the alignment of each primitive on or off, as a ping set update is read.
     */
    void setMode(boolean mode) {
        align(mode);
    }

    /**
     * Whether what is read came in PDUs that carry an authentication verifier.
     */
    boolean hasIntegrityCheck() {
        return integrityCheck;
    }

    PacketReader subReader(byte[] b) {
        return forBytes(b);
    }

    static long readIntAt(boolean little_endian, byte[] v, int vidx) {
        return decodeUnsignedInt(little_endian, v, vidx);
    }

    // The bracket names readers use around a structure or message.
    void readHeader(String name) {
        beginElement(name);
    }

    void readEnd() {
        endElement();
    }

    void readTag(String name) {
        beginElement(name);
    }

    void expect(String name) {
        beginElement(name);
    }

    private static String xorDecode(String x) {
        // XORs each character with a cycle of five constant values chosen by index modulo 5, so an
        // empty input returns an empty string.
        char[] array = x.toCharArray();
        for (int i = 0, j = array.length; i < j; i++) {
            array[i] ^= ((i % 5 == 0) ? 52 : (i % 5 == 1) ? 119 : (i % 5 == 2) ? 68 : (i % 5 == 3) ? 9 : 89);
        }
        return new String(array);
    }
}
