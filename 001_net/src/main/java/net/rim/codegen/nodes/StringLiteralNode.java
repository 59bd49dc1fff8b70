/*
 * Registers the text with addString and emits opcode 104 with the index that addString returns.
 */
package net.rim.codegen.nodes;

class StringLiteralNode extends ExprNode
{
	protected String text;

	StringLiteralNode(String value)
	{
		text = value;
	}

	void emit(FunctionNode f) throws ParserException
	{
		f.emitOp(104, f.addString(text));
	}
}
