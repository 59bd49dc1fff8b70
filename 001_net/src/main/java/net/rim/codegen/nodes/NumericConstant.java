package net.rim.codegen.nodes;

class NumericConstant extends ExprNode
{
    protected int constantIndex;
    private FunctionNode function;
    private double constantValue;

    NumericConstant(FunctionNode fn, double value)
    {
        // The constant is stored once in the function's pool; the node keeps its index, and the
        // value and function for negate.
        constantIndex = fn.addConstant(new Double(value));
        function = fn;
        constantValue = value;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        fn.emitWithOperand(96, constantIndex);
    }

    void negate()
    {
        // Negation flips the sign of the value and stores the negated value in the pool.
        constantValue = - constantValue;
        constantIndex = function.addConstant(new Double(constantValue));
    }
}
