/*
 * Generates a delete of the wrapped target, picking the delete opcode by the target's node class.
 */
package net.rim.codegen.nodes;

class LvalueLoader extends ExprNode
{
    protected ExprNode target;

    LvalueLoader(ExprNode lhs)
    {
        target = lhs;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        if (target instanceof ArgumentsReference) {
            fn.emitOpcode(Executable.DELETEARGUMENTS);
        }
        else if (target instanceof IntLiteralNode) {
            fn.emitWithOperand(Executable.DELETENAME, 
                               ((IntLiteralNode)target).getValue());
        }
        else if (target instanceof FieldRef) {
            FieldRef dot = (FieldRef)target;
            // Only the object expression is emitted; the property is named by the DELETEFIELD
            // operand instead.
            dot.operand.emit(fn);
            fn.emitWithOperand(Executable.DELETEFIELD, 
                               ((FieldRef)target).getNameIndex());
        }
        else if (target instanceof ArrayAccess) {
            ArrayAccess index = (ArrayAccess)target;
            index.left.emit(fn);
            index.right.emit(fn);
            fn.emitOpcode(Executable.DELETEELEMENT);
        }
        else {
            // Any other expression is still evaluated through prepare, and PUSHTRUE then supplies
            // the result.
            target.prepare(fn);
            fn.emitOpcode(Executable.PUSHTRUE);
        }
    }
}
