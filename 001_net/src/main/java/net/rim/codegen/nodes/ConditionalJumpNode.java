/*
 * Branch instruction with an entry label and two target labels. Index 0 selects the true target
 * and any other index selects the false target. Encoding writes only a jump, opcode 110, to the
 * false target. dump labels the two targets as try and catch.
 */
package net.rim.codegen.nodes;

class ConditionalJumpNode extends Instruction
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
		return label;
	}

	JumpLabel getTrueTarget()
	{
		return trueTarget;
	}

	JumpLabel getFalseTarget()
	{
		return falseTarget;
	}

	int getTargetCount()
	{
		return 2;
	}

	/**
	 * Any index other than 0, including out-of-range ones, reads or writes the false target.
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

	/**
	 * Follows each target's getNext once and replaces the target when that result is non-null.
	 * Returns true if either target changed.
	 */
	boolean redirectTargets()
	{
		boolean change = false;
		JumpLabel redirect = trueTarget.getNext();
		if (redirect != null) {
			trueTarget = redirect;
			change = true;
		}
		redirect = falseTarget.getNext();
		if (redirect != null) {
			falseTarget = redirect;
			change = true;
		}
		return change;
	}

	boolean isSimple()
	{
		return false;
	}

	/**
	 * Neither next nor the true target affects the bytes; the result is whatever
	 * CodeAssembler.writeJump returns for the false target at index.
	 */
	int encode(JumpLabel next, byte[] buffer, int index)
	{
		return CodeAssembler.writeJump(110, false, falseTarget, buffer,
			index);
	}

	void dump(FunctionNode f, CompilerEnvironment c, int indent)
	{
		super.dump(f, c, indent);
		c.print("try:");
		trueTarget.emitName(c);
		c.print(", catch:");
		falseTarget.emitName(c);
		c.println("", indent);
	}
}
