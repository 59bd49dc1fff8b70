package net.rim.codegen.nodes;

/**
 * An expression consisting of binary operation.
 */
class BinaryExpression extends BinaryNode
{
    /**
     * The operation to apply to the given operands.
     */
    private int op;

    /**
     * Constructs a binary expression.
     * 
     * @param op
     *            the binary operation operator
     */
    BinaryExpression(int op, ExprNode on, ExprNode with)
    {
        super(on, with);
        this.op = op;
    }

    /**
     * Unlike ExprNode.emitBranch, no conversion byte is emitted; the operator's result feeds the
     * jump directly.
     */
    void emitBranch(FunctionNode generator, JumpLabel trueLab, JumpLabel nextLab) throws ParserException
    {
        // Use comparative branch
        emit(generator);
        // Generate conditional jump
        generator.emitConditionalJump(trueLab, nextLab);
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // Left is emitted before right, which fixes both evaluation order and operand order for
        // op.
        left.emit(generator);
        right.emit(generator);
        generator.emitByte(op);
    }
}
