package com.lantelio.jintegra;

import com.lantelio.spi.CallerCredentials;

/**
 * Who made the calls that come in on a connection, as its authentication showed.
 */
final class CallerCredentialsImpl implements CallerCredentials {
    private final String domain;
    private final String user;
    private final boolean authenticated;

    /**
     * Fixed once made, so the same values answer for every call on the connection.
     */
    CallerCredentialsImpl(String domain, String user, boolean authenticated) {
        this.domain = domain;
        this.user = user;
        this.authenticated = authenticated;
    }

    public String getCallerDomain() {
        return domain;
    }

    public String getCallerUser() {
        return user;
    }

    public boolean isCallerAuthenticated() {
        return authenticated;
    }
}
