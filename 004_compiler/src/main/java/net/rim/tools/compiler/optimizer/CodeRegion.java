/*
 * Holds one method's raw bytecode and carries it through compilation into output structures.
 * compileRoutine decodes the bytes into a CodeGraph, registers handlers, line ranges and label
 * pairs, lays the graph out and prepends an entry sequence. analyzeStack or computeCodeWeight then
 * runs stack analysis and frame propagation and estimates the method's size. writeMethod emits
 * instructions, exception entries, stack map entries and local variable info. The input tables and
 * the raw code are consumed and set to null as they are used, so the calls must come in that
 * order. Every instance shares the static analyzers, and each use locks the analyzer it needs.
 */
package net.rim.tools.compiler.optimizer;

import net.rim.tools.compiler.output.StackMapEntry;
import net.rim.tools.compiler.output.ExceptionEntry;
import net.rim.tools.compiler.output.CodeAttribute;
import net.rim.tools.compiler.output.RangeEntry;
import net.rim.tools.compiler.output.Dispatcher;
import net.rim.tools.compiler.output.Branch;
import net.rim.tools.compiler.output.ClassRef;
import net.rim.tools.compiler.output.FrameConstant;
import net.rim.tools.compiler.flow.ExceptionRange;
import net.rim.tools.compiler.flow.LocalVarInfo;
import net.rim.tools.compiler.flow.CodeGraph;
import net.rim.tools.compiler.flow.LocalRange;
import net.rim.tools.compiler.flow.LineTable;
import net.rim.tools.compiler.flow.LocalVarTable;
import net.rim.tools.compiler.flow.BasicBlock;
import net.rim.tools.compiler.flow.LabelPairTable;
import net.rim.tools.compiler.flow.BytecodeDecoder;
import net.rim.tools.compiler.flow.CodeSource;
import net.rim.tools.compiler.flow.HandlerEntry;
import net.rim.tools.compiler.flow.LocalVarEntry;

final public class CodeRegion implements net.rim.tools.compiler.base.CodeContainer {

	/**
	 * Once set, compileRoutine returns at once without touching the graph; compileRoutine never
	 * sets this flag itself.
	 */
	public final void markCompiled() {
        compiled = true;
    }

    // Offset of the first instruction of the entry sequence
    final static private int INITIAL_OFFSET = -8;

    /**
     * These helpers are shared by all instances and keep per-routine state between init and reset,
     * so every use is wrapped in a synchronized block on the helper.
     */
    static private BytecodeDecoder bytecodeDecoder = new BytecodeDecoder();
    static private FlowAnalyzer flowAnalyzer = new FlowAnalyzer();
    static private StackAnalyzer stackAnalyzer = new StackAnalyzer();
    static private AttributeWriter attributeWriter = new AttributeWriter();
    static private TryRangeWriter tryRangeWriter = new TryRangeWriter();

    /**
     * Extra decoder input passed along with the bytes; it is dropped right after decoding.
     */
    private CodeSource pendingSource;

    private net.rim.tools.compiler.symbols.MethodInfo method;
    private CodeGraph flowGraph;

    private LocalVarTable localVarTable;
    private HandlerEntry[] handlers;
    private LineTable lineTable;
    private LabelPairTable labelPairs;

    /**
     * Checked only at the top of compileRoutine.
     */
    private boolean compiled;
    /**
     * Read only by emitExitStub, where it suppresses the single entry opcode for a method without
     * code.
     */
    private boolean noLineInfo;

    /**
     * Raw bytecode until compileRoutine or isTrivialReturn sets it to null; codeLength is later
     * replaced by laid-out and final lengths.
     */
    private byte[] code;
    private int codeLength;

    /**
     * maxLocals and nextLocal are both written to the output, and their sum becomes the owner's
     * locals size in writeMethod.
     */
    private int maxLocals;
    private int nextLocal;

    /**
     * stackDepth, verifyCount and codeWeight are filled by computeCodeWeight and read back by
     * writeMethod.
     */
    private int stackDepth;
    private int verifyCount;
    private int codeWeight;

    /**
     * Taken from the target of the first label pair; it stays 0 when no pairs were given.
     */
    private int entryOffset;



