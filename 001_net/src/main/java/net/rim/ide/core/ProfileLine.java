package net.rim.ide.core;

/**
 * A source line of a profiled method, or the "no source" entry for addresses outside the line
 * table. Its children are the bytecodes sampled on it.
 */
public class ProfileLine extends ProfileItem {
    private ProfileSourceLine sourceLine;

    /**
     * A null sourceLine makes this the "no source" entry.
     */
    ProfileLine(ProfileSourceLine sourceLine) {
        super(0, 0);
        this.sourceLine = sourceLine;
    }

    public ProfileSourceLine getLineHandle() {
        return sourceLine;
    }

    public String toString() {
        if (sourceLine == null) {
            return Resources.get("ProfileNoSource");
        }
        // Shows only the number; the source text in ProfileSourceLine is for the window.
        return Integer.toString(sourceLine.getLineNumber());
    }
}
