package com.lantelio.spi;

import java.io.PrintStream;

/** The default {@link Logger}: prints each line to the log stream it is given (standard error until then). */
public class DefaultLogger implements Logger {
    private PrintStream out = System.err;

    public synchronized void println(int level, String text) {
        out.println(text);
    }

    public synchronized void suggestOutput(PrintStream out) {
        if (out != null)
            this.out = out;
    }

    public synchronized void flush() {
        out.flush();
    }
}
