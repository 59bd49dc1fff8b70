/*
 * Runs an operand for its effect only and then emits a fixed byte as its own result.
 */
package net.rim.codegen.nodes;

class WrappedExpression extends ExprNode
{
    protected ExprNode operand;

    WrappedExpression(ExprNode operand)
    {
        this.operand = operand;
    }

    void emitDiscard(FunctionNode generator) throws ParserException
    {
        // Forwards to the operand's discard, so no extra byte is written.
        this.operand.emitDiscard(generator);
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // The operand's own result is discarded before the fixed byte.
        this.operand.emitDiscard(generator);
        generator.emitByte(111);
    }
}
