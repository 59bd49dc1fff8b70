package net.rim.codegen.nodes;

// Literal of numeric type, represented as integers.
class NumberLiteral extends ExprNode {
  /**
   * Stores only an int, so any value must already be a whole number in int range.
   */
  NumberLiteral(FunctionNode function, int value) {
    this.value = value;
  }

  void emit(FunctionNode function) throws ParserException {
    function.emitInt(value);
  }

  int getValue() {
    return value;
  }

  protected int value;
}
