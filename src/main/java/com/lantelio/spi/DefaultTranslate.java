package com.lantelio.spi;

/** The default {@link Translate}: every message keeps its own text. */
public class DefaultTranslate implements Translate {
    public String textOf(String fieldName, String defaultText) {
        // The field name is ignored, so the default text is always returned.
        return defaultText;
    }
}