    /**
     * Creates a code container to hold the given code
     */
    public CodeRegion(net.rim.tools.compiler.symbols.MethodInfo method,
            int maxLocals, int nextLocal,
            byte[] code, CodeSource pendingSource) {

        this.method = method;
        this.maxLocals = maxLocals;
        this.nextLocal = nextLocal;
        this.code = code;
        // A null code array gives a length of 0, which later selects the no-code branch of
        // emitExitStub.
        this.codeLength = (code == null) ? 0 : code.length;
        this.pendingSource = pendingSource;
    }

    public final void setNoLineInfo(boolean b) {
        noLineInfo = b;
    }


    public final int getMaxLocals() {
        return maxLocals;
    }

    public final void setMaxLocals(int maxLocals) {
        this.maxLocals = maxLocals;
    }

    /**
     * Only stored and returned here; no other member reads them.
     */
    private int startOffset, codeSpan;

    public final void setCodeRange(int start, int end) {
        startOffset = start;
        // The span is end minus start; for example setCodeRange(10, 25) stores 10 and 15.
        codeSpan = (end - start);
    }

    public final int getStartOffset() {
        return startOffset;
    }

    public final int getCodeSpan() {
        return codeSpan;
    }


    public final int allocateLocal() {
        // Post-increment returns the current next slot, then reserves it; with nextLocal 4 this
        // returns 4 and leaves 5.
        return nextLocal++;
    }

    public final int getNextLocal() {
        return nextLocal;
    }

    public final void setHandlers(HandlerEntry[] handlers) {
        this.handlers = handlers;
    }

    public final void setLocalVarTable(LocalVarTable table) {
        localVarTable = table;
    }


    /**
     * Pass in the flow graph before compileRoutine().  After compileRoutine()
     * this holds the flow graph of the current routine.
     */
    public final void setFlowGraph(CodeGraph flowGraph) {
        // compileRoutine replaces this field with a new graph of codeLength, so a graph set
        // beforehand is not kept through that call.
        this.flowGraph = flowGraph;
    }

    public final CodeGraph getFlowGraph() {
        return flowGraph;
    }

    public final void setLineTable(LineTable lineTable) {
        this.lineTable = lineTable;
    }

    public final void setLabelPairs(LabelPairTable labelPairs) {
        this.labelPairs = labelPairs;
        // labelPairs must not be null, since size() is called on it before the null-safe loop in
        // registerAllRanges.
        if (labelPairs.size() > 0) {
            this.entryOffset = labelPairs.getTo(0);
        }
    }

    public final int getEntryOffset() {
        return entryOffset;
    }

    /**
     * Builds one FrameState per declared local from the method signature, the slot, nextLocal,
     * maxLocals and the entry type. Each is handed to the graph under the entry's slot number, so
     * flowGraph must already exist.
     */
    private void addLocalVarRanges(net.rim.tools.compiler.Compiler compiler)
            throws net.rim.tools.compiler.errors.CompileException {

        if (localVarTable == null) {
            return;
        }

        int entryCount = localVarTable.size();
        for (int i = 0; i < entryCount; i++) {
            LocalVarEntry entry = localVarTable.get(i);
            int slot = entry.getSlot();

            FrameState range = new FrameState(method.getSignature(),
                    slot, nextLocal, maxLocals, entry.getType(), compiler.getUnassignedSymbol());
            flowGraph.setFrame(slot, range);
        }
        // The table is dropped so the ranges are registered only once.
        localVarTable = null;
    }

    /**
     * Copies the three pending tables into the graph in turn and sets each to null afterwards; a
     * table that was never set is skipped.
     */
    private void registerAllRanges(net.rim.tools.compiler.Compiler compiler)
            throws net.rim.tools.compiler.errors.CompileException {

        if (handlers != null) {
            int entryCount = handlers.length;

            for (int i = 0; i < entryCount; i++) {
                HandlerEntry handler = handlers[i];
                net.rim.tools.compiler.symbols.MethodDecl exceptionType = handler.getCatchType();

                if (exceptionType != null) {
                    // Each catch type is marked referenced before the handler is added; a null
                    // type adds the handler with no catch type, and writeMethod then gives it the
                    // default dispatcher.
                    exceptionType.markReferenced(compiler, true);
                }

                // The loop index is passed as the handler number, so handlers keep the order of
                // the array.
                flowGraph.addHandler(i, handler.getStart(),
                        handler.getEnd(), handler.getHandlerOffset(),
                        exceptionType);
            }
            handlers = null;
        }

        if (lineTable != null) {
            int rangeCount = lineTable.size();

            for (int j = 0; j < rangeCount; j++) {
                LocalVarInfo range = lineTable.get(j);

                int startOffset = range.getStart();
                // Line table entries hold a start and a length; for example start 12 with length 8
                // registers the range 12 to 20.
                int endOffset = startOffset + range.getLength();

                flowGraph.addLocalRange(startOffset, endOffset, range);
            }
            lineTable = null;
        }

        if (labelPairs != null) {
            int pairCount = labelPairs.size();

            for (int i = 0; i < pairCount; i++) {
                int fromOffset = labelPairs.getFrom(i);
                int toOffset = labelPairs.getTo(i);

                flowGraph.addLabelPair(fromOffset, toOffset);
            }
            labelPairs = null;
        }
    }

