/*
 * Emits the right operand's code, then the left operand's, with no opcode added between or after
 * them.
 */
package net.rim.codegen.nodes;

class SequenceExpression extends BinaryNode
{
    SequenceExpression(ExprNode lhs, ExprNode rhs)
    {
        super(lhs, rhs);
    }
    
    void emit(FunctionNode fn) throws ParserException
    {
        right.emit(fn);
        left.emit(fn);
    }
}
