package com.lantelio.spi;

/** A piece of work an {@link Executor} runs. */
public interface Executable {
    void execute();
}
