package net.rim.tools.compiler.flow;

import java.util.Vector;

import net.rim.tools.compiler.classfile.MethodDecl;
import net.rim.tools.compiler.classfile.MethodInfo;
import net.rim.tools.compiler.optimizer.BranchTarget;
import net.rim.tools.compiler.code.CodeVisitor;
import net.rim.tools.compiler.optimizer.StackMapAction;
import net.rim.tools.compiler.error.CodeException;

/** A CodeGraph represents byte code as a control flow graph. */

public final class CodeGraph implements FlowGraph
{
	/* List of the internal basic blocks */
	private Vector blocks =
		new Vector();
	/* List of exception ranges in this code */
	private Vector exceptionRanges;
	/* List of local variable ranges in this code */
	private Vector localRanges;
	/* Whether the code is terminated with a return */
	private boolean terminated;
	/* List of block labels in this code */
	private Vector labelBlocks;
	/* Insertion point for cloned code, immediatly after the basic block
	 * that is being visited */
	private int insertPos;
	/* Target of cloned code, may be null if this is not a clone operation */
	private BasicBlock target;

	/**
	 * Creates an empty code graph.
	 */
	public CodeGraph()
	{
		// Gives a zero-length code block at 0, followed by the exit block at 0.
		this(0);
	}

	/**
	 * Creates a code graph with a single code block.
	 * <p> The code block starts at offset 0 and is <code>codeSize</code> bytes
	 * long; it is followed by an exit block at offset <code>codeSize</code>.
	 * @param codeSize <code>int</code> indicating the size of the code graph
	 */
	public CodeGraph(final int codeSize)
	{
		// The code block spans [0, codeSize). The exit block sits at codeSize with length 1, so
		// findBlock(codeSize) finds it and range ends that point just past the code can still be
		// resolved. For codeSize 20 the blocks are [0,20) and [20,21).
		blocks.addElement(new BasicBlock(0, codeSize, null, null));
		final BasicBlock last = new BasicBlock(codeSize, 1, null, null);
		last.setFlag(9);
		blocks.addElement(last);
		localRanges = new Vector();
	}

	/** Inserts the basic block at the specified position. */
	public void insertBlock(BasicBlock block, int position)
	{
		blocks.insertElementAt(block, position);
	}

	/** Inserts the basic block before the first block that starts after its bytecode offset. */
	public void addBlock(final BasicBlock block) throws CodeException
	{
		final int offset = block.getOffset();
		final int len = getBlockCount();
		for (int i = 0; i < len; i++) {
			// The block goes in front of the first block with a larger offset. For blocks at 0 and
			// 10, a block at 4 lands at index 1. An offset equal to or past the exit block has no
			// larger block to go in front of, so it throws. This also keeps the exit block last.
			if (getBlock(i).getOffset() > offset) {
				insertBlock(block, i);
				return;
			}
		}
		throw new CodeException("byte code offset: " + offset +
			" out of range: 0-" + getBlock(len-1).getOffset());
	}

	/** Inserts the basic block at the insertion point for cloned code and advances it. */
	void insertCloned(final BasicBlock block)
	{
		// Post-increment keeps clones in copy order, each one placed after the one before,
		// directly behind the block being visited.
		insertBlock(block, insertPos++);
	}

	/** Remove the basic block at the specified position. */
	public void removeBlock(int position)
	{
		blocks.removeElementAt(position);
	}

	/** Returns the number of basic blocks. */
	public int getBlockCount()
	{
		return blocks.size();
	}

	/** Returns the basic block at the specified position. */
	public BasicBlock getBlock(int i)
	{
		return (BasicBlock) blocks.elementAt(i);
	}

	/** Returns the position of the block in this code graph, or -1 if absent. */
	public int indexOf(BasicBlock block)
	{
		return blocks.indexOf(block);
	}

	/** Insert an exception range at a given position. */
	public void insertExceptionRange(ExceptionRange range, int position)
	{
		if (exceptionRanges == null) {
			exceptionRanges = new Vector();
		}
		exceptionRanges.insertElementAt(range, position);
	}

	/**
	 * Add an exception range handled by the specified exception handler.
	 * <p> The <code>start</code> and <code>end</code> code offsets must be within
	 * the maximum code size of the code graph.
	 */
	public void addExceptionRange(int index, int start, int end, int handler, MethodDecl catchType) throws CodeException
	{
		/* Insert a start range, if applicable */
		BasicBlock fromBlock = findBlock(start);
		if (fromBlock.getOffset() != start) {
			// A start inside a block that carries flag 8 is not split. The range then begins at
			// the block that follows.
			if (fromBlock.hasFlag(8)) {
				fromBlock = getBlock(indexOf(fromBlock) + 1);
			} else {
				fromBlock = fromBlock.split(start, true, false);
				addBlock(fromBlock);
			}
		}
		/* Insert the block ending the range */
		final BasicBlock endBlock = getBlockAt(end, true);
		/* Insert an exception handler block */
		final BasicBlock handlerBlock = getBlockAt(handler, false);
		/* Every block within the range records the handler */
		final int endPos = indexOf(endBlock);
		// Blocks from the start up to, but not including, endBlock get the handler, because the
		// range end is exclusive.
		for (int i = indexOf(fromBlock); i < endPos; i++) {
			getBlock(i).addHandler(handlerBlock);
		}
		final ExceptionRange range =
			new ExceptionRange(fromBlock, endBlock, handlerBlock, catchType);
		if (exceptionRanges == null) {
			exceptionRanges = new Vector();
		}
		exceptionRanges.addElement(range);
	}

	/** Removes the exception range at the specified position. */
	public void removeExceptionRange(final int i)
	{
		exceptionRanges.removeElementAt(i);
		// An empty list goes back to null. getExceptionRangeCount treats null as 0, but
		// getExceptionRange must only be called with an index below that count.
		if (exceptionRanges.size() == 0) {
			exceptionRanges = null;
		}
	}

	/** Swap two exception ranges. */
	public void swapExceptionRanges(final int i, final int j)
	{
		final ExceptionRange range1 = getExceptionRange(i);
		final ExceptionRange range2 = getExceptionRange(j);
		exceptionRanges.setElementAt(range1, j);
		exceptionRanges.setElementAt(range2, i);
	}

