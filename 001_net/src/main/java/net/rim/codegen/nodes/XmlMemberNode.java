package net.rim.codegen.nodes;

/**
 * The descendants x..name: the property "..name" of the XML value.
 */
class XmlMemberNode extends FieldRef
{
    XmlMemberNode(FunctionNode function, ExprNode lhs, String name)
    {
        // x..b becomes the property "..b", a different name from the plain property "b".
        super(function, ".." + name, lhs);
    }
}
