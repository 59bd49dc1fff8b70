/*
 * Ends a block with a two-way branch. encode passes the opcode reported by the block's code, and a
 * comparison there is folded into a wide compare-and-branch; any other opcode gets an
 * IFTRUE/IFFALSE test. When one target is the next block it becomes the fall-through and a single
 * jump is written; otherwise two jumps are written. The recorded offsets and resolved flags let
 * shortenJump mark sides that fit fitsShortJump's range. redirectTargets moves a target to its
 * label's getNext() when that is set.
 */
package net.rim.codegen.nodes;

// Conditional branch to either of two targets.
class ConditionalJump extends Instruction implements Executable {
  ConditionalJump(JumpLabel label,
                  JumpLabel ifTrue, JumpLabel ifFalse) {
    super(label);
    trueTarget = ifTrue;
    falseTarget = ifFalse;
  }

  JumpLabel getLabel() {
    return label;
  }

  JumpLabel getTrueTarget() {
    return trueTarget;
  }

  JumpLabel getFalseTarget() {
    return falseTarget;
  }

  int getTargetCount() {
    return 2;
  }

  /**
   * Index 0 selects the true target; any other index selects the false one.
   */
  JumpLabel getTarget(int index) {
    return (index == 0? trueTarget : falseTarget);
  }

  void setTarget(int index, JumpLabel target) {
    if (index == 0) {
      trueTarget = target;
    } else {
      falseTarget = target;
    }
  }

  /**
   * Each side is checked on its own, and the result is true if either one moved.
   */
  boolean redirectTargets() {
    boolean change = false;
    JumpLabel redirect = trueTarget.getNext();
    if (redirect != null) {
      trueTarget = redirect;
      change = true;
    }
    redirect = falseTarget.getNext();
    if (redirect != null) {
      falseTarget = redirect;
      change = true;
    }
    return change;
  }

  int encode(JumpLabel next, byte[] buffer, int index) {
    return encodeWithOp(next, buffer, index, code.getOpcode());
  }

  int encodeWithOp(JumpLabel next, byte[] buffer, int index, byte lastOp) {
    byte op;
    byte reverseOp;

    // For a CMP opcode, index steps back one byte so the branch is written over the code's final
    // byte, where the comparison sits. op jumps on true and reverseOp jumps on false. The default
    // case leaves index where it is.
    switch(lastOp) {
      case Executable.CMPEQ:
        op = Executable.IFEQ_WIDE;
        reverseOp = Executable.IFNE_WIDE;
        --index;
        break;
      case Executable.CMPGE:
        op = Executable.IFGE_WIDE;
        reverseOp = Executable.IFLT_R_WIDE;
        --index;
        break;
      case Executable.CMPGT:
        op = Executable.IFGT_WIDE;
        reverseOp = Executable.IFLE_R_WIDE;
        --index;
        break;
      case Executable.CMPLE:
        op = Executable.IFLE_WIDE;
        reverseOp = Executable.IFGT_R_WIDE;
        --index;
        break;
      case Executable.CMPLT:
        op = Executable.IFLT_WIDE;
        reverseOp = Executable.IFGE_R_WIDE;
        --index;
        break;
      case Executable.CMPNE:
        op = Executable.IFNE_WIDE;
        reverseOp = Executable.IFEQ_WIDE;
        --index;
        break;
      case Executable.CMPSTRICTEQ:
        op = Executable.IFSTRICTEQ_WIDE;
        reverseOp = Executable.IFSTRICTNE_WIDE;
        --index;
        break;
      case Executable.CMPSTRICTNE:
        op = Executable.IFSTRICTNE_WIDE;
        reverseOp = Executable.IFSTRICTEQ_WIDE;
        --index;
        break;
      default:
        op = Executable.IFTRUE_WIDE;
        reverseOp = Executable.IFFALSE_WIDE;
        break;
    }

    if (trueTarget == next) {
      // If the true target is adjacent, invert the condition so that the
      // true target becomes the fall-through case.
      trueResolved = true;
      // Only the false jump exists here. Both offsets point at it, and trueResolved keeps
      // shortenJump from ever measuring the true side.
      falseOffset = index;
      trueOffset = index;
      return CodeAssembler.writeJump(reverseOp, falseResolved, falseTarget,
                                     buffer, index);
    } else if (falseTarget == next) {
      // The false target is adjacent, so only the true case needs a jump.
      falseResolved = true;
      // Only the true jump exists here, so falseResolved stops shortenJump from testing the false
      // side.
      falseOffset = index;
      trueOffset = index;
      return CodeAssembler.writeJump(op, trueResolved, trueTarget,
                                     buffer, index);
    } else {
      // Neither target is adjacent: branch to the false target on the
      // reversed condition.
      falseOffset = index;
      // Two jumps are written back to back. falseOffset marks the first, and trueOffset is the
      // index returned after it.
      index = CodeAssembler.writeJump(reverseOp, falseResolved, falseTarget,
                                      buffer, index);
      // Then jump unconditionally to the true target.
      trueOffset = index;
      return CodeAssembler.writeJump(Executable.JMP_WIDE, trueResolved,
                                     trueTarget, buffer, index);
    }
  }

  /**
   * Marks each unresolved side as resolved once fitsShortJump accepts its distance, and returns
   * whether any flag flipped in this call. The flags are never cleared in the code shown.
   */
  boolean shortenJump() {
    boolean rc = false;
    if (!trueResolved && fitsShortJump(trueOffset, trueTarget)) {
      trueResolved = true;
      rc = true;
    }
    if (!falseResolved && fitsShortJump(falseOffset, falseTarget)) {
      falseResolved = true;
      rc = true;
    }
    return rc;
  }

  void dump(FunctionNode function, CompilerEnvironment context, int indent) {
    super.dump(function, context, indent);
    context.print("true:");
    trueTarget.emitName(context);
    context.print(", false:");
    falseTarget.emitName(context);
    context.println("", indent);
  }

  private JumpLabel trueTarget;
  private JumpLabel falseTarget;
  /**
   * Buffer index where each side's jump begins, recorded by encodeWithOp for fitsShortJump.
   */
  private int trueOffset;
  private int falseOffset;
  /**
   * Passed to CodeAssembler.writeJump. A flag is set when its side needs no jump or fits the short
   * range.
   */
  private boolean trueResolved;
  private boolean falseResolved;
}
