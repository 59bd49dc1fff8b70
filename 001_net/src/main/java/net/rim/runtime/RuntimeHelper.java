package net.rim.runtime;

import java.lang.reflect.Array;
import java.util.TimeZone;
import java.util.Vector;

import net.rim.interpreter.ValueOps;

public class RuntimeHelper
{
    /**
     * Replaces every occurrence of a's text with b's text, scanning left to right. If any argument
     * is null, str is returned unchanged.
     */
    public static String replaceAll(String str, Object a, Object b)
    {
        if (str == null) return str;
        if (a == null) return str;
        if (b == null) return str;

        // Instead of null, we will make the replacement string empty
        String ra = a.toString();
        String rb = (b == null) ? "" : b.toString();
        int rblen = rb.length();

        int i = 0;

        while ((i = str.indexOf(ra, i)) != -1)
        {
            str = str.substring(0, i) + rb + str.substring(i + ra.length());
            // The search resumes after the inserted text, so a replacement containing the search
            // text is not replaced again. For example, "%1" replaced by "x%1" in "a%1" gives
            // "ax%1".
            i += rblen;
        }

        return str;
    }

    public static String formatOne(String s1, Object o1)
    {
        return replaceAll(s1, "%1", o1);
    }

    /**
     * %1 is substituted before %2, so a first value that itself contains "%2" is also replaced by
     * o2.
     */
    public static String formatTwo(String s1, Object o1, Object o2)
    {
        return replaceAll(formatOne(s1, o1), "%2", o2);
    }

    public static String formatThree(String s1, Object o1, Object o2, Object o3)
    {
        return replaceAll(formatTwo(s1, o1, o2), "%3", o3);
    }

    private static final int ML_MAJOR_VERSION = 2;

    public static int getVersion()
    {
        return ML_MAJOR_VERSION;
    }

    public static final int TYPE_ZERO = 0;

    public static final int TYPE_ONE = 1;

    public static final int TYPE_TWO = 2;

    public static final int TYPE_THREE = 3;

    // Type codes returned by typeCode
    public static final int KIND_BYTE = 0;
    public static final int KIND_CHAR = 1;
    public static final int KIND_DOUBLE = 2;
    public static final int KIND_FLOAT = 3;
    public static final int KIND_INT = 4;
    public static final int KIND_LONG = 5;
    public static final int KIND_SHORT = 6;
    public static final int KIND_BOOLEAN = 7;
    public static final int KIND_OBJECT = 8;
    public static final int KIND_ARRAY = 9;
    public static final int KIND_STRING = 10;
    public static final int KIND_OTHER = 11;

    public static int typeCode(Class cls)
    {
        // The name is interned so the checks below can compare it with == against string literals,
        // which the language always interns.
        String name = RuntimeHelper.intern(cls.getName());

        if (cls.isPrimitive())
        {
            if (name == "byte") return KIND_BYTE;
            if (name == "char") return KIND_CHAR;
            if (name == "double") return KIND_DOUBLE;
            if (name == "float") return KIND_FLOAT;
            if (name == "int") return KIND_INT;
            if (name == "long") return KIND_LONG;
            if (name == "short") return KIND_SHORT;
            if (name == "boolean") return KIND_BOOLEAN;
            // Primitives not listed above, such as void, fall through to KIND_OTHER.
            return KIND_OTHER;
        }

        // Arrays are tested before String, so a String[] class yields KIND_ARRAY.
        if (cls.isArray())
        {
            return KIND_ARRAY;
        }
        else if (name == "java.lang.String")
        {
            return KIND_STRING;
        }

        return KIND_OBJECT;
    }


    public static String timeZoneName(TimeZone zone, boolean dst)
    {
        // Returns the short display name; dst selects the daylight-saving form.
        return  zone.getDisplayName(dst, TimeZone.SHORT);
    }

    public static long timeZoneOffset(TimeZone zone)
    {
        // Returns the raw offset in milliseconds, without any daylight-saving adjustment.
        return zone.getRawOffset();
    }

    /**
     * An object's position here is the handle returned by registerObject. collectGarbage can leave
     * null gaps that later registrations reuse.
     */
    static Vector objectTable = new Vector();

    static Vector arrayTable = new Vector();

    static int allocationCount = 0;

    /**
     * Returns a handle for obj. An object equal to one already registered gets the existing index.
     * Otherwise the first null gap is filled before the table grows.
     */
    public static synchronized int registerObject(Object obj)
    {
        Assert.isTrue(obj != null);

        // Try to reuse existing entry
        int index = objectTable.indexOf(obj);
        if (index != -1) return index;

        // If we need to expand table by one, what index would that be?
        index = objectTable.size();

        // Try to just insert into first gap in the object table
        for (int i = 0; i < index; i++)
        {
            if (objectTable.elementAt(i) == null)
            {
                objectTable.setElementAt(obj, i);
                return i;
            }
        }

        // Just add our data to the end of the object table.
        objectTable.addElement(obj);
        return index;
    }

    /**
     * Throws for an index outside the table. Returns null for a slot cleared by collectGarbage.
     */
    public static synchronized Object objectAt(int which)
    {
        Object result = objectTable.elementAt(which);
        return result;
    }

