/*
 * Ends a block with a return. It has no jump targets, so redirecting does nothing, and it keeps
 * the base shortenJump, which reports no change.
 */
package net.rim.codegen.nodes;

// Return instruction.
class ReturnStatement extends Instruction {
  ReturnStatement(boolean haveValue, JumpLabel label) {
    super(label);
    hasValue = haveValue;
  }

  int getTargetCount() {
    return 0; 
  }

  JumpLabel getTarget(int index) {
    return null;
  }

  void setTarget(int index, JumpLabel label) {
  }

  boolean redirectTargets() {
    return false;
  }

  /**
   * Writes one byte: RETURN when a value was given, RETURNUNDEF otherwise. next is not used.
   */
  int encode(JumpLabel next, byte[] buffer, int index) {
    return CodeAssembler.writeByte(hasValue?Executable.RETURN:
                                            Executable.RETURNUNDEF,
                                   buffer, index);
  }

  void dump(FunctionNode function, CompilerEnvironment context, int indent) {
    super.dump(function, context, indent);
    context.println("Return", indent);
  }

  private boolean hasValue;
}
