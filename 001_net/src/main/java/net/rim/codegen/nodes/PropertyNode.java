package net.rim.codegen.nodes;

/**
 * A member x.name in XML mode, the key of an XML name: "@name" for an attribute, "*" for all, and
 * for ns::name "{uri}name", which the code builds at run time from the uri of the namespace in the
 * variable ns ("*::name" stands as "{*}name").
 */
class PropertyNode extends FieldRef
{
    private String qualifier;
    private String id;
    private boolean isAttribute;

    PropertyNode(FunctionNode function, ExprNode lhs, String qualifier, String id, boolean isAttribute)
    {
        super(function, key(qualifier, id, isAttribute), lhs);
        this.qualifier = qualifier;
        this.id = id;
        this.isAttribute = isAttribute;
    }

    /** The key of a name without a qualifier or with "*"; null for a name that a variable qualifies. */
    private static String key(String qualifier, String id, boolean isAttribute)
    {
        // A qualifier that is a variable gives no constant key, and emit builds the key at run
        // time. For example, key(null, "a", true) is "@a" and key("*", "a", false) is "{*}a".
        if (qualifier != null && !qualifier.equals("*"))
            return null;
        return (isAttribute ? "@" : "") + (qualifier == null ? "" : "{*}") + id;
    }

    void emit(FunctionNode function) throws ParserException
    {
        // With a name index, the inherited emit does the work.
        if (getNameIndex() >= 0)
        {
            super.emit(function);
            return;
        }
        // The stack gets the object, then "{" or "@{" plus the namespace in the variable, then "}"
        // plus id. With uri u and id a this is "{u}a".
        operand.emit(function);
        function.emitOp(Executable.PUSHSTRING, function.addString(isAttribute ? "@{" : "{"));
        function.emitOp(Executable.GETNAME, function.localIndex(qualifier));
        function.emitOp(Executable.ADD);
        function.emitOp(Executable.PUSHSTRING, function.addString("}" + id));
        function.emitOp(Executable.ADD);
        function.emitOp(Executable.GETELEMENT);
    }
}
