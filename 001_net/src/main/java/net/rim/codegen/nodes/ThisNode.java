/*
 * Leaf expression emitted as the single operand-less opcode 106.
 */
package net.rim.codegen.nodes;

class ThisNode extends ExprNode
{
	void emit(FunctionNode f) throws ParserException
	{
		f.emitOp(106);
	}
}
