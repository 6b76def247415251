package com.lantelio.jintegra;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An Enumeration served to COM clients as IEnumVARIANT (MS-OAUT): Next, Skip, Reset and Clone. The elements
 * read are kept, so that a reset or a clone walks them again; a clone shares them and goes on from its own place.
 */
class EnumerationWrapper implements Enumeration {
    /**
     * IEnumVARIANT after IUnknown's three: Next(celt, rgVar, pCeltFetched), the array as long as the count fetched;
     * Skip(celt); Reset(); Clone(ppEnum), whose proxy is a VariantEnumeration. Its type information is this class,
     * so that the four are not taken for IDispatch's.
     */
    static InterfaceDesc interfaceDesc = new InterfaceDesc(InterfaceIds.IID_IENUM_VARIANT, EnumerationWrapper.class,
        EnumerationWrapper.class, 3,
        new MemberDesc[] {
            new MemberDesc("Next", new Class[] {int.class, Object[][].class, int[].class}, new Param[] {
                new Param("celt", Variant.VT_UI4, Param.IN, 8, null, null),
                new Param("rgVar", Variant.VT_VARIANT, Param.OUT, 8, null, null),
                new Param("pCeltFetched", Variant.VT_UI4, Param.OUT, 8, null, null),
                new Param("", 24, 8, 8, null, null)}),
            new MemberDesc("Skip", new Class[] {int.class}, new Param[] {
                new Param("celt", Variant.VT_UI4, Param.IN, 8, null, null),
                new Param("", 24, 8, 8, null, null)}),
            new MemberDesc("Reset", new Class[0], new Param[] {
                new Param("", 24, 8, 8, null, null)}),
            new MemberDesc("Clone", new Class[] {Object[].class}, new Param[] {
                new Param("ppEnum", 29, Param.OUT, 3, InterfaceIds.IID_IENUM_VARIANT, VariantEnumeration.class),
                new Param("", 24, 8, 8, null, null)})
        });
    static {
        // rgVar is sized by parameter 2, pCeltFetched, so a short read near the end sends only the
        // elements fetched.
        interfaceDesc.members[0].params[1].arraySizeParamIndex = 2;
        // The description goes into the registry first, because register finds it there by its id.
        InterfaceDesc.descriptors.put(interfaceDesc.iid, interfaceDesc);
        InterfaceDesc.register(interfaceDesc.iid);
    }

    private Enumeration source;
    private Vector read;
    private int position;

    EnumerationWrapper(Enumeration e) {
        source = e;
        read = new Vector();
    }

    private EnumerationWrapper(EnumerationWrapper other) {
        source = other.source;
        // The read elements and their lock are shared with the clone, not copied; only the
        // position is its own.
        read = other.read;
        position = other.position;
    }

    public boolean hasMoreElements() {
        synchronized (read) {
            return position < read.size() || source.hasMoreElements();
        }
    }

    public Object nextElement() {
        synchronized (read) {
            // The source is read only past what was kept; after a Reset the kept elements come
            // again.
            if (position == read.size()) {
                read.addElement(source.nextElement());
            }
            return read.elementAt(position++);
        }
    }

    public void Next(int celt, Object[][] rgVar, int[] pCeltFetched) {
        Vector fetched = new Vector();
        // With 3 left and celt 5, rgVar gets 3 elements and the count is 3; a celt of 0 gives an
        // empty array.
        while (fetched.size() < celt && hasMoreElements()) {
            fetched.addElement(nextElement());
        }
        rgVar[0] = fetched.toArray();
        pCeltFetched[0] = fetched.size();
    }

    public void Skip(int celt) {
        // Skipping past the end stops there, without error.
        for (int i = 0; i < celt && hasMoreElements(); i++) {
            nextElement();
        }
    }

    public void Reset() {
        position = 0;
    }

    public void Clone(Object[] ppEnum) {
        ppEnum[0] = new EnumerationWrapper(this);
    }
}
