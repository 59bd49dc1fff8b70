/*
 * Pushes the literal with PUSHSTRING, using the index that function.stringIndex gives for the
 * value.
 */
package net.rim.codegen.nodes;

// Literal of type string
class StringLiteral extends ExprNode {
  StringLiteral(String value) {
    this.value = value;
  }

  void emit(FunctionNode function) throws ParserException {
    function.emitOp(Executable.PUSHSTRING,
                    function.stringIndex(value));
  }

  protected String value;
}
