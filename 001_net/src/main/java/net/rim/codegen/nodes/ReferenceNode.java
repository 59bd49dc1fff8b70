/*
 * Emits assignment to a target in left, with an optional value in right. The target is an
 * identifier id, a FieldRef or an ArrayAccess. pushReference emits the target's base operands and
 * returns its kind, emitRhs emits the value, and emitStore emits the store for that kind, in that
 * order. emit inserts opcode 25, 26 or 27 before the store; prepare omits it; emitCompound
 * duplicates the top value before storing. Any other target throws ParserException with
 * errorMessage.
 */
package net.rim.codegen.nodes;

import net.rim.runtime.MessageLookup;

class ReferenceNode extends BinaryNode
{
	/**
	 * Kinds returned by pushReference and switched on by emitStore.
	 */
	protected static final int REF_VARIABLE = 0;
	protected static final int REF_PROPERTY = 1;
	protected static final int REF_INDEX = 2;

	/**
	 * Message used for a target that is not assignable. The three-argument constructor replaces
	 * it.
	 */
	private String errorMessage = MessageLookup.lookupMessage(0xf);


	ReferenceNode(ExprNode lhs, ExprNode rhs)
	{
		super(lhs, rhs);
	}

	ReferenceNode(ExprNode lhs, ExprNode rhs, String notLValue)
	{
		super(lhs, rhs);
		errorMessage = notLValue;
	}

	/**
	 * A variable pushes nothing because its store opcode carries the id. A property pushes its
	 * object operand. An index pushes the array expression and then the index expression.
	 */
	int pushReference(FunctionNode f) throws ParserException
	{
		if (left instanceof IntLiteralNode) {
			return REF_VARIABLE;
		}
		if (left instanceof FieldRef) {
			FieldRef dot = (FieldRef)left;
			dot.operand.emit(f);
			return REF_PROPERTY;
		}
		if (left instanceof ArrayAccess) {
			ArrayAccess index = (ArrayAccess)left;
			index.left.emit(f);
			index.right.emit(f);
			return REF_INDEX;
		}
		throw new ParserException(errorMessage);
	}

	void emitStore(FunctionNode f, int lhsType) throws ParserException
	{
		switch (lhsType) {
			case REF_VARIABLE:
				f.emitOp(117, ((IntLiteralNode)left).getValueIndex(f));
				break;
			case REF_PROPERTY:
				// With no value operand, the property store is preceded by opcode -125.
				if (right == null) f.emitOp(-125);
				f.emitOp(114, ((FieldRef)left).getNameIndex());
				break;
			case REF_INDEX:
				// With no value operand, the index store is preceded by opcodes 27, 92, 27, 92.
				if (right == null) {
					f.emitOp(27);
					f.emitOp(92);
					f.emitOp(27);
					f.emitOp(92);
				}
				f.emitOp(113);
				break;
			default:
				throw new ParserException(errorMessage);
		}
	}

	void emitRhs(FunctionNode f) throws ParserException
	{
		if (right != null) right.emit(f);
	}

	void emit(FunctionNode f) throws ParserException
	{
		int lhsType = pushReference(f);
		emitRhs(f);
		switch (lhsType) {
			case REF_VARIABLE:
				f.emitOp(25);
				break;
			case REF_PROPERTY:
				f.emitOp(26);
				break;
			case REF_INDEX:
				f.emitOp(27);
				break;
		}
		emitStore(f, lhsType);
	}

	/**
	 * Same sequence as emit without the per-kind opcode. SequenceNode uses it for a left side
	 * whose value is not used.
	 */
	void prepare(FunctionNode f) throws ParserException
	{
		int lhsType = pushReference(f);
		emitRhs(f);
		emitStore(f, lhsType);
	}

	/**
	 * f.duplicate() sits between the value and the store.
	 */
	void emitCompound(FunctionNode f) throws ParserException
	{
		int lhsType = pushReference(f);
		emitRhs(f);
		f.duplicate();
		emitStore(f, lhsType);
	}
}
