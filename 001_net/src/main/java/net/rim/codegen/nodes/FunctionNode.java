package net.rim.codegen.nodes;

import java.util.Vector;

import net.rim.interpreter.CompiledScript;

/**
 * The code generator for one function (or the global code). The parser and the expression nodes
 * emit opcodes into the current basic block; a jump, a branch, a return, a throw, a finally call
 * or a placed label ends the block. At the end the blocks are optimized and assembled, and the
 * function becomes a CompiledScript.
 *
 * Names: a name operand is the index of the name in the script's identifier table, so a name is
 * looked up along the scope chain at run time. The function's own names (parameters first, then
 * variables and declared functions) are its locals, kept in its activation object.
 */
class FunctionNode
{
    private CompilerEnvironment env;
    private FunctionNode parent;
    private String name;
    private boolean isExpression;

    private Vector locals = new Vector();
    private int numParms;
    private Vector consts = new Vector();
    private Vector declarations = new Vector();
    private Vector expressions = new Vector();
    private int expressionIndex = -1;
    private int numTemps;
    private int completionTemp = -1;
    private boolean needsScope;
    private boolean usesWith;
    private boolean directEval;
    private boolean valueMarked;
    private int withNesting;

    private Vector blocks = new Vector();
    private CodeBlock current = new CodeBlock();
    private JumpLabel currentLabel;
    private byte[] code;

    private int tokenStart;
    private int tokenEnd;
    private Vector lineNumbers = new Vector();
    private Vector lineOffsets = new Vector();
    private Vector lineTokens = new Vector();

    FunctionNode(CompilerEnvironment env, FunctionNode parent, String name, boolean isExpression)
    {
        this.env = env;
        this.parent = parent;
        this.name = name;
        this.isExpression = isExpression;
        currentLabel = new JumpLabel(env);
    }

    CompilerEnvironment getEnvironment()
    {
        return env;
    }

    /*
     * Names, constants and temps
     */

    int nameIndex(String s)
    {
        return env.nameIndex(s);
    }

    int addName(String s)
    {
        return env.nameIndex(s);
    }

    int stringIndex(String s)
    {
        return env.stringIndex(s);
    }

    int addString(String s)
    {
        return env.stringIndex(s);
    }

    /** Adds a double constant; answers its index in the double table. */
    int addConstant(Object value)
    {
        return env.doubleIndex(((Double) value).doubleValue());
    }

    String getIdentifier(int id)
    {
        return env.identifierAt(id);
    }

    /** The operand that names s in this function. */
    int localIndex(String s)
    {
        return env.nameIndex(s);
    }

    /** Declares s as a local of this function (var or function declaration). */
    int bindName(String s)
    {
        // A name bound twice stays one local. The answer is always the identifier index, not the
        // local's position.
        if (!locals.contains(s))
            locals.addElement(s);
        return env.nameIndex(s);
    }

    /**
     * Parameters must be added before other names to come first among the locals. A repeated
     * parameter adds no local but still counts in numParms.
     */
    void addParam(String s)
    {
        env.nameIndex(s);
        if (!locals.contains(s))
            locals.addElement(s);
        numParms++;
        needsScope = true;
    }

    void declareConst(String s)
    {
        consts.addElement(s);
    }

    /** The position of the name with identifier id among the locals, or -1. */
    int findLocal(int id)
    {
        return locals.indexOf(env.identifierAt(id));
    }

    /** The name under which a function expression that stands as a statement is stored. */
    String newName()
    {
        return name;
    }

    int newTemp()
    {
        // Temps are numbered from 0 in order of request, and numTemps is their count.
        return numTemps++;
    }

    /** Names the temp that holds the completion value of the code. */
    void initTemp(int temp)
    {
        completionTemp = temp;
    }

    /** The index of this function among its parent's function expressions. */
    int getLocalCount()
    {
        return expressionIndex;
    }

    FunctionNode getEvalFunction()
    {
        return env.getGlobalFunction();
    }

    int getEvalId()
    {
        return env.nameIndex("eval");
    }

    void markDirectEval()
    {
        directEval = true;
        needsScope = true;
    }

    boolean isInFunction()
    {
        return parent != null;
    }

    boolean isInWith()
    {
        return usesWith || withNesting > 0;
    }

    void setNeedsScope()
    {
        needsScope = true;
    }