	/** Return the number of exception ranges. */
	public int getExceptionRangeCount()
	{
		return (exceptionRanges == null) ? 0 : exceptionRanges.size();
	}

	/** Return the exception range at the specified position. */
	public ExceptionRange getExceptionRange(int i)
	{
		return (ExceptionRange) exceptionRanges.elementAt(i);
	}

	/** Insert a local variable range record at the specified position. */
	public void insertLocalRange(final LocalRange range, final int position)
	{
		localRanges.insertElementAt(range, position);
	}

	/** Add a local variable range record. */
	public void addLocalRange(int from, int to, LocalVarInfo info) throws CodeException
	{
		/* Insert start range, if applicable */
		BasicBlock fromBlock = findBlock(from);
		// Same rule as in addExceptionRange: a start inside a flag 8 block moves to the next block
		// instead of splitting it, and from is moved to that block's offset.
		if (fromBlock.hasFlag(8)) {
			if (from != fromBlock.getOffset()) {
				fromBlock = fromBlock.getNext();
				from = fromBlock.getOffset();
			}
		} else {
			fromBlock = getBlockAt(from, true);
		}
		final BasicBlock toBlock = getBlockAt(to, true);
		final LocalRange range = new LocalRange(fromBlock, toBlock, info);
		localRanges.addElement(range);
	}

	/**
	 * Removes the local variable range record at the specified position.
	 */
	public void removeLocalRange(final int i)
	{
		localRanges.removeElementAt(i);
	}

	/** Swaps the position of two local variable range records. */
	public void swapLocalRanges(final int i, final int j)
	{
		final LocalRange range1 = getLocalRange(i);
		final LocalRange range2 = getLocalRange(j);
		localRanges.setElementAt(range1, j);
		localRanges.setElementAt(range2, i);
	}

	/** Returns the number of local variable range records. */
	public int getLocalRangeCount()
	{
		return localRanges.size();
	}

	/**
	 * Returns the local variable range record at the specified position.
	 */
	public LocalRange getLocalRange(int i)
	{
		return (LocalRange) localRanges.elementAt(i);
	}

	/** Returns <code>true</code> if this graph is terminated. */
	public boolean isTerminated()
	{
		return terminated;
	}

	/** Creates a label block at the specified offset. */
	public BasicBlock addLabelBlock(int offset)
	{
		if (labelBlocks == null) {
			labelBlocks = new Vector();
		}
		BasicBlock block = new BasicBlock(offset, 0, null, null);
		block.setFlag(10);
		labelBlocks.addElement(block);
		return block;
	}

	/** Returns the number of block labels. */
	public int getLabelBlockCount()
	{
		return (labelBlocks == null) ? 0 : labelBlocks.size();
	}

	/** Returns the block label at the specified position. */
	public BasicBlock getLabelBlock(int i)
	{
		return (BasicBlock) labelBlocks.elementAt(i);
	}

	/**
	 * Sets the insertion point for cloning, immediately after the
	 * block to be visited.
	 */
	void setInsertPos(int pos)
	{
		insertPos = pos;
	}

	/**
	 * Sets the target for cloning, may be <code>null</code>.
	 */
	void setCloneTarget(BasicBlock block)
	{
		target = block;
	}

	/** Returns the target block for cloning. */
	BasicBlock getCloneTarget()
	{
		return target;
	}

	/**
	 * Sets a new target offset for the branch at the specified offset. If the
	 * offset lies inside a return/throw block then the branch of the
	 * following block is used.
	 */
	public void retargetBranch(final int offset, final int newTarget)
		throws CodeException
	{
		BasicBlock block = findBlock(offset);
		int blockPos = offset;
		// An offset inside a flag 8 block stands for the branch of the following block. A missing
		// branch at the resolved offset is ignored.
		if (block.hasFlag(8) && blockPos != block.getOffset()) {
			block = block.getNext();
			blockPos = block.getOffset();
		}
		final BranchTarget branch = block.getBranchAt(blockPos);
		if (branch != null) {
			branch.setTargetOffset(newTarget);
		}
	}

	/**
	 * Finds the basic block containing the specified code offset.
	 * <p> Throws CodeException if <code>offset</code> is out of range
	 * @param offset the code offset under interest
	 * @return the <code>BasicBlock</code> containing <code>offset</code>
	 */
	public BasicBlock findBlock(int offset) throws CodeException
	{
		BasicBlock block = null;
		int lo = 0;
		int hi = getBlockCount() - 1;
		do {
			final int mid = (lo + hi) / 2;
			block = getBlock(mid);
			if (offset < block.getOffset()) {
				hi = mid - 1;
				block = null;
			} else if (!block.contains(offset)) {
				lo = mid + 1;
				block = null;
			} else {
				break;
			}
		} while (lo <= hi);
		if (block != null) {
			return block;
		}
		throw new CodeException("byte code offset: " + offset +
			" out of range: 0-" + getBlock(getBlockCount()-1).getOffset());
	}

	/**
	 * Returns the block starting at a specified offset, splitting the block
	 * containing the offset if needed. A new block is inserted into
	 * the control flow graph.
	 * @param newOffset <code>int</code> offset of the new block
	 * @param fallThrough <code>boolean</code> indicating if new block is
	 * fall-through
	 * @return the <code>BasicBlock</code> starting at <code>newOffset</code>
	 */
	public BasicBlock getBlockAt(int newOffset, boolean fallThrough)
		throws CodeException
	{
		BasicBlock oldBlock = findBlock(newOffset);
		// No split is needed when a block already starts at the offset. Otherwise the tail split
		// off from the containing block is inserted in sorted order.
		if (oldBlock.getOffset() == newOffset) {
			return oldBlock;
		}
		BasicBlock newBlock = oldBlock.split(newOffset, fallThrough, false);
		addBlock(newBlock);
		return newBlock;
	}

	/** Associate a StackMap action list with the specified code offset. */
	public void setStackMapAt(int targetOffset, StackMapAction actions)
		throws CodeException
	{
		final BasicBlock block = getBlockAt(targetOffset, true);
		block.setStackMap(actions);
	}

