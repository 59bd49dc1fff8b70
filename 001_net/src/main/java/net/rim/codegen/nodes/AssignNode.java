/*
 * Performs the parent store for lhsType, then emits CONSTNAME with the left-hand IntLiteralNode's
 * value.
 */
package net.rim.codegen.nodes;

class AssignNode extends ReferenceNode {

  AssignNode(ExprNode lhs, ExprNode rhs) {
    super(lhs, rhs);
  }

  void emitStore(FunctionNode function, int lhsType) throws ParserException {
    super.emitStore(function, lhsType);
    function.emitOp(Executable.CONSTNAME, ((IntLiteralNode)left).getValue());
  }
}
