package net.rim.codegen.nodes;

class JavaConstructorCall extends BinaryNode {
  JavaConstructorCall(ExprNode lhs, ExprNode overrides, ExprNode args) {
    super(lhs, args);
    this.target = overrides;
  }

  void emit(FunctionNode function) throws ParserException {
    // Pushes the global object as the receiver before the class expression.
    function.emitOp(Executable.PUSHGLOBAL);
    left.emit(function);
    int args = 0; 
    if (right != null) {
      right.emit(function); // arguments, if any
      // The argument count comes from the ArgumentList, so right must be one.
      args = (((ArgumentList)right).getChildCount());
    }
    // Overrides are pushed last, after the arguments.
    target.emit(function);

    // Call the Java constructor with the pushed class, arguments and overrides.
    function.emitOp(Executable.CALL_JAVA_CONSTRUCTOR,args);
  }
  void prepare(FunctionNode function) throws ParserException {
  }
  ExprNode target;
}
