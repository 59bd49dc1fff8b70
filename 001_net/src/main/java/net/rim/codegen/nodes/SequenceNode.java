/*
 * Comma expression: the left side goes through prepare, then the right side's full emit supplies
 * the value.
 */
package net.rim.codegen.nodes;

class SequenceNode extends BinaryNode
{
	SequenceNode(ExprNode lhs, ExprNode rhs)
	{
		super(lhs, rhs);
	}

	void emit(FunctionNode f) throws ParserException
	{
		left.prepare(f);
		right.emit(f);
	}
}