	/**
	 * Visits each block in turn running the appropriate method in the visitor.
	 * The number of blocks is read once before visiting.
	 */
	public boolean visitBlocks(CodeVisitor visitor)
		throws CodeException
	{
		boolean changed = false;
		// The count is read once. Blocks a visitor inserts are therefore not visited in this pass,
		// and the visitor must not remove any.
		final int len = getBlockCount();
		for (int i = 0; i < len; i++) {
			changed = getBlock(i).accept(visitor) || changed;
		}
		return changed;
	}

	/** Resolve exception ranges to exception handlers. */
	void resolveExceptionRanges() throws CodeException
	{
		final int len = getBlockCount();
		for (int i = 0; i < len; i++) {
			BasicBlock block = getBlock(i);
			if (block.hasFlag(1)) {
				// The scan runs backwards so that inserting at j+1 or removing at j does not shift
				// ranges that are still to be checked.
				for (int j = getExceptionRangeCount()-1; j >= 0; j--) {
					final ExceptionRange range = getExceptionRange(j);
					if (range.covers(block)) {
						final ExceptionRange splitRange = range.splitAround(this, block);
						if (splitRange == null) {
							// When nothing was split off and the range has shrunk to start == end,
							// it covers nothing and is dropped.
							if (range.getStart() == range.getEnd()) {
								removeExceptionRange(j);
							}
						} else {
							/* Place the split-off range after the
							 * original exception range */
							insertExceptionRange(splitRange, j + 1);
						}
					}
				}
				block.resolveExceptions();
			}
		}
	}

	/**
	 * Sets the end of every exception range and local variable range to the
	 * block containing the last offset inside the range.
	 */
	void attachRangeEnds() throws CodeException
	{
		final int exLen = getExceptionRangeCount();
		for (int i = 0; i < exLen; i++) {
			final ExceptionRange range = getExceptionRange(i);
			// Range ends are exclusive. Subtracting 1 makes the end the block holding the last
			// covered byte. An end block at 30 becomes the block containing 29. fixRangeEnds turns
			// this back into an exclusive end once offsets are reassigned.
			final BasicBlock last = findBlock(range.getEnd().getOffset() - 1);
			range.setEnd(last);
		}
		final int lrLen = getLocalRangeCount();
		for (int i = 0; i < lrLen; i++) {
			final LocalRange range = getLocalRange(i);
			final BasicBlock last = findBlock(range.getTo().getOffset() - 1);
			range.setTo(last);
		}
	}

	/**
	 * Splits exception ranges and local variable ranges around cloned blocks
	 * and adds ranges covering the clones.
	 */
	void splitClonedRanges()
	{
		boolean cloned;
		// Splitting one range can expose further cloned runs, so the scan repeats until a full
		// pass makes no split.
		do {
			/* Clear replication flag */
			cloned = false;
			/* Scan for cloned blocks */
			for (int i = getExceptionRangeCount()-1; i >= 0; i--) {
				ExceptionRange range = getExceptionRange(i);
				final BasicBlock rangeStart = range.getStart();
				final BasicBlock rangeEnd = range.getEnd();
				if (rangeStart == rangeEnd) {
					continue;
				}
				final int startPos = indexOf(rangeStart);
				int endPos = indexOf(rangeEnd);
				// A start placed after its end means the block order and the range are out of
				// step.
				if (startPos > endPos) {
					throw new RuntimeException("bad exception range: " + startPos +
						" to " + endPos);
				}
				for (int j = endPos; j >= startPos; j--) {
					BasicBlock block = getBlock(j);
					if (block.getClone() == null) {
						// block has not been cloned
						continue;
					}
					// When the cloned block is not the last in the range, the part after it is
					// split off. range then tracks the remaining front piece.
					if (j != endPos) {
						/* Split range before a cloned block */
						final ExceptionRange newRange =
							range.splitAt(block, getBlock(j+1));
						insertExceptionRange(newRange, i);
						range = newRange;
						endPos = j;
						cloned = true;
					}
					/* Skip blocks that are already cloned */
					do {
						// Walks back over a run of cloned blocks so that the whole run ends up in
						// a piece of its own.
						block = getBlock(--j);
					} while (block.getClone() != null && j >= startPos);
					if (j >= startPos) {
						/* Split range after a cloned block */
						final ExceptionRange newRange =
							range.splitAt(block, getBlock(j+1));
						insertExceptionRange(newRange, i);
						range = newRange;
						endPos = j;
						cloned = true;
					}
				}
			}

			/* A range whose start and end were cloned needs a cloned handler */
			final int exLen = getExceptionRangeCount();
			for (int i = 0; i < exLen; i++) {
				final ExceptionRange range = getExceptionRange(i);
				BasicBlock rangeStart = range.getStart().getClone();
				BasicBlock rangeEnd = range.getEnd().getClone();
				BasicBlock rangeHandler = range.getHandler().getClone();
				// A range whose start and end blocks both have clones gets a copy. That copy needs
				// a cloned handler as well.
				if (rangeStart != null && rangeEnd != null) {
					if (rangeHandler == null) {
						throw new RuntimeException("Internal error: exception handler not cloned");
					}
				}
			}
		} while (cloned);

		// Local ranges are split the same way as the exception ranges above, in a single pass.
		for (int i = getLocalRangeCount()-1; i >= 0; i--) {
			LocalRange range = getLocalRange(i);
			final int fromPos = indexOf(range.getFrom());
			int toPos = indexOf(range.getTo());
			for (int j = toPos; j >= fromPos; j--) {
				BasicBlock block = getBlock(j);
				if (block.getClone() == null) {
					// block has not been cloned
					continue;
				}
				if (j != toPos) {
					/* Split range before a cloned block */
					final LocalRange newRange = range.divide(block, getBlock(j+1));
					insertLocalRange(newRange, i);
					toPos = j;
					range = newRange;
				}
				/* Skip blocks that are already cloned */
				do {
					block = getBlock(--j);
				} while (block.getClone() != null && j >= fromPos);
				if (j >= fromPos) {
					/* Split range after a cloned block */
					final LocalRange newRange = range.divide(block, getBlock(j+1));
					insertLocalRange(newRange, i);
					toPos = j;
					range = newRange;
				}
			}
		}
		/* Add the exception block descriptors to the exception ranges */
		for (int i = getExceptionRangeCount()-1; i >= 0; i--) {
			final ExceptionRange range = getExceptionRange(i);
			BasicBlock rangeStart = range.getStart().getClone();
			BasicBlock rangeEnd = range.getEnd().getClone();
			BasicBlock rangeHandler = range.getHandler().getClone();
			// The copy covering the clones is inserted right after its original. Iterating
			// backwards keeps that insertion from being visited again.
			if (rangeStart != null && rangeEnd != null) {
				final ExceptionRange newRange =
					range.copyWith(rangeStart, rangeEnd, rangeHandler);
				insertExceptionRange(newRange, i+1);
			}
		}
		/* Add the local variable blocks descriptors to the local variable
		 * ranges */
		for (int i = getLocalRangeCount()-1; i >= 0; i--) {
			final LocalRange range = getLocalRange(i);
			BasicBlock rangeStart = range.getFrom().getClone();
			BasicBlock rangeEnd = range.getTo().getClone();
			if (rangeStart != null && rangeEnd != null) {
				final LocalRange newRange =
					range.duplicate(rangeStart, rangeEnd);
				insertLocalRange(newRange, i+1);
			}
		}
	}

