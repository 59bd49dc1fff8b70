/*
 * Unconditional jump that ends a block. encode writes a JMP_WIDE unless the target is the next
 * block, in which case nothing is written and the jump counts as resolved. shortenJump later marks
 * the jump resolved when fitsShortJump accepts the distance from gotoOffset.
 */
package net.rim.codegen.nodes;

// Unconditional jump.
class GotoJump extends Instruction {
  /**
   * Takes over another instruction's label, size, offset, code, nesting and reachable flag, and
   * rebinds the label to this jump.
   */
  GotoJump(Instruction other, JumpLabel target) {
    super(other);
    this.target = target;
  }

  GotoJump(JumpLabel label, JumpLabel target) {
    super(label);
    this.target = target;
  }

  JumpLabel getLabel() {
    return label;
  }

  JumpLabel getTarget() {
    return target;
  }

  void setTarget(JumpLabel target) {
    this.target = target;
  }

  int getTargetCount() {
    return 1;
  }

  JumpLabel getTarget(int index) {
    return target;
  }

  void setTarget(int index, JumpLabel label) {
    target = label;
  }

  boolean redirectTargets() {
    JumpLabel redirect = target.getNext();
    if (redirect != null) {
      target = redirect;
      return true;
    } else {
      return false;
    }
  }

  int encode(JumpLabel next, byte[] buffer, int index) {
    if (target != next) {
      gotoOffset = index;
      return CodeAssembler.writeJump(Executable.JMP_WIDE, resolved,
                                     target, buffer, index);
    } else {
      resolved = true;
      return index;
    }
  }

  boolean shortenJump() {
    if (resolved) {
      return false;
    }
    if (!fitsShortJump(gotoOffset, target)) {
      return false;
    } else {
      resolved = true;
      return true;
    }
  }

  void dump(FunctionNode function, CompilerEnvironment context, int indent) {
    super.dump(function, context, indent);
    context.print("GOTO ");
    target.emitName(context);
    context.println("", indent);
  }

  /**
   * Passed to CodeAssembler.writeJump. Once set to true it is never cleared in the code shown.
   */
  private boolean resolved;
  private int gotoOffset;
  private JumpLabel target;
}
