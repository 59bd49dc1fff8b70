/*
 * Expression node for an integer literal; emit writes one opcode carrying the stored value.
 */
package net.rim.codegen.nodes;

class IntConstant extends ExprNode
{
    protected int value;

    IntConstant(int value)
    {
        this.value = value;
    }

    /**
     * Empty, so a constant used only for effect produces no code.
     */
    void emitDiscard(FunctionNode generator) throws ParserException
    {
    }

    void emit(FunctionNode generator) throws ParserException
    {
        generator.emitOpArg(37, this.value);
    }

    int getValue()
    {
        return this.value;
    }
}