    /**
     * Add the entry sequence to the start of the routine
     */
    private void emitExitStub(net.rim.tools.compiler.Compiler compiler,
            net.rim.tools.compiler.symbols.MethodDecl owner)
            throws net.rim.tools.compiler.errors.CompileException {
        // Set when linking code is emitted; it lets a loop header at offset 0 force a separate
        // entry block.
        boolean shouldLink = false;

        // Instructions collect in a temporary head block with offsets counting up from
        // INITIAL_OFFSET. They end up either as a block of their own or as the code of the first
        // block.
        BasicBlock head = new BasicBlock(0, 0, null, null);
        int offset = INITIAL_OFFSET;

        if (codeLength > 0) {
            int paramSlots = method.getParameterSlots();

            // The long form stores the high byte of each count. For example nextLocal 300,
            // paramSlots 2 and maxLocals 10 give counts {1, 0, 0} and opcode 15; when all three
            // are 255 or less, opcode 14 is used instead.
            if ((nextLocal > 255) || (maxLocals > 255) || (paramSlots > 255)) {
                int[] count = new int[3];
                count[0] = nextLocal >> 8;
                count[1] = paramSlots >> 8;
                count[2] = maxLocals >> 8;
                head.addInstruction(offset++, 15, count, false);
            } else {
                head.addInstruction(offset++, 14);
            }
        } else if (!method.hasFlag(1) && !noLineInfo) {
            if (compiler.usesShortEntry()) {
                head.addInstruction(offset++, 0);
            } else {
                head.addInstruction(offset++, 250);
            }
        }

        if (method.hasFlag(32768) && !method.hasFlag(1)) {
            if (method.hasFlag(2)) {
                head.addInstruction(offset++, 19, owner);
            } else {
                head.addInstruction(offset++, 18);
            }
            shouldLink = true;
        }

        if (method.hasFlag(1048576)) {
            net.rim.tools.compiler.symbols.MethodDecl sub = owner.getSuperclass();

            // No superclass instruction is emitted when the superclass is null or is the
            // compiler's Object class. Otherwise the opcode depends on the superclass's flag
            // 131072.
            if ((sub != null) && (sub != compiler.getObjectClass())) {
                if (sub.hasFlag(131072)) {
                    head.addInstruction(offset++, 187, sub);
                } else {
                    head.addInstruction(offset++, 186, sub);
                }
            }
            head.addInstruction(offset++, 19, owner);
            head.addInstruction(offset++, 20);
            shouldLink = true;
        }

        if (method.hasFlag(1)) {
            compiler.registerMethod(method);
            int opcode = 10;

            if (method.hasReturnType()) {
                // With no return type the opcode stays 10; return type code 8 selects 11, and any
                // other type selects 9.
                opcode = (method.getReturnType().getTypeCode() == 8) ? 11 : 9;
            }
            head.addInstruction(offset++, opcode, owner, method);
        }

        BasicBlock first = flowGraph.getBlock(0);

        // The head goes in as its own block, linked to the old first block, when that block is a
        // jump target, a loop header after linking code, or uses opcode 9. Otherwise its code is
        // given to the first block and no block is added.
        if (first.isJumpTarget() || (shouldLink && first.isLoopHeader())
                || first.usesOpcode(9)) {
            head.linkNext(first);
            flowGraph.insertBlock(head, 0);
        } else {
            first.setCode((head.getCode()));
        }
    }

