/*
 * Generates stack code for a two-operand operation: the left operand, then the right operand, then
 * the stored operator opcode.
 */
package net.rim.codegen.nodes;

class ArithmeticExpression extends BinaryNode
{
    private int operator;

    ArithmeticExpression(int op, ExprNode lhs, ExprNode rhs)
    {
        super(lhs, rhs);
        operator = op;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        left.emit(fn);
        right.emit(fn);
        fn.emitOpcode(operator);
    }
}
