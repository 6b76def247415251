// Stand-in: the parser factory of the NanoXML library under its obfuscated name; hands on to the real NanoXML.
package net.n3.nanoxml;

public class q {
    public static g a() throws Exception {
        return new g(XMLParserFactory.createDefaultXMLParser());
    }
}