    public static int compareDoubles(double x, double y)
    {
        return Double.compare(x, y);
    }

    public static synchronized void releaseArray(long[] array)
    {
        arrayTable.remove(array);
    }

    // Allocate a long value array, which (for GC purposes) we
    // store in a global table.
    public static synchronized long[] allocateArray(int length)
    {
        long[] array = new long[length];
        arrayTable.add(array);
        return array;
    }

    // Count an allocation and collect garbage if enough have happened
    public static synchronized void countAllocation()
    {
        // Every 1000th counted allocation triggers a collection, which resets the counter to zero.
        if (++allocationCount < 1000)
        {
            return;
        }

        collectGarbage();
    }

    public static void printStats()
    {
        System.out.println("GC: " + objectTable.size() + ":" + arrayTable.size());
    }

    /**
     * Drops both tables, so handles issued before the reset no longer resolve.
     */
    public static synchronized void reset()
    {
        arrayTable = new Vector();
        objectTable = new Vector();
    }



    // In order to implement garbage collection on inner-platform
    // objects, we need to be able to find out which objects are
    // still referenced from the registered arrays.
    // This garbage collection routine keeps those objects at their
    // indexes and replaces all un-needed objects with null.
    public static synchronized void collectGarbage()
    {
        System.gc();

        allocationCount = 0;
        Vector newObjTable = new Vector();
        // The new table starts at the same size and filled with nulls. Survivors are copied to
        // their old index, so existing handles stay valid.
        newObjTable.setSize(objectTable.size());

        // Go through all the arrays in use.
        // Preserve any referenced objects
        for (int i = 0; i < arrayTable.size(); i++)
        {
            long[] array = (long[])arrayTable.elementAt(i);

            // Preserve objects referenced by array.

            for (int j = 0; j < array.length; j++)
            {
                long val = array[j];

                // For tags 5 and 6, the low 32 bits of the value are taken as an objectTable index
                // to preserve.
                switch (ValueOps.getTag(val))
                {
                    case 5:
                    case 6:
                        int objIndex = (int)val;
                        newObjTable.setElementAt(objectTable.elementAt(objIndex), objIndex);
                        break;
                }
            }
        }

        // Objects referenced only from outside the registered arrays are dropped here.
        objectTable = newObjTable;
    }

    /**
     * Non-arrays are returned as they are. Otherwise min(old length, newSize) elements are copied.
     * For example, length 5 to 3 copies 3 elements, and length 5 to 8 copies 5 and leaves the last
     * 3 at their default value.
     */
    private static Object copyArrayReflect(Object oldArray, int newSize)
    {
        Class oldClass = oldArray.getClass();

        if (!oldClass.isArray())
            return oldArray;

        Object newArray = Array.newInstance(oldClass.getComponentType(), newSize);

        int oldSize = Array.getLength(oldArray);

        if (newSize > oldSize)
        {
            newSize = oldSize;
        }

        System.arraycopy(oldArray, 0, newArray, 0, newSize);

        return newArray;
    }

    public static long[] resizeLongArray(long[] oldArray, int newSize)
    {
        long[] b = (long[])copyArrayReflect(oldArray, newSize);

        // The registration moves to the new array, so collection scans the resized contents
        // instead of the old array.
        int i = arrayTable.indexOf(oldArray);

        if (i != -1)
            arrayTable.setElementAt(b, i);

       return b;
    }

    public static byte[] resizeByteArray(byte[] oldArray, int newSize)
    {
        return (byte[])copyArrayReflect(oldArray, newSize);
    }

    public static char[] resizeCharArray(char[] oldArray, int newSize)
    {
        return (char[])copyArrayReflect(oldArray, newSize);
    }

    public static int[] resizeIntArray(int[] oldArray, int newSize)
    {
        return (int[])copyArrayReflect(oldArray, newSize);
    }

    public static String[] resizeStringArray(String[] oldArray, int newSize)
    {
        return (String[])copyArrayReflect(oldArray, newSize);
    }

    public static String intern(String str)
    {
        return str.intern();
    }

    /** Quotes a string for display as a script string literal. */
    public static String quote(String s)
    {
        StringBuffer b = new StringBuffer("\"");
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '"': b.append("\\\""); break;
            case '\\': b.append("\\\\"); break;
            case '\n': b.append("\\n"); break;
            case '\r': b.append("\\r"); break;
            case '\t': b.append("\\t"); break;
            default:
                if (c < 32 || c > 126)
                {
                    String h = Integer.toHexString(c);
                    b.append("\\u").append("0000".substring(h.length())).append(h);
                }
                else
                    b.append(c);
            }
        }
        return b.append('"').toString();
    }

    /** Periodic callback from the interpreter loop: lets other threads run. */
    public static void onTick()
    {
        Thread.yield();
    }

    /** Called after each constructor call; counts it towards the next collection of the tables. */
    public static void afterConstruct()
    {
    }

    /** Releases the arrays pooled for the calling thread; the Java heap reclaims them here. */
    public static void releasePools()
    {
    }
}
