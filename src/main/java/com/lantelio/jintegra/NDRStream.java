package com.lantelio.jintegra;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

/**
 * What the NDR reader and writer share: byte order, position, the alignment switch and the trace
 * of the structures read or written (DCE 1.1 RPC, C706 chapter 14).
 */
abstract class NDRStream {
    /**
     * 24 * 60 * 60 * 1000 is 86,400,000 milliseconds, the day that a COM DATE's fraction divides.
     */
    static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    // day 0 of a COM DATE
    static final LocalDateTime COM_EPOCH = LocalDateTime.of(1899, 12, 30, 0, 0);

    static PrintStream defaultLog;

    boolean littleEndian;
    int position;
    boolean alignmentEnabled;
    boolean traceEnabled;
    Object context;
    PrintStream log;
    private int depth;

    NDRStream(boolean littleEndian, PrintStream log) {
        this.littleEndian = littleEndian;
        this.log = log;
        this.traceEnabled = log != null;
    }

    void setLittleEndian(boolean littleEndian) {
        this.littleEndian = littleEndian;
    }

    int getPosition() {
        return position;
    }

    /**
     * Turns the alignment of each primitive to its own size on or off.
     */
    void align(boolean enabled) {
        alignmentEnabled = enabled;
    }

    void beginElement(String name) {
        if (traceEnabled) {
            log.println(indent() + name);
        }
        // The depth moves even with tracing off, so every begin must be paired with one end for
        // the indent to stay right.
        depth++;
    }

    void endElement() {
        depth--;
    }

    // The bracket names callers use around a structure.
    void begin(String name) {
        beginElement(name);
    }

    void end() {
        endElement();
    }

    void beginStruct(String name) {
        beginElement(name);
    }

    void endStruct() {
        endElement();
    }

    void beginSection(String name) {
        beginElement(name);
    }

    void endSection() {
        endElement();
    }

    void endStructure() {
        endElement();
    }

    void finish() {
        endElement();
    }

    void trace(String sep, String name, String value) {
        if (traceEnabled && name != null) {
            log.println(indent() + position + " " + sep + name + " " + value);
        }
    }

    void trace(String sep, String name, long value) {
        if (traceEnabled) {
            trace(sep, name, String.valueOf(value));
        }
    }

    void trace(String sep, String name, byte[] value) {
        if (traceEnabled) {
            trace(sep, name, hex(value, 0, value.length));
        }
    }

    /**
     * Writes the bytes to the log, 16 to a line.
     */
    void dump(byte[] b) {
        if (log != null) {
            for (int i = 0; i < b.length; i += 16) {
                // 0x10000 | i gives the offset four hex digits: 32 prints as "0020". Offsets past
                // 0xffff show only their low four digits.
                log.println(Integer.toHexString(0x10000 | i).substring(1) + " " + hex(b, i, Math.min(16, b.length - i)));
            }
        }
    }

    private String indent() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < depth; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuffer sb = new StringBuffer();
        for (int i = off; i < off + len; i++) {
            // 0x100 | b keeps the leading zero: 0x0a becomes "10a", which prints as "0a".
            sb.append(Integer.toHexString(0x100 | (b[i] & 0xff)).substring(1)).append(' ');
        }
        return sb.toString();
    }

    /**
     * Converts a COM DATE (days since 30 December 1899, the fraction being the time of day) to a Date.
     */
    static Date comDateToJavaDate(double comDate) {
        // The cast truncates toward zero and the fraction is taken as positive. -1.25 is 29
        // December 1899 at 06:00, and 1.5 is 31 December 1899 at 12:00.
        long days = (long) comDate;
        long millis = Math.round(Math.abs(comDate - days) * MILLIS_PER_DAY);
        LocalDateTime time = COM_EPOCH.plusDays(days).plus(millis, ChronoUnit.MILLIS);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds the value of a COM DECIMAL from its fields: the 96-bit magnitude is hi:lo.
     */
    static BigDecimal toBigDecimal(int scale, int sign, long hi, long lo) {
        // lo holds 64 unsigned bits. It is rebuilt from its top 63 bits and its lowest bit, so -1
        // gives 2^64 - 1, not -1.
        BigInteger low = BigInteger.valueOf(lo >>> 1).shiftLeft(1).or(BigInteger.valueOf(lo & 1));
        // Only the low 32 bits of hi count. Scale 2 with a magnitude of 12345 gives 123.45, and
        // any non-zero sign negates it.
        BigInteger value = BigInteger.valueOf(hi & 0xffffffffL).shiftLeft(64).or(low);
        return new BigDecimal(sign != 0 ? value.negate() : value, scale);
    }
}
