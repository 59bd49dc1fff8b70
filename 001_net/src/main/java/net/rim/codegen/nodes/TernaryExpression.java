/*
 * Generates a conditional: the condition branches to a true or a false label, each arm emits one
 * operand, and the true arm jumps past the false arm to a shared end label.
 */
package net.rim.codegen.nodes;

class TernaryExpression extends BinaryNode
{
    private ExprNode condition;
    private CompilerEnvironment context;

    TernaryExpression(CompilerEnvironment context, ExprNode condition, 
                      ExprNode lhs, ExprNode rhs)
    {
        super(lhs, rhs);
        this.condition = condition;
        this.context = context;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        JumpLabel endLabel = new JumpLabel(context);
        JumpLabel falseLabel = new JumpLabel(context);
        JumpLabel trueLabel = new JumpLabel(context);
        // The labels are created before emitBranch so it can jump to them before markLabel places
        // them.
        condition.emitBranch(fn, trueLabel, falseLabel);
        fn.markLabel(trueLabel);
        left.emit(fn);
        fn.emitGoto(endLabel);
        fn.markLabel(falseLabel);
        right.emit(fn);
        fn.markLabel(endLabel);
    }
}
