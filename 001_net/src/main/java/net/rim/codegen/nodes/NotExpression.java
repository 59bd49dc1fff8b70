/*
 * Logical negation. As a branch it swaps the true and false labels; as a value it emits the
 * operand followed by TESTEQ.
 */
package net.rim.codegen.nodes;

class NotExpression extends UnaryNode {
  NotExpression(ExprNode lhs) {
    super(lhs);
  }
  void emitBranch(FunctionNode function, JumpLabel trueLabel,
                  JumpLabel falseLabel) throws ParserException {
    operand.emitBranch(function, falseLabel, trueLabel);
  }
  void emit(FunctionNode function) throws ParserException {
    operand.emit(function);
    function.emitOp(Executable.TESTEQ);
  }
}
