/*
 * Leaf expression emitted as the single operand-less opcode 109.
 */
package net.rim.codegen.nodes;

class NullLiteralNode extends ExprNode
{
	void emit(FunctionNode f) throws ParserException
	{
		f.emitOp(109);
	}
}
