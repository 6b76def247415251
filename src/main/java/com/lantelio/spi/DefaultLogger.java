package com.lantelio.spi;

import java.io.PrintStream;

/** The default {@link Logger}: prints each line to the log stream it is given, and nothing before. */
public class DefaultLogger implements Logger {
    private PrintStream out;

    /**
     * The level is ignored; until suggestOutput gives a stream, every line is dropped.
     */
    public synchronized void println(int level, String text) {
        if (out != null)
            out.println(text);
    }

    public synchronized void suggestOutput(PrintStream out) {
        // A null suggestion keeps the current stream.
        if (out != null)
            this.out = out;
    }

    public synchronized void flush() {
        if (out != null)
            out.flush();
    }
}
