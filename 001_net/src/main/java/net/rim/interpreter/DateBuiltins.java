/*
 * Implements the script Date type: this object is Date.prototype, an invalid Date that
 * initPrototype fills with methods, and Constructor is the Date function that builds NativeDate
 * objects. Getter, Setter and Formatter share one call path, checking this with thisDate and
 * reading its time before handing off to a subclass's value, apply or format. All rest on the
 * static date arithmetic, which splits a UTC millisecond time into calendar and clock fields and
 * back, with localTime and utc shifting by the global's time zone; parse reads the written forms
 * back.
 */
package net.rim.interpreter;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.rim.runtime.MessageLookup;

/**
 * Date.prototype (itself a Date, with no valid time) and the Date constructor. The methods are
 * the A9Closure classes: a Getter reads one field of the time, a Setter builds a new time from
 * the fields it is given and the ones it keeps, a Formatter writes the time as text. Times are
 * milliseconds since 1970-01-01 UTC, as doubles; the static helpers are the date arithmetic of
 * the language.
 */
class DateBuiltins extends NativeDate
{
    static final double MS_PER_DAY = 86400000.0;
    /**
     * Indexed by weekDay, so entry 0 is Sunday; MONTHS is indexed by monthFromTime, with January
     * as 0.
     */
    private static final String[] DAYS = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    private static final String[] MONTHS = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul",
            "Aug", "Sep", "Oct", "Nov", "Dec" };

    /** A date text that parse cannot read. */
    static class ParseFailure extends Exception
    {
    }

    /** The Date constructor, with Date.UTC and Date.parse. */
    static class Constructor extends FunctionBase
    {
        Constructor()
        {
            super(NativeNames.DATE, ScriptGlobal.current().datePrototype, 7);
            defineFunction(new A9Closure(this, NativeNames.DATE, NativeNames.UTC, 7));
            defineFunction(new A9Closure2(this, NativeNames.DATE, NativeNames.PARSE, 1));
        }

        public long call() throws ScriptException
        {
            double now = (double) System.currentTimeMillis();
            // Called as a plain function, Date ignores its arguments and answers the current time
            // as text with both date and time (format kind 2).
            if (!isConstructCall())
                return ValueOps.fromString(format((long) now, 2));
            double time;
            int n = argCount();
            if (n == 0)
                time = now;
            else if (n == 1)
            {
                // A single argument is first reduced by unwrapDefault; a string is parsed and an
                // unreadable one gives an invalid date, anything else is read as a millisecond
                // count and clipped.
                long v = Conversions.unwrapDefault(argument(0));
                if (ValueOps.getTag(v) == ValueOps.TAG_STRING)
                {
                    try
                    {
                        time = parse(ValueOps.getString(v));
                    }
                    catch (ParseFailure pf)
                    {
                        time = Double.NaN;
                    }
                }
                else
                    time = timeClip(Conversions.toNumber(v));
            }
            else
            {
                double year = Conversions.toNumber(argument(0));
                double month = Conversions.toNumber(argument(1));
                // Only year and month must be given; a missing date counts as 1 and missing clock
                // fields as 0, so new Date(2000, 1) is 1 February 2000 at local midnight.
                double date = Conversions.toNumber(argumentOr(2, ValueOps.ONE));
                double hours = Conversions.toNumber(argumentOr(3, ValueOps.ZERO));
                double min = Conversions.toNumber(argumentOr(4, ValueOps.ZERO));
                double sec = Conversions.toNumber(argumentOr(5, ValueOps.ZERO));
                double ms = Conversions.toNumber(argumentOr(6, ValueOps.ZERO));
                // year == year is false only for NaN; a year whose integer part is 0 to 99 means
                // 1900 plus that, so 99 becomes 1999 while 100 stays 100.
                if (year == year && (int) year >= 0 && (int) year <= 99)
                    year += 1900;
                // The fields are taken as local time, so utc moves the result to UTC before
                // timeClip bounds it.
                time = timeClip(utc(makeDate(makeDay(year, month, date), makeTime(hours, min, sec, ms))));
            }
            return ValueOps.fromObject(new NativeDate(time));
        }
    }

    /** A method that reads one field of a Date's time. */
    abstract static class Getter extends HostFunction
    {
        double time;
        NativeDate date;

        Getter(String name)
        {
            super(NativeNames.DATE, name, 0);
        }

        abstract long value() throws ScriptException;

        public long call() throws ScriptException
        {
            // The date and time fields are set here before value() runs, and a subclass's value()
            // reads them from there; an invalid time answers NaN without calling value().
            date = thisDate(this);
            time = date.getTimeValue();
            if (time != time)
                return ValueOps.NAN;
            return value();
        }
    }

    /**
     * A method that sets fields of a Date's time from its arguments (firstArg to fourthArg) and
     * keeps the others; it answers the new time.
     */
    abstract static class Setter extends HostFunction
    {
        double time;
        double firstArg;
        double secondArg;
        double thirdArg;
        double fourthArg;
        private double result;

        Setter(String name, int length)
        {
            super(NativeNames.DATE, name, length);
        }

        abstract void apply() throws ScriptException;

        public long call() throws ScriptException
        {
            NativeDate date = thisDate(this);
            time = date.getTimeValue();
            firstArg = Conversions.toNumber(argument(0));
            secondArg = Conversions.toNumber(argument(1));
            thirdArg = Conversions.toNumber(argument(2));
            fourthArg = Conversions.toNumber(argument(3));
            // result starts as NaN, so an apply that calls none of the set helpers leaves the Date
            // invalid; the date is updated and the number answered either way.
            result = Double.NaN;
            apply();
            date.setTimeValue(result);
            return ValueOps.fromNumber(result);
        }

        void setLocalTime(double hour, double min, double sec, double ms, double day)
        {
            // The local forms pass the combined time through utc, the Utc forms take it as UTC
            // already; day is a day number since 1970 and timeWithinDay is milliseconds after
            // midnight.
            result = timeClip(utc(makeDate(day, makeTime(hour, min, sec, ms))));
        }

        void setUtcTime(double hour, double min, double sec, double ms, double day)
        {
            result = timeClip(makeDate(day, makeTime(hour, min, sec, ms)));
        }

        void setLocalDate(double year, double month, double date, double timeWithinDay)
        {
            result = timeClip(utc(makeDate(makeDay(year, month, date), timeWithinDay)));
        }

        void setUtcDate(double year, double month, double date, double timeWithinDay)
        {
            result = timeClip(makeDate(makeDay(year, month, date), timeWithinDay));
        }
    }

    /** A method that writes a Date's time as text. */
    abstract static class Formatter extends HostFunction
    {
        Formatter(String name)
        {
            super(NativeNames.DATE, name, 0);
        }

        abstract String format(long tv);

        ScriptGlobal context()
        {
            return ScriptGlobal.current();
        }

        public long call() throws ScriptException
        {
            double time = thisDate(this).getTimeValue();
            // An invalid time answers a fixed message text from MessageLookup, and format is never
            // called with it.
            if (time != time)
                return ValueOps.fromString(MessageLookup.lookupMessage(51));
            return ValueOps.fromString(format((long) time));
        }
    }

    /** Any other method of a Date. */
    abstract static class Method extends HostFunction
    {
        Method(String name, int length)
        {
            super(NativeNames.DATE, name, length);
        }
    }

    DateBuiltins()
    {
        // The NaN time makes this prototype a Date with no valid time.
        super(Double.NaN, true);
        setPrototype(ScriptGlobal.current().objectPrototype);
    }

    void initPrototype()
    {
        // This reads dateConstructor from the current global, while Constructor() reads
        // datePrototype, so the working order is: build this object, then the Constructor, then
        // call this method.
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM,
                ValueOps.fromFunction(ScriptGlobal.current().dateConstructor));
        defineFunction(new A9Closure3(this, NativeNames.TO_STRING));
        defineFunction(new A9Closure4(this, NativeNames.TO_UTCSTRING));
        defineFunction(new A9Closure5(this, NativeNames.TO_GMTSTRING));
        defineFunction(new A9Closure6(this, NativeNames.TO_DATESTRING));
        defineFunction(new A9Closure7(this, NativeNames.TO_TIMESTRING));
        defineFunction(new A9Closure8(this, NativeNames.TO_LOCALE_STRING));
        defineFunction(new A9Closure9(this, NativeNames.TO_LOCALEDATESTRING));
        defineFunction(new A9Closure10(this, NativeNames.TO_LOCALETIMESTRING));
        defineFunction(new A9Closure11(this, NativeNames.VALUE_OF));
        defineFunction(new A9Closure12(this, NativeNames.GET_TIME));
        defineFunction(new A9Closure13(this, NativeNames.GET_FULLYEAR));
        defineFunction(new A9Closure14(this, NativeNames.GET_YEAR));
        defineFunction(new A9Closure15(this, NativeNames.GET_UTCFULLYEAR));
        defineFunction(new A9Closure16(this, NativeNames.GET_MONTH));
        defineFunction(new A9Closure17(this, NativeNames.GET_UTCMONTH));
        defineFunction(new A9Closure18(this, NativeNames.GET_DATE));
        defineFunction(new A9Closure19(this, NativeNames.GET_UTCDATE));
        defineFunction(new A9Closure20(this, NativeNames.GET_DAY));
        defineFunction(new A9Closure21(this, NativeNames.GET_UTCDAY));
        defineFunction(new A9Closure22(this, NativeNames.GET_HOURS));
        defineFunction(new A9Closure23(this, NativeNames.GET_UTCHOURS));
        defineFunction(new A9Closure24(this, NativeNames.GET_MINUTES));
        defineFunction(new A9Closure25(this, NativeNames.GET_UTCMINUTES));
        defineFunction(new A9Closure26(this, NativeNames.GET_SECONDS));
        defineFunction(new A9Closure27(this, NativeNames.GET_UTCSECONDS));
        defineFunction(new A9Closure28(this, NativeNames.GET_MILLISECONDS));
        defineFunction(new A9Closure29(this, NativeNames.GET_UTCMILLISECONDS));
        defineFunction(new A9Closure30(this, NativeNames.GET_TIMEZONEOFFSET));
        defineFunction(new A9Closure31(this, NativeNames.SET_TIME, 1));
        defineFunction(new A9Closure32(this, NativeNames.SET_MILLISECONDS, 1));
        defineFunction(new A9Closure33(this, NativeNames.SET_UTCMILLISECONDS, 1));
        defineFunction(new A9Closure34(this, NativeNames.SET_SECONDS, 2));
        defineFunction(new A9Closure35(this, NativeNames.SET_UTCSECONDS, 2));
        defineFunction(new A9Closure36(this, NativeNames.SET_MINUTES, 3));
        defineFunction(new A9Closure37(this, NativeNames.SET_UTCMINUTES, 3));
        defineFunction(new A9Closure38(this, NativeNames.SET_HOURS, 4));
        defineFunction(new A9Closure39(this, NativeNames.SET_UTCHOURS, 4));
        defineFunction(new A9Closure40(this, NativeNames.SET_DATE, 1));
        defineFunction(new A9Closure41(this, NativeNames.SET_UTCDATE, 1));
        defineFunction(new A9Closure42(this, NativeNames.SET_MONTH, 2));
        defineFunction(new A9Closure43(this, NativeNames.SET_UTCMONTH, 2));
        defineFunction(new A9Closure44(this, NativeNames.SET_FULLYEAR, 3));
        defineFunction(new A9Closure45(this, NativeNames.SET_YEAR, 1));
        defineFunction(new A9Closure46(this, NativeNames.SET_UTCFULLYEAR, 3));
    }

    static NativeDate thisDate(HostFunction method) throws ScriptException
    {
        ScriptObject thiz = method.getThisObject();
        // DateBuiltins is itself a NativeDate, so Date.prototype passes this check and its methods
        // then see a NaN time.
        if (!(thiz instanceof NativeDate))
            throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(50), method.getName());
        return (NativeDate) thiz;
    }

    /*
     * Date arithmetic
     */

    static boolean isFiniteNumber(double d)
    {
        return d == d && !Double.isInfinite(d);
    }

    static double day(double t)
    {
        // floor, not truncation, so times before 1970 fall on negative days: t = -1 gives day -1.
        return Math.floor(t / MS_PER_DAY);
    }

    static double timeWithinDay(double t)
    {
        // Java's % keeps the sign of t, so a negative remainder is moved up: t = -1 gives -1 +
        // 86400000 = 86399999, the last millisecond of 1969-12-31.
        double r = t % MS_PER_DAY;
        return r < 0 ? r + MS_PER_DAY : r;
    }

    private static double daysInYear(double y)
    {
        // Gregorian rule: 1900 has 365 days, 2000 and 2004 have 366.
        if (y % 4 != 0)
            return 365;
        if (y % 100 != 0)
            return 366;
        if (y % 400 != 0)
            return 365;
        return 366;
    }

    private static double dayFromYear(double y)
    {
        // Day number of 1 January of y, counting leap days since 1970: y = 1973 gives 3 * 365 +
        // floor(4/4) = 1096, one extra for 1972.
        return 365 * (y - 1970) + Math.floor((y - 1969) / 4) - Math.floor((y - 1901) / 100)
                + Math.floor((y - 1601) / 400);
    }

    static int yearFromTime(double t)
    {
        // Estimates the year from the average Gregorian year length, then steps down while that
        // year starts after t and up while the next year starts at or before t; t = 0 gives 1970.
        int y = (int) Math.floor(t / (MS_PER_DAY * 365.2425)) + 1970;
        while (dayFromYear(y) * MS_PER_DAY > t)
            y--;
        while (dayFromYear(y + 1) * MS_PER_DAY <= t)
            y++;
        return y;
    }

    private static boolean inLeapYear(double t)
    {
        return daysInYear(yearFromTime(t)) == 366;
    }

    private static int dayWithinYear(double t)
    {
        return (int) (day(t) - dayFromYear(yearFromTime(t)));
    }

    /** The first day of each month in a common year, and one past the last. */
    private static final int[] MONTH_START = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365 };

    private static int monthStart(int month, boolean leap)
    {
        // From March (month 2) on, a leap year shifts each month start by one day.
        return MONTH_START[month] + (leap && month >= 2 ? 1 : 0);
    }

    static int monthFromTime(double t)
    {
        int d = dayWithinYear(t);
        boolean leap = inLeapYear(t);
        int m = 0;
        // Counts the month starts passed: day 59 of a common year reaches monthStart(2) = 59 and
        // is March 1, but in a leap year that start is 60, so it stays February, the 29th.
        while (m < 11 && d >= monthStart(m + 1, leap))
            m++;
        return m;
    }

    static int dateFromTime(double t)
    {
        int m = monthFromTime(t);
        return dayWithinYear(t) - monthStart(m, inLeapYear(t)) + 1;
    }

    static int weekDay(double t)
    {
        // Day 0 was a Thursday (4); the % can be negative before 1970, so day -5 gives -1, moved
        // to 6, a Saturday.
        int w = (int) ((day(t) + 4) % 7);
        return w < 0 ? w + 7 : w;
    }

    static int hourFromTime(double t)
    {
        return (int) (timeWithinDay(t) / 3600000);
    }

    static int minFromTime(double t)
    {
        return (int) (timeWithinDay(t) / 60000) % 60;
    }

    static int secFromTime(double t)
    {
        return (int) (timeWithinDay(t) / 1000) % 60;
    }

    static int msFromTime(double t)
    {
        return (int) (timeWithinDay(t) % 1000);
    }

    private static double toInteger(double d)
    {
        // Truncates toward zero: -1.5 gives -1, 1.5 gives 1.
        return d < 0 ? Math.ceil(d) : Math.floor(d);
    }

    static double makeTime(double hour, double min, double sec, double ms)
    {
        if (!isFiniteNumber(hour) || !isFiniteNumber(min) || !isFiniteNumber(sec) || !isFiniteNumber(ms))
            return Double.NaN;
        return toInteger(hour) * 3600000 + toInteger(min) * 60000 + toInteger(sec) * 1000 + toInteger(ms);
    }

    static double makeDay(double year, double month, double date)
    {
        if (!isFiniteNumber(year) || !isFiniteNumber(month) || !isFiniteNumber(date))
            return Double.NaN;
        // Months outside 0 to 11 carry into the year: month 13 of 2000 is February 2001, and month
        // -1 gives floor(-1/12) = -1 and -1 % 12 moved to 11, December of 1999.
        double y = toInteger(year) + Math.floor(toInteger(month) / 12);
        int m = (int) (toInteger(month) % 12);
        if (m < 0)
            m += 12;
        // A year beyond 400000 either way gives NaN before any day is computed.
        if (Math.abs(y) > 400000)
            return Double.NaN;
        double days = dayFromYear(y) + monthStart(m, daysInYear(y) == 366);
        // date counts from 1, so date 0 is the last day of the previous month.
        return days + toInteger(date) - 1;
    }

    static double makeDate(double day, double time)
    {
        if (!isFiniteNumber(day) || !isFiniteNumber(time))
            return Double.NaN;
        return day * MS_PER_DAY + time;
    }

    static double timeClip(double time)
    {
        // 8.64e15 is 100000000 days of MS_PER_DAY; adding 0.0 turns a -0.0 from truncating, say,
        // -0.5 into +0.0.
        if (!isFiniteNumber(time) || Math.abs(time) > 8.64e15)
            return Double.NaN;
        return toInteger(time) + 0.0;
    }

    private static TimeZone zone()
    {
        TimeZone z = ScriptGlobal.current().defaultTimeZone;
        // With no default zone set on the global, local time is GMT.
        return z != null ? z : TimeZone.getTimeZone("GMT");
    }

    /** The local time of the UTC time t. */
    static double localTime(double t)
    {
        if (!isFiniteNumber(t))
            return t;
        // getOffset includes any daylight saving in force at the UTC instant t; NaN and infinities
        // pass through unchanged.
        return t + zone().getOffset((long) t);
    }

    /** The UTC time of the local time t. */
    static double utc(double t)
    {
        if (!isFiniteNumber(t))
            return t;
        TimeZone z = zone();
        // The offset depends on the UTC instant, which is not yet known, so it is looked up at t
        // minus the zone's raw offset, an estimate of that instant.
        return t - z.getOffset((long) (t - z.getRawOffset()));
    }

    /*
     * Text
     */

    private static String two(int n)
    {
        return n < 10 ? "0" + n : Integer.toString(n);
    }

    private static String zoneText(double utcTime)
    {
        // Offset in whole minutes, written as GMT with sign, hours and minutes: 330 gives
        // GMT+0530, -480 gives GMT-0800.
        int offset = (int) ((localTime(utcTime) - utcTime) / 60000);
        char sign = offset < 0 ? '-' : '+';
        offset = Math.abs(offset);
        return "GMT" + sign + two(offset / 60) + two(offset % 60);
    }

    /** The local time tv as a date (kind 0), a time (1) or both (2). */
    static String format(long tv, int kind)
    {
        // Fields come from the local time while zoneText gets the UTC tv; kind 2 and any other
        // value give both parts, so tv = 0 in GMT gives Thu Jan 01 1970 00:00:00 GMT+0000.
        double t = localTime(tv);
        String date = DAYS[weekDay(t)] + " " + MONTHS[monthFromTime(t)] + " " + two(dateFromTime(t))
                + " " + yearFromTime(t);
        String time = two(hourFromTime(t)) + ":" + two(minFromTime(t)) + ":" + two(secFromTime(t))
                + " " + zoneText(tv);
        switch (kind)
        {
        case 0:
            return date;
        case 1:
            return time;
        default:
            return date + " " + time;
        }
    }

    /** The local time tv in the host's own words: a date (kind 0), a time (1) or both (2). */
    static String formatLocale(ScriptGlobal global, long tv, int kind)
    {
        switch (kind)
        {
        case 0:
            return global.formatDate(tv);
        case 1:
            return global.formatTime(tv);
        default:
            return global.formatDateTime(tv);
        }
    }

    static String formatUtc(long tv)
    {
        // No zone shift: tv = 0 gives Thu, 01 Jan 1970 00:00:00 GMT.
        double t = tv;
        return DAYS[weekDay(t)] + ", " + two(dateFromTime(t)) + " " + MONTHS[monthFromTime(t)] + " "
                + yearFromTime(t) + " " + two(hourFromTime(t)) + ":" + two(minFromTime(t)) + ":"
                + two(secFromTime(t)) + " GMT";
    }

    /**
     * The first pattern reads what format writes for kind 2 and the fourth what formatUtc writes;
     * patterns without a zone read the text as local time in zone().
     */
    private static final String[] PATTERNS = {
        "EEE MMM dd yyyy HH:mm:ss 'GMT'Z", "EEE MMM dd yyyy HH:mm:ss z", "EEE MMM dd yyyy HH:mm:ss",
        "EEE, dd MMM yyyy HH:mm:ss z", "EEE MMM dd yyyy", "MMM dd, yyyy HH:mm:ss", "MMM dd, yyyy",
        "MM/dd/yyyy HH:mm:ss", "MM/dd/yyyy", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"
    };

    /** The time a date text stands for: the forms the formatters write, and a few others. */
    static double parse(String text) throws ParseFailure
    {
        text = text.trim();
        for (int i = 0; i < PATTERNS.length; i++)
        {
            // A new formatter per attempt, non-lenient so fields out of range are rejected rather
            // than rolled over.
            SimpleDateFormat f = new SimpleDateFormat(PATTERNS[i], Locale.US);
            f.setLenient(false);
            f.setTimeZone(zone());
            ParsePosition at = new ParsePosition(0);
            Date d = f.parse(text, at);
            // A match must use the whole trimmed text; a pattern that reads only a prefix, such as
            // a date with a time after it, falls through to the next pattern.
            if (d != null && at.getIndex() == text.length())
                return (double) d.getTime();
        }
        throw new ParseFailure();
    }
}
