/*
 * Compiles compound assignment into a load, operate and store sequence for the three left-hand
 * kinds that pushReference reports: a name, a field of an object, or an element. emit duplicates
 * the result before each store (DUP, DUP_X1 or DUP_X2), so the assigned value stays as the
 * expression's value. emitCompound calls function.emitCompoundEnd() between the operation and the
 * store. prepare stores without keeping a copy. For a name with a small constant added or
 * subtracted, prepare emits a single INCNAME instead.
 */
package net.rim.codegen.nodes;

// Compound assignment of form "var <op>= expr"
class BinaryOperation extends ReferenceNode {

  BinaryOperation(int op, ExprNode lhs, ExprNode rhs) {
    super(lhs, rhs);
    opcode = op;
  }

  void emit(FunctionNode function) throws ParserException {
    int lhsType = pushReference(function);
    switch (lhsType) {
      case 0: // name
        function.emitOp(Executable.GETNAME, 
                        ((IntLiteralNode)left).getValueIndex(function));
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.DUP);
        function.emitOp(Executable.PUTNAME, ((IntLiteralNode)left).getValue());
        break;
      case 1: // field
        // The object reference is duplicated so one copy feeds GETFIELD and the other remains for
        // the store.
        function.emitOp(Executable.DUP);
        function.emitOp(Executable.GETFIELD, ((FieldRef)left).getNameIndex());
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.DUP_X1);
        function.emitOp(Executable.PUTFIELD, ((FieldRef)left).getNameIndex());
        break;
      case 2: // array element
        // DUP2 copies both the object and the index, so the read and the later write each have
        // them.
        function.emitOp(Executable.DUP2);
        function.emitOp(Executable.GETELEMENT);
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.DUP_X2);
        function.emitOp(Executable.PUTELEMENT);
        break;
    }
  }

  void emitCompound(FunctionNode function) throws ParserException {
    int lhsType = pushReference(function);
    switch (lhsType) {
      case 0: // name
        function.emitOp(Executable.GETNAME, 
                        ((IntLiteralNode)left).getValueIndex(function));
        right.emit(function);
        function.emitOp(opcode);
        function.emitCompoundEnd();
        function.emitOp(Executable.PUTNAME, ((IntLiteralNode)left).getValue());
        break;
      case 1: // field
        function.emitOp(Executable.DUP);
        function.emitOp(Executable.GETFIELD, ((FieldRef)left).getNameIndex());
        right.emit(function);
        function.emitOp(opcode);
        function.emitCompoundEnd();
        function.emitOp(Executable.PUTFIELD, ((FieldRef)left).getNameIndex());
        break;
      case 2: // array element
        function.emitOp(Executable.DUP2);
        function.emitOp(Executable.GETELEMENT);
        right.emit(function);
        function.emitOp(opcode);
        function.emitCompoundEnd();
        function.emitOp(Executable.PUTELEMENT);
        break;
    }
  }

  void prepare(FunctionNode function) throws ParserException {
    int lhsType = pushReference(function);

    switch (lhsType) {
      case 0: // name
        // Only ADD and SUB with a NumberLiteral right side qualify. Every other case, including a
        // failed range check, breaks out to the general sequence below.
        switch (opcode) {
          case Executable.ADD:
          case Executable.SUB:
            // Small constant increments fit into a single INCNAME.
            if (right instanceof NumberLiteral) {
              int value = ((NumberLiteral)right).getValue();
              if (opcode == Executable.SUB) {
                value = -value;
              }
              // This is the signed byte range: x += 127 and x -= 128 pack, while x += 200 falls
              // through. A literal of Integer.MIN_VALUE negates to itself and also falls through.
              if (value <= Byte.MAX_VALUE && 
                  value >= Byte.MIN_VALUE) {
                // The increment goes in the top byte and the name index below it. For example, x
                // -= 5 with index 3 gives -5 << 24 | 3 = 0xFB000003, so the index must fit in 24
                // bits.
                function.emitOp(Executable.INCNAME,
                                ((value << 24) |
                                 ((IntLiteralNode)left).getValueIndex(function)));
                return;
              }
            }
            break;
          default:
            break;
        }
        function.emitOp(Executable.GETNAME, 
                        ((IntLiteralNode)left).getValueIndex(function));
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.PUTNAME, ((IntLiteralNode)left).getValue());
      break;
      case 1: // field
        function.emitOp(Executable.DUP);
        function.emitOp(Executable.GETFIELD, ((FieldRef)left).getNameIndex());
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.PUTFIELD, ((FieldRef)left).getNameIndex());
      break;
      case 2: // array element
        function.emitOp(Executable.DUP2);
        function.emitOp(Executable.GETELEMENT);
        right.emit(function);
        function.emitOp(opcode);
        function.emitOp(Executable.PUTELEMENT);
        break;
    }
  }

  /**
   * The operation applied between load and store, a value from Executable such as ADD or SUB.
   */
  private int opcode;
}
