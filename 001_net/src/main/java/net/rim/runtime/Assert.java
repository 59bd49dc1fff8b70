package net.rim.runtime;

/**
 * Internal consistency checks of the script engine. A failed check is an engine fault, so it
 * throws an Error rather than a script exception.
 */
public class Assert
{
    /**
     * Any false condition throws an Error; nothing is returned on failure.
     */
    public static void check(boolean condition)
    {
        if (!condition)
            throw new Error("assertion failed");
    }

    public static void isTrue(boolean condition)
    {
        check(condition);
    }

    /**
     * Only null fails; any other object passes.
     */
    public static void notNull(Object o)
    {
        check(o != null);
    }
}
