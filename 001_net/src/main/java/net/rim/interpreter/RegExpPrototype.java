/*
 * Builds the RegExp constructor and the exec, test and toString methods of the prototype. The
 * constructor passes an existing RegExpObject through, copies it under new, or builds a new one
 * from a pattern string and a flags string of g, i and m. The static exec is the shared matching
 * step: a global expression starts at its lastIndex and stores the end of the match there, or 0
 * when there is none, so repeated calls walk through the input. matchArray turns a match into the
 * result array, and StringPrototype's match calls both statics too.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;

/**
 * RegExp.prototype (exec, test, toString) and the RegExp constructor. exec is also what calling
 * a regular expression object runs.
 */
class RegExpPrototype extends ScriptObject
{
    /** RegExp(pattern, flags) and new RegExp(pattern, flags). */
    static class RegExpConstructor extends FunctionBase
    {
        RegExpConstructor()
        {
            super(NativeNames.REG_EXP, ScriptGlobal.current().regExpPrototype, 2);
        }

        public long call() throws ScriptException
        {
            ScriptObject o = ValueOps.asObject(argument(0));
            // Only an undefined flags argument counts as no flags; with a RegExp object as pattern
            // any other flags value is a TypeError.
            boolean noFlags = ValueOps.getTag(argument(1)) == ValueOps.TAG_UNDEFINED;
            if (o instanceof RegExpObject)
            {
                if (!noFlags)
                    throw ScriptException.newTypeError(MessageLookup.lookupMessage(35));
                RegExpObject re = (RegExpObject) o;
                // Without new the same object comes back; with new a separate object is built from
                // its source and three flags.
                if (!isConstructCall())
                    return argument(0);
                return ValueOps.fromObject(new RegExpObject(re.getSource(), re.isGlobal(),
                        re.isIgnoreCase(), re.isMultiline()));
            }
            // An undefined pattern becomes the empty pattern instead of going through string
            // conversion.
            String pattern = ValueOps.getTag(argument(0)) == ValueOps.TAG_UNDEFINED
                    ? "" : Conversions.toStringValue(argument(0));
            String flags = noFlags ? "" : Conversions.toStringValue(argument(1));
            boolean global = false, ignoreCase = false, multiline = false;
            // Each flag character sets its switch, so a repeat such as "gg" is accepted; any other
            // character, e.g. the x in "gx", throws a syntax error that names the whole flags
            // string.
            for (int i = 0; i < flags.length(); i++)
            {
                switch (flags.charAt(i))
                {
                case 'g':
                    global = true;
                    break;
                case 'i':
                    ignoreCase = true;
                    break;
                case 'm':
                    multiline = true;
                    break;
                default:
                    throw ScriptException.syntaxError(
                            net.rim.runtime.RuntimeHelper.formatOne(MessageLookup.lookupMessage(52), flags));
                }
            }
            return ValueOps.fromObject(new RegExpObject(pattern, global, ignoreCase, multiline));
        }
    }

    RegExpPrototype()
    {
        super(NativeNames.OBJECT_CLASS, ScriptGlobal.current().objectPrototype);
    }

    static RegExpObject thisRegExp(HostFunction method) throws ScriptException
    {
        ScriptObject thiz = method.getThisObject();
        if (!(thiz instanceof RegExpObject))
            throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(50), method.getName());
        return (RegExpObject) thiz;
    }

    /**
     * Matches re against s from its lastIndex (global) or from 0, and updates lastIndex. Answers
     * the match or null.
     */
    static RegExpMatcher.Match exec(RegExpObject re, String s) throws ScriptException
    {
        // A non-global expression always starts at 0 and never changes lastIndex; a start past the
        // end, e.g. lastIndex 4 on "abc", gives null without calling match.
        int from = re.isGlobal() ? Conversions.toInt32(re.getLastIndex()) : 0;
        RegExpMatcher.Match m = from <= s.length() ? re.match(s, from) : null;
        if (re.isGlobal())
            re.setLastIndex(ValueOps.fromInt(m == null ? 0 : m.getEnd()));
        return m;
    }

    /** The array exec answers: the match, its groups, index and input. */
    static long matchArray(RegExpMatcher.Match m) throws ScriptException
    {
        // Element 0 is the whole match and elements 1..getGroupCount() the groups, with undefined
        // for a group that took no part: /(a)(b)?/ on "xa" gives ["a", "a", undefined] with index
        // 1 and input "xa".
        NativeArray a = new NativeArray(0L);
        for (int i = 0; i <= m.getGroupCount(); i++)
        {
            String g = m.getGroup(i);
            a.setIndex(i, g == null ? ValueOps.UNDEFINED : ValueOps.fromString(g));
        }
        a.put(NativeNames.INDEX, ValueOps.fromInt(m.getStart()));
        a.put(NativeNames.INPUT, ValueOps.fromString(m.input));
        return ValueOps.fromObject(a);
    }

    void initPrototype()
    {
        ScriptGlobal g = ScriptGlobal.current();
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM, ValueOps.fromFunction(g.regexpConstructor));
        // Kept in the global's regExpExec field as well as defined on the prototype.
        g.regExpExec = new HostFunction(NativeNames.REG_EXP, NativeNames.EXEC, 1)
        {
            public long call() throws ScriptException
            {
                // thisRegExp throws a TypeError naming the method when this is not a RegExpObject.
                RegExpObject re = thisRegExp(this);
                RegExpMatcher.Match m = exec(re, Conversions.toStringValue(argument(0)));
                return m == null ? ValueOps.NULL : matchArray(m);
            }
        };
        defineFunction(g.regExpExec);
        defineFunction(new HostFunction(NativeNames.REG_EXP, NativeNames.TEST, 1)
        {
            public long call() throws ScriptException
            {
                RegExpObject re = thisRegExp(this);
                // test runs the same exec, so on a global expression it also moves lastIndex.
                return ValueOps.fromBoolean(exec(re, Conversions.toStringValue(argument(0))) != null);
            }
        });
        defineFunction(new HostFunction(NativeNames.REG_EXP, NativeNames.TO_STRING)
        {
            public long call() throws ScriptException
            {
                RegExpObject re = thisRegExp(this);
                // The flags are written in the fixed order g, i, m whatever order they were given
                // in: new RegExp("a+", "mg") prints as /a+/gm.
                return ValueOps.fromString("/" + re.getSource() + "/" + (re.isGlobal() ? "g" : "")
                        + (re.isIgnoreCase() ? "i" : "") + (re.isMultiline() ? "m" : ""));
            }
        });
    }
}
