/*
 * Sets up a fresh global in three stages that must run in this order. First each built-in
 * prototype is linked to its parent or constructor. Then the constructors, Math, the package roots
 * and the NaN, Infinity and undefined constants become properties of the global. Last, the global
 * host functions are defined as anonymous HostFunction subclasses. Those functions read their
 * inputs through argument(i), so a missing argument arrives as undefined. The four URI functions
 * share one UriFunction class, set up with a character set and an encode flag, and they share the
 * hex helper with escape.
 */
package net.rim.interpreter;

import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.codegen.nodes.ParserException;
import net.rim.codegen.nodes.TokenStream;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * The global functions (print, eval, parseInt, parseFloat, isNaN, isFinite, escape, unescape and
 * the URI functions), and the registration of every built-in on a new global object: it links
 * each prototype to its constructor and defines the constructors, Math, the Java packages and the
 * global constants as properties of the global.
 */
class GlobalObject
{
    /**
     * The URI reserved characters. encodeURI copies them literally and decodeURI keeps their
     * escapes encoded, while the component variants treat them like any other character.
     */
    private static final String URI_RESERVED = ";/?:@&=+$,#";
    /**
     * Characters every URI encoder copies unchanged. encodeURIComponent keeps only these.
     */
    private static final String URI_UNESCAPED =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
    /**
     * Characters escape copies unchanged. Any other character becomes %XX, or %uXXXX when its code
     * is above 255.
     */
    private static final String ESCAPE_UNESCAPED =
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789@*_+-./";

