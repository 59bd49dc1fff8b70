/*
 * Builds the Number constructor and the methods of Number.prototype, each of which reads the
 * number it was called on through thisNumber and returns a script string or number value. The
 * constructor converts its first argument with Conversions.toNumberValue and wraps it in a
 * NumberWrapper only for a construct call. toExponential and toPrecision share three helpers:
 * round gives a BigDecimal of the absolute value with the wanted significant digits, exponentOf
 * reads its power of ten, and exponential lays out the digits, taking the sign from the original
 * double. NaN and the infinities skip these helpers and are printed by the generic
 * number-to-string conversion.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Number.prototype (toString, toLocaleString, valueOf, toFixed, toExponential, toPrecision) and
 * the Number constructor with its constants.
 */
class NumberPrototype extends NumberWrapper
{
    static class NumberConstructor extends FunctionBase
    {
        NumberConstructor()
        {
            // The prototype is read from the current global when this constructor is built, so it
            // is whatever numberPrototype that global holds at that moment.
            super(NativeNames.NUMBER_CLASS, ScriptGlobal.current().numberPrototype);
            addProperty(NativeNames.MAX_VALUE, 7, ValueOps.fromDouble(Double.MAX_VALUE));
            addProperty(NativeNames.MIN_VALUE, 7, ValueOps.fromDouble(Double.MIN_VALUE));
            addProperty(NativeNames.NAN, 7, ValueOps.NAN);
            addProperty(NativeNames.NEGATIVE_INFINITY, 7, ValueOps.NEGATIVE_INFINITY_VALUE);
            addProperty(NativeNames.POSITIVE_INFINITY, 7, ValueOps.POSITIVE_INFINITY_VALUE);
        }

        public long call() throws ScriptException
        {
            // With no arguments the value is zero, so Number() gives 0; otherwise only the first
            // argument is converted and any others are ignored.
            long value = argCount() == 0 ? ValueOps.ZERO : Conversions.toNumberValue(argument(0));
            // Called with new, the result is a NumberWrapper object around the value; called as a
            // plain function, the number value itself is returned.
            if (isConstructCall())
                return ValueOps.fromObject(new NumberWrapper(ValueOps.getIntAsDouble(value)));
            return value;
        }
    }

    NumberPrototype()
    {
        // The prototype is itself a Number object holding 0.
        super(0.0, true);
        setPrototype(ScriptGlobal.current().objectPrototype);
    }

