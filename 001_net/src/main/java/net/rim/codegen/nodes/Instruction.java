/*
 * Base for a block of code that ends in a control transfer. It holds the block's label, code, byte
 * size and offset, a with-statement nesting count and a reachable flag. Each constructor binds the
 * label to the new instance, which is how fitsShortJump finds a target's offset through getBlock.
 * Subclasses supply the ending (jump, branch or return) along with its target handling and
 * encoding.
 */
package net.rim.codegen.nodes;

abstract class Instruction {
  protected JumpLabel label;
  protected int size;
  protected int offset;
  protected CodeBlock code;
  private int nesting;
  private boolean reachable;

  Instruction(Instruction other) {
    label = other.label;
    size = other.size;
    offset = other.offset;
    code = other.code;
    nesting = other.nesting;
    reachable = other.reachable;
    // The copy takes the place of other, so its label now leads here.
    label.setBlock(this);
  }

  Instruction(JumpLabel label) {
    this.label = label;
    label.setBlock(this);
  }

  JumpLabel getLabel() {
    return label;
  }

  void setCode(CodeBlock code) {
    this.code = code;
  }

  void setNesting(int withNesting) {
    nesting = withNesting;
  }

  boolean isEmpty() {
    return code.isEmpty();
  }

  void setReachable(boolean isReachable) {
    reachable = isReachable;
  }

  boolean isReachable() {
    return reachable;
  }

  void emitCode(FunctionNode function) {
    if (nesting != 0) {
      // Inside a with statement
      return;
    }
    code.emit(function);
  }

  void emitBefore(FunctionNode function) {
    code.emitPrefix(function);
  }

  int encodeCode(FunctionNode function, byte[] buffer, int index) {
    return code.encode(function, buffer, index);
  }

  /**
   * The block's code is written first, then the ending. next tells encode which label follows, so
   * it can skip or invert jumps.
   */
  int encodeAll(FunctionNode function, JumpLabel next,
                byte[] buffer, int index) {
    index = encodeCode(function, buffer, index);
    index = encode(next, buffer, index);
    return index;
  }

  void setSize(int size) {
    this.size = size;
  }

  /**
   * Records the start offset and returns the end offset. For example, offset 40 with size 6 gives
   * 46, the start for the following block.
   */
  int computeOffset(int offset) {
    this.offset = offset;
    return size + offset;
  }

  int getOffset() {
    return offset;
  }

  boolean shortenJump() {
    return false;
  }

  /**
   * This is a signed byte range check. For example, with the target at 200, insOffset 10 and
   * offset 60, the distance is 200 - 71 = 129, which is beyond 127, so the result is false.
   */
  boolean fitsShortJump(int insOffset, JumpLabel target) {
    int diff = target.getBlock().offset - (insOffset + offset + 1);
    if (diff < -128) {
      return false;
    }
    if (diff > 127) {
      return false;
    }
    return true;
  }

  abstract int getTargetCount();
  abstract JumpLabel getTarget(int index);
  abstract void setTarget(int index, JumpLabel label);
  abstract boolean redirectTargets();
  abstract int encode(JumpLabel next, byte[] buffer, int index);

  void dump(FunctionNode function, CompilerEnvironment context, int indent) {
    context.println("", indent - 4);
    label.emitName(context);
    context.print(": ");
    if (nesting != 0) {
      context.print(" - with");
    }
    if (code != null) {
      code.dump(function, context, indent);
    }
  }

}
