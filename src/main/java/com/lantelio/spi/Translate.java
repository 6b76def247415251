package com.lantelio.spi;

/** Gives the text of a message field in the user's language. */
public interface Translate {
    String textOf(String fieldName, String defaultText);
}
