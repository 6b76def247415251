/*
 * Adapts a COM enumerator to java.util.Enumeration by calling vtable slot 3 for one element at a
 * time. A fetched count of zero ends the sequence. The static lookahead flag picks the mode. With
 * it, the constructor prefetches and each nextElement stays one element ahead. Without it,
 * hasMoreElements fetches on demand. pending holds an element already fetched but not yet
 * returned, and hasMore turns false once a fetch gives null.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * An Enumeration over the elements of a COM enumerator object.
 */
public class VariantEnumeration extends Dispatch implements Enumeration {

    private boolean hasMore = true;
    private Object pending = null;
    static boolean lookahead = false;

    static {
        try {  // preload a class; failures are ignored
            Class.forName(decode(""));
        } catch( Throwable ignoring ) {}
        lookahead = DebugSettings.useEnumerationLookahead();
    }

    protected String getJintegraVersion() {return Messages.INTERNAL_VERSION;}

    public VariantEnumeration(Object o) throws IOException {
        // IEnumVARIANT, whose description the wrapper of an enumeration registers
        super(o,EnumerationWrapper.interfaceDesc.iid.toString());
        if(VariantEnumeration.lookahead) {
            pending = fetchNext();
            // A null element is treated the same as the end.
            hasMore = (pending != null);
        }
    }

    public boolean hasMoreElements() {
        // without the lookahead, the next element is fetched when asked whether there is one
        if(hasMore && pending == null) {
            pending = fetchNext();
            hasMore = (pending != null);
        }
        return hasMore;
    }

    public Object nextElement() throws NoSuchElementException {
        if(!hasMore)
            throw new NoSuchElementException();
        // Example with lookahead and elements A, B: the constructor holds A. The first call
        // fetches B and returns A. The second fetches null, clears hasMore and returns B. The
        // third throws.
        Object result = VariantEnumeration.lookahead || pending == null ? fetchNext() : pending;
        if(VariantEnumeration.lookahead) {
            Object last = pending;
            pending = result;
            if(result == null)
                hasMore = false;
            return last;
        }
        // Clears the buffer so the next call fetches afresh.
        pending = null;
        if(result == null) {
            hasMore = false;
            throw new NoSuchElementException();
        }
        return result;
    }

    private Object fetchNext() {
        // The first entry asks for one element, the second receives it and the third receives the
        // count actually fetched.
        Object params[] = {
            new Integer(1), new Object[1], new int[1], new Object[1]
        };
        try {
            vtblInvoke(decode(""),3,params);
            if(((int[])params[2])[0] == 0) {
                return null;
            }
            else
            if(((Object[])params[1])[0] instanceof Object[])
                return ((Object[])((Object[])params[1])[0])[0];
            else
                return ((Object[])params[1])[0];
        }
        catch(IOException e) {
            // a failed call is no end of the elements
            throw new UncheckedIOException(e);
        }
    }

    private static String decode(java.lang.String s) {
        char[] cc = s.toCharArray();
        int len = cc.length;
        for( int i = 0; i < len; i++) {
            switch(i % 5) {
                case 0: cc[i] ^= 0x51; break;
                case 1: cc[i] ^= 0x45; break;
                case 2: cc[i] ^= 0x48; break;
                case 3: cc[i] ^= 0x43; break;
                default: cc[i] ^= 0x4b;
            }
        }
        return new java.lang.String(cc);
    }
}
