/*
 * Rewrites a method's basic blocks in place by matching short instruction patterns. After
 * initialize, the caller selects a block with setInstructions and an index with setPosition, then
 * calls the visit method for that instruction; the visit method reads code and blockStart to reach
 * neighbouring instructions. Match helpers move the shared cursor field and throw the single
 * matchFailure object on a mismatch, and the matchers catch it and leave the code untouched.
 * Successful rewrites null out slots or insert instructions and call markChanged, and removeNulls
 * later compacts the nulled slots away. Whole-method patterns apply only at index 0 of a two-block
 * graph, while optimizeRegion and isWellFormed load block 0 themselves.
 */
package net.rim.tools.compiler.optimizer;

import net.rim.tools.compiler.errors.CodeException;
import net.rim.tools.compiler.flow.BasicBlock;
import net.rim.tools.compiler.flow.CodeGraph;
import net.rim.tools.compiler.symbols.ConstantSymbol;
import net.rim.tools.compiler.symbols.FieldRef;
import net.rim.tools.compiler.symbols.MemberRef;
import net.rim.tools.compiler.symbols.MethodDecl;
import net.rim.tools.compiler.symbols.MethodInfo;

/**
 * A MethodInfo visitor class that performs simple peephole optimizations on
 * MethodInfo instruction sequences.
 */

