package net.rim.codegen.nodes;

class FieldRef extends UnaryNode {
  FieldRef(FunctionNode function, String name, ExprNode lhs) {
    super(lhs);
    if (name == null) {
      // -1 marks a missing name; any other value is an index in the function's name table.
      nameIndex = -1;
    } else {
      nameIndex = function.nameIndex(name);
    }
  }

  /**
   * Emits the operand and reads the named property of it.
   */
  void emit(FunctionNode function) throws ParserException {
    // The operand is emitted first, because GETFIELD works on the value it leaves on the stack.
    operand.emit(function);
    function.emitOp(Executable.GETFIELD, nameIndex);
  }

  int getNameIndex() {
    return nameIndex;
  }

  private int nameIndex;
}