    /** The number the method was called on: a Number object or a number value. */
    private static double thisNumber(HostFunction method) throws ScriptException
    {
        ScriptObject thiz = method.getThisObject();
        // Anything that is not a NumberWrapper raises a TypeError carrying the method's name.
        if (!(thiz instanceof NumberWrapper))
            throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(50), method.getName());
        return ((NumberWrapper) thiz).getValue();
    }

    /** |d| rounded to count significant digits, halves away from zero; count 0: the shortest digits. */
    private static java.math.BigDecimal round(double d, int count)
    {
        d = Math.abs(d);
        // Double.toString gives the shortest digits that identify the double, and stripping zeros
        // keeps only significant ones: 100.0 becomes 1E+2, with unscaled value 1 and scale -2.
        if (count == 0)
            return new java.math.BigDecimal(Double.toString(d)).stripTrailingZeros();
        // new BigDecimal(double) holds the exact binary value, so 1.005, stored slightly below
        // 1.005, rounds to three digits as 1.00, not 1.01.
        return new java.math.BigDecimal(d).round(new java.math.MathContext(count, java.math.RoundingMode.HALF_UP));
    }

    /** The power of ten of the first digit of b. */
    private static int exponentOf(java.math.BigDecimal b)
    {
        // Precision minus one minus scale is the exponent of the leading digit: 123.45 has
        // precision 5 and scale 2, giving 2; 0.0012 has precision 2 and scale 4, giving -3.
        return b.signum() == 0 ? 0 : b.precision() - 1 - b.scale();
    }

    /** d as ECMAScript's exponential form of b: d.ddd (count digits at least) e+n. */
    private static String exponential(double d, java.math.BigDecimal b, int count)
    {
        int e = exponentOf(b);
        // The unscaled value holds just the significant digits, with no sign since b is absolute:
        // toExponential(2) on 123.456 rounds to 123, so m is "123", e is 2, and the result is
        // "1.23e+2".
        String m = b.unscaledValue().toString();
        // round never adds digits, so zeros are padded here: 1 with count 3 has m "1", which
        // becomes "100" and prints as "1.00e+0". Count 0 pads nothing.
        while (m.length() < count)
            m += "0";
        // A single digit gets no decimal point, so 5 prints as "5e+0".
        if (m.length() > 1)
            m = m.charAt(0) + "." + m.substring(1);
        // The sign comes from d because b holds the absolute value; the exponent always carries an
        // explicit + or -.
        return (d < 0 ? "-" : "") + m + "e" + (e < 0 ? "-" : "+") + Math.abs(e);
    }

    void initPrototype()
    {
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM,
                ValueOps.fromFunction(ScriptGlobal.current().numberConstructor));
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.TO_STRING, 1)
        {
            public long call() throws ScriptException
            {
                double d = thisNumber(this);
                long radixArg = argument(0);
                // An undefined radix means 10; any other value goes through toInt32.
                int radix = ValueOps.getTag(radixArg) == ValueOps.TAG_UNDEFINED
                        ? 10 : Conversions.toInt32(radixArg);
                if (radix < 2 || radix > 36)
                    throw ScriptException.rangeError(RuntimeHelper.formatTwo(
                            MessageLookup.lookupMessage(34), "radix", getName()));
                // Radix 10, NaN, the infinities and numbers with a fraction all use the generic
                // conversion in base 10; only whole numbers go through Long.toString in the given
                // radix, e.g. 255 in radix 16 gives "ff".
                if (radix == 10 || d != d || Double.isInfinite(d) || d != (long) d)
                    return ValueOps.fromString(Conversions.toStringValue(ValueOps.fromDouble(d)));
                return ValueOps.fromString(Long.toString((long) d, radix));
            }
        });
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.TO_LOCALE_STRING)
        {
            public long call() throws ScriptException
            {
                // Formats with the generic number-to-string conversion; no locale is consulted.
                return ValueOps.fromString(Conversions.toStringValue(ValueOps.fromDouble(thisNumber(this))));
            }
        });
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.VALUE_OF)
        {
            public long call() throws ScriptException
            {
                return ValueOps.fromDouble(thisNumber(this));
            }
        });
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.TO_FIXED, 1)
        {
            public long call() throws ScriptException
            {
                double d = thisNumber(this);
                int digits = Conversions.toInt32(argument(0));
                if (digits < 0 || digits > 20)
                    throw ScriptException.rangeError(RuntimeHelper.formatTwo(
                            MessageLookup.lookupMessage(34), "fractionDigits", getName()));
                // NaN and magnitudes of 1e21 or more, which includes both infinities, use the
                // generic conversion.
                if (d != d || Math.abs(d) >= 1e21)
                    return ValueOps.fromString(Conversions.toStringValue(ValueOps.fromDouble(d)));
                // The exact binary value is rounded half up, away from zero, and printed without
                // an exponent: 2.5 with 0 digits gives "3", and -1.25 with 1 digit gives "-1.3".
                return ValueOps.fromString(new java.math.BigDecimal(d)
                        .setScale(digits, java.math.BigDecimal.ROUND_HALF_UP).toPlainString());
            }
        });
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.TO_EXPONENTIAL, 1)
        {
            public long call() throws ScriptException
            {
                double d = thisNumber(this);
                // The undefined test reads the raw argument, since the toInt32 result alone cannot
                // tell an omitted argument from 0.
                boolean shortest = ValueOps.getTag(argument(0)) == ValueOps.TAG_UNDEFINED;
                int digits = Conversions.toInt32(argument(0));
                // NaN and the infinities return before the range check, so they never raise a
                // RangeError for a bad digit count.
                if (d != d || Double.isInfinite(d))
                    return ValueOps.fromString(Conversions.toStringValue(ValueOps.fromDouble(d)));
                if (!shortest && (digits < 0 || digits > 20))
                    throw ScriptException.rangeError(RuntimeHelper.formatTwo(
                            MessageLookup.lookupMessage(34), "fractionDigits", getName()));
                // count is the number of significant digits, the fraction digits plus the one
                // before the point; 0 tells round to keep the shortest digits.
                int count = shortest ? 0 : digits + 1;
                return ValueOps.fromString(exponential(d, round(d, count), count));
            }
        });
        defineFunction(new HostFunction(NativeNames.NUMBER_CLASS, NativeNames.TO_PRECISION, 1)
        {
            public long call() throws ScriptException
            {
                double d = thisNumber(this);
                int digits = Conversions.toInt32(argument(0));
                // An omitted precision, NaN and the infinities return the generic string before
                // the range check, so digits is not used for them.
                if (ValueOps.getTag(argument(0)) == ValueOps.TAG_UNDEFINED || d != d || Double.isInfinite(d))
                    return ValueOps.fromString(Conversions.toStringValue(ValueOps.fromDouble(d)));
                if (digits < 1 || digits > 21)
                    throw ScriptException.rangeError(RuntimeHelper.formatTwo(
                            MessageLookup.lookupMessage(34), "precision", getName()));
                java.math.BigDecimal b = round(d, digits);
                int e = exponentOf(b);
                // Exponential form is chosen when the leading exponent is below -6 or reaches the
                // digit count: 123456 with precision 2 rounds to 1.2E+5, e is 5 and 5 >= 2, giving
                // "1.2e+5".
                if (e < -6 || e >= digits)
                    return ValueOps.fromString(exponential(d, b, digits));
                // Plain notation: digits is the count of significant digits, which setScale keeps.
                return ValueOps.fromString((d < 0 ? "-" : "") + b.setScale(digits - 1 - e).toPlainString());
            }
        });
    }
}
