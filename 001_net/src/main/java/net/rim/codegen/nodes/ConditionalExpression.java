package net.rim.codegen.nodes;

/**
 * Logical AND: yields the left value when it is false, otherwise the right value.
 */
class ConditionalExpression extends BinaryNode {

  ConditionalExpression(CompilerEnvironment context, ExprNode lhs, ExprNode rhs) {
    super(lhs, rhs);
    this.context = context;
  }

  /**
   * Only when left is true is right tested; a false left goes straight to falseLabel.
   */
  void emitBranch(FunctionNode function, JumpLabel trueLabel,
                  JumpLabel falseLabel) throws ParserException {
    JumpLabel nextLabel = new JumpLabel(context);
    left.emitBranch(function, nextLabel, falseLabel);
    function.markLabel(nextLabel);
    right.emitBranch(function, trueLabel, falseLabel);
  }

  void emit(FunctionNode function) throws ParserException {
    JumpLabel endLabel = new JumpLabel(context);
    JumpLabel trueLabel = new JumpLabel(context);
    left.emit(function);
    // The left value is kept as the result if false, so a copy is tested.
    function.emitOp(Executable.DUP);
    function.emitOp(Executable.TESTEQ);
    function.emitCondJump(endLabel, trueLabel);
    function.markLabel(trueLabel);
    // Drops the kept left value before the right side replaces it.
    function.emitOp(Executable.POP);
    right.emit(function);
    function.emitJump(endLabel);
    function.markLabel(endLabel);
  }

  CompilerEnvironment context;
}
