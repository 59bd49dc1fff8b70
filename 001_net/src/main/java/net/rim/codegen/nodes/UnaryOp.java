/*
 * Expression node applying one operator byte to an operand.
 */
package net.rim.codegen.nodes;

class UnaryOp extends UnaryNode
{
    private int op;

    UnaryOp(int op, ExprNode operand)
    {
        super(operand);
        this.op = op;
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // The operand's code comes first, and the operator byte follows it.
        this.operand.emit(generator);
        generator.emitByte(op);
    }
}
