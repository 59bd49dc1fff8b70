/*
 * Base for expression nodes built around a single operand, which subclasses read directly.
 */
package net.rim.codegen.nodes;

abstract class UnaryNode extends ExprNode
{
    protected ExprNode operand;

    UnaryNode(ExprNode operand)
    {
        this.operand = operand;
    }
}
