// Stand-in: the reader factory of the NanoXML library under its obfuscated name; hands on to the real NanoXML.
package net.n3.nanoxml;

import java.io.IOException;
import java.io.InputStream;

public class m {
    public static IXMLReader a(String systemID, InputStream in) throws IOException {
        StdXMLReader reader = new StdXMLReader(in);
        reader.setSystemID(systemID);
        return reader;
    }
}
