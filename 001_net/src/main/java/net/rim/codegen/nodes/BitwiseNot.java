/*
 * Generates a unary operation on a single operand, choosing between two opcode forms by the
 * operand's node class.
 */
package net.rim.codegen.nodes;

class BitwiseNot extends ExprNode
{
    protected ExprNode operand;

    BitwiseNot(ExprNode lhs)
    {
        operand = lhs;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        // An integer literal is never emitted on its own; the index from getValueIndex becomes the
        // operand of one instruction, instead of the operand's code followed by opcode -119.
        if (operand instanceof IntLiteralNode) {
            fn.emitWithOperand(-120, 
                               ((IntLiteralNode)operand).getValueIndex(fn));
        }
        else {
            operand.emit(fn);
            fn.emitOpcode(-119);
        }
    }
}