    /**
     * Build and lay out the flow graph for the current routine
     */
    public void compileRoutine(net.rim.tools.compiler.Compiler compiler)
            throws net.rim.tools.compiler.errors.CompileException {

        // markCompiled makes every later call a no-op.
        if (compiled) {
            return;
        }

        int optimize = compiler.getOptimizeFlags();
        if (method.hasFlag(1048576)) {
            // Flag 1048576 forces optimize bit 4 on, whatever the compiler's own flags hold.
            optimize |= 4;
        }

        net.rim.tools.compiler.symbols.MethodDecl owner = method.getOwner();
        flowGraph = new CodeGraph(codeLength);

        try {
            boolean subroutinesFound = false;

            // The flow analyzer's lock covers init through reset. While held, the local ranges,
            // decoded bytes, handler and range tables and the graph build all go into the same
            // analyzer state.
            synchronized (flowAnalyzer) {
                flowAnalyzer.init(compiler, owner, method, flowGraph, codeLength);
                addLocalVarRanges(compiler);

                if (code != null) {
                    // The decoder is locked inside the analyzer lock; the decoder lock is always
                    // taken second, in both places it is held.
                    synchronized (bytecodeDecoder) {
                        bytecodeDecoder.decode(optimize, code, pendingSource,
                                flowAnalyzer);
                        bytecodeDecoder.reset();
                    }
                }
                // The raw bytes are released here, so a later isTrivialReturn call sees null and
                // returns true.
                pendingSource = null;
                code = null;

                registerAllRanges(compiler);

                if (!method.hasFlag(33)) {
                    boolean badLabels = false;

                    flowGraph.setRecoveryMode(false);
                    subroutinesFound = flowAnalyzer.hasSubroutines();
                    flowGraph.build(compiler, method, flowAnalyzer.getLabels());

                    if (flowGraph.hasBadControlFlow()) {
                        badLabels = true;
                    }

                    // A bad label reports an error and sets flag 134217728. That flag later skips
                    // layout, stack analysis and local shrinking.
                    if (badLabels) {
                        compiler.reportError(owner.getLocation(),
                                "Bad label detected in routine: " + method.getFullName());
                        method.setFlag(134217728);
                    }
                }
                flowAnalyzer.reset();
            }

            int badLabelCount = flowGraph.getOrphanCount();
            int badLabelOffset;

            // Each orphan block is reported with its offset in hex; for example offset 26 is shown
            // as 0x1a. The method is flagged as well.
            if (badLabelCount > 0) {
                method.setFlag(134217728);

                for (int i = 0; i < badLabelCount; i++) {
                    BasicBlock block = flowGraph.getOrphan(i);
                    badLabelOffset = block.getOffset();
                    compiler.reportError(owner.getLocation(),
                            "Bad label at offset: 0x" +
                            Integer.toHexString(badLabelOffset) +
                            " found in routine: " + method.getFullName());
                }

                // Orphans together with jsr/ret are fatal, whereas jsr/ret alone only gives a
                // warning and the subroutine-aware layout.
                if (subroutinesFound) {
                    throw new net.rim.tools.compiler.errors.CompileException(
                            owner.getLocation(),
                            "jsr/ret opcodes are not supported in routine: " +
                            method.getFullName());
                }
            } else if (subroutinesFound) {
                compiler.reportWarning(compiler.getWarningLevel(), owner.getLocation(), "jsr/ret opcodes found in routine: " + method.getFullName());
                // Layout returns the new code length, which replaces the decoded length.
                codeLength = flowGraph.layoutWithSubroutines(optimize);
            } else if (method.hasFlag(134217728)) {
                // Flagged methods are not laid out; the graph is put in recovery mode instead.
                flowGraph.setRecoveryMode(true);
            } else {
                codeLength = flowGraph.layout(optimize);
            }

            // This check reports only if no earlier error already flagged the method, so each
            // routine gets one control-flow error at most.
            if (flowGraph.hasBadControlFlow()) {
                if (!method.hasFlag(134217728)) {
                    method.setFlag(134217728);
                    compiler.reportError(owner.getLocation(),
                            "Bad control flow detected in routine: " +
                            method.getFullName());
                }
            }

            // The entry sequence is added last, after layout, so it works on the final first
            // block.
            emitExitStub(compiler, owner);

        } catch (net.rim.tools.compiler.errors.CompileException e) {
            // Compile errors pass through unchanged. Any other exception is wrapped with the
            // method's full name, keeping only its message, and its stack trace is printed only in
            // verbose mode.
            throw (e);
        } catch (Exception e) {
            if (compiler.isVerbose()) {
                e.printStackTrace();
            }
            throw new net.rim.tools.compiler.errors.CompileException(owner.getPosition(),
                    e.getMessage() + " in " + method.getFullName());
        }
    }

