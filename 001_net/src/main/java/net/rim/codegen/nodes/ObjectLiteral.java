package net.rim.codegen.nodes;

import net.rim.codegen.util.IndexTable;

class ObjectLiteral extends CompositeNode {
  // Maps each property's child index to its name index.
  private IndexTable indexMap = new IndexTable();
  /**
   * Each call appends one child and one name index, so child i and indexMap entry i always
   * describe the same property.
   */
  void addProperty(FunctionNode function, String name, ExprNode expr) {
    addChild(expr);
    indexMap.add(function.nameIndex(name));
  }
  void emit(FunctionNode function) throws ParserException {
    function.emitOp(Executable.PUSHNEW);
    int numChildren = getChildCount();
    // Null children are skipped, but their indices stay reserved so indexMap.get(i) still lines
    // up.
    for (int i = 0; i < numChildren; ++i) {
      ExprNode n = getChild(i);
      if (n != null) {
        // DUP keeps the new object on the stack after PUTFIELD consumes one copy.
        function.emitOp(Executable.DUP);
        n.emit(function);
        function.emitOp(Executable.PUTFIELD, indexMap.get(i));
      }
    }
  }
}
