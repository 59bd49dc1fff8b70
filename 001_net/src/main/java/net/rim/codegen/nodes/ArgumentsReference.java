/*
 * Reads the arguments name: getValueIndex emits CREATEARGUMENTS and then returns the stored index,
 * so CREATEARGUMENTS lands just before GETNAME.
 */
package net.rim.codegen.nodes;

class ArgumentsReference extends IntLiteralNode {
  ArgumentsReference(int id) {
    super(id);
  }
  void emit(FunctionNode function) throws ParserException {
    function.emitOp(Executable.GETNAME, getValueIndex(function));
  }
  
  int getValueIndex(FunctionNode function) {
    function.emitOp(Executable.CREATEARGUMENTS);
    return super.getValue();
  }
}