    /**
     * Check if the code for the method is at most two opcodes, all of them
     * constant loads or returns
     */
    public boolean isTrivialReturn() {
        // A null code array counts as trivial, so this returns true once the bytes have been
        // released.
        boolean result = true;

        if (code != null) {
            int length = code.length;

            // Bytes are checked one by one, not as instructions, and all listed opcodes take no
            // operands. For example {0x03, 0xac} (iconst_0, ireturn) is trivial, and an empty
            // array is trivial too.
            if (length <= 2) {
                for (int i = 0; (i < length) && result; i++) {
                    switch (0xff & code[i]) {
                    case 0x01: // aconst_null
                    case 0x03: // iconst_0
                    case 0x09: // lconst_0
                    case 0xac: // ireturn
                    case 0xad: // lreturn
                    case 0xb0: // areturn
                    case 0xb1: // return
                        break;
                    default:
                        result = false;
                        break;
                    }
                }
            } else {
                result = false;
            }
            // The bytes are released on every call that found them, trivial or not.
            code = null;
        }

        return result;
    }


    /**
     * Create the local variable frame for the beginning of the routine
     */
    private FrameState createInitialFrame(net.rim.tools.compiler.Compiler compiler)
            throws net.rim.tools.compiler.errors.CompileException {

        net.rim.tools.compiler.symbols.ConstantSymbol unassigned = compiler.getUnassignedSymbol();
        FrameState first = new FrameState(method.getSignature(), nextLocal,
                maxLocals, unassigned);
        first.initialize();
        // Slots are counted down from nextLocal as parameters are added, and whatever remains is
        // filled with the unassigned symbol.
        int slotsRemaining = nextLocal;
        int argCount = method.getArgumentCount();

        if (method.hasThis()) { // Account for 'this' parameter
            net.rim.tools.compiler.symbols.BaseType toAdd = method.getOwner();

            // With flag 16 the owner type is wrapped in a ParameterizedType before it fills the
            // 'this' slot.
            if (method.hasFlag(16)) {
                toAdd = new net.rim.tools.compiler.symbols.ParameterizedType((net.rim.tools.compiler.symbols.MethodDecl) toAdd, 0);
            }
            first.addLocal(toAdd);
            slotsRemaining--;
        }

        for (int j = 0; j < argCount; j++) {
            net.rim.tools.compiler.symbols.ConstantSymbol toAdd = method.getArgument(j);

            first.addLocal(toAdd);
            slotsRemaining--;

            // A wide argument takes two slots but gets one addLocal call. For example, an instance
            // method (int, long) with nextLocal 5 leaves 4, 3, then 1, and one unassigned local is
            // added.
            if (toAdd.isWide()) {
                slotsRemaining--;
            }
        }

        // Nothing is padded if the parameters already used up nextLocal or more.
        while (slotsRemaining > 0) {
            first.addLocal(unassigned);
            slotsRemaining--;
        }

        return first;
    }


    /**
     * Runs the stack analyzer over this routine and returns its result.
     */
    public boolean analyzeStack(net.rim.tools.compiler.Compiler compiler) {
        // The code weight is reset to the base value of 14, the same base computeCodeWeight starts
        // from.
        codeWeight = 14;
        boolean allMethodsAnalyzed = false;

        // A method flagged 134217728 is not analyzed, and false is returned.
        if (!method.hasFlag(134217728)) {
            synchronized (stackAnalyzer) {
                stackAnalyzer.init(compiler, method.getOwner(), method,
                        flowGraph);
                allMethodsAnalyzed = stackAnalyzer.analyze(this);
            }
        }

        return allMethodsAnalyzed;
    }


