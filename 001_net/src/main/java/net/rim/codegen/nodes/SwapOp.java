/*
 * Expression node that emits one fixed opcode byte with no argument.
 */
package net.rim.codegen.nodes;

class SwapOp extends ExprNode
{
    void emit(FunctionNode generator) throws ParserException
    {
        generator.emitByte(95);
    }
}
