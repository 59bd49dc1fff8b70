/*
 * Expression node whose code is a single fixed opcode byte.
 */
package net.rim.codegen.nodes;

class PopOp extends ExprNode
{
    void emit(FunctionNode generator) throws ParserException
    {
        generator.emitByte(102);
    }
}