    /**
     * Compute how much room this method will take once compiled.
     */
    public void computeCodeWeight(net.rim.tools.compiler.Compiler compiler)
            throws net.rim.tools.compiler.errors.CompileException {
        net.rim.tools.compiler.symbols.MethodDecl owner = method.getOwner();
        codeWeight = 14; // base method weight
        int displayWeight = 0;

        try {
            // Unless hasFlag(134217761) holds, the stack and frame passes run. The stack depth,
            // handler and stack map sizing below run in every case.
            if (!method.hasFlag(134217761)) {
                flowGraph.countLocals();

                synchronized (stackAnalyzer) {
                    stackAnalyzer.init(compiler, owner, method,
                            flowGraph);
                    // visitBlocks is repeated until the analyzer reports no change, so the stack
                    // state reaches a fixed point.
                    while (flowGraph.visitBlocks(stackAnalyzer)) {
                        ; // Repeat until the analyzer reports no more changes
                    }
                    codeLength = flowGraph.getCodeLength();

                    // If stack analysis asks to revert a method with flag 1048576, the method
                    // drops this code region. It returns before the owner's weights are set.
                    if (method.hasFlag(1048576)
                            && stackAnalyzer.shouldRevert()) {
                        method.setCodeRegion(null);
                        return;
                    }
                }

                int usedLocals = flowGraph.countLocals();

                // maxLocals only shrinks, and only while it fits in a byte; for example 300 stays
                // 300 even if 20 slots are used.
                if ((usedLocals < maxLocals) && maxLocals <= 0xff) {
                    maxLocals = usedLocals;
                }

                synchronized (tryRangeWriter) {
                    tryRangeWriter.init(compiler, method,
                            flowGraph, nextLocal);

                    try {
                        FrameState initialFrame =
                                createInitialFrame(compiler);
                        // The frame built from the parameters becomes block 0's frame, or is
                        // merged into a frame already there from the local variable table.
                        FrameState firstFrame = flowGraph.getBlock(0).getFrame();

                        if (firstFrame == null) {
                            flowGraph.setFrame(0, initialFrame);
                        } else {
                            firstFrame.merge(initialFrame, false, compiler);
                        }

                        // Passes repeat until the writer sees no change, then one separate final
                        // pass follows.
                        do {
                            tryRangeWriter.beginPass();
                            flowGraph.visitBlocks(tryRangeWriter);
                        } while (tryRangeWriter.hasChanged());

                        tryRangeWriter.beginFinalPass();
                        flowGraph.visitBlocks(tryRangeWriter); // One final pass

                    } catch (net.rim.tools.compiler.errors.VerifyException e) { // Verification error
                        method.setFlag(134217728);
                        compiler.reportError(owner.getLocation(),
                                e.getMessage() + " in " + method.getSignature());
                        if (compiler.isVerbose()) {
                            e.printStackTrace();
                        }
                    }
                    tryRangeWriter.reset();
                }

            }
            stackDepth = flowGraph.getMaxStack();
            codeWeight += stackDepth;

            int handlerCount = flowGraph.getHandlerCount();

            if (handlerCount > 0) {
                // Handlers add a 2-unit header plus one entry each; for example 3 handlers add 2 +
                // 3 * ExceptionEntry.getEntrySize().
                codeWeight += 2 + (handlerCount * ExceptionEntry.getEntrySize());
            }

            // Count the blocks that need a stack map entry
            int blockCount = flowGraph.getBlockCount();

            // Decides which block frames need a stack map entry and counts them in verifyCount.
            // The same tests reappear in writeMethod, where verifyCount becomes the declared stack
            // map count.
            for (int i = 0; i < blockCount; i++) {
                BasicBlock block = flowGraph.getBlock(i);
                FrameState initialFrame = block.getFrame();

                if (initialFrame != null) {
                    // In a flagged method, only frames marked as needing an entry are counted, and
                    // the mark is cleared. No frame is dropped.
                    if (method.hasFlag(134217728)) {
                        if (initialFrame.needsEntry()) {
                            verifyCount++;
                            initialFrame.clearNeedsEntry();
                        }
                    } else {
                        if (block.isJumpTarget() && !block.isFallThroughOnly()
                                && !block.isHandlerEntry()) {
                            verifyCount++;
                        } else if (block.isHandlerEntry()
                                || block.isJumpTarget()) {
                            if (!initialFrame.isMerged()) {
                                if (block.isJumpTarget() && !block.isHandlerEntry()) {
                                    verifyCount++;
                                } else {
                                    // A handler entry with an unmerged frame, or a block that is
                                    // neither a jump target nor a handler, loses its frame.
                                    // writeMethod then emits nothing for it.
                                    block.setFrame((FrameState) null);
                                    initialFrame = null;
                                }
                            } else {
                                verifyCount++;
                            }
                        } else {
                            block.setFrame((FrameState) null);
                            initialFrame = null;
                        }
                    }
                }

                if (initialFrame != null) {
                    // Every surviving frame adds 3 per slot to the frame weight; for example a
                    // 5-slot frame adds 15.
                    displayWeight += (3 * initialFrame.getSlotCount());
                }
            }

            int loopLimit = flowGraph.getOrphanCount(); // Now the orphan blocks

            for (int i = 0; i < loopLimit; i++) {
                // Orphan blocks are always counted when they carry a frame, with no jump or
                // handler tests.
                FrameState initialFrame = flowGraph.getOrphan(i).getFrame();

                if (initialFrame != null) {
                    verifyCount++;
                    displayWeight += (3 * initialFrame.getSlotCount());
                }
            }
            codeWeight += StackMapEntry.getEntrySize() * verifyCount;

        } catch (net.rim.tools.compiler.errors.CompileException e) {
            throw (e);
        } catch (Exception e) {
            if (compiler.isVerbose()) {
                e.printStackTrace();
            }
            throw new net.rim.tools.compiler.errors.CompileException(owner.getLocation(),
                    e.getMessage() + " in " + method.getFullName());
        }
        // These weights are stored on the owner only when the method finished normally.
        owner.setCodeWeight(codeWeight);
        owner.setFrameWeight(displayWeight);
    }


