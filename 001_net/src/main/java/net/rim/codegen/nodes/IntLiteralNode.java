/*
 * Leaf expression holding an int id. emit pushes it with opcode 36, prepare emits nothing, and
 * getValueIndex returns the id unchanged.
 */
package net.rim.codegen.nodes;

class IntLiteralNode extends ExprNode
{
	protected int value;

	IntLiteralNode(int id)
	{
		value = id;
	}

	void prepare(FunctionNode f) throws ParserException
	{
	}

	void emit(FunctionNode f) throws ParserException
	{
		f.emitOp(36, value);
	}

	int getValue()
	{
		return value;
	}

	int getValueIndex(FunctionNode f)
	{
		return value;
	}
}