	/** Clones the blocks starting from the specified block and links the copies. */
	void cloneFrom(BasicBlock newBlock)
	{
		/* Set target block */
		newBlock.startClone();
		/* Clone blocks */
		for (int i = 0; i < getBlockCount(); i++) {
			getBlock(i).cloneInto(this);
		}
		/* Link blocks */
		final int treeSize = getBlockCount();
		for (int i = 0; i < treeSize; i++) {
			getBlock(i).linkClone();
		}
	}

	/** Resets the cloning state of the graph and its blocks. */
	void resetCloning()
	{
		/* Set insert pos to start of code graph */
		setInsertPos(0);
		/* Set clone target to null */
		setCloneTarget(null);
		/* Reset flags */
		final int len = getBlockCount();
		for (int i = 0; i < len; i++) {
			getBlock(i).resetClone();
		}
	}

	/**
	 * Marks the reachable blocks. If <var>all</var> is <code>true</code>
	 * then the successors of every block are marked, otherwise only those
	 * of reachable blocks. Also records whether the code ends with a
	 * terminating block.
	 * @param all <code>boolean</code> of <code>true</code> if all blocks are to
	 * be treated as reachable sources
	 */
	public void markReachable(boolean all)
	{
		/* Reset flags */
		final int count = getBlockCount();
		for (int i = 0; i < count; i++) {
			getBlock(i).clearReachable();
		}
		/* Mark first block reachable */
		getBlock(0).setReachable();
		boolean foundOne;
		do {
			foundOne = false;
			int len = getBlockCount();
			for (int i = 0; i < len; i++) {
				final BasicBlock block = getBlock(i);
				if (all || block.isReachable()) {
					/* Test next; empty blocks without a link fall through
					 * to the following block */
					BasicBlock next = block.getNext();
					// An empty block without a next link falls through to the block after it in
					// the list. The last block has nothing after it.
					if (next == null && block.getLength() == 0 && i+1 < len) {
						next = getBlock(i+1);
					}
					if (next != null) {
						if (!next.isReachable()) {
							foundOne = true;
						}
						next.setReachable();
					}
					/* Test targets */
					final int targets = block.getTargetCount();
					for (int j = 0; j < targets; j++) {
						BasicBlock target = block.getTarget(j);
						if (!target.isReachable()) {
							foundOne = true;
						}
						// A target at or before the source's index is marked as reached backward,
						// a later one as reached forward.
						if (indexOf(target) <= i) {
							target.markBackward();
						} else {
							target.markForward();
						}
					}
				}
			}
			/* Mark handlers of exception ranges that contain reachable code */
			len = getExceptionRangeCount();
			for (int i = 0; i < len; i++) {
				final ExceptionRange range = getExceptionRange(i);
				BasicBlock rangeStart = range.getStart();
				rangeStart.markRangeBoundary();
				final BasicBlock rangeEnd = range.getEnd();
				rangeEnd.markRangeBoundary();
				final int startPos = indexOf(rangeStart);
				final int endPos = indexOf(rangeEnd);
				boolean markHandler = false;
				/* Check if range contains reachable block */
				for (int j = startPos; j <= endPos; j++) {
					if (getBlock(j).isReachable()) {
						markHandler = true;
						break;
					}
				}
				if (markHandler) {
					/* Mark handler */
					BasicBlock catchBlock = range.getHandler();
					if (!catchBlock.isReachable()) {
						foundOne = true;
					}
					final int catchPos = indexOf(catchBlock);
					if (catchPos <= startPos) {
						catchBlock.markBackward();
					} else {
						catchBlock.markForward();
					}
				}
			}
		} while (foundOne);
		/* Scan for a return */
		for (int i = getBlockCount(); --i >= 0;) {
			final BasicBlock block = getBlock(i);
			/* Found the last block containing code. Is it a return? */
			if (block.getLength() <= 0 || block.hasFlag(9)) {
				continue;
			}
			if (!block.hasFlag(4) && !block.hasFlag(6)) {
				terminated = true;
				if (!block.isReachable()) {
					block.markForward();
				}
			}
			break;
		}
		/* Add range points for local variables */
		final int lrLen = getLocalRangeCount();
		for (int i = 0; i < lrLen; i++) {
			final LocalRange range = getLocalRange(i);
			final BasicBlock st = range.getFrom();
			st.markLocalBoundary();
			final BasicBlock nd = range.getTo();
			nd.markLocalBoundary();
		}
	}

	/**
	 * Skips empty blocks from the target and follows a goto at the first
	 * non-empty block. Returns the target unchanged if it is the source.
	 * @param source the branching block
	 * @param target the first target
	 * @return terminal block
	 */
	BasicBlock resolveChain(BasicBlock source, BasicBlock target)
	{
		BasicBlock block = target;
		if (block == source) {
			return block;
		}
		int pos = indexOf(block);
		// Precondition: a non-empty block follows the target, or the loop runs off the list. Only
		// one flag 6 hop is followed. optimizeBranches repeats until nothing changes, which
		// resolves longer chains.
		while (block.getLength() == 0) {
			block = getBlock(++pos);
		}
		if (block.hasFlag(6)) {
			block = block.getTarget(0);
		}
		return block;
	}

