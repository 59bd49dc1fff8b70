/*
 * Type of the null literal, with type code 7. Its dispatcher and value type are resolved per key
 * and cached by the key's index. Its debug expression is rebuilt whenever a different Context is
 * passed.
 */
package net.rim.tools.compiler.symbols;

import net.rim.tools.compiler.debug.ClassTypeExpression;
import net.rim.tools.compiler.debug.Context;
import net.rim.tools.compiler.debug.Expression;
import net.rim.tools.compiler.errors.CodeException;
import net.rim.tools.compiler.linker.Dispatcher;
import net.rim.tools.compiler.linker.ValueType;

public final class NullType extends BaseType {
    public NullType() {
        super("NullType");
    }

    public int getTypeCode() {
        return 7;
    }

    public Dispatcher getDispatch(LookupKey key) throws CodeException {
        int pos = key.getIndex();
        Dispatcher result = getCachedDispatcher(pos, key.getSize());
        if (result == null) {
            result = resolver.tryResolve(key);
            cacheDispatcher(result, pos);
        }
        return result;
    }

    ValueType getValueType(LookupKey key) throws CodeException {
        int pos = key.getIndex();
        ValueType result = getCachedValue(pos, key.getSize());
        if (result == null) {
            // The value type wraps the dispatcher for the same key, so both caches fill on first
            // use.
            result = new ValueType(getDispatch(key));
            cacheValue(result, pos);
        }
        return result;
    }

    public Expression toExpression(Context ctx, LookupKey key) {
        // The expression is cached for one Context and registered with it; a new Context gets a
        // fresh expression.
        if (cachedExpr == null || cachedExpr.getContext() != ctx) {
            cachedExpr = new ClassTypeExpression(null, getDescriptor(), getTypeCode(), 0, 0, 0, 0, -1, null, null);
            ctx.add(cachedExpr);
        }
        return cachedExpr;
    }
}
