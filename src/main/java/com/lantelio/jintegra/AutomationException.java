package com.lantelio.jintegra;

import java.io.IOException;

/**
 * A COM error: its HRESULT, source and description (EXCEPINFO).
 * Placeholder: issue 9 fills in the description and copy, which throw UnsupportedOperationException until then.
 */
public class AutomationException extends IOException {
    private final long code;
    private final String source;

    public AutomationException(long code) {
        this(code, null);
    }

    public AutomationException(long code, String source) {
        this.code = code;
        this.source = source;
    }

    public long getCode() {
        return code;
    }

    public String getSource() {
        return source;
    }

    public String getDescription() {
        throw new UnsupportedOperationException();
    }

    static AutomationException copyOf(AutomationException e) {
        throw new UnsupportedOperationException();
    }
}