	/** Shortens branch chains and rearranges goto and switch blocks. */
	boolean optimizeBranches() throws CodeException
	{
		boolean changed = false;
		boolean found;
		// size is fixed here and raised by hand whenever a block is inserted below.
		int size = getBlockCount();
		/* Redirect branches to the end of their chains */
		do {
			found = false;
			for (int p = 0; p < size; p++) {
				final BasicBlock block = getBlock(p);
				/* Reset references */
				block.clearReferences();
				final int count = block.getTargetCount();
				for (int i = 0; i < count; i++) {
					final BasicBlock target = block.getTarget(i);
					BasicBlock terminal = resolveChain(block, target);
					if (terminal != target) {
						block.setTarget(terminal, i);
						final int tflags = target.getReferenceFlags();
						if (tflags != 0) {
							/* Move the reference flags of the old target to
							 * the first non-empty block of the new one */
							while (terminal != null && terminal.getLength() == 0) {
								terminal = terminal.getNext();
							}
							if (terminal != null && !terminal.addReferenceFlags(tflags)) {
								final BasicBlock implicit = getBlock(indexOf(target)+1);
								if (implicit != null) {
									implicit.addReferenceFlags(tflags);
								}
							}
						}
						changed = true;
						found = true;
					}
				}
			}
		} while (found);

		/* A goto whose target follows after empty blocks only is replaced
		 * by fall-through links */
		for (int p = 0; p < size; p++) {
			final BasicBlock block = getBlock(p);
			if (block.hasFlag(6)) {
				BasicBlock implicit = block.getTarget(0);
				if (block != implicit) {
					int last = p + 1;
					final BasicBlock terminal = getBlock(last);
					BasicBlock walk = terminal;
					// The goto turns into a plain fall-through only when every block between it
					// and its target is empty. The first non-empty block stops the walk.
					while (last < size) {
						if (walk == implicit) {
							final int tflags = block.clearCode();
							block.setNext(terminal);
							/* Link the blocks in between */
							if (terminal != implicit) {
								int newPos = p + 1;
								BasicBlock following;
								for (BasicBlock link = terminal; link != implicit; link = following) {
									following = getBlock(++newPos);
									link.setNext(following);
								}
							}
							changed = true;
							/* Reset flags */
							if (tflags != 0) {
								while (implicit != null && implicit.getLength() == 0) {
									implicit = implicit.getNext();
								}
								if (implicit != null) {
									implicit.addReferenceFlags(tflags);
								}
							}
							break;
						}
						if (walk.getLength() != 0) {
							break;
						}
						walk = getBlock(++last);
					}
				}
			}
		}

		/* Gotos to short or simple switch blocks */
		BasicBlock previous = null;
		for (int p = 0; p < size; p++) {
			final BasicBlock block = getBlock(p);
			if (block.hasFlag(6)) {
				final BasicBlock terminal = block.getTarget(0);
				if (block.isCompatible(terminal)) {
					// A goto to a flag 4 block of at most 2 bytes gets a copy of that code in
					// place of the jump.
					if (terminal.hasFlag(4) && terminal.getLength() <= 2) {
						block.copyCode(terminal);
						changed = true;
					} else if (terminal.isSimple() && previous != null &&
						previous.isCompatible(terminal) && block.isFallThroughOnly())
					{
						final int t = indexOf(terminal);
						if (t != 0) {
							final BasicBlock hBlock = getBlock(t-1);
							final int r = hBlock.findCase(previous);
							if (r != 0) {
								BasicBlock hTarget = hBlock;
								final BasicBlock tBlock = hBlock.splitCase(r);
								if (tBlock != null) {
									// The new block goes in at or before p, so p is advanced to
									// keep pointing at the same block.
									if (t <= p) {
										tBlock.markBackward();
										p++;
									} else {
										tBlock.markForward();
									}
									tBlock.setReachable();
									insertBlock(tBlock, indexOf(hBlock)+1);
									size++;
									hTarget = tBlock;
								}
								block.setTarget(hTarget, 0);
								block.setStackMap((StackMapAction) null);
								previous.removeCase(r);
								changed = true;
							}
						}
					}
				}
			}
			// previous tracks the last block that holds code or does more than fall through, and
			// empty pass-through blocks are skipped.
			if (block.getLength() != 0 || !block.isFallThroughOnly()) {
				previous = block;
			}
		}

		/* Move cases of the previous block to gotos that share its target */
		previous = null;
		for (int p = 0; p < size; p++) {
			final BasicBlock block = getBlock(p);
			if (block.hasFlag(6) && previous != null) {
				final BasicBlock terminal = block.getTarget(0);
				if (block != terminal && block.isFallThroughOnly() &&
					previous.isCompatible(terminal) && block.isCompatible(terminal))
				{
					// previous is added as a predecessor first, so the loop limit (count minus 1)
					// leaves out this newest entry.
					terminal.addPredecessor(previous);
					int min = terminal.getPredecessorCount();
					if (min > 1) {
						min--;
						for (int i = 0; i < min; i++) {
							final BasicBlock source = terminal.getPredecessor(i);
							if (!previous.isCompatible(source)) {
								continue;
							}
							final int r = previous.findCase(source);
							if (r == 0) {
								continue;
							}
							/* Look for a goto following the source */
							BasicBlock hBlock = null;
							for (int t = indexOf(source)+1; t < size; t++) {
								final BasicBlock walk = getBlock(t);
								if (!walk.isFallThroughOnly()) {
									break;
								}
								if (walk.hasFlag(6)) {
									hBlock = walk;
									break;
								}
								if (walk.getLength() != 0) {
									break;
								}
							}
							if (hBlock == null) {
								continue;
							}
							BasicBlock hTarget = previous;
							final BasicBlock tBlock = previous.splitCase(r);
							if (tBlock != null) {
								tBlock.markForward();
								tBlock.setReachable();
								insertBlock(tBlock, indexOf(previous)+1);
								p++;
								size++;
								hTarget = tBlock;
							}
							hBlock.setTarget(hTarget, 0);
							hBlock.setStackMap((StackMapAction) null);
							source.removeCase(r);
							// After a predecessor is removed, i and min step back so that the
							// entry moved into slot i is not skipped.
							terminal.removePredecessor(i);
							min--;
							i--;
							hTarget.addPredecessor(source);
							changed = true;
							if (tBlock != null) {
								terminal.removePredecessor(min);
								terminal.addPredecessor(tBlock);
								previous = tBlock;
							}
						}
					}
				}
			}
			if (block.getLength() != 0 || !block.isFallThroughOnly()) {
				previous = block;
			}
		}
		return changed;
	}

