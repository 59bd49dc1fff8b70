/*
 * Sets up String.prototype and the String constructor with String.fromCharCode. Every prototype
 * method is a Method whose call reads this as a string and passes it to apply; position turns
 * index arguments into ints, and clamp bounds them to the string. match and search convert their
 * argument with pattern, while replace and split test for a RegExpObject themselves and treat
 * other separators as plain strings. The regular expression paths use RegExpMatcher matches,
 * RegExpPrototype.exec and matchArray, and replace hands each match either to expand for a
 * replacement text or to the replacer function.
 */
package net.rim.interpreter;


/**
 * String.prototype with the string methods, and the String constructor with
 * String.fromCharCode. The methods work on the string form of this, so they also serve string
 * values (which the interpreter wraps as ConsString objects for the call).
 */
class StringPrototype extends ScriptObject
{
    /** String(value) gives a string, new String(value) a String object. */
    static class StringConstructor extends FunctionBase
    {
        StringConstructor()
        {
            super(NativeNames.STRING_CLASS, ScriptGlobal.current().stringPrototype);
            // Each argument goes through toUint16 and becomes one char: 65, 66 gives "AB", and
            // 65601 wraps to 65, "A"; no arguments give "".
            defineFunction(new HostFunction(NativeNames.STRING_CLASS, NativeNames.FROM_CHAR_CODE, 1)
            {
                public long call() throws ScriptException
                {
                    StringBuffer b = new StringBuffer();
                    for (int i = 0; i < argCount(); i++)
                        b.append((char) Conversions.toUint16(argument(i)));
                    return ValueOps.fromString(b.toString());
                }
            });
        }

        public long call() throws ScriptException
        {
            // Only a missing argument gives ""; an argument that is present, even undefined, goes
            // through toStringValue.
            String s = argCount() == 0 ? "" : Conversions.toStringValue(argument(0));
            // With new the string is wrapped in a ConsString object; a plain call answers the
            // string value itself.
            if (isConstructCall())
                return ValueOps.fromObject(new ConsString(s));
            return ValueOps.fromString(s);
        }
    }

    /** A string method: it reads this as a string and gives the result of apply. */
    private abstract static class Method extends HostFunction
    {
        Method(String name, int length)
        {
            super(NativeNames.STRING_CLASS, name, length);
        }

        abstract long apply(String s) throws ScriptException;

        public long call() throws ScriptException
        {
            ScriptObject thiz = getThisObject();
            // A ConsString gives its stored string directly; any other this is converted through
            // toStringValue.
            String s = thiz instanceof ConsString ? ((ConsString) thiz).stringValue()
                    : Conversions.toStringValue(ValueOps.fromObject(thiz));
            return apply(s);
        }

        /** Argument i as an integer position, or dflt if it is undefined. */
        int position(int i, int dflt) throws ScriptException
        {
            long v = argument(i);
            // An undefined argument takes the method's default; a NaN becomes 0.
            if (ValueOps.getTag(v) == ValueOps.TAG_UNDEFINED)
                return dflt;
            double d = Conversions.toNumber(v);
            if (d != d)
                return 0;
            // Values beyond the int range, infinities included, saturate at its ends; others are
            // cut toward zero by the cast, so 2.7 gives 2 and -1.5 gives -1.
            if (d > Integer.MAX_VALUE)
                return Integer.MAX_VALUE;
            if (d < Integer.MIN_VALUE)
                return Integer.MIN_VALUE;
            return (int) d;
        }
    }

    StringPrototype()
    {
        super(NativeNames.STRING_CLASS, ScriptGlobal.current().objectPrototype);
    }

    private static int clamp(int i, int length)
    {
        // Bounds i to 0..length: clamp(-3, 5) is 0 and clamp(9, 5) is 5.
        return i < 0 ? 0 : i > length ? length : i;
    }

