package net.rim.ide.core;

import net.rim.ide.DebugAddress;

/**
 * The source line of a profile line item: its number, the first address seen on it, and the
 * source text once the window has looked it up.
 */
public class ProfileSourceLine {
    private DebugAddress address;
    private int lineNumber;
    /**
     * Source text, null until the window sets it.
     */
    private Object line;

    ProfileSourceLine(DebugAddress address, int lineNumber) {
        this.address = address;
        this.lineNumber = lineNumber;
    }

    public DebugAddress getDebugAddress() {
        return address;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public Object getLine() {
        return line;
    }

    /**
     * Called by the window once it has looked up the source text.
     */
    public void setLine(Object line) {
        this.line = line;
    }
}