	/** Removes exception ranges that cover no code. */
	boolean removeEmptyExceptionRanges()
	{
		int startPos;
		boolean changed = false;
		for (int i = getExceptionRangeCount()-1; i >= 0; i--) {
			final ExceptionRange range = getExceptionRange(i);
			BasicBlock rangeStart = range.getStart();
			startPos = indexOf(rangeStart);
			final BasicBlock rangeEnd = range.getEnd();
			// Skips empty blocks from the start. The range is removed only if the end block is
			// also empty, meaning no covered block has code.
			for (;rangeStart.getLength() == 0 && rangeStart != rangeEnd; rangeStart = getBlock(++startPos)) {
				continue;
			}
			if (rangeStart.getLength() == 0) {
				removeExceptionRange(i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Clears the code of unreachable blocks until none is left. Returns
	 * <code>true</code> if anything was changed.
	 */
	boolean removeUnreachable()
	{
		final int size = getBlockCount();
		BasicBlock block;
		boolean changed = false;
		boolean foundOne;
		for (;;) {
			foundOne = false;
			markReachable(false);
			// size - 1 leaves out the exit block. The loop repeats because clearing one block's
			// code can make further blocks unreachable.
			for (int i = 0; i < size - 1; i++) {
				block = getBlock(i);
				if (block.isReachable()) {
					continue;
				}
				if (block.getNext() != null || block.getTargetCount() != 0) {
					block.clearCode();
					foundOne = true;
				} else if (block.getLength() != 0) {
					block.clearCode();
					foundOne = true;
				}
			}
			changed = foundOne || changed;
			if (!foundOne) {
				break;
			}
		}
		return changed;
	}

	/**
	 * Optimises the graph until no further change is made.
	 */
	void optimize(int maxSize)
		throws CodeException
	{
		boolean changed = false;
		do {
			// The non-short-circuit | runs all three steps on every pass, even after an earlier
			// step has reported a change.
			changed = optimizeBranches() | removeEmptyExceptionRanges() | removeUnreachable();
		} while (changed);
	}

	/**
	 * Assigns offsets to all blocks and returns the resulting code size.
	 * The exit block is placed at that offset.
	 */
	private int assignOffsets(boolean strict)
		throws CodeException
	{
		BasicBlock oBlock = null;
		int len;
		int codeSize = 0;
		// Every block except the exit block is laid out in order. The exit block is then put at
		// the total size with length 1, so end offsets equal to the code size still resolve.
		for (int i = 0, j = len = getBlockCount() - 1; i < j; i++) {
			codeSize = getBlock(i).layout(codeSize, strict);
		}
		oBlock = getBlock(len);
		oBlock.setOffset(codeSize);
		oBlock.setLength(1);
		return codeSize;
	}

	/**
	 * Moves the end of every range to the block following its last block.
	 * Exception ranges that become empty are removed.
	 */
	void fixRangeEnds() throws CodeException
	{
		for (int i = getExceptionRangeCount()-1; i >= 0; i--) {
			final ExceptionRange range = getExceptionRange(i);
			final BasicBlock last = range.getEnd();
			// Turns an inclusive last block back into an exclusive end at offset plus length. A
			// range that starts at that end covers no bytes and is removed.
			final int endPos = last.getOffset() + last.getLength();
			if (range.getStart().getOffset() == endPos) {
				removeExceptionRange(i);
			} else {
				range.setEnd(findBlock(endPos));
			}
		}
		for (int i = getLocalRangeCount()-1; i >= 0; i--) {
			final LocalRange range = getLocalRange(i);
			final BasicBlock last = range.getTo();
			range.setTo(findBlock(last.getOffset()+last.getLength()));
		}
	}

	/**
	 * Regenerates the code graph redirecting references away from empty
	 * blocks, merging fall-through blocks and removing empty blocks.
	 */
	void removeEmptyBlocks() throws CodeException
	{
		BasicBlock block;
		boolean changed = true;
		while (changed) {
			changed = false;
			markReachable(false);

			// Walks backwards. A next link or target that points to an empty block is moved to the
			// block findBlock returns at the same offset. Because offsets were assigned just
			// before, that is the block that now occupies the offset.
			for (int p = getBlockCount()-1; p >= 0; p--) {
				block = getBlock(p);
				final BasicBlock next = block.getNext();
				if (next != null) {
					if (next.getLength() == 0) {
						block.setNext(findBlock(next.getOffset()));
						changed = true;
					} else if (next.isFallThroughOnly() && next.getStackMap() == null && next.isHandler() == false && block.getTargetCount() == 0) {
						block.merge(next);
						changed = true;
					}
				}
				for (int i = block.getTargetCount()-1; i >= 0; i--) {
					final BasicBlock target = block.getTarget(i);
					if (target.getLength() == 0) {
						block.setTarget(findBlock(target.getOffset()), i);
						changed = true;
					}
				}
			}
			for (int i = getExceptionRangeCount()-1; i >= 0; i--) {
				final ExceptionRange range = getExceptionRange(i);
				if ((range.getStart()).getLength() == 0) {
					range.setStart(findBlock((range.getStart()).getOffset()));
				}
				if ((range.getEnd()).getLength() == 0) {
					range.setEnd(findBlock((range.getEnd()).getOffset()));
				}
				if ((range.getHandler()).getLength() == 0) {
					range.setHandler(findBlock((range.getHandler()).getOffset()));
				}
			}
			for (int i = getLocalRangeCount()-1; i >= 0; i--) {
				final LocalRange range = getLocalRange(i);
				if ((range.getFrom()).getLength() == 0) {
					range.setFrom(findBlock((range.getFrom()).getOffset()));
				}
				if ((range.getTo()).getLength() == 0) {
					range.setTo(findBlock((range.getTo()).getOffset()));
				}
			}
			// Starts at count - 2 so the exit block is never removed. Removal happens only after
			// all references have been redirected.
			for (int i = getBlockCount()-2; i >= 0; i--) {
				block = getBlock(i);
				if (block.getLength() == 0) {
					removeBlock(i);
				}
			}
		}
	}

	/** Sorts the ranges by start offset and merges adjacent equal ranges. */
	void sortRanges() throws CodeException
	{
		// Ranges are sorted by start offset only within a run that shares the same handler and
		// catch type, and the scan stops at the first range that differs. The relative order of
		// ranges with different handlers stays as it was.
		for (int i = 0, len = getExceptionRangeCount(); i < len; i++) {
			ExceptionRange range1 = getExceptionRange(i);
			int ptr = range1.getStart().getOffset();
			for (int j = i+1; j < len; j++) {
				final ExceptionRange range2 = getExceptionRange(j);
				if (range1.getHandler() != range2.getHandler() ||
					 range1.getCatchType() != range2.getCatchType())
				{
					break;
				}
				int ptr2 = range2.getStart().getOffset();
				if (ptr > ptr2) {
					ptr = ptr2;
					range1 = range2;
					swapExceptionRanges(i, j);
				}
			}
		}

		for (int i = 0; i < getExceptionRangeCount()-1; i++) {
			ExceptionRange range1 = getExceptionRange(i);
			ExceptionRange range2 = getExceptionRange(i+1);
			if (range1.getHandler() != range2.getHandler())
				continue;
			if (range1.getCatchType() != range2.getCatchType())
				continue;
			// Only neighbours with the same handler and catch type are merged. The end is extended
			// only if the second range ends later, and i steps back so the merged range is
			// compared with its new neighbour.
			if (range1.canMerge(range2)) {
				int ptr1 = range1.getEnd().getOffset();
				int ptr2 = range2.getEnd().getOffset();
				if (ptr2 > ptr1) {
					range1.setEnd(range2.getEnd());
				}
				removeExceptionRange(i+1);
				i--;
			}
		}

		for (int i = 0, len = getLocalRangeCount(); i < len; i++) {
			final LocalRange range1 = getLocalRange(i);
			int ptr = range1.getFrom().getOffset();
			for (int j = i+1; j < len; j++) {
				final LocalRange range2 = getLocalRange(j);
				int ptr2 = range2.getFrom().getOffset();
				if (ptr > ptr2) {
					ptr = ptr2;
					final LocalRange range = range2;
					swapLocalRanges(i, j);
				}
			}
		}

		for (int i = 0; i < getLocalRangeCount(); i++) {
			final LocalRange range1 = getLocalRange(i);
			int ptr = range1.getTo().getOffset();
			for (int j = i + 1; j < getLocalRangeCount(); j++) {
				final LocalRange range2 = getLocalRange(j);
				// The ranges are sorted by start, so once a range starts past the current end, no
				// later range can overlap it.
				if (ptr < range2.getFrom().getOffset())
					break;
				if (range1.getInfo().equals(range2.getInfo()) && range1.isMergeable(range2)) {
					int ptr2 = range2.getTo().getOffset();
					if (ptr2 > ptr) {
						ptr = ptr2;
						range1.setTo(range2.getTo());
					}
					removeLocalRange(j);
					j--;
				}
			}
		}
	}

	/**
	 * Normalise the code graph. This should be used prior to any analysis being
	 * performed.
	 * @param maxSize passed on to the optimiser
	 * @return <code>int</code> indicating the actual code size
	 */
	public int build(int maxSize)
		throws CodeException
	{
		/* Resolve exception ranges */
		resolveExceptionRanges();
		/* Assign the last blocks of the ranges */
		attachRangeEnds();
		/* Clone the code for every marked block */
		for (int i = 0; i < getBlockCount(); i++) {
			BasicBlock block = getBlock(i);
			if (block.hasFlag(1)) {
				/* Set insertion point immediately after this block */
				setInsertPos(i+1);
				/* Set clone target to the following block */
				setCloneTarget(block.getNext());
				/* Make copy of code */
				block.cloneCode(this);
				/* Split ranges around the cloned blocks */
				splitClonedRanges();
				/* Reset cloning state */
				resetCloning();
			}
		}

		optimize(maxSize);

		/* Now regenerate the graph removing any empty blocks */
		int codeSize = assignOffsets(false);
		fixRangeEnds();
		removeEmptyBlocks();
		/* Re-sort ranges yet again in case optimisation has changed the block offsets */
		sortRanges();
		/* Mark reachable blocks again */
		markReachable(false);
		return codeSize;
	}

	/**
	 * Normalise the code graph without resolving exception ranges or cloning
	 * code.
	 * @return <code>int</code> indicating the code size
	 */
	public int rebuild(int maxSize)
		throws CodeException
	{
		/* Assign the last blocks of the ranges */
		attachRangeEnds();

		optimize(maxSize);

		/* Normalise */
		int localSize = assignOffsets(false);
		fixRangeEnds();
		removeEmptyBlocks();
		/* Re-sort ranges yet again in case optimisation has changed the block offsets */
		sortRanges();

		/* Mark reachable blocks again */
		markReachable(false);
		return localSize;
	}

	/** Compact the graph after being optimised. */
	public int compact()
		throws CodeException
	{
		// Removes unreachable code before offsets are assigned, so cleared blocks take up no
		// space.
		removeUnreachable();
		int localSize = assignOffsets(false);
		removeEmptyBlocks();
		markReachable(false);
		return localSize;
	}

	/** Computes the maximum stack depth. */
	public int computeMaxStack()
	{
		for (int i = 0, len = getBlockCount(); i < len; i++) {
			getBlock(i).clearChanged();
		}
		BasicBlock block = getBlock(0);
		// The entry block starts with an empty stack. A handler starts with depth 1, which holds
		// the thrown exception reference.
		block.setStackDepth(0);
		block.markChanged();
		for (int i = 0, len = getExceptionRangeCount(); i < len; i++) {
			block = getExceptionRange(i).getHandler();
			block.setStackDepth(1);
			block.markChanged();
		}
		int maxStack = 0;
		boolean changed = false;
		int not_last_block = getBlockCount() - 1;
		// Fixed point. Depths only ever increase, and a block is processed again only after one of
		// its entry depths has been raised. A self-target is skipped.
		do {
			changed = false;
			for (int i = 0; i < not_last_block; i++) {
				block = getBlock(i);
				if (!block.isChanged()) {
					continue;
				}
				block.clearChanged();
				int max = block.getExitStackDepth();
				BasicBlock target = block.getNext();
				if (target != null) {
					if (target.getStackDepth() < max) {
						target.setStackDepth(max);
						target.markChanged();
						changed = true;
					}
				}
				// For a flag 8 block, branch targets receive an entry depth one lower than the
				// fall-through successor.
				if (block.hasFlag(8)) {
					max--;
				}
				final int targets = block.getTargetCount();
				for (int j = 0; j < targets; j++) {
					target = block.getTarget(j);
					if (target != block) {
						if (target.getStackDepth() < max) {
							target.setStackDepth(max);
							target.markChanged();
							changed = true;
						}
					}
				}
			}
		} while (changed);
		for (int i = 0; i < not_last_block; i++) {
			block = getBlock(i);
			int thisMax = block.getMaxStackDepth();
			if (thisMax > maxStack) {
				maxStack = thisMax;
			}
		}
		return maxStack;
	}

	/** Assigns the block offsets in strict mode and returns the code size. */
	public int layoutStrict()
		throws CodeException
	{
		return assignOffsets(true);
	}

	/** Returns the maximum code size of the control flow graph. */
	public int getCodeSize()
	{
		int codeSize = 0;
		for (int i = 0, len = getBlockCount(); i < len; i++) {
			// Sums the maximum size of every block, giving an upper bound on the code size before
			// layout.
			codeSize += getBlock(i).getMaxSize();
		}
		return codeSize;
	}

	/**
	 * Propagate replacement of oBlock with nBlock through blocks, exceptions
	 * and local ranges.
	 */
	private void replaceBlock(BasicBlock oBlock, BasicBlock nBlock)
	{
		// Redirects branch targets and range boundaries, but not next links. A label block created
		// for a moved stack map can therefore still fall through into the original block.
		for (int i = 0, len = getBlockCount(); i < len; i++) {
			BasicBlock block = getBlock(i);
			final int targets = block.getTargetCount();
			for (int j = 0; j < targets; j++) {
				if (block.getTarget(j) == oBlock) {
					block.setTarget(nBlock, j);
				}
			}
		}
		for (int i = 0, len = getExceptionRangeCount(); i < len; i++) {
			ExceptionRange range = getExceptionRange(i);
			if (range.getStart() == oBlock) {
				range.setStart(nBlock);
			}
			if (range.getEnd() == oBlock) {
				range.setEnd(nBlock);
			}
			if (range.getHandler() == oBlock) {
				range.setHandler(nBlock);
			}
		}
		for (int i = 0, len = getLocalRangeCount(); i < len; i++) {
			LocalRange range = getLocalRange(i);
			if (range.getFrom() == oBlock) {
				range.setFrom(nBlock);
			}
			if (range.getTo() == oBlock) {
				range.setTo(nBlock);
			}
		}
	}

	/**
	 * Process the StackMap entries of the blocks, checking for validity as we
	 * proceed.
	 * <p> <var>flags</var> marks the code offsets at which a StackMap entry
	 * may stand. If <var>flags</var> is <code>null</code> then no flag
	 * checking is performed.
	 * @param compiler the compiler
	 * @param method the method under interest
	 * @param flags optional <code>boolean[]</code> indicating valid offsets
	 */
	public void processStackMaps(final net.rim.tools.compiler.Compiler compiler, final MethodInfo method, final boolean[] flags)
		throws CodeException
	{
		final int len = getBlockCount();
		for (int i = 0; i < len; i++) {
			final BasicBlock block = getBlock(i);
			final StackMapAction stackMap = block.getStackMap();
			BasicBlock newBlock = null;
			final int offset = block.getOffset();
			// flags must have an entry for every block offset. A map is moved when its offset is
			// not flagged, or when the flag 9 block carries a map or is reachable.
			if (flags != null &&
				(!flags[offset] || block.hasFlag(9) && (stackMap != null || block.isReachable())))
			{
				/* Move the stack map to a label block */
				if (offset > 0 && offset < flags.length-1 &&
					(flags[offset - 1] || flags[offset + 1]))
				{
					/* A neighbouring offset is flagged, so the label is
					 * placed after the end of the code
					 */
					newBlock = addLabelBlock(flags.length);
				} else {
					/* Label this offset */
					newBlock = addLabelBlock(offset);
					newBlock.setNext(block);
				}
				/* Clear old entry */
				block.setStackMap((StackMapAction) null);
				newBlock.setStackMap(stackMap);
				replaceBlock(block, newBlock);
			} else {
				if (stackMap != null) {
					stackMap.validate();
					// With verification on, a stack map on any block other than the first is
					// reported when that block only falls through or is unreachable.
					if (compiler.verifyStackMaps() && i > 0 &&
						(block.isFallThroughOnly() || !block.isReachable()))
					{
						compiler.warning(method.getDeclaration().getLocation(),
							"Bad StackMap in: " + method.getName());
						method.addFlags(134217728);
					}
				} else if (!block.isSimple() && !block.hasFlag(9) &&
					compiler.verifyStackMaps())
				{
					final MethodDecl decl = method.getDeclaration();
					// A missing stack map is an error only on a reachable block. On an unreachable
					// block it is only reported as a warning.
					if (block.isReachable()) {
						throw new CodeException(decl.getLocation(),
							"Missing stack map in: " + method.getName() +
							" at label: " + block.getOffset());
					}
					compiler.warning(decl.getLocation(), "Bad StackMap format in: " +
						method.getName());
					method.addFlags(134217728);
				}
			}
		}
	}
}
