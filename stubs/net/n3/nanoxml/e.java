// Stand-in: the XML element of the NanoXML library under its obfuscated name; hands on to the real NanoXML.
package net.n3.nanoxml;

import java.util.Enumeration;
import java.util.Vector;

public class e {
    private final IXMLElement element;

    e(IXMLElement element) {
        this.element = element;
    }

    public String c() {
        return element.getName();
    }

    public String o() {
        return element.getContent();
    }

    public Enumeration e() {
        Vector children = new Vector();
        for (Enumeration en = element.enumerateChildren(); en.hasMoreElements();) {
            children.addElement(new e((IXMLElement) en.nextElement()));
        }
        return children.elements();
    }

    public String e(String name, String defaultValue) {
        return element.getAttribute(name, defaultValue);
    }
}
