/*
 * Builds an array by calling the global Array with no arguments, then stores each non-null child
 * at its own index.
 */
package net.rim.codegen.nodes;

class ArrayLiteral extends CompositeNode {
  void emit(FunctionNode function) throws ParserException {
    ExprNode newArray = new CallNode(new IntLiteralNode(function.nameIndex("Array")), null);
    int lastPushed = -1;
    int numChildren = getChildCount();
    newArray.emit(function);
    for (int i = 0; i < numChildren; ++i) {
      ExprNode n = getChild(i);
      if (n != null) {
        function.emitOp(Executable.DUP);
        function.emitInt(i);
        n.emit(function);
        function.emitOp(Executable.PUTELEMENT);
        lastPushed = i;
      }
    }
    // Trailing holes are not stored, so set the length explicitly.
    if (lastPushed + 1 < numChildren) {
      // Example: children [a, null, null] leave lastPushed at 0, and 1 < 3, so the length is set
      // to 3.
      function.emitOp(Executable.DUP);
      function.emitInt(numChildren);
      function.emitOp(Executable.PUTFIELD, function.nameIndex("length"));
    }
  }
}
