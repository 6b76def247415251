package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * An output stream which writes NDR into a growing buffer. Each primitive is aligned to its size,
 * counted from the offset at which the stream's data will stand in the PDU.
 */
class NDROutputStream extends NDRStream {
    private byte[] buffer = new byte[256];
    private int offset;
    /**
     * Referent ids run 0x20000, 0x20004, 0x20008 and on; none is zero, which would mean a null
     * pointer.
     */
    private int referentId = 0x20000;

    NDROutputStream(boolean littleEndian, PrintStream log) {
        super(littleEndian, log);
        alignmentEnabled = true;
    }

    /**
     * A new empty stream with this one's byte order, alignment and log.
     */
    NDROutputStream copyStream() {
        return newSubStream(littleEndian);
    }

    NDROutputStream newSubStream(boolean littleEndian) {
        NDROutputStream stream = new NDROutputStream(littleEndian, log);
        stream.alignmentEnabled = alignmentEnabled;
        return stream;
    }

    void setByteOrder(boolean littleEndian) {
        setLittleEndian(littleEndian);
    }

    void setAlignment(boolean enabled) {
        align(enabled);
    }

    int position() {
        return getPosition();
    }

    /**
     * Sets where the stream's data stands in the PDU, which alignment counts from.
     */
    void setOffset(int offset) {
        this.offset = offset;
    }

    int getOffset() {
        return offset;
    }

    /**
     * Marks the stream as the body of a response PDU, whose data follows the 24-byte response header.
     */
    void setResponse(boolean response) {
        setOffset(response ? 24 : 0);
    }

    /**
     * The length of the buffer the stream writes into.
     */
    long fixedBufferLength() {
        return buffer.length;
    }

    /**
     * The next referent id of a unique pointer.
     */
    int nextReferentId() {
        int id = referentId;
        referentId += 4;
        return id;
    }

    int nextSequence() {
        return nextReferentId();
    }

    byte[] getBuffer() {
        // Only the bytes written: with a 256-byte buffer and the position at 40, the copy is 40
        // bytes.
        byte[] b = new byte[position];
        System.arraycopy(buffer, 0, b, 0, position);
        return b;
    }

    byte[] toByteArray() {
        return getBuffer();
    }

    /**
     * Hands back a buffer got from getBuffer once it is sent. Each is a copy that the garbage collector
     * takes, so nothing is kept.
     */
    void release(byte[] b) {
    }

    // the buffer with room for n more bytes
    private void ensure(int n) {
        if (position + n > buffer.length) {
            // The buffer at least doubles: 256 bytes at position 250 that need 8 more grow to 512.
            // A single 1000-byte write into an empty 256-byte buffer grows it to 1000.
            byte[] b = new byte[Math.max(2 * buffer.length, position + n)];
            System.arraycopy(buffer, 0, b, 0, position);
            buffer = b;
        }
    }

    // the low n bytes of v, in the stream's byte order, where the stream stands
    private void put(long v, int n) {
        ensure(n);
        for (int i = 0; i < n; i++) {
            // 0x01020304 in 4 bytes goes out as 04 03 02 01 little-endian and 01 02 03 04
            // big-endian. Taking only the low bytes also writes a negative int correctly: -3 in 4
            // bytes is FD FF FF FF little-endian.
            buffer[position++] = (byte) (v >>> (8 * (littleEndian ? i : n - 1 - i)));
        }
    }

    private void putAligned(long v, int n) {
        if (alignmentEnabled) {
            writePadding(n);
        }
        put(v, n);
    }

    /**
     * Writes zeros up to the next multiple of n.
     */
    void writePadding(int n) {
        // Counted from the PDU: at offset 24 and position 2, padding to 8 writes 6 zeros. n must
        // be positive; an n of 1 never pads.
        while ((offset + position) % n != 0) {
            put(0, 1);
        }
    }

    void align(int n) {
        writePadding(n);
    }

    void writeUnsignedByte(int v, String sep, String name) throws IOException {
        // Single bytes need no alignment.
        put(v, 1);
        trace(sep, name, v & 0xff);
    }

    void writeOctet(int v, String sep, String name) throws IOException {
        writeUnsignedByte(v, sep, name);
    }

    void writeByte(int v, String sep, String name) throws IOException {
        writeUnsignedByte(v, sep, name);
    }

    void writeUnsignedShort(int v, String sep, String name) throws IOException {
        putAligned(v, 2);
        trace(sep, name, v);
    }

    void writeShort(int v, String sep, String name) throws IOException {
        writeUnsignedShort(v, sep, name);
    }

    void writeWord(int v, String sep, String name) throws IOException {
        writeUnsignedShort(v, sep, name);
    }

    void writeUnsignedInt(long v, String sep, String name) throws IOException {
        putAligned(v, 4);
        trace(sep, name, v);
    }

    void writeInt(long v, String sep, String name) throws IOException {
        writeUnsignedInt(v, sep, name);
    }

    void write(long v, String name) throws IOException {
        writeUnsignedInt(v, "", name);
    }

    void writeHyper(long v, String sep, String name) throws IOException {
        putAligned(v, 8);
        trace(sep, name, v);
    }

