package net.rim.interpreter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The regular expression engine under RegExpObject, on java.util.regex: a compiled pattern that
 * finds a match from a position on (or only at that position), with its groups.
 */
public class RegExpMatcher
{
    /** A pattern that does not compile. */
    public static class SyntaxException extends Exception
    {
        SyntaxException(String message)
        {
            super(message);
        }
    }

    /** One match: where it starts and ends in the input, and the text of each group. */
    public static class Match
    {
        String input;
        int start;
        int end;
        String[] groups;

        public int getStart()
        {
            return start;
        }

        public int getEnd()
        {
            return end;
        }

        /** The number of groups, not counting the whole match. */
        public int getGroupCount()
        {
            return groups.length - 1;
        }

        /** The text of group i (0 is the whole match), or null if it took no part. */
        public String getGroup(int i)
        {
            return groups[i];
        }
    }

    private String source;
    private boolean ignoreCase;
    private boolean multiLine;
    private Pattern pattern;

    public RegExpMatcher(String source, boolean ignoreCase, boolean multiLine) throws SyntaxException
    {
        this.source = source;
        this.ignoreCase = ignoreCase;
        this.multiLine = multiLine;
        compile();
    }

    private void compile() throws SyntaxException
    {
        try
        {
            // The source goes to java.util.regex unchanged, so its syntax applies; UNICODE_CASE
            // makes ignoreCase fold letters beyond ASCII.
            pattern = Pattern.compile(source, (ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0)
                    | (multiLine ? Pattern.MULTILINE : 0));
        }
        catch (PatternSyntaxException e)
        {
            throw new SyntaxException(e.getDescription() + " in /" + source + "/");
        }
    }

    /** Sets multi-line matching; answers the setting it replaces. */
    public boolean setMultiLine(boolean multiLine)
    {
        boolean old = this.multiLine;
        if (old != multiLine)
        {
            this.multiLine = multiLine;
            try
            {
                compile();
            }
            catch (SyntaxException e)
            {
                // The same source compiled before; the flag cannot make it fail.
            }
        }
        return old;
    }

    /**
     * The first match in input at index or after it (advance), or only at index; null if there
     * is none.
     */
    public Match match(String input, int index, boolean advance)
    {
        // index may equal the input length, where only an empty match can be found.
        if (index < 0 || index > input.length())
            return null;
        Matcher m = pattern.matcher(input);
        boolean found;
        // find(index) resets the matcher and searches from index; start and end are offsets in the
        // whole input either way.
        if (advance)
            found = m.find(index);
        else
        {
            // Transparent bounds let lookbehind and \b see the text before index; without
            // anchoring bounds, ^ matches at index only at a real start of input or line.
            m.region(index, input.length());
            m.useTransparentBounds(true);
            m.useAnchoringBounds(false);
            // lookingAt requires the match to begin exactly at index.
            found = m.lookingAt();
        }
        if (!found)
            return null;
        Match result = new Match();
        result.input = input;
        result.start = m.start();
        result.end = m.end();
        result.groups = new String[m.groupCount() + 1];
        // Groups that took no part are stored as null, as Matcher.group gives them.
        for (int i = 0; i <= m.groupCount(); i++)
            result.groups[i] = m.group(i);
        return result;
    }
}
