/*
 * Declares how the runtime runs work once or repeatedly, and how a per-thread context object is
 * read, set, cleared and released.
 */
package com.lantelio.spi;

/** Runs work on the runtime's threads. */
public interface Executor {
    boolean executeOnce(Executable exec, Object threadContext, CallerCredentials callerCredentials);

    void executeRepeatedly(Executable exec, long interval);

    Object getCurrentThreadContext();

    void setCurrentThreadContext(Object context);

    void clearCurrentThreadContext();

    void releaseThreadContext(Object context);

    boolean isThreadingAvailable();

    void setIdleThreadTimeout(long time);
}
