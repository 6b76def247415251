package com.lantelio.jintegra;

/**
 * A wrapper that holds a Dispatch on a remote object.
 */
public interface RemoteObjRef {
    /**
     * The Dispatch this wrapper holds on the remote object.
     */
    Dispatch getJintegraDispatch();
}
