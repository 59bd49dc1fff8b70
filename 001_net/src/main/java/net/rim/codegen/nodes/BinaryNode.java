/*
 * Base for two-operand expression nodes; subclasses read the left and right subtrees when they
 * emit code.
 */
package net.rim.codegen.nodes;

abstract class BinaryNode extends ExprNode
{
	protected ExprNode left;
	protected ExprNode right;

	BinaryNode(ExprNode lhs, ExprNode rhs)
	{
		left = lhs;
		right = rhs;
	}
}
