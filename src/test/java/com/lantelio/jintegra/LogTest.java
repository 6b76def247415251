package com.lantelio.jintegra;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class LogTest {
    @Test
    public void linesAtTheSettingsLevelGoToTheFileItNames() throws Exception {
        // the setting keys are hidden, so every setting reads this one value: level 2, file "2"
        File file = new File("2");
        // Removing this property in the finally block keeps later tests in the same JVM from
        // logging at this level into this file.
        System.getProperties().setProperty("", "2");
        try {
            Log.log(Log.LEVEL_INFO, "shown line");
            // LEVEL_DEBUG must lie past level 2 for this line to stay out of the file.
            Log.log(Log.LEVEL_DEBUG, "hidden line");
            // Lines may still be buffered, so the file is read only after a flush.
            Log.flush();
            String text = new String(Files.readAllBytes(file.toPath()));
            assertTrue(text, text.contains("shown line"));
            assertFalse(text, text.contains("hidden line"));
        } finally {
            System.getProperties().remove("");
            file.delete();
            file.deleteOnExit(); // the shutdown hook logs once more
        }
    }
}