    /**
     * Outputs the compiled code segment to the classfile
     */
    public void writeMethod(net.rim.tools.compiler.Compiler compiler,
            net.rim.tools.compiler.symbols.LookupKey ctx)
            throws net.rim.tools.compiler.errors.CompileException {

        // The output created for the method is used as a Branch; max stack comes from
        // computeCodeWeight.
        Branch c3Method = (Branch) method.createOutput(compiler, ctx);
        c3Method.setMaxStack(stackDepth);

        CodeAttribute methodCode = c3Method.getCode();
        net.rim.tools.compiler.symbols.MethodDecl owner = method.getOwner();

        c3Method.addComment(
                "codeWeight: " + codeWeight);

        methodCode.setInstructions(flowGraph.getInstructions());

        // The attribute writer visits every block before the orphan ranges and exception entries
        // below read block ranges.
        synchronized (attributeWriter) {
            attributeWriter.init(compiler, method, ctx);
            flowGraph.visitBlocks(attributeWriter);
            attributeWriter.reset();
        }

        // Orphan blocks each get a new RangeEntry copied from the range of their previous block. A
        // block with no previous block copies the last range of the code.
        int danglingCount = flowGraph.getOrphanCount(); // Orphaned blocks - share top range

        if (danglingCount > 0) {
            RangeEntry topRange = methodCode.getLastRange();

            for (int i = 0; i < danglingCount; i++) {
                RangeEntry currentRange = topRange;
                BasicBlock block = flowGraph.getOrphan(i);

                BasicBlock prev = block.getPrevious();
                if (prev != null) {
                    currentRange = prev.getRange();
                }
                block.setRange(new RangeEntry(currentRange));
            }
        }
        // finish runs only after every range, orphans included, has been created.
        methodCode.finish();

        codeLength = methodCode.getLength();
        // One exception entry is added per graph handler, in handler index order; a null catch
        // type gets the context's default dispatcher.
        int handlers = flowGraph.getHandlerCount();
        c3Method.setExceptionCount(handlers);
        net.rim.tools.compiler.symbols.MethodDecl exceptionType;
        ExceptionRange handler;

        for (int i = 0; i < handlers; i++) {
            handler = flowGraph.getHandler(i);
            exceptionType = handler.getCatchType();
            Dispatcher dispatcher;

            if (exceptionType != null) {
                dispatcher = exceptionType.getDispatcher(ctx);
            } else {
                dispatcher = ctx.getDefaultDispatcher(ctx);
            }
            c3Method.addException(new ExceptionEntry(handler.getStartBlock()
                    .getRange(), handler.getEndBlock().getRange(),
                    handler.getHandlerBlock().getRange(), dispatcher));
        }

        ClassRef intrinsic = ctx.getClassRef();

        // The stack map count must fit in a byte; 256 or more entries abort with a compile error.
        if (verifyCount > 0xff) {
            throw new net.rim.tools.compiler.errors.CompileException(
                    owner.getPosition(),
                    "Error!: control flow verification information too large: " +
                    method.getFullName());
        }
        c3Method.setStackMapCount(verifyCount);

        int blockCount = flowGraph.getBlockCount();
        int paramSlots = method.getParameterSlots();
        int localsHigh = paramSlots - 1;
        boolean useWide = false;

        for (int i = 0; i < blockCount; i++) {
            BasicBlock block = flowGraph.getBlock(i);
            int thisSlot = block.getMaxLocal();

            if (thisSlot > localsHigh) {
                localsHigh = thisSlot;
            }

            FrameState initialFrame = block.getFrame();
            if (initialFrame != null) {
                FrameConstant flowConstant = null;
                boolean mustPut = false;

                // In a flagged method each frame constant is built with the last argument false;
                // in other methods it is true.
                boolean readyToVerify =
                        method.hasFlag(134217728);

                // A forced frame is always written. After that come the same jump-target and
                // handler tests used in computeCodeWeight.
                if (initialFrame.isForced()) {
                    mustPut = true;

                } else if (block.isJumpTarget() && !block.isFallThroughOnly()
                        && !block.isHandlerEntry()) {
                    mustPut = true;

                } else if (block.isHandlerEntry() || block.isJumpTarget()) {
                    if (!initialFrame.isMerged()) {
                        if (block.isJumpTarget() && !block.isHandlerEntry()) {
                            mustPut = true;
                            // An unmerged plain jump target gets the shared empty frame from the
                            // class types, not its own slot types.
                            flowConstant = intrinsic.getTypes().getEmptyFrame();

                        }
                    } else {
                        mustPut = true;
                    }
                }

                if (mustPut) {
                    if (flowConstant == null) {
                        flowConstant = net.rim.tools.compiler.symbols.ConstantSymbol.createFrameConstant(
                                ctx, null, initialFrame.getSlotTypes(),
                                initialFrame.getSlotCount(), !readyToVerify);
                    }
                    c3Method.addStackMapEntry(new StackMapEntry(block.getRange(),
                            intrinsic, flowConstant));

                    // Any written frame wider than the parameter slots blocks the shrinking of
                    // nextLocal below.
                    if (flowConstant.getSlotCount() > paramSlots) {
                        useWide = true;
                    }
                }
            }
        }

        // and now the orphans
        int loopLimit = flowGraph.getOrphanCount();

        // Every orphan with a frame gets an entry, built with the same flag-based last argument.
        for (int i = 0; i < loopLimit; i++) {
            BasicBlock block = flowGraph.getOrphan(i);
            FrameState initialFrame = block.getFrame();

            if (initialFrame != null) {
                FrameConstant flowConstant =
                        net.rim.tools.compiler.symbols.ConstantSymbol.createFrameConstant(ctx,
                        null, initialFrame.getSlotTypes(), initialFrame.getSlotCount(),
                        !method.hasFlag(134217728));
                c3Method.addStackMapEntry(new StackMapEntry(block.getRange(),
                        intrinsic, flowConstant));
            }
        }
        // Adding 1 turns the highest slot index into a slot count; for example paramSlots 2 and a
        // block max local of 4 give 5.
        localsHigh += 1;
        // Only shrink 'nextLocal' when no stack map entry needs more slots than the parameters
        if ((localsHigh < nextLocal) && (!useWide) &&
                !method.hasFlag(134217728)) {
            nextLocal = localsHigh;
            methodCode.setLocalsHigh(nextLocal >> 8);
        }

        c3Method.setLocalCount(nextLocal);
        c3Method.setMaxLocals(maxLocals);

        // The owner's locals size is the final nextLocal plus maxLocals.
        owner.setLocalsSize(nextLocal + maxLocals);

        int rangeCount = flowGraph.getLocalRangeCount();

        if (rangeCount > 0) {
            int argCount = method.getArgumentCount();

            for (int i = 0; i < rangeCount; i++) {
                LocalRange localRange = flowGraph.getLocalRange(i);
                LocalVarInfo info = localRange.getInfo();

                int localRef = info.getSlot();  // Orig slot

                // Debug ranges in parameter slots give names to parameters that share the slot and
                // have no name yet.
                if (localRef < paramSlots) {
                    net.rim.tools.compiler.symbols.MemberRef parameter;

                    for (int j = 0; j < argCount; j++) {
                        parameter = method.getParameter(j);

                        if ((parameter.getSlot() == localRef) && (parameter.getName() ==
                                null)) {
                            parameter.setName(info.getName());
                        }
                    }
                }

                // Only ranges in slots below the final nextLocal are kept. Their start and length
                // come from block range offsets; for example offsets 4 and 20 give start 4 and
                // length 16.
                if (localRef < nextLocal) {
                    int startPC = localRange.getStartBlock().getRange().getOffset();
                    info.setStart(startPC);
                    info.setLength(localRange.getEndBlock().getRange().getOffset()
                            - startPC);
                    method.addLocalVariable(info);
                }
            }
        }
        // The graph is released, so getFlowGraph returns null afterwards and writeMethod cannot
        // run a second time.
        flowGraph = null;
    }
}
