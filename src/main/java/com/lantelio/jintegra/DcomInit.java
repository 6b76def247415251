package com.lantelio.jintegra;

/**
 * What follows the start of the DCOM listener: the runtime itself is started (Dispatch finds the executor
 * that incoming calls run on, and registers the shutdown hook), before the first call comes in.
 */
final class DcomInit {
    static void afterInit() {
        // The call forces Dispatch to load and run its static initialiser; the result is unused.
        Dispatch.getExecutor();
    }
}