    void install(ScriptGlobal g)
    {
        // The function prototype gets the object prototype as its parent before any initPrototype
        // call runs, so that link already exists while the prototypes fill in.
        g.functionPrototype.setPrototype(g.objectPrototype);
        g.objectPrototype.initPrototype();
        g.functionPrototypeObject.initPrototype();
        g.functionPrototype.installMethods();
        g.booleanPrototype.initPrototype();
        g.numberPrototype.initPrototype();
        g.stringPrototype.initPrototype();
        g.regExpPrototype.initPrototype();
        g.datePrototype.initPrototype();
        g.namespacePrototype.setupPrototype();
        g.errorPrototype.linkConstructor();
        g.evalErrorPrototype.linkConstructor();
        // RangeError is linked by passing its constructor explicitly, where the other error
        // prototypes call linkConstructor().
        g.rangeErrorPrototype.setConstructor(g.rangeErrorConstructor);
        g.referenceErrorPrototype.linkConstructor();
        g.syntaxErrorPrototype.linkConstructor();
        g.typeErrorPrototype.linkConstructor();
        g.uriErrorPrototype.linkConstructor();

        // Each constructor becomes a non-enumerable global property named by its getName().
        define(g, g.objectConstructor);
        define(g, g.functionConstructor);
        define(g, g.arrayConstructor);
        define(g, g.stringConstructor);
        define(g, g.booleanConstructor);
        define(g, g.numberConstructor);
        define(g, g.dateConstructor);
        define(g, g.namespaceConstructor);
        define(g, g.xmlConstructor);
        define(g, g.xmlListConstructor);
        define(g, g.regexpConstructor);
        define(g, g.errorConstructor);
        define(g, g.evalErrorConstructor);
        define(g, g.rangeErrorConstructor);
        define(g, g.referenceErrorConstructor);
        define(g, g.syntaxErrorConstructor);
        define(g, g.typeErrorConstructor);
        define(g, g.uriErrorConstructor);
        // Math is added as its prototype object directly, since it has no constructor.
        g.addProperty(NativeNames.MATH, ScriptObject.DONTENUM, ValueOps.fromObject(g.mathPrototype));
        // Hands the global to the package prototype, which adds its own properties to it.
        g.packagePrototype.install(g);

        // NaN, Infinity and undefined are non-enumerable and also permanent, unlike the
        // constructors above, which are only DONTENUM.
        int constant = ScriptObject.DONTENUM | ScriptObject.PERMANENT;
        g.addProperty(NativeNames.NAN, constant, ValueOps.NAN);
        g.addProperty(NativeNames.INFINITY, constant, ValueOps.POSITIVE_INFINITY_VALUE);
        g.addProperty(NativeNames.UNDEFINED, constant, ValueOps.UNDEFINED);

        // Converts each argument to a Java string and joins them with single spaces. With no
        // arguments it prints an empty line. It always returns undefined.
        g.defineFunction(new HostFunction("Global", NativeNames.PRINT, 1)
        {
            public long call() throws ScriptException
            {
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < argCount(); i++)
                {
                    if (i > 0)
                        b.append(' ');
                    b.append(Conversions.toJavaString(argument(i)));
                }
                // Output goes to the stdOut of the global that is current at call time, which is
                // not necessarily g.
                ScriptGlobal.current().stdOut.println(b.toString());
                return ValueOps.UNDEFINED;
            }
        });
        // The fourth constructor argument marks eval as reentrant, so code it runs may call eval
        // again while this call is still active.
        g.defineFunction(new HostFunction("Global", NativeNames.EVAL, 1, true)
        {
            public long call() throws ScriptException
            {
                // A non-string argument is returned unchanged without compiling, so eval(5) gives
                // 5.
                long source = argument(0);
                if (ValueOps.getTag(source) != ValueOps.TAG_STRING)
                    return source;
                ScriptGlobal global = ScriptGlobal.current();
                CompiledScript script;
                try
                {
                    // Compiles with the running global's scriptLine. A ParserException becomes a
                    // script SyntaxError, whose text is the parser's message formatted into a
                    // looked-up template.
                    script = new CompilerEnvironment(ValueOps.getString(source), global.scriptLine,
                            null, 2).compile();
                }
                catch (ParserException pe)
                {
                    throw new ScriptException(ValueOps.fromObject(new SyntaxErrorException(
                            RuntimeHelper.formatOne(MessageLookup.lookupMessage(8), pe.getMessage()))));
                }
                // The evaluated code may enter eval again and overwrite this call's arguments,
                // caller and flags. saveState keeps them, and the finally block puts them back on
                // every exit, including a thrown ScriptException.
                Object state = saveState();
                try
                {
                    // A direct call runs in the caller's scope; any other call in the global scope.
                    ExecutionContext from = caller;
                    if (from != null && from.isNestedCall())
                        return ExecutionContext.execute(from.createCallContext(global, script));
                    Scope scope = new Scope(null, global, global);
                    // Global-scope path: the script is wrapped as a FunctionObject over a new
                    // Scope with a null parent built on the global. It is then called with the
                    // global as this and null arguments.
                    return global.callFunction(new FunctionObject(script, scope), global, null);
                }
                finally
                {
                    restoreState(state);
                }
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.PARSE_INT, 2)
        {
            public long call() throws ScriptException
            {
                // Skips leading whitespace, then takes at most one sign, then picks the radix,
                // then reads the longest run of digits that are valid in that radix.
                String s = Conversions.toStringValue(argument(0));
                int radix = Conversions.toInt32(argument(1));
                int i = 0;
                int n = s.length();
                while (i < n && TokenStream.isWhitespace(s.charAt(i)))
                    i++;
                boolean negative = false;
                if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
                    negative = s.charAt(i++) == '-';
                // A 0x or 0X prefix is consumed only when radix is 0 or 16. For example, "0x1F"
                // with radix 0 skips two characters and reads "1F" as 31.
                if ((radix == 0 || radix == 16) && i + 1 < n && s.charAt(i) == '0'
                        && (s.charAt(i + 1) == 'x' || s.charAt(i + 1) == 'X'))
                {
                    i += 2;
                    radix = 16;
                }
                else if (radix == 0)
                    radix = (i + 1 < n && s.charAt(i) == '0') ? 8 : 10;
                // Checked after detection, so a radix of 1 or 37 gives NaN, but a detected radix
                // never does.
                if (radix < 2 || radix > 36)
                    return ValueOps.NAN;
                int start = i;
                while (i < n)
                {
                    int d = TokenStream.digitValue(s.charAt(i));
                    // Stops at the first character whose digit value is negative or not below the
                    // radix. In base 10, "12z" reads as "12".
                    if (d < 0 || d >= radix)
                        break;
                    i++;
                }
                // No digits gives NaN. Examples are "abc", a lone "-", and "0x" once its prefix is
                // consumed.
                if (i == start)
                    return ValueOps.NAN;
                double v = TokenStream.parseDigits(s, start, i, radix);
                // The sign is applied to the magnitude that parseDigits returns, not during
                // parsing.
                return ValueOps.fromDouble(negative ? -v : v);
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.PARSE_FLOAT, 1)
        {
            public long call() throws ScriptException
            {
                // Tries the whole trimmed text first, then each shorter prefix, and returns the
                // first one that Double.parseDouble accepts. This can cost one parse attempt per
                // character. For "3.5abc", the tries run through "3.5abc", "3.5ab" and "3.5a"
                // before "3.5" parses to 3.5.
                String s = Conversions.toStringValue(argument(0));
                int i = 0;
                int n = s.length();
                while (i < n && TokenStream.isWhitespace(s.charAt(i)))
                    i++;
                // The longest prefix that reads as a number
                for (int end = n; end > i; end--)
                {
                    String t = s.substring(i, end);
                    // Infinity, +Infinity and -Infinity are matched by name here, because the
                    // digit test below would skip them.
                    if (t.endsWith("Infinity") && (t.equals("Infinity") || t.equals("+Infinity")))
                        return ValueOps.POSITIVE_INFINITY_VALUE;
                    if (t.equals("-Infinity"))
                        return ValueOps.NEGATIVE_INFINITY_VALUE;
                    // A prefix that does not end in a digit or '.' is never handed to
                    // Double.parseDouble. This keeps Java-only forms such as "1d", "1f" or "NaN"
                    // from being read as numbers.
                    char last = t.charAt(t.length() - 1);
                    if (!(last >= '0' && last <= '9' || last == '.'))
                        continue;
                    try
                    {
                        return ValueOps.fromDouble(Double.parseDouble(t));
                    }
                    catch (NumberFormatException e)
                    {
                    }
                }
                // Reached when no prefix parses, including an empty or all-whitespace string.
                return ValueOps.NAN;
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.IS_NAN, 1)
        {
            public long call() throws ScriptException
            {
                double d = Conversions.toNumber(argument(0));
                // d != d holds only for NaN.
                return ValueOps.fromBoolean(d != d);
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.IS_FINITE, 1)
        {
            public long call() throws ScriptException
            {
                double d = Conversions.toNumber(argument(0));
                // Finite means neither NaN, where d == d fails, nor an infinity.
                return ValueOps.fromBoolean(d == d && !Double.isInfinite(d));
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.ESCAPE, 1)
        {
            public long call() throws ScriptException
            {
                String s = Conversions.toStringValue(argument(0));
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < s.length(); i++)
                {
                    char c = s.charAt(i);
                    // Each UTF-16 unit is handled alone: 'é' (0xE9) becomes %E9, '€' (0x20AC)
                    // becomes %u20AC, and the two halves of a surrogate pair are escaped
                    // separately.
                    if (ESCAPE_UNESCAPED.indexOf(c) >= 0)
                        b.append(c);
                    else if (c < 256)
                        b.append('%').append(hex(c, 2));
                    else
                        b.append("%u").append(hex(c, 4));
                }
                return ValueOps.fromString(b.toString());
            }
        });
        g.defineFunction(new HostFunction("Global", NativeNames.UNESCAPE, 1)
        {
            public long call() throws ScriptException
            {
                String s = Conversions.toStringValue(argument(0));
                StringBuffer b = new StringBuffer();
                for (int i = 0; i < s.length(); i++)
                {
                    char c = s.charAt(i);
                    if (c == '%')
                    {
                        // After "%u" four hex digits are read, otherwise two after "%". So "%41"
                        // and "%u0041" both give A.
                        int n = (i + 1 < s.length() && s.charAt(i + 1) == 'u') ? 4 : 2;
                        int at = n == 4 ? i + 2 : i + 1;
                        // When too few characters remain, or parseDigits returns NaN, the '%' is
                        // copied literally and scanning goes on with the next character. So "%zz"
                        // and a trailing "%4" stay as they are.
                        if (at + n <= s.length())
                        {
                            double v = TokenStream.parseDigits(s, at, at + n, 16);
                            if (v == v)
                            {
                                b.append((char) v);
                                // Moves to the last consumed digit, and the loop's i++ then steps
                                // past it.
                                i = at + n - 1;
                                continue;
                            }
                        }
                    }
                    b.append(c);
                }
                return ValueOps.fromString(b.toString());
            }
        });
        // For the encoders the set lists characters copied unchanged: encodeURI keeps reserved and
        // unreserved characters, encodeURIComponent only unreserved ones. For the decoders it
        // lists characters whose escapes stay encoded, and that set is empty for
        // decodeURIComponent, so it decodes every escape.
        g.defineFunction(new UriFunction(NativeNames.ENCODE_URI, URI_RESERVED + URI_UNESCAPED + "#", true));
        g.defineFunction(new UriFunction(NativeNames.ENCODE_URI_COMPONENT, URI_UNESCAPED, true));
        g.defineFunction(new UriFunction(NativeNames.DECODE_URI, URI_RESERVED + "#", false));
        g.defineFunction(new UriFunction(NativeNames.DECODE_URI_COMPONENT, "", false));
    }

    private static void define(ScriptGlobal g, HostFunction constructor)
    {
        g.addProperty(constructor.getName(), ScriptObject.DONTENUM, ValueOps.fromFunction(constructor));
    }

    /**
     * Uppercase hex of c, left-padded with zeros to at least digits places. hex(10, 2) is "0A",
     * and longer values are not cut.
     */
    private static String hex(int c, int digits)
    {
        String h = Integer.toHexString(c).toUpperCase();
        while (h.length() < digits)
            h = "0" + h;
        return h;
    }

    /**
     * encodeURI, encodeURIComponent (UTF-8 escapes for every character not in keep), decodeURI
     * and decodeURIComponent (escapes of characters in keep stay as they are).
     */
    private static class UriFunction extends HostFunction
    {
        /**
         * For an encoder, the characters copied as they are. For a decoder, the characters whose
         * %XX escapes are left undecoded.
         */
        private String keep;
        private boolean encode;

        UriFunction(String name, String keep, boolean encode)
        {
            super("Global", name, 1);
            this.keep = keep;
            this.encode = encode;
        }

        public long call() throws ScriptException
        {
            String s = Conversions.toStringValue(argument(0));
            try
            {
                // Any exception thrown while converting is replaced by a script URIError with a
                // looked-up message, so the cause is not passed on.
                return ValueOps.fromString(encode ? encode(s) : decode(s));
            }
            catch (Exception e)
            {
                throw ScriptException.newUriError(MessageLookup.lookupMessage(36));
            }
        }

        private String encode(String s) throws Exception
        {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (keep.indexOf(c) >= 0)
                {
                    b.append(c);
                    continue;
                }
                String one = String.valueOf(c);
                // A high surrogate must be followed by a low one, and the pair is encoded as one
                // four-byte UTF-8 sequence: U+1F600 becomes %F0%9F%98%80. A lone low surrogate, or
                // a high one at the end of the text, throws.
                if (Character.isHighSurrogate(c))
                {
                    if (i + 1 >= s.length() || !Character.isLowSurrogate(s.charAt(i + 1)))
                        throw new Exception();
                    one = s.substring(i, i + 2);
                    i++;
                }
                else if (Character.isLowSurrogate(c))
                    throw new Exception();
                byte[] utf8 = one.getBytes("UTF-8");
                // Each byte is masked to 0..255 and written as two uppercase hex digits, so 'é'
                // gives %C3%A9.
                for (int j = 0; j < utf8.length; j++)
                    b.append('%').append(hex(utf8[j] & 0xFF, 2));
            }
            return b.toString();
        }

        private String decode(String s) throws Exception
        {
            StringBuffer b = new StringBuffer();
            for (int i = 0; i < s.length(); i++)
            {
                char c = s.charAt(i);
                if (c != '%')
                {
                    b.append(c);
                    continue;
                }
                // One UTF-8 sequence: its first byte gives its length.
                int lead = escapedByte(s, i);
                // The lead byte sets the sequence length. Below 0x80 means one byte, 0xC0 to 0xDF
                // two, 0xE0 to 0xEF three, and 0xF0 and up four. 0x80 to 0xBF cannot start a
                // sequence and throws. For example, %E2%82%AC has lead 0xE2, so three escapes
                // (nine characters) are read.
                int n = lead < 0x80 ? 1 : lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 0;
                if (n == 0)
                    throw new Exception();
                byte[] bytes = new byte[n];
                for (int k = 0; k < n; k++)
                    bytes[k] = (byte) escapedByte(s, i + 3 * k);
                String text = new String(bytes, "UTF-8");
                // A sequence that decodes to one character in keep is copied back as its original
                // escape text. So decodeURI leaves %2F as %2F, because '/' is reserved.
                if (text.length() == 1 && keep.indexOf(text.charAt(0)) >= 0)
                    b.append(s.substring(i, i + 3 * n));
                else
                    b.append(text);
                // Advances past all 3 * n consumed characters, less one for the loop's own
                // increment.
                i += 3 * n - 1;
            }
            return b.toString();
        }

        private static int escapedByte(String s, int at) throws Exception
        {
            // Throws when fewer than three characters remain at at or the first one is not '%'.
            // The check below throws when the two digits give NaN from parseDigits.
            if (at + 3 > s.length() || s.charAt(at) != '%')
                throw new Exception();
            double v = TokenStream.parseDigits(s, at + 1, at + 3, 16);
            if (v != v)
                throw new Exception();
            return (int) v;
        }
    }
}
