/*
 * Wraps an operand and a name whose index is fixed at construction; emit writes only the operand's
 * code.
 */
package net.rim.codegen.nodes;

class MemberAccess extends UnaryNode
{
    private int nameIndex;

    MemberAccess(FunctionNode generator, ExprNode on, String name)
    {
        super(on);
        // The name is registered once here, so getNameIndex returns the same index on every call.
        this.nameIndex = generator.addName(name);
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // Emit left hand side
        this.operand.emit(generator);
    }

    int getNameIndex()
    {
        return nameIndex;
    }
}
