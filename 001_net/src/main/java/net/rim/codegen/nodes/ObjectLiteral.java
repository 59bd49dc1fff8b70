package net.rim.codegen.nodes;

import java.util.Vector;

class ObjectLiteral extends CompositeNode {
  // Maps each property's child index to its name index.
  private Vector indexMap = new Vector();
  /**
   * Each call appends one child and one name index, so child i and indexMap entry i always
   * describe the same property.
   */
  void addProperty(FunctionNode function, String name, ExprNode expr) {
    addChild(expr);
    indexMap.addElement(new Integer(function.nameIndex(name)));
  }
  void emit(FunctionNode function) throws ParserException {
    function.emitOp(Executable.PUSHNEW);
    int numChildren = getChildCount();
    // Null children are skipped, but their indices stay reserved so ((Integer)indexMap.elementAt(i)).intValue() still lines
    // up.
    for (int i = 0; i < numChildren; ++i) {
      ExprNode n = getChild(i);
      if (n != null) {
        // DUP keeps the new object on the stack after PUTFIELD consumes one copy.
        function.emitOp(Executable.DUP);
        n.emit(function);
        function.emitOp(Executable.PUTFIELD, ((Integer)indexMap.elementAt(i)).intValue());
      }
    }
  }
}
