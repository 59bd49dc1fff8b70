/*
 * Emits a call expression whose left operand is the callee and whose right operand is an optional
 * ArgumentList. Some callees that NativeNames maps to a class name get a shorter sequence: Object
 * with no arguments, Array with at most one argument, or the opcode-103 form. Every other callee
 * uses the opcode-107/-127 form, followed by the arguments and opcode 8 with the argument count.
 */
package net.rim.codegen.nodes;

import net.rim.interpreter.NativeNames;

class CallNode extends BinaryNode
{
	CallNode(ExprNode lhs, ExprNode args)
	{
		super(lhs, args);
	}

	void emit(FunctionNode f) throws ParserException
	{
		// With no argument list the count stays 0, and opcode 8 at the end carries that count.
		int args = 0;
		if (right != null) {
			args = ((ArgumentList)right).getArgCount();
		}
    boolean needNew = true;
    // The shortcut applies only to global code outside any with block and not strict. The callee
    // must be an identifier id that findLocal does not find (-1).
    if (!f.isInFunction() && !f.isInWith() && !f.getEnvironment().isStrict() && left instanceof IntLiteralNode) {
      int id = ((IntLiteralNode)left).getValue();
      int localIndex = f.findLocal(id);
      if (localIndex == -1) {
        String name = (String)NativeNames.classNames.get(f.getIdentifier(((IntLiteralNode)left).getValue()));
        if (name == "Object") {
          if (right == null) {
            f.emitOp(107);
            return;
          }
        }
        else if (name == "Array") {
          // Array with zero or one argument, outside call type 120, pushes opcode 100 or the
          // single argument, emits opcode 108 and returns without a call.
          if (args <= 1 && f.getEnvironment().getCallType() != 120) {
            if (args == 0) {
              f.emitOp(100);
            }
            else {
              right.emit(f);
            }
            f.emitOp(108);
            return;
          }
          needNew = false;
        }
        else if (name != null) {
          needNew = false;
        }
      }
    }
    if (needNew) {
      f.emitOp(107);
      left.emit(f);
      f.emitOp(-127);
    }
    else {
      f.emitOp(103);
      left.emit(f);
    }
		if (right != null) right.emit(f);
		f.emitOp(8, args);
	}
}
