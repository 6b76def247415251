package com.lantelio.jintegra;

/**
 * The runtime's dispatch object. So far it holds the static state that the transport reads.
 */
public class Dispatch {
    // opaque control flag that the runtime's code reads; it stays 0
    static int controlFlag;

    // description of the runtime, written at the head of the log
    static String runtimeInfo;
}
