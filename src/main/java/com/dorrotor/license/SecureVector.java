package com.dorrotor.license;

import java.util.Enumeration;
import java.util.Vector;

class SecureVector
{
  private Vector store = null;

  // Every access has to pass a LicenseData caller

  protected SecureVector ()              { store = new Vector (); }
  protected SecureVector (int initialCapacity)             { store = new Vector (initialCapacity); }
  protected SecureVector (int initialCapacity, int capacityIncrement) { store = new Vector (initialCapacity, capacityIncrement); }

  protected int size (Object caller)                       { checkType (caller); return store.size (); }
  protected boolean isEmpty (Object caller)                { checkType (caller); return store.isEmpty (); }
  protected Enumeration elements (Object caller)           { checkType (caller); return store.elements (); }
  protected Object get (Object caller, int index)          { checkType (caller); return store.elementAt (index); }
  protected void add (Object caller, Object newValue)      { checkType (caller); store.addElement (newValue); }

  private void checkType (Object caller)                   { if (!(caller instanceof LicenseData)) throw new RuntimeException (decode ("")); }

    private static String decode(java.lang.String src) {
        char[] x = src.toCharArray();
        int len = x.length;
        int i = 0;
        int k1, k2, k3, k4, k5;
        k1=0x5;
        k2=0x78;
        k3=0x2F;
        k4=0x5A;
        k5=0x69;
        while (i < len) {
            x[i] = (char) (x[i] ^ k1);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k2);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k3);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k4);
            if (++i >= len) break;
            x[i] = (char) (x[i] ^ k5);
            i++;
        }
        return new String(x);
    }

}
