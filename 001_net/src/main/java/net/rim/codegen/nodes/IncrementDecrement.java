/*
 * Generates code that reads a reference, applies the stored operator opcode and writes the result
 * back, in three forms. pushReference first emits the target's reference parts and returns its
 * kind: 0 for a local variable, 1 for a property, 2 for an element; for any other value nothing
 * more is emitted. emit keeps the updated value as the expression's result, prepare only updates,
 * and emitCompound places emitAuxiliary's code between the operator and the store.
 */
package net.rim.codegen.nodes;

class IncrementDecrement extends ReferenceNode
{
    /**
     * Opcode placed between the read and the write; prepare also compares it with 77 to pick the
     * step sign.
     */
    private int operator;

    IncrementDecrement(int op, ExprNode lhs)
    {
        super(lhs, null);
        operator = op;
    }

    void emit(FunctionNode fn) throws ParserException
    {
        int lhsType = pushReference(fn);
        switch (lhsType) {
          case 0:  // local variable
            fn.emitWithOperand(Executable.GETNAME, 
                               ((IntLiteralNode)left).getValueIndex(fn));
            fn.emitOpcode(operator);
            // This duplicate keeps a copy of the new value after PUTNAME as the expression's
            // result; prepare has no such step.
            fn.emitOpcode(Executable.DUP);
            fn.emitWithOperand(Executable.PUTNAME, 
                               ((IntLiteralNode)left).getValue());
            break;

          case 1:  // property
            // The object from pushReference is duplicated so that GETFIELD and PUTFIELD each have
            // one.
            fn.emitOpcode(Executable.DUP);
            fn.emitWithOperand(Executable.GETFIELD, 
                               ((FieldRef)left).getNameIndex());
            fn.emitOpcode(operator);
            fn.emitOpcode(Executable.DUP_X1);
            fn.emitWithOperand(Executable.PUTFIELD, 
                               ((FieldRef)left).getNameIndex());
            break;

          case 2:  // element
            fn.emitOpcode(Executable.DUP2);
            fn.emitOpcode(Executable.GETELEMENT);
            fn.emitOpcode(operator);
            fn.emitOpcode(Executable.DUP_X2);
            fn.emitOpcode(Executable.PUTELEMENT);
            break;
        }
    }

    void prepare(FunctionNode fn) throws ParserException
    {
        int lhsType = pushReference(fn);
        switch (lhsType) {
          // A local takes one instruction: operator 77 packs +1 and any other operator packs -1.
          // For example, index 5 with 77 gives (1 << 24) | 5 = 16777221, and with another operator
          // gives 0xFF000005. The index must stay below bit 24 or it mixes into the sign byte.
          case 0:  // local variable
            // step sign goes into the high byte, local index into the rest
            fn.emitWithOperand(78, 
                               (operator == 77 ? 1 : -1) << 24 |
                               ((IntLiteralNode)left).getValueIndex(fn));
            break;

          case 1:  // property
            fn.emitOpcode(Executable.DUP);
            fn.emitWithOperand(Executable.GETFIELD, 
                               ((FieldRef)left).getNameIndex());
            fn.emitOpcode(operator);
            fn.emitWithOperand(Executable.PUTFIELD, 
                               ((FieldRef)left).getNameIndex());
            break;

          case 2:  // element
            fn.emitOpcode(Executable.DUP2);
            fn.emitOpcode(Executable.GETELEMENT);
            fn.emitOpcode(operator);
            fn.emitOpcode(Executable.PUTELEMENT);
            break;
        }
    }

    /**
     * The read, operator and store match prepare's property and element forms, but a local is read
     * and written with GETNAME and PUTNAME, and emitAuxiliary is called after the operator so its
     * code lands before each store.
     */
    void emitCompound(FunctionNode fn) throws ParserException
    {
        int lhsType = pushReference(fn);
        switch (lhsType) {
          case 0:  // local variable
            fn.emitWithOperand(Executable.GETNAME, 
                               ((IntLiteralNode)left).getValueIndex(fn));
            fn.emitOpcode(operator);
            fn.emitAuxiliary();
            fn.emitWithOperand(Executable.PUTNAME, 
                               ((IntLiteralNode)left).getValue());
            break;

          case 1:  // property
            fn.emitOpcode(Executable.DUP);
            fn.emitWithOperand(Executable.GETFIELD, 
                               ((FieldRef)left).getNameIndex());
            fn.emitOpcode(operator);
            fn.emitAuxiliary();
            fn.emitWithOperand(Executable.PUTFIELD, 
                               ((FieldRef)left).getNameIndex());
            break;

          case 2:  // element
            fn.emitOpcode(Executable.DUP2);
            fn.emitOpcode(Executable.GETELEMENT);
            fn.emitOpcode(operator);
            fn.emitAuxiliary();
            fn.emitOpcode(Executable.PUTELEMENT);
            break;
        }
    }
}
