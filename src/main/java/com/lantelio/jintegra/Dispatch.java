package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.io.IOException;
import java.security.AccessController;

/**
 * The runtime's dispatch object. So far it holds the static state that the transport reads, and starts the
 * runtime: on its first use it looks up the executor that calls run on.
 */
public class Dispatch {
    // opaque control flags that the runtime's code reads; they stay 0
    static int controlFlag, flowControl, flowFlag, flowMode;

    // an opaque predicate of the same kind: it answers what it is asked
    static boolean isEnabled(boolean enabled) {
        return enabled;
    }

    // description of the runtime, written at the head of the log
    static String runtimeInfo;

    private static Executor executor;

    static {
        AccessController.doPrivileged(new SpiInitAction());
    }

    // Before the runtime's services are looked up: the runtime's description for the head of the log.
    static void prepareInit() {
        runtimeInfo = BuildInfo.versionBanner;
    }

    // Once they are in place: on exit, the runtime releases what it holds.
    static void completeInit() {
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }

    static Executor getExecutor() {
        return executor;
    }

    static void setExecutor(Executor executor) {
        Dispatch.executor = executor;
    }

    // Placeholders below: the client API and the release of remote references are issue 12's.
    public Dispatch() {
    }

    public Dispatch(Object objRef, String iid) throws IOException {
        throw new UnsupportedOperationException();
    }

    StdObjRef getObjRef() {
        throw new UnsupportedOperationException();
    }

    void queryInterface() throws IOException {
        throw new UnsupportedOperationException();
    }

    protected Object vtblInvoke(String name, int index, Object[] params) throws IOException {
        throw new UnsupportedOperationException();
    }

    // native mode: a native host has loaded this JVM as an in-process server and called NativeInitInproc.init
    static boolean isNativeMode() {
        return NativeInitInproc.initCalled;
    }

    static boolean isSchedulingEnabled() {
        throw new UnsupportedOperationException();
    }

    static boolean isAsyncRelease() {
        throw new UnsupportedOperationException();
    }
}
