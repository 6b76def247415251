package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativeInitInprocTest {
    // The native host calls init with its entry point (none) and the JVM's tag; the library that init loads is
    // not in the tree, so init answers its failure status. The JVM is in native mode from then on, and a
    // connection without credentials stays unauthenticated, as the native authentication's library is missing.
    // The host's request for the JVM's thunk with an entry point then answers 0, as no entry point will register.
    @Test(timeout = 60000)
    public void hostInitFailsWhereTheLibraryCannotBeLoaded() {
        // Native mode must still be off here, so this test needs a JVM where nothing has called
        // init yet.
        assertFalse(Dispatch.isNativeMode());
        assertNull(NativeInitInproc.init("", "jvm"));
        assertTrue(Dispatch.isNativeMode());
        assertTrue(AuthBase.create(null) instanceof NullAuth);
        assertEquals(0, NativeInitInproc.getThunkForJvm("Main", "jvm"));
    }
}
