package net.rim.codegen.nodes;

/**
 * Expression node for a short-circuit OR. Both operand subtrees and the label factory are held
 * for emission.
 */
class LogicalAndNode extends BinaryNode
{
	CompilerEnvironment labels;

	LogicalAndNode(CompilerEnvironment c, ExprNode lhs, ExprNode rhs)
	{
		super(lhs, rhs);
		labels = c;
	}

	/**
	 * In branch context the right operand is tested only after the left operand has jumped to
	 * nextLabel.
	 */
	void emitBranch(FunctionNode f, JumpLabel trueLabel, JumpLabel falseLabel) throws ParserException
	{
		JumpLabel nextLabel = new JumpLabel(labels);
		// When the left operand is true, control skips the right operand and goes to trueLabel.
		left.emitBranch(f, trueLabel, nextLabel);
		f.placeLabel(nextLabel);
		right.emitBranch(f, trueLabel, falseLabel);
	}

	void emit(FunctionNode f) throws ParserException
	{
		JumpLabel endLabel = new JumpLabel(labels);
		JumpLabel falseLabel = new JumpLabel(labels);
		left.emit(f);
		f.emitOp(25);
		f.emitOp(-123);
		// Emits a conditional branch on the left result to endLabel or falseLabel.
		f.branch(endLabel, falseLabel);
		f.placeLabel(falseLabel);
		// Emitted before the right operand so that its value takes the place of the left result.
		f.emitOp(92);
		right.emit(f);
		f.jump(endLabel);
		f.placeLabel(endLabel);
	}
}
