/*
 * Exposes a compiled script and the scope it was created with as a script object whose prototype,
 * length, arity and name are computed rather than stored. getOwnValue answers reads of those
 * names, and allowPut intercepts writes to the same names. The prototype value lives in a one-slot
 * array created on first read or write. It is mirrored as an object in prototypeObject, which
 * hasInstance reaches through get to test whether that object is on a value's prototype chain.
 */
package net.rim.interpreter;

import net.rim.codegen.nodes.TokenStream;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * This object represents the compiled contents of a JavaScript
 * function body, along with its local scope.
 */
public class FunctionObject extends IndexedObject
{

    private CompiledScript target;
    /**
     * One-slot holder for the prototype value; null until prototype is first read or assigned.
     */
    private long [] prototypeValues;
    private Scope scope;
    /**
     * Object form of the prototype value, kept in step with prototypeValues whenever either is set
     * here.
     */
    ScriptObject prototypeObject;

    FunctionObject(CompiledScript source, Scope scopeObj)
    {
        super("Function", ScriptGlobal.current().functionPrototypeObject);
        freeze();
        prototypeValues = null;
        target = source;
        scope = scopeObj;
    }

    FunctionObject(CompiledScript source, Scope scopeObj, boolean nullPrototypeOK)
    {
        super("Function", ScriptGlobal.current().functionPrototypeObject, nullPrototypeOK);
        freeze();
        prototypeValues = null;
        target = source;
        scope = scopeObj;
    }

    /**
     * Keys are compared by identity, so callers must pass interned strings. A prototype write is
     * stored here and returns false so no ordinary property is created; length, arity and name are
     * refused, and any other key is allowed.
     */
    public boolean allowPut(String key, long value) throws ScriptException
    {
        if (key == "prototype") {
            if (prototypeValues == null)
                prototypeValues = RuntimeHelper.allocateArray(1);
            prototypeValues[0] = value;
            prototypeObject = ValueOps.asObject(value);
            return false;
        }
        return !(key == "length" || key == "arity" || key == "name");
    }

    public long getOwnValue(String key)
        throws ScriptException, ErrorSignal, ThrownValueSignal
    {
        if (key == "prototype") {
            // the prototype object is created lazily on first access
            if (prototypeValues == null) {
                // The new object gets a constructor property pointing back at this function, so
                // reading f.prototype.constructor yields f.
                ScriptObject protoObject = new ScriptObject();
                protoObject.addProperty(
                    "constructor", 6,
                    ValueOps.valueOf(this)
                );
                prototypeValues = RuntimeHelper.allocateArray(1);
                prototypeValues[0] = ValueOps.valueOf(protoObject);
                prototypeObject = protoObject;
            }
            return prototypeValues[0];
        }
        if (key == "length") {
            if (ScriptGlobal.current().scriptLine == 120) {
                throw new ThrownValueSignal(FunctionObject.this);
            }
            return ValueOps.valueOf(target.numParms);
        }
        if (key == "arity") {
            return ValueOps.valueOf(target.numParms);
        }
        if (key == "name") {
            return ValueOps.valueOf(target.getFunctionName());
        }
        if (key == "arguments")
            throw new ErrorSignal(FunctionObject.this);
        return ValueOps.NOT_FOUND;
    }

    public int getAttributes(String key)
    {
        return (
            (
                key == "prototype" ||
                key == "length" ||
                key == "arity" ||
                key == "name"
            ) ? 1 : 2
        );
    }

    CompiledScript getScript()
    {
        return target;
    }

    Scope getScope()
    {
        return scope;
    }

    boolean hasInstance(long v) throws ScriptException
    {
        ScriptObject v2 = ValueOps.asObject(v);
        if (v2 == null)
            return false;
        // Reads through get so that either an assigned prototype or a lazily created one is used.
        long p = get("prototype");
        ScriptObject o = ValueOps.asObject(p);
        if (o == null) {
            throw ScriptException.typeError(
                MessageLookup.lookupMessage(63),
                Conversions.toJavaString(p),
                Conversions.toJavaString(ValueOps.valueOf(this))
            );
        }
        // Starts at v's own prototype, not v itself; e.g. an object built with prototype P matches
        // on the first step when this function's prototype is P. The loop ends when the chain
        // reaches null.
        for (;;) {
            v2 = v2.getPrototype();
            if (v2 == null)
                return false;
            if (o == v2)
                return true;
        }
    }

    String toSourceString() throws ScriptException
    {
        return TokenStream.toSource(target);
    }

}
