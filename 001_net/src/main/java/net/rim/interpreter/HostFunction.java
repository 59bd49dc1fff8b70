package net.rim.interpreter;

/**
 * A function written in Java. The interpreter sets the call fields (arguments, argCount,
 * argOffset, thisObject, constructCall, caller) and then calls call(); a subclass overrides
 * call() or invoke() and reads its arguments through argument(i). While a call runs, arguments is
 * non-null, and a second entry is refused unless the function is reentrant.
 */
public class HostFunction extends FunctionObject
{
    /**
     * Argument i lives at arguments[argOffset + i], so the array may hold other values before this
     * call's own.
     */
    long[] arguments;
    int argCount;
    int argOffset;
    ScriptObject thisObject;
    boolean constructCall;
    ExecutionContext caller;
    boolean reentrant;

    private String hostClassName;
    String methodName;
    private int length;

    public HostFunction(String className, String name)
    {
        this(className, name, 0, false);
    }

    public HostFunction(String className, String name, int length)
    {
        this(className, name, length, false);
    }

    public HostFunction(String className, String name, int length, boolean reentrant)
    {
        // A host function has no compiled script and no scope of its own.
        super(null, null);
        this.hostClassName = className;
        this.methodName = name;
        this.length = length;
        this.reentrant = reentrant;
    }

    /** The entry point the interpreter calls; by default it runs invoke(). */
    public long call() throws ScriptException
    {
        return invoke();
    }

    /** The body of a function that overrides neither entry point returns undefined. */
    public long invoke() throws ScriptException
    {
        return ValueOps.UNDEFINED;
    }

    public String getName()
    {
        return methodName;
    }

    String getMethodName()
    {
        return methodName;
    }

    String functionName()
    {
        return hostClassName + "." + methodName;
    }

    public long argument(int i)
    {
        // Reading past the passed arguments yields undefined instead of failing.
        return i < argCount ? arguments[argOffset + i] : ValueOps.UNDEFINED;
    }

    public long getArg(int i)
    {
        return argument(i);
    }

    public long getArgument(int i)
    {
        return argument(i);
    }

    /** The argument i, or dflt when fewer arguments were passed. */
    public long argumentOr(int i, long dflt)
    {
        return i < argCount ? arguments[argOffset + i] : dflt;
    }

    public int argCount()
    {
        return argCount;
    }

    public ScriptObject thisObject()
    {
        return thisObject;
    }

    public ScriptObject getThisObject()
    {
        return thisObject;
    }

    public boolean isConstructCall()
    {
        return constructCall;
    }

    /** The language version of the running script (110 to 150, or 0). */
    int languageVersion()
    {
        return ScriptGlobal.current().scriptLine;
    }

    int getCallType()
    {
        return languageVersion();
    }

    int getCallMode()
    {
        return languageVersion();
    }

    ScriptGlobal getGlobal()
    {
        return ScriptGlobal.current();
    }

    /**
     * Saves the call fields before the function calls back into script code, and lets that code
     * enter this function again meanwhile; restoreState puts the fields back.
     */
    Object saveState()
    {
        // restoreState reads this array by position, so its layout must match the order here.
        Object[] state = { arguments, new int[] { argCount, argOffset }, thisObject,
                constructCall ? Boolean.TRUE : Boolean.FALSE, caller, reentrant ? Boolean.TRUE : Boolean.FALSE };
        // The function stays reentrant until restoreState puts the saved flag back.
        reentrant = true;
        return state;
    }

    void restoreState(Object saved)
    {
        Object[] state = (Object[]) saved;
        arguments = (long[]) state[0];
        argCount = ((int[]) state[1])[0];
        argOffset = ((int[]) state[1])[1];
        thisObject = (ScriptObject) state[2];
        constructCall = ((Boolean) state[3]).booleanValue();
        caller = (ExecutionContext) state[4];
        reentrant = ((Boolean) state[5]).booleanValue();
    }

    public long getOwnValue(String key)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        // Keys are compared by identity, so they must be the very same String instances as these
        // literals.
        if (key == "length" || key == "arity")
            return ValueOps.fromInt(length);
        if (key == "name")
            return ValueOps.fromString(methodName);
        // prototype and arguments are reported absent without consulting the inherited lookup.
        if (key == "prototype" || key == "arguments")
            return ValueOps.NOT_FOUND;
        return super.getOwnValue(key);
    }
}
