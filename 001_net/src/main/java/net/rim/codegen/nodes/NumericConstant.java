package net.rim.codegen.nodes;

class NumericConstant extends ExprNode
{
    protected int constantIndex;

    NumericConstant(FunctionNode fn, double value)
    {
        // The constant is stored once in the function's pool and the node keeps only its index.
        constantIndex = fn.addConstant(new Double(value));
    }

    void emit(FunctionNode fn) throws ParserException
    {
        fn.emitWithOperand(96, constantIndex);
    }

    void negate()
    {
        // Negation flips the sign of the stored pool index rather than the value itself.
        constantIndex = - constantIndex;
    }
}
