package com.dorrotor.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dorrotor.license.Acme.Crypto.DefaultDecoder;
import com.dorrotor.license.Acme.Crypto.a;
import com.dorrotor.license.Acme.Crypto.f;
import com.dorrotor.license.Acme.Crypto.i;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HexFormat;

import net.n3.nanoxml.e;
import net.n3.nanoxml.g;
import net.n3.nanoxml.m;
import net.n3.nanoxml.q;

import org.junit.Test;

/** Known-answer tests of the stand-ins, with public vectors only. */
public class StandInsTest {
    private static final String SHA1_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d"; // FIPS 180

    @Test
    public void nanoXmlParsesNamesContentAttributesAndChildren() throws Exception {
        g parser = q.a();
        parser.a(m.a("file:/made.xml", new ByteArrayInputStream(
                "<root><item kind=\"x\">one</item><item>two</item></root>".getBytes(StandardCharsets.UTF_8))));
        e root = (e) parser.e();
        assertEquals("root", root.c());
        Enumeration items = root.e();
        e first = (e) items.nextElement();
        assertEquals("item", first.c());
        assertEquals("one", first.o());
        assertEquals("x", first.e("kind", "none"));
        e second = (e) items.nextElement();
        assertEquals("two", second.o());
        assertEquals("none", second.e("kind", "none"));
        assertFalse(items.hasMoreElements());
    }

    @Test
    public void hashesGiveTheSha1OfAbc() throws Exception {
        i sha = new i();
        sha.d("xabc".getBytes(StandardCharsets.US_ASCII), 1, 3);
        assertEquals(SHA1_ABC, HexFormat.of().formatHex(sha.d()));
        assertEquals(SHA1_ABC, HexFormat.of().formatHex(sha.d()));
        DefaultDecoder decoder = new DefaultDecoder();
        decoder.update("abc");
        assertEquals(SHA1_ABC, decoder.toString());
    }

    @Test
    public void rc4MatchesRfc6229AndDecryptsItsOwnOutput() throws Exception {
        String key = new String(HexFormat.of().parseHex("0102030405"), StandardCharsets.ISO_8859_1);
        byte[] stream = new byte[16];
        new f(key).c(new byte[16], 0, stream, 0, 16);
        assertEquals("b2396305f03dc027ccc3524a0a1118a8", HexFormat.of().formatHex(stream));
        byte[] clear = new byte[16];
        new f(key).d(stream, 0, clear, 0, 16);
        assertArrayEquals(new byte[16], clear);
    }

    @Test
    public void codecMatchesRfc4648() {
        byte[] foobar = "foobar".getBytes(StandardCharsets.US_ASCII);
        assertEquals("Zm9vYmFy", a.c(foobar));
        assertArrayEquals(foobar, a.a(a.b("Zm9vYmFy")));
    }
}
