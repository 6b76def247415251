package com.lantelio.spi;

import java.io.PrintStream;

/** Writes the runtime's log lines. */
public interface Logger {
    void println(int level, String text);

    void suggestOutput(PrintStream out);

    void flush();
}
