package com.lantelio.jintegra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeInitInprocTest {
    // The native host calls init with its entry point (none) and the JVM's tag; the library that init loads is
    // not in the tree, so init answers its failure status. The JVM is in native mode from then on, and a
    // connection without credentials stays unauthenticated, as the native authentication's library is missing.
    @Test
    public void hostInitFailsWhereTheLibraryCannotBeLoaded() {
        assertFalse(Dispatch.isNativeMode());
        assertNull(NativeInitInproc.init("", "jvm"));
        assertTrue(Dispatch.isNativeMode());
        assertTrue(AuthBase.create(null) instanceof NullAuth);
    }
}