    void writeLong(long v, String sep, String name) throws IOException {
        writeHyper(v, sep, name);
    }

    void writeAlignedInt64(long v, String sep, String name) throws IOException {
        writeHyper(v, sep, name);
    }

    void writePointer(String sep, String name) throws IOException {
        writeUnsignedInt(nextReferentId(), sep, name);
    }

    void writeFloat(float v, String sep, String name) throws IOException {
        // The bits of a negative float sign-extend into the long, but only the low 4 bytes are
        // written.
        putAligned(Float.floatToIntBits(v), 4);
        trace(sep, name, v + "");
    }

    void writeDouble(double v, String sep, String name) throws IOException {
        putAligned(Double.doubleToLongBits(v), 8);
        trace(sep, name, v + "");
    }

    /**
     * Writes a COM DATE: days since 30 December 1899 in local time, the fraction being the time of day.
     */
    void writeDate(Date date, String name) throws IOException {
        LocalDateTime time = LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
        long millis = ChronoUnit.MILLIS.between(COM_EPOCH, time);
        // floorDiv and floorMod keep the fraction positive. 29 December 1899 06:00 is 18 hours
        // before the epoch, so days is -1 and the fraction 0.25, written as -1.25; 31 December
        // 1899 12:00 is 1.5.
        long days = Math.floorDiv(millis, MILLIS_PER_DAY);
        double fraction = Math.floorMod(millis, MILLIS_PER_DAY) / (double) MILLIS_PER_DAY;
        writeDouble(days < 0 ? days - fraction : days + fraction, "", name);
    }

    /**
     * Writes a COM DECIMAL: reserved, scale, sign, the high 32 and the low 64 bits of the magnitude.
     */
    void writeDecimal(BigDecimal value, String name) throws IOException {
        if (value.scale() < 0) {
            // A DECIMAL has no negative scale: 1.2E+3, unscaled 12 with scale -2, becomes 1200
            // with scale 0, exactly.
            value = value.setScale(0);
        }
        BigInteger magnitude = value.unscaledValue().abs();
        beginElement(name);
        if (alignmentEnabled) {
            // The whole structure is aligned to 8, so the short, the two bytes and the int fill 8
            // bytes and the hyper needs no padding inside.
            writePadding(8);
        }
        writeUnsignedShort(0, null, null);
        writeUnsignedByte(value.scale(), null, null);
        writeUnsignedByte(value.signum() < 0 ? 0x80 : 0, null, null);
        // Bits 64 to 95; put keeps only the low 4 bytes.
        writeUnsignedInt(magnitude.shiftRight(64).longValue(), null, null);
        writeHyper(magnitude.longValue(), null, null);
        endElement();
    }

    /**
     * Writes the characters' low bytes, without count or terminator; a null string as a null pointer (the
     * EXCEPINFO of a call that succeeded).
     */
    void writeString(String s, String name) throws IOException {
        if (s == null) {
            writeUnsignedInt(0, "", name);
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            // Low byte only, and unaligned: a character above 0xFF loses its high byte.
            put(s.charAt(i), 1);
        }
        trace("", name, s);
    }

    /**
     * Writes the UTF-16 characters, without count or terminator.
     */
    void writeUnicodeChars(String s, String name) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each character is aligned to 2, so from an odd position one zero comes before the
            // first.
            putAligned(s.charAt(i), 2);
        }
        trace("", name, s);
    }

    void writeWideString(String s, String name) throws IOException {
        writeUnicodeChars(s, name);
    }

    /**
     * Writes the body of a BSTR (MS-OAUT 2.2.23): the count, the length in bytes (all ones for a null
     * BSTR), the count again and the characters.
     */
    void writeBstring(String s, String name) throws IOException {
        // A null BSTR is 0, 0xffffffff, 0; an empty one is 0, 0, 0. "ab" is 2, 4, 2 followed by 4
        // bytes of characters.
        int count = s == null ? 0 : s.length();
        writeUnsignedInt(count, null, null);
        writeUnsignedInt(s == null ? 0xffffffffL : 2L * count, null, null);
        writeUnsignedInt(count, null, null);
        if (s != null) {
            writeUnicodeChars(s, name);
        }
    }

    void writeUuid(Uuid uuid, String name) throws IOException {
        if (alignmentEnabled) {
            // The UUID starts on a 4-byte boundary.
            writePadding(4);
        }
        uuid.marshal(this);
        trace("", name, uuid.toString());
    }

    void writeBytes(byte[] b, int off, int len, String name) throws IOException {
        // Raw and unaligned; the bytes are copied, so the caller may reuse its array.
        ensure(len);
        System.arraycopy(b, off, buffer, position, len);
        position += len;
        if (traceEnabled && name != null) {
            byte[] part = new byte[len];
            System.arraycopy(b, off, part, 0, len);
            trace("", name, part);
        }
    }

    // The bracket names writers use around a structure or message.
    void writeHeader(String name) {
        beginElement(name);
    }

    void writeEnd() {
        endElement();
    }

    void writeTag(String name) {
        beginElement(name);
    }

    void writeSignature(String name) {
        beginElement(name);
    }

    void writeProtocol(String name) {
        beginElement(name);
    }

    void endMessage() {
        endElement();
    }
}
