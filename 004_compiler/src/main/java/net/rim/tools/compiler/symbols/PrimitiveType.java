/*
 * Primitive type described by a name, a width and a type code. Its value type comes straight from
 * the code, and its debug expression, holding the descriptor, code and width, is created once per
 * Context and registered there.
 */
package net.rim.tools.compiler.symbols;

import net.rim.tools.compiler.debug.Context;
import net.rim.tools.compiler.debug.Expression;
import net.rim.tools.compiler.debug.PrimitiveTypeExpression;
import net.rim.tools.compiler.errors.CodeException;
import net.rim.tools.compiler.linker.ValueType;

public final class PrimitiveType extends ConstantSymbol {
    private int width;
    private int typeCode;

    public PrimitiveType(String name, int width, int typeCode) {
        super(name);
        this.width = width;
        this.typeCode = typeCode;
    }

    public int getWidth() {
        return width;
    }

    public int getTypeCode() {
        return typeCode;
    }

    ValueType getValueType(LookupKey key) throws CodeException {
        // Unlike NullType, nothing is cached here: ValueType.of maps the type code directly.
        return ValueType.of(getTypeCode());
    }

    public Expression toExpression(Context ctx, LookupKey key) {
        if (cachedExpr == null || cachedExpr.getContext() != ctx) {
            cachedExpr = new PrimitiveTypeExpression(getDescriptor(), getTypeCode(), getWidth());
            ctx.add(cachedExpr);
        }
        return cachedExpr;
    }
}
