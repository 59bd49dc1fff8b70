package net.rim.codegen.nodes;

/**
 * An attribute name "@name" where an operand stands, as in a filter's condition: the name "@name"
 * looked up in the scope, where the filter puts the XML value.
 */
class XmlAttrNode extends ExprNode
{
    private String name;

    XmlAttrNode(String name)
    {
        this.name = name;
    }

    void emit(FunctionNode f) throws ParserException
    {
        // The name is looked up with its "@": the attribute id reads the local "@id".
        f.emitOp(Executable.GETNAME, f.localIndex("@" + name));
    }
}
