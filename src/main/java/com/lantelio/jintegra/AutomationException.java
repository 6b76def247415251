/*
 * Carries a COM error's HRESULT as a long, with an optional source and description. The
 * description is also the IOException message, so getMessage equals getDescription.
 */
package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: its HRESULT, source and description, as EXCEPINFO and the error information carry them.
 */
public class AutomationException extends IOException {
    private final long code;
    private final String source;
    private final String description;

    public AutomationException(long code) {
        this(code, null, null);
    }

    public AutomationException(long code, String description) {
        this(code, null, description);
    }

    /**
     * Package-private, so only this package can set a source.
     */
    AutomationException(long code, String source, String description) {
        super(description);
        this.code = code;
        this.source = source;
        this.description = description;
    }

    public long getCode() {
        return code;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        return description;
    }

    /**
     * A new instance with the same three values, whose stack trace is filled at this call.
     */
    static AutomationException copyOf(AutomationException e) {
        return new AutomationException(e.code, e.source, e.description);
    }
}
