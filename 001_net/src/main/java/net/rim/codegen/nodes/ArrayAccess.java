/*
 * Generates an element read: the container expression, then the index expression, then one
 * GETELEMENT opcode.
 */
package net.rim.codegen.nodes;

class ArrayAccess extends BinaryNode
{
    ArrayAccess(ExprNode lhs, ExprNode args)
    {
        super(lhs, args);
    }

    void emit(FunctionNode fn) throws ParserException
    {
        left.emit(fn);
        right.emit(fn);
        fn.emitOpcode(Executable.GETELEMENT);
    }
}
