/*
 * Checks that Uuid text, wire and stream forms all agree. Values are written by NDROutputStream
 * and read back by PacketReader, both with the flag true, which the expected bytes show to be
 * little-endian. A DataInputStream source is read in network order. Other cases cover the nil
 * value, fresh values and equality.
 */
package com.lantelio.jintegra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HexFormat;

import org.junit.Test;

public class UuidTest {
    private static final String TEXT = "00112233-4455-6677-8899-aabbccddeeff";

    @Test
    public void textGoesOverTheWireAndBack() throws Exception {
        NDROutputStream out = new NDROutputStream(true, null);
        // The text is upper-cased before parsing, yet the round trip must return lower-case TEXT,
        // so parsing ignores case.
        out.writeUuid(new Uuid(TEXT.toUpperCase()), "");
        byte[] wire = out.getBuffer();
        // The first three fields (4, 2 and 2 bytes) come out byte-reversed, so 00112233 becomes 33
        // 22 11 00; the last eight bytes keep their order.
        assertArrayEquals(new byte[] {0x33, 0x22, 0x11, 0x00, 0x55, 0x44, 0x77, 0x66, (byte) 0x88, (byte) 0x99,
                (byte) 0xaa, (byte) 0xbb, (byte) 0xcc, (byte) 0xdd, (byte) 0xee, (byte) 0xff}, wire);

        Uuid back = new PacketReader(true, new ByteArrayInputStream(wire), null).readUuid("", "");
        assertEquals(TEXT, back.toString());
        assertEquals(new Uuid(TEXT), back);
        assertEquals(new Uuid(TEXT).hashCode(), back.hashCode());
    }

    @Test
    public void streamFieldsWithTheHighBitSetReadUnsigned() throws Exception {
        // the 16 bytes in network order, as RFC 4122 lays them out
        String text = "fedcba98-fedc-ba98-fedc-ba9876543210";
        // Every field starts with fe, whose high bit is set, so a signed read would print a
        // negative field and fail the text comparison.
        byte[] bytes = HexFormat.of().parseHex(text.replace("-", ""));
        Uuid back = new Uuid(new DataInputStream(new ByteArrayInputStream(bytes)));
        assertEquals(text, back.toString());
        assertEquals(new Uuid(text), back);
    }

    @Test
    public void emptyTextIsTheNilUuid() throws Exception {
        Uuid nil = new Uuid("");
        assertEquals(new Uuid("00000000-0000-0000-0000-000000000000"), nil);
        NDROutputStream out = new NDROutputStream(true, null);
        out.writeUuid(nil, "");
        assertArrayEquals(new byte[16], out.getBuffer());
    }

    @Test
    public void newUuidIsTimeBasedWithTheRfc4122Variant() {
        String text = new Uuid().toString();
        // The pattern requires version nibble 1 at the start of the third group and a variant
        // digit of 8 to b at the start of the fourth.
        assertTrue(text, text.matches("[0-9a-f]{8}-[0-9a-f]{4}-1[0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}"));
        assertFalse(new Uuid().equals(new Uuid()));
        assertFalse(new Uuid(TEXT).equals(TEXT));
        assertFalse(new Uuid(TEXT).equals(null));
    }
}
