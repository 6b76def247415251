package com.lantelio.jintegra;

import java.util.Enumeration;

/**
 * An Enumeration served to COM clients as IEnumVARIANT.
 * Placeholder: issue 14 fills in its members, which throw UnsupportedOperationException until then.
 */
class EnumerationWrapper implements Enumeration {
    EnumerationWrapper(Enumeration e) {
        throw new UnsupportedOperationException();
    }

    public boolean hasMoreElements() {
        throw new UnsupportedOperationException();
    }

    public Object nextElement() {
        throw new UnsupportedOperationException();
    }
}
