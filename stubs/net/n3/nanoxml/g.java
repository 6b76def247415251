// Stand-in: the XML parser of the NanoXML library under its obfuscated name; hands on to the real NanoXML.
package net.n3.nanoxml;

public class g {
    private final IXMLParser parser;

    g(IXMLParser parser) {
        this.parser = parser;
    }

    public void a(IXMLReader reader) {
        parser.setReader(reader);
    }

    public Object e() throws XMLException {
        return new e((IXMLElement) parser.parse());
    }
}
