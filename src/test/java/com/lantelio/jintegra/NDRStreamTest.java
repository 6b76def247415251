/*
 * Round-trips NDR values through NDROutputStream and PacketReader in both byte orders. The tests
 * also check that padding is counted from the stream's offset, that the reader's position follows
 * narrow strings and skips, and that reading or skipping past the end of the input throws
 * EOFException. Each test writes a buffer, or builds one by hand, and reads it back in the same
 * order through the reader helper. Padding depends on the running position, so a read out of order
 * would land on the wrong bytes.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

public class NDRStreamTest {
    /**
     * Wraps the bytes in a reader with alignment switched on before any read, so values are read
     * at the same padded offsets that the writer used.
     */
    private static PacketReader reader(boolean littleEndian, byte[] b) {
        PacketReader in = new PacketReader(littleEndian, new ByteArrayInputStream(b), null);
        in.align(true);
        return in;
    }

    @Test
    public void eachPrimitiveComesBackAlignedInBothByteOrders() throws Exception {
        // Runs the whole round trip once in little-endian order and once in big-endian order.
        for (boolean le : new boolean[] {true, false}) {
            Date date = new Date(1234567890123L);
            BigDecimal decimal = new BigDecimal("-12345678901234567890.1234");
            Uuid uuid = new Uuid();
            byte[] big = new byte[300];
            // A nonzero last byte: a copy that came back short or shifted would differ from the
            // original.
            big[299] = 9;

            NDROutputStream out = new NDROutputStream(le, null);
            // Layout in this sequence: the octet at 0, the short padded to 2, the unsigned int
            // padded to 4, the byte at 8, then the hyper padded to 16.
            out.writeOctet(0xfe, "", "");
            out.writeShort(0x1234, "", "");
            out.writeUnsignedInt(0xfedcba98L, "", "");
            out.writeByte(1, "", "");
            out.writeHyper(0x0102030405060708L, "", "");
            out.writeFloat(1.5f, "", "");
            out.writeDouble(-2.25, "", "");
            out.writeDate(date, "");
            out.writeDecimal(decimal, "");
            out.writeUuid(uuid, "");
            out.writeString("abc", "");
            out.writeUnicodeChars("xy", "");
            // The euro sign is written as one UTF-16 unit and read back by readChar.
            out.writeUnicodeChars("\u20ac", "");
            out.writeBstring("hi", "");
            // A null BSTR must come back as null, distinct from an empty string.
            out.writeBstring(null, "");
            out.writeBytes(big, 0, big.length, "");
            byte[] b = out.getBuffer();

            // the short is aligned to 2, the hyper to 8, in the stream's byte order
            assertEquals(0, b[1]);
            // Low byte first in little-endian, high byte first in big-endian.
            assertEquals(le ? 0x34 : 0x12, b[2]);
            // The hyper starts at 16 after the padding from 9 to 15, so its first byte is 0x08 in
            // little-endian and 0x01 in big-endian.
            assertEquals(le ? 0x08 : 0x01, b[16]);

            PacketReader in = reader(le, b);
            assertEquals(0xfe, in.readOctet("", ""));
            assertEquals(0x1234, in.readWord("", ""));
            assertEquals(0xfedcba98L, in.readUnsignedInt("", ""));
            assertEquals(1, in.readByte("", ""));
            assertEquals(0x0102030405060708L, in.readHyper("", ""));
            assertEquals(1.5f, in.readFloat("", ""), 0);
            assertEquals(-2.25, in.readDouble("", ""), 0);
            assertEquals(date, in.readDate(""));
            assertEquals(decimal, in.readDecimal(""));
            assertEquals(uuid, in.readUuid("", ""));
            assertEquals("abc", in.readString(3, ""));
            // readChars takes the character count as its second argument.
            assertEquals("xy", in.readChars("", 2));
            assertEquals('\u20ac', in.readChar());
            assertEquals("hi", in.readBstring(""));
            assertNull(in.readBstring(""));
            byte[] back = new byte[300];
            in.readBytes(back, "");
            assertArrayEquals(big, back);
            // Ending exactly at the buffer's length shows that every value, padding included, was
            // consumed.
            assertEquals(b.length, in.getPosition());
        }
    }

    @Test
    public void alignmentCountsFromTheOffset() throws Exception {
        NDROutputStream out = new NDROutputStream(true, null);
        // Alignment counts from this offset: at offset 4 a hyper needs 4 bytes of padding to reach
        // 8, then takes 8 bytes, so the buffer holds 12.
        out.setOffset(4);
        out.writeHyper(1L, "", "");
        assertEquals(12, out.getBuffer().length);
        out.setResponse(true);
        assertEquals(24, out.getOffset());
    }

    @Test
    public void readerPositionFollowsNarrowStringsAndSkips() throws Exception {
        // 'a' and 'b' are followed by a zero terminator and one pad byte. The int 5 follows at 4,
        // then four bytes to skip, then the int 6 at 12.
        PacketReader in = reader(true, new byte[] {'a', 'b', 0, 0, 5, 0, 0, 0, 1, 2, 3, 4, 6, 0, 0, 0});
        assertEquals("ab", in.readNarrowString(""));
        assertEquals(5, in.readUnsignedInt("", ""));
        in.skip(4);
        assertEquals(6, in.readUnsignedInt("", ""));
    }

    @Test(expected = EOFException.class)
    public void unsignedIntPastTheEndFails() throws Exception {
        // Two bytes cannot hold a 4-byte int.
        reader(true, new byte[2]).readUnsignedInt("", "");
    }

    /**
     * The timeout turns a skip that waited for more input into a failure instead of a stalled run.
     */
    @Test(expected = EOFException.class, timeout = 5000)
    public void skipPastTheEndFails() throws Exception {
        reader(true, new byte[2]).skip(8);
    }
}
