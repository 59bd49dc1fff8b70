/*
 * Builds Function.prototype and the Function constructor for the current global.
 * FunctionConstructor joins its arguments into the source of a function named anonymous, compiles
 * it with CompilerEnvironment and wraps the result in a new FunctionObject. initPrototype adds
 * call, apply and toString; call and apply each check that this is a function, turn their first
 * argument into the this object with thisArgument, gather an argument array and pass everything to
 * the global's callFunction.
 */
package net.rim.interpreter;

import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.codegen.nodes.ParserException;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Function.prototype: call, apply and toString, shared by every function; and the Function
 * constructor, which compiles its arguments into a new function.
 */
class FunctionPrototype extends ScriptObject
{
    /** new Function("a", "b", "return a + b") */
    static class FunctionConstructor extends FunctionBase
    {
        FunctionConstructor()
        {
            super(NativeNames.FUNCTION_CLASS, ScriptGlobal.current().functionPrototypeObject);
        }

        public long call() throws ScriptException
        {
            // All arguments but the last become the parameter list, joined by commas, and the last
            // is the body: ("a", "b", "return a + b") gives function anonymous(a,b) { return a + b
            // } spread over three lines; with no arguments the body is empty.
            StringBuffer source = new StringBuffer("function anonymous(");
            int n = argCount();
            for (int i = 0; i < n - 1; i++)
            {
                if (i > 0)
                    source.append(',');
                source.append(Conversions.toJavaString(argument(i)));
            }
            source.append(") {\n");
            if (n > 0)
                source.append(Conversions.toJavaString(argument(n - 1)));
            source.append("\n}");
            ScriptGlobal g = ScriptGlobal.current();
            CompiledScript script;
            try
            {
                // Compiled at the global's current scriptLine; a parse failure is rethrown as a
                // script SyntaxError carrying the parser exception's text.
                script = new CompilerEnvironment(source.toString(), g.scriptLine, null,
                        2 | CompilerEnvironment.FLAG_FUNCTION).compile();
            }
            catch (ParserException pe)
            {
                throw new ScriptException(ValueOps.fromObject(new SyntaxErrorException(pe.toString())));
            }
            // The source holds only this one function, so the compiled script's first nested
            // function is it.
            return ValueOps.fromFunction(
                    new FunctionObject(script.getFirstNestedFunction(), new Scope(null, g, g)));
        }
    }

    FunctionPrototype()
    {
        super(NativeNames.FUNCTION_CLASS, ScriptGlobal.current().objectPrototype);
    }

    private static FunctionObject thisFunction(HostFunction method) throws ScriptException
    {
        ScriptObject thiz = method.getThisObject();
        if (!(thiz instanceof FunctionObject))
            throw ScriptException.newTypeErrorWithParm(MessageLookup.lookupMessage(50), method.getName());
        return (FunctionObject) thiz;
    }

    /** The this object a call gives the function: null and undefined give the global. */
    private static ScriptObject thisArgument(long v) throws ScriptException
    {
        switch (ValueOps.getTag(v))
        {
        case ValueOps.TAG_UNDEFINED:
        case ValueOps.TAG_NULL:
            return ScriptGlobal.current();
        default:
            return Conversions.toObject(v);
        }
    }

    void initPrototype()
    {
        // Reads functionConstructor from the current global, so that must exist before this runs.
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM,
                ValueOps.fromFunction(ScriptGlobal.current().functionConstructor));
        defineFunction(new HostFunction(NativeNames.FUNCTION_CLASS, NativeNames.CALL, 1, true)
        {
            public long call() throws ScriptException
            {
                FunctionObject f = thisFunction(this);
                ScriptObject thiz = thisArgument(argument(0));
                // Every argument after the first is passed on; with one argument or none the list
                // is empty.
                int n = argCount() > 1 ? argCount() - 1 : 0;
                long[] args = RuntimeHelper.allocateArray(n);
                for (int i = 0; i < n; i++)
                    args[i] = argument(i + 1);
                // The state saved before the call is restored in finally, and the array is
                // released there too, so both happen even when the called function throws.
                Object state = saveState();
                try
                {
                    return ScriptGlobal.current().callFunction(f, thiz, args);
                }
                finally
                {
                    restoreState(state);
                    RuntimeHelper.releaseArray(args);
                }
            }
        });
        defineFunction(new HostFunction(NativeNames.FUNCTION_CLASS, NativeNames.APPLY, 2, true)
        {
            public long call() throws ScriptException
            {
                FunctionObject f = thisFunction(this);
                ScriptObject thiz = thisArgument(argument(0));
                long list = argument(1);
                long[] args;
                switch (ValueOps.getTag(list))
                {
                case ValueOps.TAG_UNDEFINED:
                case ValueOps.TAG_NULL:
                    args = RuntimeHelper.allocateArray(0);
                    break;
                case ValueOps.TAG_OBJECT:
                {
                    ScriptObject a = ValueOps.getObject(list);
                    // An object is read like an array, its length giving the count and each index
                    // a value, so f.apply(o, [1, 2]) passes 1 and 2; any other kind of value
                    // raises a TypeError.
                    int n = (int) Conversions.toLength(a.get(NativeNames.LENGTH));
                    args = RuntimeHelper.allocateArray(n);
                    for (int i = 0; i < n; i++)
                        args[i] = a.getIndex(i);
                    break;
                }
                default:
                    throw ScriptException.newTypeError(MessageLookup.lookupMessage(30));
                }
                Object state = saveState();
                try
                {
                    return ScriptGlobal.current().callFunction(f, thiz, args);
                }
                finally
                {
                    restoreState(state);
                    RuntimeHelper.releaseArray(args);
                }
            }
        });
        defineFunction(new HostFunction(NativeNames.FUNCTION_CLASS, NativeNames.TO_STRING)
        {
            public long call() throws ScriptException
            {
                FunctionObject f = thisFunction(this);
                // Host functions have no source, so they answer a native-code stub with their
                // name.
                if (f instanceof HostFunction)
                    return ValueOps.fromString("function " + ((HostFunction) f).getName()
                            + "() { [native code] }");
                return ValueOps.fromString(f.toSourceString());
            }
        });
    }
}
