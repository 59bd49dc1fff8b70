/*
 * Emits a call in three steps. First it pushes a receiver and a callee according to the callee's
 * form: a plain name, a field, an element, or any other expression, which gets PUSHGLOBAL first.
 * Then it emits the arguments, and finally CALL or CALL_EVAL with the argument count. useE4X swaps
 * the field and element reads for GETMETHOD and GETELEMENT_METHOD.
 */
package net.rim.codegen.nodes;

class FunctionCall extends BinaryNode {
  FunctionCall(ExprNode lhs, ExprNode args, boolean optionE4X) {
    super(lhs, args);
    useE4X = optionE4X;
  }

  void emit(FunctionNode function) throws ParserException {
    int op = Executable.CALL;
    int args;
    if (left instanceof IntLiteralNode) {
      int id = ((IntLiteralNode)left).getValueIndex(function);
      // A name whose index matches the eval function's id is a direct eval. The function is
      // flagged and CALL_EVAL replaces CALL.
      if (id == function.getEvalFunction().getEvalId()) {
        // Direct call to eval.
        function.markDirectEval();
        op = Executable.CALL_EVAL;
      }
      function.emitOp(Executable.GETNAME_THIS, 
                      ((IntLiteralNode)left).getValueIndex(function));
    } else if (left instanceof FieldRef) {
      FieldRef dot = (FieldRef)left;
      dot.operand.emit(function);
      function.emitOp(Executable.DUP);
      function.emitOp((useE4X? Executable.GETMETHOD : Executable.GETFIELD),
                       ((FieldRef)left).getNameIndex());
    } else if (left instanceof ArrayAccess) {
      ArrayAccess index = (ArrayAccess)left;
      index.left.emit(function);
      function.emitOp(Executable.DUP);
      index.right.emit(function);
      function.emitOp((useE4X? 
                       Executable.GETELEMENT_METHOD : 
                       Executable.GETELEMENT));
    } else {
      function.emitOp(Executable.PUSHGLOBAL);
      left.emit(function);
    }
    // With no argument list the count is 0; otherwise it is the ArgumentList's child count.
    if (right == null) {
      args = 0;
    } else {
      right.emit(function);
      args = ((ArgumentList)right).getChildCount();
    }
    function.emitOp(op, args);
  }

  private boolean useE4X;
}