    void setSourceRange(int start, int end)
    {
        tokenStart = start;
        tokenEnd = end;
    }

    void resetStatement()
    {
        valueMarked = false;
    }

    /** Whether an expression statement keeps its value as the completion value of the code. */
    boolean isConditionContext()
    {
        return completionTemp >= 0 && env.keepsValue();
    }

    /** Takes the value on top of the stack as the completion value of the code. */
    void markValue()
    {
        current.add(Executable.PUTTEMP, completionTemp);
        valueMarked = true;
    }

    /*
     * Nested functions
     */

    FunctionNode beginFunction(FunctionNode f)
    {
        declarations.addElement(f);
        return f;
    }

    FunctionNode beginFunctionExpr(FunctionNode f)
    {
        // This index is the position in expressions, which becomes the position in the parent
        // script's expression array.
        f.expressionIndex = expressions.size();
        expressions.addElement(f);
        return f;
    }

    FunctionNode endFunction()
    {
        return parent;
    }

    /*
     * Emitting code into the current block
     */

    void emitOp(int op)
    {
        // Only the operand-less PUSHWITH marks the function as using with.
        if (op == Executable.PUSHWITH)
            usesWith = true;
        current.add(op);
    }

    void emitOp(int op, int operand)
    {
        current.add(op, operand);
    }

    void emitByte(int op)
    {
        emitOp(op);
    }

    void emitOpcode(int op)
    {
        emitOp(op);
    }

    void emitOpArg(int op, int operand)
    {
        emitOp(op, operand);
    }

    void emitWithOperand(int op, int operand)
    {
        emitOp(op, operand);
    }

    void emitOperand(int op, int operand)
    {
        // With flag 8 set the line marks are dropped here, so no line table is built.
        if (op == Executable.LINENUM && !env.wantsLineNumbers())
            return;
        emitOp(op, operand);
    }

