package net.rim.codegen.nodes;

import net.rim.interpreter.NativeNames;

/**
 * The statements "namespace name = uri" and "default namespace = uri": a variable of the
 * function gets new Namespace(uri); the default namespace is the variable that no script can name.
 */
class NamespaceNode extends ReferenceNode
{
    NamespaceNode(FunctionNode function, String name, ExprNode uri)
    {
        // A null name stands for the default namespace, which is bound under
        // NativeNames.DEFAULT_NAMESPACE.
        super(new IntLiteralNode(function.bindName(name == null ? NativeNames.DEFAULT_NAMESPACE : name)),
                namespace(function, uri));
    }

    private static ExprNode namespace(FunctionNode function, ExprNode uri)
    {
        ArgumentList args = new ArgumentList();
        args.addArgument(uri);
        // The call passes the uri as its only argument.
        return new CallNode(new IntLiteralNode(function.localIndex(NativeNames.NAMESPACE_CLASS)), args);
    }
}
