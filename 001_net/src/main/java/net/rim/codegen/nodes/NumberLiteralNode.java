/*
 * Leaf expression holding an int id, emitted as opcode 46 with that id. prepare emits nothing.
 */
package net.rim.codegen.nodes;

class NumberLiteralNode extends ExprNode
{
	protected int value;

	NumberLiteralNode(int id)
	{
		value = id;
	}

	void prepare(FunctionNode f) throws ParserException
	{
	}

	void emit(FunctionNode f) throws ParserException
	{
		f.emitOp(46, value);
	}

	int getValue()
	{
		return value;
	}
}