    /** Expands $&, $1..$99, $`, $' and $$ in a replacement text. */
    private static String expand(String replacement, RegExpMatcher.Match m, String s)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < replacement.length(); i++)
        {
            char c = replacement.charAt(i);
            // A '$' that ends the text is copied as it is.
            if (c != '$' || i + 1 >= replacement.length())
            {
                b.append(c);
                continue;
            }
            char n = replacement.charAt(i + 1);
            if (n == '$')
            {
                b.append('$');
                i++;
            }
            else if (n == '&')
            {
                b.append(m.getGroup(0));
                i++;
            }
            else if (n == '`')
            {
                b.append(s.substring(0, m.getStart()));
                i++;
            }
            else if (n == '\'')
            {
                b.append(s.substring(m.getEnd()));
                i++;
            }
            else if (n >= '0' && n <= '9')
            {
                // One digit names a group, and two only when that two-digit number is a group that
                // exists: with 3 groups "$12" is group 1 followed by a literal "2", with 12 groups
                // it is group 12.
                int group = n - '0';
                int used = 1;
                if (i + 2 < replacement.length() && Character.isDigit(replacement.charAt(i + 2))
                        && group * 10 + replacement.charAt(i + 2) - '0' <= m.getGroupCount())
                {
                    group = group * 10 + replacement.charAt(i + 2) - '0';
                    used = 2;
                }
                // "$0" or a group past the count copies only the '$', and i is not advanced, so
                // the digits follow as plain text: "$5" with 2 groups stays "$5". A group that did
                // not take part adds nothing.
                if (group >= 1 && group <= m.getGroupCount())
                {
                    String g = m.getGroup(group);
                    if (g != null)
                        b.append(g);
                    i += used;
                }
                else
                    b.append(c);
            }
            else
                b.append(c);
        }
        return b.toString();
    }

    /** The pattern argument of match, search, replace and split as a regular expression. */
    private static RegExpObject pattern(long v) throws ScriptException
    {
        return Conversions.toStringObject(v);
    }

    void initPrototype()
    {
        ScriptGlobal g = ScriptGlobal.current();
        // The constructor link is DONTENUM, so enumeration of the prototype skips it.
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM, ValueOps.fromFunction(g.stringConstructor));
        defineFunction(new Method(NativeNames.TO_STRING, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s);
            }
        });
        defineFunction(new Method(NativeNames.VALUE_OF, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s);
            }
        });
        defineFunction(new Method(NativeNames.CHAR_AT, 1)
        {
            long apply(String s) throws ScriptException
            {
                int i = position(0, 0);
                // Positions outside the string give "" rather than an error; a NaN position reads
                // the first char.
                return ValueOps.fromString(i < 0 || i >= s.length() ? "" : s.substring(i, i + 1));
            }
        });
        defineFunction(new Method(NativeNames.CHAR_CODE_AT, 1)
        {
            long apply(String s) throws ScriptException
            {
                int i = position(0, 0);
                // Outside the string the answer is NaN; inside it the UTF-16 unit as a number.
                return i < 0 || i >= s.length() ? ValueOps.NAN : ValueOps.fromInt(s.charAt(i));
            }
        });
        defineFunction(new Method(NativeNames.CONCAT, 1)
        {
            long apply(String s) throws ScriptException
            {
                StringBuffer b = new StringBuffer(s);
                for (int i = 0; i < argCount(); i++)
                    b.append(Conversions.toStringValue(argument(i)));
                return ValueOps.fromString(b.toString());
            }
        });
        defineFunction(new Method(NativeNames.INDEX_OF, 1)
        {
            long apply(String s) throws ScriptException
            {
                String sub = Conversions.toStringValue(argument(0));
                // The start is clamped into 0..length: "abc".indexOf("c", -5) searches from 0 and
                // gives 2.
                return ValueOps.fromInt(s.indexOf(sub, clamp(position(1, 0), s.length())));
            }
        });
        defineFunction(new Method(NativeNames.LAST_INDEX_OF, 1)
        {
            long apply(String s) throws ScriptException
            {
                String sub = Conversions.toStringValue(argument(0));
                double d = Conversions.toNumber(argument(1));
                // A second argument that converts to NaN searches from the end; otherwise the
                // position is clamped, so "abcabc".lastIndexOf("c", 4) gives 2.
                int from = d != d ? s.length() : clamp(position(1, s.length()), s.length());
                return ValueOps.fromInt(s.lastIndexOf(sub, from));
            }
        });
        defineFunction(new Method(NativeNames.LOCALE_COMPARE, 1)
        {
            long apply(String s) throws ScriptException
            {
                // Compares with the Collator of the default locale and folds the result to -1, 0
                // or 1.
                int c = java.text.Collator.getInstance().compare(s, Conversions.toStringValue(argument(0)));
                return ValueOps.fromInt(c < 0 ? -1 : c > 0 ? 1 : 0);
            }
        });
        defineFunction(new Method(NativeNames.SLICE, 2)
        {
            long apply(String s) throws ScriptException
            {
                int n = s.length();
                int start = position(0, 0);
                int end = position(1, n);
                // Negative positions count from the end: "hello".slice(-3) gives start 2 and end
                // 5, "llo"; when start is not below end the answer is "".
                start = clamp(start < 0 ? n + start : start, n);
                end = clamp(end < 0 ? n + end : end, n);
                return ValueOps.fromString(start < end ? s.substring(start, end) : "");
            }
        });
        defineFunction(new Method(NativeNames.SUBSTRING, 2)
        {
            long apply(String s) throws ScriptException
            {
                int n = s.length();
                int start = clamp(position(0, 0), n);
                int end = clamp(position(1, n), n);
                // Negative positions become 0 and the two ends swap when start is past end:
                // "hello".substring(4, 1) gives "ell".
                return ValueOps.fromString(start < end ? s.substring(start, end) : s.substring(end, start));
            }
        });
        defineFunction(new Method(NativeNames.SUBSTR, 2)
        {
            long apply(String s) throws ScriptException
            {
                int n = s.length();
                int start = position(0, 0);
                start = clamp(start < 0 ? n + start : start, n);
                // The length defaults to the rest of the string and is clamped into 0..n-start:
                // "hello".substr(-4, 2) starts at 1 and gives "el"; a negative length gives "".
                int length = clamp(position(1, n - start), n - start);
                return ValueOps.fromString(s.substring(start, start + length));
            }
        });
        defineFunction(new Method(NativeNames.TO_LOWERCASE, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s.toLowerCase());
            }
        });
        defineFunction(new Method(NativeNames.TO_UPPERCASE, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s.toUpperCase());
            }
        });
        // The locale forms do the same as toLowerCase and toUpperCase, whose no-argument Java
        // forms already use the JVM's default locale.
        defineFunction(new Method(NativeNames.TO_LOCALE_LOWERCASE, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s.toLowerCase());
            }
        });
        defineFunction(new Method(NativeNames.TO_LOCALE_UPPERCASE, 0)
        {
            long apply(String s)
            {
                return ValueOps.fromString(s.toUpperCase());
            }
        });
        defineFunction(new Method(NativeNames.MATCH, 1)
        {
            long apply(String s) throws ScriptException
            {
                RegExpObject re = pattern(argument(0));
                // Without g, match is exec: one match array or null, starting at 0 and leaving
                // lastIndex alone.
                if (!re.isGlobal())
                {
                    RegExpMatcher.Match m = RegExpPrototype.exec(re, s);
                    return m == null ? ValueOps.NULL : RegExpPrototype.matchArray(m);
                }
                NativeArray all = new NativeArray(0L);
                int count = 0;
                int from = 0;
                RegExpMatcher.Match m;
                while (from <= s.length() && (m = re.match(s, from)) != null)
                {
                    all.setIndex(count++, ValueOps.fromString(m.getGroup(0)));
                    from = m.getEnd() > m.getStart() ? m.getEnd() : m.getEnd() + 1;
                }
                // lastIndex is reset to 0 after a global match, and no match at all answers null,
                // not an empty array.
                re.setLastIndex(ValueOps.ZERO);
                return count == 0 ? ValueOps.NULL : ValueOps.fromObject(all);
            }
        });
        defineFunction(new Method(NativeNames.SEARCH, 1)
        {
            long apply(String s) throws ScriptException
            {
                // search always starts at 0 and ignores g and lastIndex; it answers the start of
                // the first match or -1.
                RegExpMatcher.Match m = pattern(argument(0)).match(s, 0);
                return ValueOps.fromInt(m == null ? -1 : m.getStart());
            }
        });
        defineFunction(new Method(NativeNames.REPLACE, 2)
        {
            long apply(String s) throws ScriptException
            {
                long replacement = argument(1);
                FunctionObject f = ValueOps.asFunction(replacement);
                // A function replacement is called once for each match; any other value is
                // converted to text once, before the pattern argument is looked at.
                String text = f == null ? Conversions.toStringValue(replacement) : null;
                ScriptObject o = ValueOps.asObject(argument(0));
                StringBuffer b = new StringBuffer();
                int done = 0;
                if (!(o instanceof RegExpObject))
                {
                    // A string pattern replaces its first occurrence only.
                    String find = Conversions.toStringValue(argument(0));
                    int at = s.indexOf(find);
                    if (at < 0)
                        return ValueOps.fromString(s);
                    // A hand-built Match with the found text as group 0 lets expand and the
                    // replacer function treat it as a regular expression match.
                    RegExpMatcher.Match m = new RegExpMatcher.Match();
                    m.input = s;
                    m.start = at;
                    m.end = at + find.length();
                    m.groups = new String[] { find };
                    b.append(s.substring(0, at)).append(replace(m, f, text, s)).append(s.substring(m.end));
                    return ValueOps.fromString(b.toString());
                }
                RegExpObject re = (RegExpObject) o;
                int from = 0;
                RegExpMatcher.Match m;
                while (from <= s.length() && (m = re.match(s, from)) != null)
                {
                    b.append(s.substring(done, m.getStart())).append(replace(m, f, text, s));
                    done = m.getEnd();
                    if (!re.isGlobal())
                        break;
                    from = m.getEnd() > m.getStart() ? m.getEnd() : m.getEnd() + 1;
                }
                // Only a global expression has lastIndex reset; a non-global one stops after its
                // first match.
                if (re.isGlobal())
                    re.setLastIndex(ValueOps.ZERO);
                b.append(s.substring(Math.min(done, s.length())));
                return ValueOps.fromString(b.toString());
            }

            private String replace(RegExpMatcher.Match m, FunctionObject f, String text, String s)
                throws ScriptException
            {
                if (f == null)
                    return expand(text, m, s);
                // The replacer gets the match, each group (undefined for one that took no part),
                // the match start and the whole string, so 2 groups give 5 arguments.
                int n = m.getGroupCount();
                long[] args = new long[n + 3];
                for (int i = 0; i <= n; i++)
                    args[i] = m.getGroup(i) == null ? ValueOps.UNDEFINED : ValueOps.fromString(m.getGroup(i));
                args[n + 1] = ValueOps.fromInt(m.getStart());
                args[n + 2] = ValueOps.fromString(s);
                // Whatever saveState captured is put back in the finally block, whether the
                // callback returns or throws; the callback's result is converted to a string.
                Object state = saveState();
                try
                {
                    return Conversions.toStringValue(ScriptGlobal.current().callFunction(f, null, args));
                }
                finally
                {
                    restoreState(state);
                }
            }
        });
        defineFunction(new Method(NativeNames.SPLIT, 2)
        {
            long apply(String s) throws ScriptException
            {
                NativeArray parts = new NativeArray(0L);
                long limitArg = argument(1);
                // An undefined limit means 0xFFFFFFFF pieces, in effect no limit; a limit of 0
                // answers an empty array before the separator is examined.
                long limit = ValueOps.getTag(limitArg) == ValueOps.TAG_UNDEFINED
                        ? 0xFFFFFFFFL : Conversions.toUint32(limitArg);
                int count = 0;
                long sep = argument(0);
                if (limit == 0)
                    return ValueOps.fromObject(parts);
                // An undefined separator gives a one-element array holding the whole string.
                if (ValueOps.getTag(sep) == ValueOps.TAG_UNDEFINED)
                {
                    parts.setIndex(0, ValueOps.fromString(s));
                    return ValueOps.fromObject(parts);
                }
                ScriptObject o = ValueOps.asObject(sep);
                if (!(o instanceof RegExpObject))
                {
                    String by = Conversions.toStringValue(sep);
                    if (by.length() == 0)
                    {
                        // An empty string separator splits into single chars up to the limit:
                        // "abc".split("", 2) gives ["a", "b"], and "" gives [].
                        for (int i = 0; i < s.length() && count < limit; i++)
                            parts.setIndex(count++, ValueOps.fromString(s.substring(i, i + 1)));
                        return ValueOps.fromObject(parts);
                    }
                    int start = 0;
                    int at;
                    // The pieces lie between occurrences, and the remainder is added when the
                    // limit leaves room: "a,b,".split(",") gives ["a", "b", ""].
                    while ((at = s.indexOf(by, start)) >= 0 && count < limit)
                    {
                        parts.setIndex(count++, ValueOps.fromString(s.substring(start, at)));
                        start = at + by.length();
                    }
                    if (count < limit)
                        parts.setIndex(count++, ValueOps.fromString(s.substring(start)));
                    return ValueOps.fromObject(parts);
                }
                RegExpObject re = (RegExpObject) o;
                if (s.length() == 0)
                {
                    // For an empty input the answer is [] when the expression matches the empty
                    // string at 0, otherwise [""].
                    if (re.matchWithoutAdvance(s, 0) == null)
                        parts.setIndex(count++, ValueOps.fromString(s));
                    return ValueOps.fromObject(parts);
                }
                int start = 0;
                int from = 0;
                RegExpMatcher.Match m;
                while (from < s.length() && (m = re.match(s, from)) != null && count < limit)
                {
                    // An empty match at the end of the string ends the loop; the remaining text is
                    // added after it.
                    if (m.getEnd() == m.getStart() && m.getStart() >= s.length())
                        break;
                    if (m.getEnd() == start || m.getEnd() == m.getStart() && m.getStart() == start)
                    {
                        from = m.getStart() + 1;
                        if (m.getEnd() == m.getStart())
                            continue;
                    }
                    parts.setIndex(count++, ValueOps.fromString(s.substring(start, m.getStart())));
                    // Captured groups go in after each piece and count against the limit:
                    // "a1b".split(/(\d)/) gives ["a", "1", "b"].
                    for (int i = 1; i <= m.getGroupCount() && count < limit; i++)
                        parts.setIndex(count++, m.getGroup(i) == null
                                ? ValueOps.UNDEFINED : ValueOps.fromString(m.getGroup(i)));
                    start = m.getEnd();
                    // After an empty match the search resumes one char later, as in match.
                    from = m.getEnd() > m.getStart() ? m.getEnd() : m.getEnd() + 1;
                }
                // The text after the last split point is added when the limit leaves room.
                if (count < limit)
                    parts.setIndex(count++, ValueOps.fromString(s.substring(start)));
                return ValueOps.fromObject(parts);
            }
        });
    }
}
