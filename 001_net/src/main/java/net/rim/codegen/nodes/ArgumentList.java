package net.rim.codegen.nodes;

/**
 * The arguments of a call: each is pushed in order.
 */
class ArgumentList extends CompositeNode
{
    /**
     * Arguments are pushed in the order they are added here.
     */
    void addArgument(ExprNode argument)
    {
        addChild(argument);
    }

    /**
     * The argument count is the number of child nodes.
     */
    int getArgCount()
    {
        return getChildCount();
    }
}
