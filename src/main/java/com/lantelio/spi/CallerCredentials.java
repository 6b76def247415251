package com.lantelio.spi;

/** Who made an incoming call. */
public interface CallerCredentials {
    String getCallerDomain();

    String getCallerUser();

    /**
     * Tells whether the domain and user names above come from an authenticated caller.
     */
    boolean isCallerAuthenticated();
}
