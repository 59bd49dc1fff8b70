package net.rim.ide;

/**
 * Represent a break on the instantiation of a new object of a certain type.
 */
class ObjectBreak extends Break
{
    private String className;
    /**
     * Leads the saved form from toString, e.g. "%onNew%;Foo" followed by the qualifier string.
     */
    public static final String IDENTIFIER = "%onNew%";

    ObjectBreak(String className)
    {
        this.className = className;
    }

    String getDescription(DebugAPI api)
    {
        return "new " + className;
    }

    String getLongDescription(DebugAPI api)
    {
        return getDescription(api);
    }

    String getName()
    {
        return className;
    }

    public String toString()
    {
        return IDENTIFIER + ";" + className + breakQualifierString();
    }
}
