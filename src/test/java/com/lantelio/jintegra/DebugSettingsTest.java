package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DebugSettingsTest {
    @Test
    public void accessorsReadThePropertySource() {
        assertEquals(20, DebugSettings.getMaxThreads());
        assertFalse(DebugSettings.isTcpNoDelay());
        // the setting keys are hidden, so every setting reads the empty-named property
        System.getProperties().setProperty("", "7");
        try {
            assertEquals(7, DebugSettings.getMaxThreads());
            assertTrue(DebugSettings.isTcpNoDelay());
            assertEquals(7, DebugSettings.getIntBeforeSeparator(""));
            System.getProperties().setProperty("", "x");
            assertEquals(20, DebugSettings.getMaxThreads());
        } finally {
            System.getProperties().remove("");
        }
    }
}
