package net.rim.codegen.nodes;

/**
 * Two-way label node whose successors are trueTarget (index 0) and falseTarget (index 1).
 */
class ConditionalJumpNode extends LabelNode
{
	private JumpLabel trueTarget;
	private JumpLabel falseTarget;

	ConditionalJumpNode(JumpLabel l, JumpLabel ifTrue, JumpLabel ifFalse)
	{
		super(l);
		trueTarget = ifTrue;
		falseTarget = ifFalse;
	}

	JumpLabel getEntryLabel()
	{
		return entryLabel;
	}

	JumpLabel getTrueTarget()
	{
		return trueTarget;
	}

	JumpLabel getFalseTarget()
	{
		return falseTarget;
	}

	int getSuccessorCount()
	{
		return 2;
	}

	/**
	 * Any index other than 0 selects falseTarget.
	 */
	JumpLabel getTarget(int i)
	{
		if (i == 0) return trueTarget;
		return falseTarget;
	}

	void setTarget(int i, JumpLabel l)
	{
		if (i == 0) {
			trueTarget = l;
		} else {
			falseTarget = l;
		}
	}

	boolean isSimple()
	{
		return false;
	}

	/**
	 * Only falseTarget is encoded in the jump. The next argument is not used.
	 */
	int encode(JumpLabel next, byte[] buffer, int index)
	{
		return JumpEncoder.encode(110, false, falseTarget, buffer,
			index);
	}

	void dump(FunctionNode f, CompilerEnvironment c, int indent)
	{
		super.dump(f, c, indent);
		// The dump labels the two targets as try and catch.
		c.write("try:");
		trueTarget.dump(c);
		c.write(", catch:");
		falseTarget.dump(c);
		c.write("", indent);
	}
}
