package net.rim.codegen.nodes;

/**
 * The filter x.(condition). The condition becomes a function expression that returns it, and the
 * XML value, indexed by that function, runs it for each of its nodes with the node in scope.
 */
class XmlFilterNode extends BinaryNode
{
    XmlFilterNode(ExprNode lhs, ExprNode condition)
    {
        super(lhs, condition);
    }

    void emit(FunctionNode f) throws ParserException
    {
        // The condition is compiled into a nested function, so it can run once for each node.
        FunctionNode condition = f.beginFunctionExpr(new FunctionNode(f.getEnvironment(), f, null, true));
        right.emit(condition);
        condition.emitReturn(true);
        left.emit(f);
        // The XML value must be emitted before the function that indexes it.
        f.emitOpArg(Executable.NEWFUNCTION, condition.getLocalCount());
        f.emitOp(Executable.GETELEMENT);
    }
}