public final class PeepholeOptimizer extends net.rim.tools.compiler.optimizer.CodeVisitor
                                     implements net.rim.tools.compiler.flow.CodeVisitor {
  private static final boolean VERBOSE = false;

  /**
   * Sentinel: in matchLocalAccess it accepts any slot, and in visitJump it marks that no constant
   * test or replacement opcode was chosen.
   */
  private static final int NONE = -1;
  /**
   * A single preallocated instance is thrown on every failed match, so abandoning a pattern
   * allocates nothing; matchers catch it and return false or skip the rewrite.
   */
  private final MatchFailure matchFailure = new MatchFailure();
  /**
   * Compared by identity with the declaring class of matched members and with the types checked in
   * isWellFormed; its location is used for the wide-field error.
   */
  private MethodDecl method;
  /**
   * The method being optimized: its flags and parameter shape gate the whole-method patterns, and
   * its code region's max stack is raised when a rewrite deepens the stack.
   */
  private MethodInfo methodInfo;

  private CodeGraph blockTree; // basic block structure
  private BasicBlock code; // block being optimized
  private int flags; // optimization flags
  private int blockStart; // index of the current instruction in code
  /**
   * Most helpers pre-increment cursor before fetching, so a pattern that sets cursor = blockStart
   * first examines blockStart + 1; checkLocalSequence, consumeOpcode and expectOpcodeNode instead
   * read at cursor and then advance.
   */
  private int cursor; // matches patterns against code[cursor..]
  /**
   * rewriteTail keeps the instruction at matchEnd, with a new opcode, and nulls every other slot
   * of the block from blockStart on.
   */
  private int matchEnd; // end of matched instruction pattern
  /**
   * Set by matchCallPattern to the matched constant and by optimizeRegion to the index after the
   * member access, which becomes the second region bound.
   */
  private int resumeIndex; // matched value or position after the matched access

  /**
   * Must run before any visit. Starts from the compiler's optimization flag mask, where each bit
   * tested below enables one rewrite, and also sets bit 0x400, which enables the constant-load
   * removals paired with opcodes 205 and 206, whenever the method carries flag 0x100000.
   */
  public void initialize(net.rim.tools.compiler.Compiler compiler, MethodDecl method,
                         MethodInfo methodInfo, CodeGraph blockTree)
  {
    flags = compiler.getOptimizationFlags();
    if (methodInfo.hasFlag(0x100000)) {
      flags |= 0x400;
    }
    this.method = method;
    this.methodInfo = methodInfo;
    this.blockTree = blockTree;
  }

  // throw MatchFailure if instruction not found
  private BranchTarget fetchInstruction(BasicBlock block, int index) throws MatchFailure
  {
    // Deleted instructions are null; a null or out-of-range instruction
    // counts as a failed match.
    if (index >= 0 && index < block.getInstructionCount()) {
      BranchTarget insn = block.getInstruction(index);
      if (insn != null) {
        return insn;
      }
    }
    throw matchFailure;
  }

  /**
   * Returns the instruction offset slots after blockStart, or null past the block end; a slot
   * nulled by an earlier rewrite also comes back as null, so callers check for null.
   */
  private BranchTarget peekAhead(int offset)
  {
    if ((blockStart + offset) < code.getInstructionCount()) {
      return code.getInstruction(blockStart + offset);
    }
    return null;
  }

  /**
   * Mirror of peekAhead looking backwards; returns null before index 0 or for a deleted slot.
   */
  private BranchTarget peekBehind(int offset)
  {
    if ((blockStart - offset) >= 0) {
      return code.getInstruction(blockStart - offset);
    }
    return null;
  }

  /**
   * True only when the instruction offset slots back exists and has exactly this opcode; a deleted
   * slot never matches.
   */
  private boolean precededBy(int offset, int opcode)
  {
    BranchTarget insn = peekBehind(offset);
    return insn != null && insn.getOpcode() == opcode;
  }

  /**
   * Returns the line number of the instruction offset slots back, or 0 when there is none, so
   * rewrites that delete that instruction can hand its line on.
   */
  private int precedingValue(int offset)
  {
    BranchTarget insn = peekBehind(offset);
    return (insn != null) ? insn.getLineNumber() : 0;
  }

  /**
   * Selects the block that later setPosition and visit calls read and rewrite.
   */
  public void setInstructions(BasicBlock code) throws CodeException
  {
    this.code = code;
  }

  /**
   * Records only the index; the visit methods receive the instruction separately and use
   * blockStart to reach neighbours and to null slots.
   */
  public void setPosition(int index, BranchTarget insn) throws CodeException
  {
    blockStart = index;
  }

  public void removeNulls(BasicBlock block, boolean rehashed) throws CodeException
  {
    // compact a changed block by dropping the instructions that were nulled out
    if (rehashed && block.isChanged()) {
      // end shrinks with each removal and i steps back, so the instruction shifted into slot i is
      // checked too; with nulls at 2 and 3, slot 2 is removed, the former slot 3 moves to 2 and is
      // removed on the next pass.
      for(int i = 0, end = block.getInstructionCount(); i < end; i++) {
        if (block.getInstruction(i) == null) {
          block.removeInstruction(i);
          i--;
          end--;
        }
      }
    }
  }

  // throws MatchFailure instead of returning negative result
  private int matchNextValue(boolean enablePM1) throws MatchFailure
  {
    // Pre-increments cursor, so with cursor at k this tests instruction k + 1 and leaves cursor on
    // it.
    return opcodeValue(fetchInstruction(code, ++cursor), enablePM1);
  }

  // throws MatchFailure instead of returning negative result
  private int opcodeValue(BranchTarget insn, boolean enablePM1) throws MatchFailure
  {
    // Maps a value-producing instruction to an int: 35 gives 0, 44 gives 1, 36 to 38 give their
    // operand, and 40 or 42 give -1 only when enablePM1 is set. Because -1 and other negative
    // numbers are real results, a mismatch is reported by throwing.
    switch (insn.getOpcode()) {
      case 35:
        return 0;

      case 36:
      case 37:
      case 38:
        return insn.getOperand();

      case 40:
      case 42:
        if (enablePM1) {
          return -1;
        }
        break;

      case 44:
        return 1;

      default :
        break;
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning null
  private long nextLongConstant() throws MatchFailure
  {
    // Accepts only opcode 39 at the next slot and reads its 64-bit value; visitInstruction uses it
    // only as a shape check.
    BranchTarget insn = fetchInstruction(code, ++cursor);
    switch (insn.getOpcode()) {
      case 39:
        return ((LongInstruction)insn).getLongValue();
      default :
        break;
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning negative result
  private int matchLocalAccess(int index, int local) throws MatchFailure
  {
    // Returns the local slot an access refers to: 49 and 51 carry it as an operand, while 55 to 62
    // and 63 to 70 encode slots 0 to 7 in the opcode, so 58 gives 58 - 55 = 3. With local == NONE
    // any slot passes; otherwise only that slot does. It reads the given index and leaves cursor
    // alone.
    BranchTarget insn = fetchInstruction(code, index);
    int opcode = insn.getOpcode();
    int  offset;
    switch (opcode) {
      case 49:
      case 51: {
        offset = insn.getOperand();
        if (local == NONE || local == offset) {
          return offset;
        }
        break;
      }
      case 55:
      case 56:
      case 57:
      case 58:
      case 59:
      case 60:
      case 61:
      case 62: {
        offset = opcode - 55;
        if (local == NONE || local == offset) {
          return offset;
        }
        break;
      }
      case 63:
      case 64:
      case 65:
      case 66:
      case 67:
      case 68:
      case 69:
      case 70: {
        offset = opcode - 63;
        if (local == NONE || local == offset) {
          return offset;
        }
        break;
      }
      default : {
        break;
      }
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning boolean result
  private void expectReturnOp() throws MatchFailure
  {
    // Advances cursor and accepts only opcode 103.
    if (fetchInstruction(code, ++cursor).getOpcode() != 103) {
      throw matchFailure;
    }
  }

  // throws MatchFailure instead of returning boolean result
  private void expectNullOp() throws MatchFailure
  {
    // Advances cursor and accepts only opcode 95.
    if (fetchInstruction(code, ++cursor).getOpcode() != 95) {
      throw matchFailure;
    }
  }

  // throws MatchFailure instead of returning null
  private MethodInfo nextMethodRef(int baseOp) throws MatchFailure
  {
    // Accepts baseOp or baseOp + 1 at the next slot, so matchLoopPattern's 5 also admits 6, and
    // only when the instruction carries a member reference.
    BranchTarget insn = fetchInstruction(code, ++cursor);
    int  opcode = insn.getOpcode();
    if ((opcode == baseOp || opcode == baseOp + 1) &&
        insn instanceof MemberInstruction)
    {
      return (MethodInfo)((MemberInstruction)insn).getMember();
    }
    throw matchFailure;
  }

  // This method doesn't throw MatchFailure
  private MethodInfo methodRefOf(BranchTarget insn)
  {
    // Unlike the expect helpers, this returns null on a mismatch, because tryFoldBranch probes the
    // previous instruction outside any try block; only opcodes 1 to 8, 219 and 220 that carry a
    // member qualify.
    switch (insn.getOpcode()) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 219:
      case 220:
        if (insn instanceof MemberInstruction) {
          return (MethodInfo)((MemberInstruction)insn).getMember();
        }
        break;
      default:
        break;
    }
    return null;
  }

  // throws MatchFailure instead of returning boolean result
  private void expectCompareBranch() throws MatchFailure
  {
    // Advances cursor and accepts 24, 27, 30 or 31 as the final instruction of matchLoopPattern.
    switch (fetchInstruction(code, ++cursor).getOpcode()) {
      case 24 :
      case 27 :
      case 30 :
      case 31 : {
        return;
      }
      default :
        break;
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning boolean result
  private void expectCompareZero() throws MatchFailure
  {
    // Narrower than expectCompareBranch: accepts only 24 or 27.
    switch (fetchInstruction(code, ++cursor).getOpcode()) {
      case 24 :
      case 27 : {
        return;
      }
      default :
        break;
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning boolean result
  private void expectIfNull() throws MatchFailure
  {
    // Advances cursor and accepts only opcode 31.
    switch (fetchInstruction(code, ++cursor).getOpcode()) {
      case 31 :
        return;
      default :
        break;
    }
    throw matchFailure;
  }

  // throws MatchFailure instead of returning boolean result
  private void expectEnd() throws MatchFailure
  {
    // Succeeds only when the pre-incremented cursor equals the instruction count, meaning the
    // previous match consumed the block's last instruction.
    if (code.getInstructionCount() == ++cursor) {
      return;
    }
    throw matchFailure;
  }

  // whole-method patterns only start at the first instruction of a two-block graph
  private boolean canOptimize()
  {
    if (blockStart != 0) {
      return false;
    }
    if (blockTree.getBlockCount() != 2) {
      return false;
    }
    if (methodInfo.hasFlag(0x208000)) {
      return false;
    }
    return true;
  }

  /**
   * Matches a block of exactly two instructions, the visited one and a 31; matchEnd is left on the
   * 31, so rewriteTail deletes the first and turns the 31 into 33.
   */
  private boolean matchSwapPattern()
  {
    if (!canOptimize()) {
      return false;
    }
    cursor = blockStart;
    try {
      expectIfNull();
      matchEnd = cursor;
      expectEnd();
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  /**
   * When hasFlag(2) holds, the method must take exactly branchArgs parameters and the first must
   * be its declaring class; otherwise it must take branchArgs - 1, so 2 becomes 1. In both cases
   * hasReturnValue must equal requireStatic.
   */
  private boolean checkBranchShape(int branchArgs, boolean requireStatic)
  {
    if (!canOptimize()) {
      return false;
    }
    if (methodInfo.hasReturnValue() != requireStatic) {
      return false;
    }
    if (methodInfo.hasFlag(2)) {
      if (methodInfo.getParameterCount() != branchArgs) {
        return false;
      }
      if (methodInfo.getParameterType(0) != methodInfo.getDeclaringClass()) {
        return false;
      }
    }
    else {
      branchArgs--;
      if (methodInfo.getParameterCount() != branchArgs) {
        return false;
      }
    }
    return true;
  }

  /**
   * Matches [visited, value, 24 or 27] ending the block in a method with a return value; the value
   * from opcodeValue, without the -1 forms, goes to resumeIndex, and matchEnd stays on the value
   * instruction.
   */
  private boolean matchCallPattern()
  {
    if (!checkBranchShape(1, true)) {
      return false;
    }
    cursor = blockStart;
    try {
      resumeIndex = matchNextValue(false);
      matchEnd = cursor;
      expectCompareZero();
      expectEnd();
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  /**
   * Matches [visited, 103, 24 or 27] ending the block, with the same method shape as
   * matchCallPattern; matchEnd stays on the 103.
   */
  private boolean matchStaticCallPattern()
  {
    if (!checkBranchShape(1, true)) {
      return false;
    }
    cursor = blockStart;
    try {
      expectReturnOp();
      matchEnd = cursor;
      expectCompareZero();
      expectEnd();
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  /**
   * Matches [visited, access to slot 0, access to slot 1, 95, 31] ending the block in a method
   * without a return value; matchEnd stays on the 95, so rewriteTail turns it into 93.
   */
  private boolean matchDupPattern()
  {
    if (!checkBranchShape(2, false)) {
      return false;
    }
    cursor = blockStart;
    try {
      matchLocalAccess(++cursor, 0);
      matchLocalAccess(++cursor, 1);
      expectNullOp();
      matchEnd = cursor;
      expectIfNull();
      expectEnd();
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  /**
   * Matches a block that accesses slots 0 to n - 1 in order, where n counts the parameters plus
   * one for a this parameter. A 5 or 6 must follow, whose callee has the same parameter count,
   * then one of 24, 27, 30 or 31 ending the block; matchEnd stays on the 5 or 6.
   */
  private boolean matchLoopPattern()
  {
    if (!canOptimize()) {
      return false;
    }
    int i, paramCount;
    cursor = blockStart;
    try {
      paramCount = methodInfo.getParameterCount();
      if (methodInfo.hasThisParameter()) {
        paramCount++;
      }
      // Each pass pre-increments cursor and demands slot i, so for an instance method with two
      // parameters, accesses to slots 0, 1 and 2 must follow the visited instruction.
      for(i = 0; i < paramCount; ) {
        matchLocalAccess(++cursor, i++);
      }
      if (i != paramCount) {
        return false;
      }
      MethodInfo callee = nextMethodRef(5);
      matchEnd = cursor;
      if (callee.getParameterCount() != methodInfo.getParameterCount()) {
        return false;
      }
      expectCompareBranch();
      expectEnd();
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  /**
   * Reads from cursor itself with post-increment and requires accesses covering slots 0 up to
   * argSize in order. 53 and 54 take two slots, so argSize 3 is met by [49 slot 0, 53 slot 1],
   * with slotSize going 0, 1, 3. A non-access opcode or a gap returns false rather than throwing.
   */
  private boolean checkLocalSequence(int argSize) throws MatchFailure
  {
    int slotSize = 0;
    while (slotSize < argSize) {
      BranchTarget insn = fetchInstruction(code, cursor++);
      int opcode = insn.getOpcode();
      int index = 0, fieldSize = 1;
      switch (opcode) {
      case 49: case 50:
      case 51: case 52:
        index = insn.getOperand();
        break;
      case 53: case 54:
        index = insn.getOperand();
        fieldSize = 2;
        break;
      case 55: case 56: case 57: case 58:
      case 59: case 60: case 61: case 62:
        index = opcode - 55;
        break;
      case 63: case 64: case 65: case 66:
      case 67: case 68: case 69: case 70:
        index = opcode - 63;
        break;
      case 215:
        continue; // skipped without advancing the slot
      default :
        return false;
      }
      if (index != slotSize) {
        return false;
      }
      slotSize += fieldSize;
    }
    return true;
  }

  /**
   * Tests the slot at cursor, not cursor + 1, and advances only on a match, so it can step over an
   * optional instruction; a deleted or absent slot still throws.
   */
  private boolean consumeOpcode(int opcode) throws MatchFailure
  {
    if (fetchInstruction(code, cursor).getOpcode() == opcode) {
      cursor++;
      return true;
    }
    return false;
  }

  /**
   * Same test as consumeOpcode, but it throws on a mismatch and returns the matched instruction.
   */
  private BranchTarget expectOpcodeNode(int opcode) throws MatchFailure
  {
    BranchTarget insn = fetchInstruction(code, cursor);
    if (insn.getOpcode() == opcode) {
      cursor++;
      return insn;
    }
    throw matchFailure;
  }

  /**
   * Cast helpers that turn a non-member instruction into a match failure instead of a class cast
   * error.
   */
  private MethodInfo toMethodRef(BranchTarget insn) throws MatchFailure
  {
    if (insn instanceof MemberInstruction) {
      return (MethodInfo)((MemberInstruction)insn).getMember();
    }
    throw matchFailure;
  }

  private MemberRef toMemberRef(BranchTarget insn) throws MatchFailure
  {
    if (insn instanceof MemberInstruction) {
      return ((MemberInstruction)insn).getMember();
    }
    throw matchFailure;
  }

  /**
   * Recognises a method body of this shape: a 14, loads of every argument slot in order, and one
   * member access declared by method with member flag 512. An optional 215 may follow, then a
   * final 24, 27, 30 or 31 ending the block, whose kind must agree with the access's result size.
   * On success the region is bounded by the index of the access and the index after it; for
   * example, [14, 55, 99, 24] gives bounds 2 and 3.
   */
  public boolean optimizeRegion(CodeRegion region)
  {
    if ((flags & 0x800) == 0) {
      return false;
    }
    if (blockTree.getHandlerCount() != 0) {
      return false;
    }
    // Loads block 0 and index 0 itself, overwriting the shared code and blockStart fields, so the
    // caller must select a block again before further visits.
    code = blockTree.getBlock(0);
    blockStart = 0;
    if (!canOptimize()) {
      return false;
    }
    cursor = blockStart;
    try {
      /*
       * Matches a method that loads its arguments in order, performs one
       * member access on this class and returns the result.
       */
      int argLength = methodInfo.getArgumentSize();
      if (!consumeOpcode(14)) {
        return false;
      }
      if (!checkLocalSequence(argLength)) {
        return false;
      }
      // matchEnd becomes the first region bound: the index of the member access.
      matchEnd = cursor;
      BranchTarget matchInsn = fetchInstruction(code, cursor);
      int opcode = matchInsn.getOpcode();
      cursor++;
      int returnReq;
      // returnReq is the result size the final instruction must accept: a 5 or 7 call uses the
      // callee's return size and must have the same argument size, while the other opcodes give a
      // fixed 1 or 2.
      switch (opcode) {
        case 5:
        case 7: {
          MethodInfo insnRef = toMethodRef(matchInsn);
          if (insnRef.getArgumentSize() != argLength) {
            return false;
          }
          returnReq = insnRef.getReturnSize();
          break;
        }
        case 99:
        case 100: {
          returnReq = 1;
          break;
        }
        case 101:
        case 102: {
          returnReq = 2;
          break;
        }
        case 109: {
          returnReq = 1;
          break;
        }
        case 111: {
          returnReq = 2;
          break;
        }
        // These four are prefixes: the member instruction must come next (105, 107, 95 or 97), and
        // it becomes matchInsn for the member checks below.
        case 207:
          matchInsn = expectOpcodeNode(105);
          returnReq = 1;
          break;
        case 208:
          matchInsn = expectOpcodeNode(107);
          returnReq = 2;
          break;
        case 209:
          matchInsn = expectOpcodeNode(95);
          returnReq = 1;
          break;
        case 211:
          matchInsn = expectOpcodeNode(97);
          returnReq = 2;
          break;
        default: {
          return false;
        }
      }
      MemberRef insnRef;
      insnRef = toMemberRef(matchInsn);
      if (!insnRef.hasFlag(512)) {
        return false;
      }
      if (insnRef.getDeclaringClass() != method) {
        return false;
      }
      // resumeIndex is taken before an optional 215 is skipped, so the second bound stops right
      // after the member access.
      resumeIndex = cursor;
      // verify return code:
      consumeOpcode(215);
      if (opcode == 215) {
        cursor++;
      }

      BranchTarget fooInsn;
      fooInsn = fetchInstruction(code, cursor);
      // 24 and 27 accept a result size of 1, 30 a size of 2 and 31 no result, so a call returning
      // a two-slot value must end in 30.
      switch (fooInsn.getOpcode()) {
        case 24:
        case 27: {
          if (returnReq != 1) {
            return false;
          }
          break;
        }
        case 30: {
          if (returnReq != 2) {
            return false;
          }
          break;
        }
        case 31: {
          if (returnReq != 0) {
            return false;
          }
          break;
        }
        default: {
          return false;
        }
      }
      expectEnd();
    }
    catch (MatchFailure swallow) {
      return false;
    }
    // Bounds are set only after the whole match succeeds, so a failed match leaves region
    // unchanged.
    region.setBounds(matchEnd, resumeIndex);
    return true;
  }

  // Replaces a call with a copy of the callee's code.
  private void inlineCall(MethodInfo methodInfo, BranchTarget callInsn)
  {
    // The callee's code region supplies the block to copy from and, through getStart and
    // getLength, the slice of its first block that replaces the call.
    CodeRegion region = methodInfo.getCodeRegion();
    BasicBlock codeToInsert = region.getGraph().getBlock(0);
    // Every copied instruction takes the call's line number, so debug lines still point at the
    // call site.
    int sourceLine = callInsn.getLineNumber();

    // Remove the call instruction.
    code.setInstruction((BranchTarget)null, blockStart);

    int blockBegin = region.getStart();
    int blockSize = region.getLength();
    int bigOffset = 0;
    // When nothing follows the call, op2 stays 290, which equals neither 205 nor 206, so no
    // cancellation is attempted.
    BranchTarget fooInsn = peekAhead(1);

    int op2 = 290;
    if (fooInsn != null) {
      op2 = fooInsn.getOpcode();
    }
    // A copied slice that begins with 207 or 209 cancels a following 205, and one that begins with
    // 208 or 211 cancels a following 206; bigOffset only signals that case.
    switch (codeToInsert.getInstruction(blockBegin).getOpcode()) {
      case 207:
      case 209: {
        if (op2 == 205) {
          bigOffset = 1;
        }
        break;
      }
      case 208:
      case 211: {
        if (op2 == 206) {
          bigOffset = 2;
        }
        break;
      }
      default :
        break;
    }

    // the inlined code's first instruction and the following one cancel out:
    // skip the first and drop the following instruction
    if (bigOffset > 0) {
      blockBegin++;
      blockSize--;
      // The call's slot at blockStart is nulled rather than removed, so the instruction after the
      // call is still at blockStart + 1 here.
      code.setInstruction((BranchTarget)null, blockStart + 1);
    }
    // Put the callee's instructions in place of the call

    int lengthBefore = code.getMaxStackDepth();
    for(int i = 0; i < blockSize; i++) {
      fooInsn = codeToInsert.getInstruction(blockBegin + i).duplicate();

      fooInsn.setLineNumber(sourceLine);
      if (fooInsn instanceof MemberInstruction) {
        ((MemberInstruction)fooInsn).getMember().setFlag(0x200000);
      }
      // Inserting at blockStart + i keeps the copies in order ahead of the nulled call slot, which
      // removeNulls later drops.
      code.insertInstruction(fooInsn, blockStart + i);
    }
    code.markChanged();
    code.updateStackDepth();
    int lengthAfter = code.getMaxStackDepth();

    // Stack depth was measured before and after the insertion, so only growth is pushed up into
    // the region's max stack.
    if (lengthAfter > lengthBefore) {
      // this. is required: the parameter methodInfo is the callee, while the region whose max
      // stack must grow belongs to the method being optimized.
      CodeRegion r = this.methodInfo.getCodeRegion();
      if (r.getMaxStack() < lengthAfter) {
        r.setMaxStack(lengthAfter);
      }
    }
  }

  // Drops the current instruction and redirects the call that follows the
  // next string load to the replacement method of the callee's class.
  private void foldFieldLoad(BranchTarget insn) throws CodeException
  {
    BranchTarget fooInsn = peekAhead(1);
    if (fooInsn == null) {
      return;
    }
    // The pattern is [visited, 40 or 42, a 1 calling a method with attribute 5], where the
    // callee's class has a method found by findMethod(4); any other shape returns without change.
    switch (fooInsn.getOpcode()) {
      case 40:
      case 42: {
        BranchTarget callInsn = peekAhead(2);
        if (callInsn == null) {
          return;
        }
        if (callInsn.getOpcode() != 1) {
          return;
        }
        if (!(callInsn instanceof MemberInstruction)) {
          return;
        }
        MemberInstruction memberInsn = (MemberInstruction)callInsn;
        MethodInfo memberRef = (MethodInfo)memberInsn.getMember();
        if (!memberRef.hasAttribute(5)) {
          return;
        }
        MethodInfo optRef = memberRef.getDeclaringClass().findMethod(4);
        if (optRef == null) {
          return;
        }
        int lengthBefore = code.getMaxStackDepth();

        int sourceLine = insn.getLineNumber();
        // The visited instruction is deleted and its line moves to the string load; the call keeps
        // its slot and is retargeted in place as a 5 on optRef.
        code.setInstruction((BranchTarget)null, blockStart);
        fooInsn.adoptLineNumber(sourceLine);
        memberInsn.setOpcode(5);
        memberInsn.setMember(optRef);
        code.markChanged();
        code.updateStackDepth();

        int lengthAfter = code.getMaxStackDepth();

        // The block's depth is recomputed, and only an increase is copied into the method's region
        // max stack.
        if (lengthAfter > lengthBefore) {
          CodeRegion r = methodInfo.getCodeRegion();
          if (r.getMaxStack() < lengthAfter) {
            r.setMaxStack(lengthAfter);
          }
        }
        return;
      }
      default :
        return;
    }
  }

  // Drops the matched instructions; the one at matchEnd takes the given opcode.
  private void rewriteTail(int opcode)
  {
    int sourceLine = 0;
    try {
      // Deletes blockStart up to matchEnd - 1, remembering the first non-zero line number among
      // them.
      for(int i = blockStart; i < matchEnd; i++) {
        BranchTarget insn = fetchInstruction(code, i);
        if (sourceLine == 0) { // attach first line number found to new code
          sourceLine = insn.getLineNumber();
        }
        code.setInstruction((BranchTarget)null, i);
      }
      // give the matchEnd instruction the new opcode
      BranchTarget matchInsn = fetchInstruction(code, matchEnd);
      matchInsn.adoptLineNumber(sourceLine);
      matchInsn.setOpcode(opcode);
      // drop everything after the matchEnd instruction
      for(int i = matchEnd + 1, end = code.getInstructionCount(); i < end; i++) {
        // end is fixed before the loop; nulling does not change the count, so every trailing slot
        // up to the block end is cleared.
        code.setInstruction((BranchTarget)null, i);
      }
      code.markChanged();
    }
    catch (MatchFailure swallow) {
      // A slot that cannot be fetched here leaves no pattern to fall back to, so it surfaces as an
      // unchecked error naming the method.
      throw new RuntimeException("InstructionOptimization match failure: " +
                                 methodInfo.getFullName());
    }
  }

  /**
   * Checks that a successor block starts with an instruction whose opcodeValue equals the given
   * value, with the -1 forms excluded, followed by a 24; for value 0, [35, 24] passes.
   */
  private boolean matchLoadPattern(BasicBlock branch, int opcode)
  {
    try {
      BranchTarget insn0 = fetchInstruction(branch, 0);
      if (insn0 == null) {
        return false;
      }
      if (opcodeValue(insn0, false) != opcode) {
        return false;
      }
      BranchTarget insn1 = fetchInstruction(branch, 1);
      if (insn1 == null) {
        return false;
      }
      if (insn1.getOpcode() != 24) {
        return false;
      }
      return true;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }

  // Replaces a jump that only selects between returning two opposite
  // constants with a direct return of the tested call result.
  private boolean tryFoldBranch(BranchTarget branchOp, int value)
  {
    // Requires flag 0x1000, no exception handlers, and a member call just before the jump, as
    // found by methodRefOf, whose constant symbol has kind 1. The jump target must start with
    // [value, 24] and the single successor with [value ^ 1, 24]. visitJump passes 1 for 147 and 0
    // for 150, so one block loads 1 and the other 0.
    if ((flags & 0x1000) == 0 ||
        blockTree.getHandlerCount() != 0)
    {
      return false;
    }
    BranchTarget callInsn = peekBehind(1);
    if (callInsn == null) {
      return false;
    }

    MethodInfo methodRef = methodRefOf(callInsn);
    if (methodRef == null) {
      return false;
    }

    ConstantSymbol constSymbol = methodRef.getConstantSymbol();
    if (constSymbol == null || constSymbol.getKind() != 1) {
      return false;
    }
    if (matchLoadPattern(code.getJumpTarget(), value) &&
        code.getSuccessorCount() == 1 &&
        matchLoadPattern(code.getSuccessor(0), value ^ 1))
    {
      int sourceLine = branchOp.getLineNumber();
      int classIndex = branchOp.getPosition();

      // The jump is replaced in its slot by a new 24 with operand 0 at the jump's position and
      // line, and both outgoing edges are cut from this block.
      BranchTarget constInsn = new BranchTarget(classIndex, 24, 0);
      constInsn.setLineNumber(sourceLine);
      code.setInstruction(constInsn, blockStart);
      code.markChanged();
      code.setJumpTarget(null);
      code.removeSuccessor(0);

      return true;
    }
    return false;
  }

  // visitInstruction(BranchTarget)
  // Optimizations for instructions that have no more specific visitor.
  //
  public void visitInstruction(BranchTarget insn) throws CodeException
  {
    int opcode = insn.getOpcode();

    switch (opcode) {
    case 14:
    case 221: {
      // whole-method patterns
      if (blockTree.getHandlerCount() != 0) {
        break;
      }
      // Whole-method patterns are tried in this fixed order, the first that matches wins, and each
      // is gated by its own flag bit.
      if ((flags & 0x10) != 0 && matchSwapPattern()) {
        rewriteTail(33);
        break;
      }
      if ((flags & 0x40) != 0 && matchCallPattern()) {
        try {
          BranchTarget matchInsn = fetchInstruction(code, matchEnd);
          rewriteTail(23);
          // matchInsn was fetched before rewriteTail and stays in the block at matchEnd, now as a
          // 23. replaceConstant then picks the shortest form for the matched value: 0 becomes a
          // new 21 with operand 0, and 200 sets the opcode to 22.
          replaceConstant(matchEnd, matchInsn, resumeIndex, 23);
          break;
        }
        catch (MatchFailure swallow) {
          break;
        }
      }
      if ((flags & 0x40) != 0 && matchStaticCallPattern()) {
        try {
          // The argument is evaluated before rewriteTail nulls the slot after matchEnd, so the 24
          // or 27 found there yields 25 or 28.
          rewriteTail(fetchInstruction(code, matchEnd + 1).getOpcode() + 1);
          break;
        }
        catch (MatchFailure swallow) {
          break;
        }
      }
      if ((flags & 0x80) != 0 && matchDupPattern()) {
        rewriteTail(93);
        break;
      }
      if ((flags & 0x20) != 0 && matchLoopPattern()) {
        try {
          // matchEnd holds the 5 or 6 call, giving opcode 12 or 13.
          rewriteTail(12 + fetchInstruction(code, matchEnd).getOpcode() - 5);
        }
        catch (MatchFailure swallow) {
        }
      }
      break;
    }
    case 36:
    case 37:
    case 38: {
      // An operand-carrying load is shortened unless a 215 precedes it: a 38 with operand 1
      // becomes a new 44, and with operand 5 its opcode becomes 36.
      if (!precededBy(1, 215)) {
        replaceConstant(blockStart, insn, insn.getOperand(), opcode);
      }
      break;
    }
    case 204 : { // drop, moving the line number to the next instruction
      // Bit 8 enables this drop.
      if ((flags & 8) == 0) {
        break;
      }
      int sourceLine = insn.getLineNumber();
      code.setInstruction((BranchTarget)null, blockStart);
      BranchTarget branchDone = peekAhead(1);
      if (branchDone != null) {
        branchDone.adoptLineNumber(sourceLine);
      }
      code.markChanged();
      break;
    }
    case 205 : {
      if (blockStart <= 0) {
        break;
      }
      if ((flags & 0x400) != 0) {
        // cursor starts at blockStart - 2 because matchNextValue pre-increments, so the value
        // tested is the instruction right before this one; a 215 before that value is deleted with
        // it.
        cursor = blockStart - 2;
        try {
          // remove a constant load together with this instruction
          matchNextValue(true);
          if (precededBy(2, 215)) {
            code.setInstruction((BranchTarget)null, blockStart-2);
          }
          code.setInstruction((BranchTarget)null, blockStart-1);
          code.setInstruction((BranchTarget)null, blockStart);
          code.markChanged();
          break;
        }
        catch (MatchFailure swallow) {
          // fall through to next pattern
        }
      }
      // Bit 0x100: a preceding access to any slot below the method's local count is deleted with
      // this instruction, provided the block's depth is below the method's max stack. The line
      // moves to the next instruction, preferring the access's own line over this one's.
      if ((flags & 0x100) != 0) {
        cursor = blockStart-1;
        try {
          // remove a local load together with this instruction
          if (matchLocalAccess(blockStart-1, NONE) < methodInfo.getMaxLocals() &&
              code.getMaxStackDepth() < methodInfo.getMaxStack())
          {
            int sourceLine = precedingValue(1);
            code.setInstruction((BranchTarget)null, blockStart-1);
            if (sourceLine == 0) {
              sourceLine = insn.getLineNumber();
            }
            code.setInstruction((BranchTarget)null, blockStart);
            if (sourceLine != 0) {
              BranchTarget branchDone = peekAhead(1);
              if (branchDone != null) {
                branchDone.adoptLineNumber(sourceLine);
              }
            }
            code.markChanged();
            break;
          }
        }
        catch (MatchFailure swallow) {
          // fall through to next pattern
        }
      }
      break;
    }
    case 206 : {
      // remove a long constant load together with this instruction
      if (blockStart > 0 && (flags & 0x400) != 0) {
        try {
          cursor = blockStart-2;
          // visitLong leaves a shortened long constant as [int load, 116]. That pair is recognised
          // here by stepping cursor back once more, so the value at blockStart - 2 is tested, and
          // all three slots are deleted.
          boolean doubleNop = precededBy(1, 116);
          if (doubleNop) {
            cursor--;
            matchNextValue(false);
            code.setInstruction((BranchTarget)null, blockStart-2);
          }
          else {
            // Otherwise the preceding instruction must still be a 39, and a 215 before it is
            // deleted too.
            nextLongConstant();
            if (precededBy(2, 215)) {
              code.setInstruction((BranchTarget)null, blockStart-2);
            }
          }
          code.setInstruction((BranchTarget)null, blockStart-1);
          code.setInstruction((BranchTarget)null, blockStart);
          code.markChanged();
        }
        catch (MatchFailure swallow) {

        }
      }
      break;
    }
    default:
      break;
    }
  }

  // visitJump(JumpInstruction)
  // Optimizations for jump instructions.
  public void visitJump(JumpInstruction branchInsn) throws CodeException
  {
    // Each jump that takes a constant has a counterpart that needs none: 145, 148, 151, 153, 155
    // and 157 map to 147, 150, 152, 154, 156 and 158 when preceded by 35, and 146 and 149 map to
    // 159 and 160 when preceded by 34.
    int opcode = branchInsn.getOpcode();
    boolean doReplace = false;
    int constTest = NONE;
    int branchOp = NONE;
    switch (opcode) {
      case 36:
      case 37:
      case 38: {
        // Unlike visitInstruction, no 215 check is made before shortening here.
        replaceConstant(blockStart, branchInsn, branchInsn.getOperand(), opcode);
        break;
      }
      case 145: {
        doReplace = true;
        constTest = 35;
        branchOp  = 147;
        break;
      }
      case 146: {
        doReplace = true;
        constTest = 34;
        branchOp  = 159;
        break;
      }
      case 147: {
        if (tryFoldBranch(branchInsn, 1)) {
          return;
        }
        break;
      }
      case 148: {
        doReplace = true;
        constTest = 35;
        branchOp  = 150;
        break;
      }
      case 149: {
        doReplace = true;
        constTest = 34;
        branchOp  = 160;
        break;
      }
      case 150: {
        if (tryFoldBranch(branchInsn, 0)) {
          return;
        }
        break;
      }
      case 151: {
        doReplace = true;
        constTest = 35;
        branchOp  = 152;
        break;
      }
      case 153: {
        doReplace = true;
        constTest = 35;
        branchOp  = 154;
        break;
      }
      case 155: {
        doReplace = true;
        constTest = 35;
        branchOp  = 156;
        break;
      }
      case 157: {
        doReplace = true;
        constTest = 35;
        branchOp  = 158;
        break;
      }
      default:
        break;
    }

    if (doReplace && precededBy(1,constTest)) {
      // Remove the immediate constant load
      int sourceLine = precedingValue(1);
      // The constant load is deleted and its line kept on the jump, which is retyped in place, so
      // its targets stay unchanged.
      code.setInstruction((BranchTarget)null, blockStart-1);
      // switch to the form that needs no constant operand
      branchInsn.setOpcode(branchOp);
      branchInsn.adoptLineNumber(sourceLine);
      code.markChanged();
    }
  }

  // Replaces a constant load with the shortest instruction that holds the value.
  private boolean replaceConstant(int startInsn,
                                  BranchTarget opInsn,
                                  long value,
                                  int opcode)
  {
    // Returns false when nothing changes. Opcode 23 comes from matchCallPattern and yields 21 or
    // 22 forms, leaving values outside the short range as they are. A 39 is always replaced by a
    // new instruction at startInsn, while other opcodes are retyped in place. Values 0 and 1 get
    // the dedicated 35 and 44 unless opcode is 23.
    int sourceLine = opInsn.getLineNumber();
    int classIndex = opInsn.getPosition();
    if (value == 0L) {
      BranchTarget iConstInsn;
      if (opcode == 23) {
        iConstInsn = new BranchTarget(classIndex, 21, (int)value);
      }
      else {
        iConstInsn = new BranchTarget(classIndex, 35);
      }
      iConstInsn.setLineNumber(sourceLine);
      code.setInstruction(iConstInsn, startInsn);
    }
    else if (value == 1L) {
      BranchTarget iConstInsn;
      if (opcode == 23) {
        iConstInsn = new BranchTarget(classIndex, 21, (int)value);
      }
      else {
        iConstInsn = new BranchTarget(classIndex, 44);
      }
      iConstInsn.setLineNumber(sourceLine);
      code.setInstruction(iConstInsn, startInsn);
    }
    else if (value <= java.lang.Byte.MAX_VALUE && value >= java.lang.Byte.MIN_VALUE) {
      // The byte range -128..127 picks 36; when opInsn already is a 36, false is returned so no
      // change is recorded. For example, 100 in a 38 becomes a 36.
      if (opcode == 36) {
        return false; // don't do anything
      }
      if (opcode == 23) {
        opInsn.setOpcode(21);
      }
      else if (opcode == 39) {
        BranchTarget iConstInsn = new BranchTarget(classIndex, 36, (int)value);
        iConstInsn.setLineNumber(sourceLine);
        code.setInstruction(iConstInsn, startInsn);
      }
      else {
        opInsn.setOpcode(36);
      }
    }
    else if (value <= java.lang.Short.MAX_VALUE && value >= java.lang.Short.MIN_VALUE) {
      // The short range picks 37, so -200 in a 38 becomes a 37.
      if (opcode == 37) {
        return false; // don't do anything
      }
      if (opcode == 23) {
        opInsn.setOpcode(22);
      }
      else if (opcode == 39) {
        BranchTarget iConstInsn = new BranchTarget(classIndex, 37, (int)value);
        iConstInsn.setLineNumber(sourceLine);
        code.setInstruction(iConstInsn, startInsn);
      }
      else {
        opInsn.setOpcode(37);
      }
    }
    else {
      // Values outside the int range cannot be narrowed; only a 39 can carry one, since the other
      // opcodes supply int values.
      if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
        return false;
      }
      if (opcode == 38) {
        return false; // don't do anything
      }
      if (opcode == 23) {
        return false;
      }
      if (opcode == 39) {
        BranchTarget iConstInsn = new BranchTarget(classIndex, 38, (int)value);
        iConstInsn.setLineNumber(sourceLine);
        code.setInstruction(iConstInsn, startInsn);
      }
      else {
        opInsn.setOpcode(38);
      }
    }
    code.markChanged();
    return true;
  }

  // visitLong
  public void visitLong(LongInstruction opInsn) throws CodeException
  {
    // When replaceConstant swaps a long constant for a 35, 44 or 36 to 38 instruction, a 116 is
    // inserted right after it; case 206 in visitInstruction later recognises this pair. For
    // example, a 39 holding 7 becomes [36 operand 7, 116]. A 215 before the load blocks the
    // rewrite.
    if (precededBy(1, 215)) {
      return;
    }
    int classIndex = opInsn.getPosition();
    int opcode = opInsn.getOpcode();
    if (opcode == 39 && replaceConstant(blockStart, opInsn, opInsn.getLongValue(), opcode)) {
      BranchTarget nullInsn = new BranchTarget(classIndex, 116);
      code.insertInstruction(nullInsn, blockStart+1);
    }
  }

  // visitMember
  public void visitMember(MemberInstruction memberInsn) throws CodeException
  {
    // Field accesses get a range check and one merge. Method calls get, in order of precedence, a
    // string-length fold, the foldFieldLoad rewrite or inlining.
    int opcode = memberInsn.getOpcode();
    MemberRef memberRef = memberInsn.getMember();

    if (memberRef instanceof FieldRef) {
      // field indices outside -1..511 cannot be encoded
      int offset = memberRef.getFieldIndex();
      if (offset < -1 || offset > 511) {
        throw new CodeException(method.getLocation(),
                                "Wide field operations not supported by vm: " + offset);
      }
      // A 99 directly after a 63, the slot 0 access form, is merged: the 63 is deleted and the 99
      // becomes a 103 carrying its line.
      if (opcode == 99 && precededBy(1, 63)) {
        int sourceLine = precedingValue(1);
        code.setInstruction((BranchTarget)null, blockStart-1);
        memberInsn.setOpcode(103);
        memberInsn.adoptLineNumber(sourceLine);
        code.markChanged();
      }
    }
    else if (memberRef instanceof MethodInfo) {
      // This local shadows the field, so methodInfo below is the callee, not the method being
      // optimized.
      MethodInfo methodInfo = (MethodInfo)memberRef;
      if (opcode == 1 && methodInfo.hasAttribute(1)) {
        // replace the call on a string constant with the string's length
        BranchTarget constInsn = peekBehind(1);
        if (constInsn == null) {
          return;
        }
        switch (constInsn.getOpcode()) {
          case 40:
          case 42: {
            int sourceLine = constInsn.getLineNumber();
            if (sourceLine == 0) {
              sourceLine = memberInsn.getLineNumber();
            }
            // The load becomes a 38 whose operand is the string's length, for example 3 for "abc".
            // It keeps the load's line, or the call's when the load has none, and the call slot is
            // deleted.
            String s = ((StringInstruction)constInsn).getString();
            BranchTarget sipushInsn;
            sipushInsn = new BranchTarget(constInsn.getPosition(),
                                          38, s.length());
            sipushInsn.setLineNumber(sourceLine);
            code.setInstruction(sipushInsn, blockStart-1);
            code.setInstruction((BranchTarget)null, blockStart);
            code.markChanged();
            break;
          }
          default : {
            // don't change anything
            break;
          }
        }
      }
      else if (methodInfo.hasAttribute(3)) {
        foldFieldLoad(memberInsn);
      }
      else if (opcode == 7 && methodInfo.isInlinable()) {
        inlineCall(methodInfo, memberInsn);
      }
    }
  }

  /**
   * With bit 0x200 and canMergeTargets, successors equal to successor 0 are removed together with
   * their cases, since successor i pairs with case i - 1. i is not advanced after a removal, so
   * the shifted entry is checked too: successors [A, B, A, A] lose index 2 twice, leaving [A, B].
   * The scan stops once one successor remains.
   */
  public void visitSwitch(SwitchInstruction switchInsn) throws CodeException
  {
    int opcode = switchInsn.getOpcode();
    BasicBlock code = this.code;
    switch (opcode) {
      case 163:
      case 164: {
        // drop successors that duplicate the first one
        if ((flags & 0x200) == 0 || !switchInsn.canMergeTargets()) {
          break;
        }
        int size = code.getSuccessorCount();
        BasicBlock successor = code.getSuccessor(0);
        int i = 1;
        while (i < size) {
          if (code.getSuccessor(i) == successor)
          {
            code.markChanged();
            code.removeSuccessor(i);
            switchInsn.removeCase(i-1);
            if (--size == 1) {
              return;
            }
          }
          else {
            i++;
          }
        }
        return;
      }
      default:
        break;
    }
  }

  // visitDup
  public void visitDup(DupInstruction dupInsn) throws CodeException
  {
    // For a 189, 191 or 192 followed by a 147 into a block with a single predecessor, looks for a
    // 190, 193 or 194 of the same type near the start of that block. If the counted depth there is
    // exactly 1 and the instructions before the match repeat those just before this one, the
    // current instruction becomes a 197, 195 or 196. The jump is then deleted, and that prefix and
    // the matched check are removed from the target block.
    int opcode = dupInsn.getOpcode();
    BasicBlock code = this.code;

    switch (opcode) {
      case 189:
      case 191:
      case 192: {
        if ((flags & 2) == 0) {
          break;
        }
        try {
          ConstantSymbol type = dupInsn.getType();
          BranchTarget nextInsn = peekAhead(1);
          if (nextInsn != null && nextInsn.getOpcode() == 147) {
            // now get the block reached by the jump
            BasicBlock branch = code.getJumpTarget();
            if (branch != null && branch.hasSinglePredecessor()) {
              // scan the jump target for a matching check of the same type
              cursor = 0;
              int depth = 0;
              int found = 0;
              // Listed loads raise depth, 99 and 100 leave it unchanged, 176 lowers it, and any
              // other instruction throws. The loop also stops once depth leaves 0..3, and any
              // depth other than 1 then blocks the rewrite. On a match, cursor steps back onto it,
              // so cursor equals the prefix length.
              while (found == 0 && depth >= 0 && depth <= 3) {
                BranchTarget insn = fetchInstruction(branch, cursor++);
                switch (insn.getOpcode()) {
                  case 35: case 36: case 37: case 38: case 44:
                  case 49: case 50: case 51: case 52:
                  case 55: case 56: case 57: case 58:
                  case 59: case 60: case 61: case 62:
                  case 63: case 64: case 65: case 66:
                  case 67: case 68: case 69: case 70:
                  case 103: case 109:
                    depth++;
                    continue;
                  case 99: case 100:
                    continue;
                  case 176:
                    depth--;
                    continue;
                  case 190: case 193: case 194:
                    if (((DupInstruction)insn).getType().equals(type)) {
                      found = 1;
                      cursor--;
                      continue;
                    }
                    break;
                  default:
                    break;
                }
                throw matchFailure;
              }
              boolean noGarunteedSideEffect = depth == 1;
              // the instructions before the match must repeat those before
              // the current instruction
              for(int i = 0; i < cursor && noGarunteedSideEffect; i++) {
                // Compares branch[0..cursor - 1] with the same number of instructions ending just
                // before blockStart; for example, branch [55, 190 T] against code [..., 55, 189 T,
                // 147] compares the two 55s.
                BranchTarget insn0 = fetchInstruction(code, blockStart - cursor + i);
                BranchTarget insn1 = fetchInstruction(branch, i);
                noGarunteedSideEffect = insn0.matches(insn1);
              }
              if (noGarunteedSideEffect) {
                int sourceLine = dupInsn.getLineNumber();
                if (sourceLine == 0) {
                  // Falls back to the 147's line, read before that slot is deleted.
                  sourceLine = fetchInstruction(code, blockStart+1).getLineNumber();
                }
                int opcode0 = 0;
                // opcode0 collects the first non-zero line number in the prefix and matched check,
                // so that line can move to the instruction that will start the branch block.
                for(int i = 0; i <= cursor && opcode0 == 0; i++) {
                  opcode0 = fetchInstruction(branch, i).getLineNumber();
                }
                switch (opcode) {
                  case 189 : {
                    opcode = 197;
                    break;
                  }
                  case 191 : {
                    opcode = 195;
                    break;
                  }
                  case 192 : {
                    opcode = 196;
                    break;
                  }
                  default : break;
                }
                DupInstruction newDupInsn = new DupInstruction(dupInsn.getPosition(),
                                                               opcode, type);
                newDupInsn.setLineNumber(sourceLine);
                code.setInstruction(newDupInsn, blockStart);
                // mark next instruction as null
                code.setInstruction((BranchTarget)null, blockStart+1);
                code.setFlags(8);
                code.markChanged();
                if ((opcode0 != 0) && (cursor+1) < branch.getInstructionCount()) {
                  fetchInstruction(branch, cursor+1).adoptLineNumber(opcode0);
                }
                // Removing from the highest index down keeps the lower indices valid while the
                // prefix and the matched check are cut out of the branch block.
                for(int i = cursor; i >= 0; i--) {
                  branch.removeInstruction(i);
                }
              }
            }
          }
          break;
        }
        catch (MatchFailure swallow) {
          break;
        }
      }
      case 190:
      case 193:
      case 194:
      case 200:
      case 201: {
        // remove successive duplicate checks
        if ((flags & 2) == 0) {
          break;
        }
        // Two adjacent checks with the same opcode and an equal type collapse into the second,
        // which takes over the first one's line.
        BranchTarget nextInsn = peekAhead(1);
        if (nextInsn != null && nextInsn.getOpcode() == opcode &&
            dupInsn.getType().equals(((DupInstruction)nextInsn).getType()))
        {
          code.setInstruction((BranchTarget)null, blockStart);
          nextInsn.adoptLineNumber(dupInsn.getLineNumber());
          code.markChanged();
        }
        break;
      }
      default :
        break;
    }
  }

  /**
   * Compares types by identity, unlike visitDup's equals, and rejects any instruction that is not
   * a DupInstruction.
   */
  private boolean matchesSymbol(BranchTarget insn, ConstantSymbol expectedMD)
  {
    if (insn instanceof DupInstruction) {
      return ((DupInstruction)insn).getType() == expectedMD;
    }
    return false;
  }

  /**
   * True only for a two-block graph whose block 0 is exactly [14, optional 186 or 187 typed with
   * method's superclass, 19 typed with method, 20, 32]. blockStart serves as the read position,
   * so, like optimizeRegion, this overwrites the shared code and blockStart fields.
   */
  public boolean isWellFormed() throws CodeException
  {
    if (blockTree.getBlockCount() != 2) { // exactly two blocks
      return false;
    }

    code = blockTree.getBlock(0);
    blockStart = 0;
    try {
      BranchTarget insn = fetchInstruction(code, blockStart++);

      if (insn.getOpcode() != 14) {
        return false;
      }
      insn = fetchInstruction(code, blockStart++);
      int opcode = insn.getOpcode();
      if (opcode == 186 || (opcode == 187)) {
        if (!matchesSymbol(insn, method.getSuperclass())) {
          return false;
        }
        insn = fetchInstruction(code, blockStart++);
        opcode = insn.getOpcode();
      }
      if (opcode != 19) {
        return false;
      }
      else if (!matchesSymbol(insn, method)) {
        return false;
      }
      insn = fetchInstruction(code, blockStart++);
      if (insn.getOpcode() != 20) {
        return false;
      }
      if (fetchInstruction(code, blockStart++).getOpcode() != 32) {
        return false;
      }
      if (blockStart == code.getInstructionCount()) {
        return true;
      }
      return false;
    }
    catch (MatchFailure swallow) {
      return false;
    }
  }
}