    /** Pushes an int constant in the shortest form. */
    void emitInt(int value)
    {
        // 0 and 1 have their own opcodes, and -128..127 takes a byte operand. For example 200
        // needs PUSHINT_IMMED.
        if (value == 0)
            emitOp(Executable.PUSHZERO);
        else if (value == 1)
            emitOp(Executable.PUSHONE);
        else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE)
            emitOp(Executable.PUSHBYTE, value);
        else
            emitOp(Executable.PUSHINT_IMMED, value);
    }

    /** The blocks from here on are inside a with or catch scope. */
    void emitPop()
    {
        withNesting++;
    }

    void emitDupValue()
    {
        emitOp(Executable.DUP);
    }

    void duplicate()
    {
        emitOp(Executable.DUP);
    }

    /** In a compound assignment, keeps the new value under the store. */
    void emitCompoundEnd()
    {
        emitOp(Executable.DUP);
    }

    void emitAuxiliary()
    {
        emitOp(Executable.DUP);
    }

    /** A store by name follows: it needs the scope chain. */
    void emitPrepareStore()
    {
        needsScope = true;
    }

    /** The with or catch scope ends here. */
    void emitNop()
    {
        // Each emitPop must be matched by one emitNop, or later blocks record the wrong nesting.
        // The NOP keeps the block that ends the scope from merging.
        withNesting--;
        current.add(CodeBlock.NOP);
    }

    /*
     * Ending blocks
     */

    private void endBlock(Instruction last, JumpLabel nextLabel)
    {
        // The nesting recorded is the one at the end of the block.
        last.setCode(current);
        last.setNesting(withNesting);
        blocks.addElement(last);
        current = new CodeBlock();
        // Without a next label the new block gets a fresh label that no jump names yet.
        currentLabel = nextLabel != null ? nextLabel : new JumpLabel(env);
    }

    /** Ends the block with a jump to label, and starts the block of label. */
    void placeLabel(JumpLabel label)
    {
        // The old block reaches the label through an explicit jump, even when it would simply fall
        // through.
        label.markResolved();
        endBlock(new GotoJump(currentLabel, label), label);
    }

    void markLabel(JumpLabel label)
    {
        placeLabel(label);
    }

    /** Ends the block with a jump to label. */
    void emitLabel(JumpLabel label)
    {
        endBlock(new GotoJump(currentLabel, label), null);
    }

    void emitGoto(JumpLabel label)
    {
        emitLabel(label);
    }

    void jump(JumpLabel label)
    {
        emitLabel(label);
    }

    void emitJump(JumpLabel label)
    {
        emitLabel(label);
    }

    /** Ends the block with a branch on the value on top of the stack. */
    void emitConditionalJump(JumpLabel ifTrue, JumpLabel ifFalse)
    {
        endBlock(new ConditionalJump(currentLabel, ifTrue, ifFalse), null);
    }

    void emitCondJump(JumpLabel ifTrue, JumpLabel ifFalse)
    {
        emitConditionalJump(ifTrue, ifFalse);
    }

    void branch(JumpLabel ifTrue, JumpLabel ifFalse)
    {
        emitConditionalJump(ifTrue, ifFalse);
    }

    void emitJump(JumpLabel ifTrue, JumpLabel ifFalse)
    {
        emitConditionalJump(ifTrue, ifFalse);
    }

    void emitReturn(boolean hasValue)
    {
        endBlock(new ReturnStatement(hasValue, currentLabel), null);
    }

    /** Ends the block by throwing the value on top of the stack. */
    void emitExit()
    {
        endBlock(new ThrowStatement(currentLabel), null);
    }

    /** Starts a try block at tryLabel whose exceptions go to catchLabel. */
    void pushTry(JumpLabel tryLabel, JumpLabel catchLabel)
    {
        endBlock(new ConditionalJumpNode(currentLabel, tryLabel, catchLabel), null);
    }

    /** Calls the finally block at label, keeping the return address in temp. */
    void emitFinallyCall(JumpLabel label, int temp)
    {
        // The continuation label starts the block after the call, so the code after the finally
        // call has a target to come back to.
        JumpLabel continuation = new JumpLabel(env);
        endBlock(new JumpAlias(currentLabel, label, temp, continuation), continuation);
    }

    /** Ends a finally block: return to the address kept in temp. */
    void emitFinally(int temp)
    {
        endBlock(new TempReturnStatement(currentLabel, temp), null);
    }

    /*
     * Assembly
     */

    Vector getBlocks()
    {
        return blocks;
    }

    Vector getInstructions()
    {
        return blocks;
    }

    void setCode(byte[] code)
    {
        this.code = code;
    }

    void addLine(int offset, int line, int token)
    {
        lineOffsets.addElement(new Integer(offset));
        lineNumbers.addElement(new Integer(line));
        lineTokens.addElement(new Integer(token));
    }

    /** Optimizes and assembles this function and the ones nested in it. */
    CompiledScript toScript()
    {
        // A block still open here is unreachable: every path of the parser ends in a return.
        endBlock(new ReturnStatement(false, currentLabel), null);
        new FlowOptimizer(env, this).optimize();
        // The verifier reads code to its end only up to a return or a throw, so the last block
        // must be one (a finally block or a loop may come last).
        Object last = blocks.isEmpty() ? null : blocks.lastElement();
        if (!(last instanceof ReturnStatement) && !(last instanceof ThrowStatement))
        {
            // A fresh label with empty code, so only the return itself is emitted.
            ReturnStatement end = new ReturnStatement(false, new JumpLabel(env));
            end.setCode(new CodeBlock());
            blocks.addElement(end);
        }
        if (env.dumpBlocks())
        {
            env.println("blocks of " + displayName() + ":", 4);
            for (int i = 0; i < blocks.size(); i++)
                ((Instruction) blocks.elementAt(i)).dump(this, env, 8);
            env.println("", 0);
        }
        new CodeAssembler(this).assemble();

        // Nested functions become scripts only after this one is assembled. Their order here fixes
        // their positions in the decls and exprs arrays.
        CompiledScript[] decls = new CompiledScript[declarations.size()];
        for (int i = 0; i < decls.length; i++)
            decls[i] = ((FunctionNode) declarations.elementAt(i)).toScript();
        CompiledScript[] exprs = new CompiledScript[expressions.size()];
        for (int i = 0; i < exprs.length; i++)
            exprs[i] = ((FunctionNode) expressions.elementAt(i)).toScript();

        // Locals, declared functions, or being nested in another function always require a scope.
        if (!locals.isEmpty() || !declarations.isEmpty() || parent != null)
            needsScope = true;
        int[] localIds = new int[locals.size()];
        for (int i = 0; i < localIds.length; i++)
            localIds[i] = env.nameIndex((String) locals.elementAt(i));
        char[] lines = null;
        char[] offsets = null;
        char[] tokens = null;
        if (!lineOffsets.isEmpty())
        {
            lines = new char[lineOffsets.size()];
            offsets = new char[lines.length];
            tokens = new char[lines.length];
            for (int i = 0; i < lines.length; i++)
            {
                // Each entry is stored as an unsigned 16-bit char.
                lines[i] = (char) ((Integer) lineNumbers.elementAt(i)).intValue();
                offsets[i] = (char) ((Integer) lineOffsets.elementAt(i)).intValue();
                tokens[i] = (char) ((Integer) lineTokens.elementAt(i)).intValue();
            }
        }
        // 65535 means no name, used for the global code and for unnamed functions.
        int id = (parent == null || name == null) ? 65535 : env.nameIndex(name);
        CompiledScript script = new CompiledScript(env.getVersion(), id, localIds, localIds.length,
                null, numParms, decls.length == 0 ? null : decls, exprs.length == 0 ? null : exprs,
                env.identifierTable, env.stringTable, env.doubleTable, env.integerTable,
                // The temps sit below the operand stack in the same slots, so they count in its size.
                computeMaxStack() + numTemps, numTemps, code, lines, offsets, tokens, env.tokenTable,
                tokenStart, Math.min(tokenEnd, env.tokenTable == null ? 0 : env.tokenTable.length),
                needsScope);
        if (env.wantsListing())
            env.listCode(displayName(), script, code);
        return script;
    }

    private String displayName()
    {
        return name == null ? "[anonymous]" : name;
    }

    /**
     * The operand bytes for each operand kind 0..26. These must match what encode writes and
     * listCode reads: kind 4 and kind 14 take 4 bytes, kinds 16 and 25 take none.
     */
    private static final byte[] OPERAND_SIZES = {
        2, 1, 1, 1, 4, 2, 2, 1, 3, 2, 1, 1, 2, 2, 4, 2, 0, 1, 2, 2, 1, 1, 2, 2, 3, 0, 3
    };

    /** The deepest the operand stack gets, following the code as the verifier does. */
    private int computeMaxStack()
    {
        // Holds the depth recorded at each jump target, where 0 means none. The extra slot lets a
        // target at the very end be recorded.
        int[] entry = new int[code.length + 1];
        int depth = 0;
        int max = 0;
        int pc = 0;
        while (pc < code.length)
        {
            // A recorded depth replaces the running one, which was reset to 0 after a jump or
            // return. Records for backward targets are never read, since the scan only goes
            // forward.
            if (entry[pc] != 0)
                depth = entry[pc];
            int op = code[pc] & 0xFF;
            int kind = OpcodeTable.getOperandKind(op);
            int operand = pc + 1;
            switch (kind)
            {
            case 3:
                // Pops the byte count plus one: a count of 2 pops 3.
                depth -= (code[operand] & 0xFF) + 1;
                break;
            case 18:
                depth -= ((code[operand] & 0xFF) << 8) + (code[operand + 1] & 0xFF) + 1;
                break;
            default:
                depth += StackEffects.forOpcode(op);
            }
            // CALL_JAVA_CONSTRUCTOR pops one more than its table stack effect.
            if (op == (Executable.CALL_JAVA_CONSTRUCTOR & 0xFF))
                depth--;
            if (depth > max)
                max = depth;
            int target = -1;
            // Kind 13 holds an absolute 16-bit target. Kind 21 holds a signed byte offset from the
            // operand byte.
            if (kind == 13)
                target = ((code[operand] & 0xFF) << 8) + (code[operand + 1] & 0xFF);
            else if (kind == 21)
                target = operand + code[operand];
            if (op == Executable.PUSHTRY)
                entry[target] = 1;
            else if (target >= 0 && depth != 0)
                entry[target] = depth;
            switch (BranchInfo.forOpcode(op))
            {
            case 1:
            case 2:
            case 3:
            case 5:
                // Nothing falls through here, so the depth restarts at 0 unless the next offset is
                // a recorded target.
                depth = 0;
                break;
            default:
                break;
            }
            pc = operand + OPERAND_SIZES[kind];
        }
        // The answer is at least 1, even for code that never pushes.
        return Math.max(max, 1);
    }
}
