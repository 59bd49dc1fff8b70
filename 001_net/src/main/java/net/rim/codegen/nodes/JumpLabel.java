package net.rim.codegen.nodes;

/**
 * This class represents a label that marks the destination of a jump.
 */
class JumpLabel {
	// the id of the label
	private int labelId;

	// the instruction block the label points to
	private Instruction block;

	// true if the label is resolved
	private boolean resolved;

	// the next jump label in the chain of jump labels that is set with
	// setNext.
	private JumpLabel next;

	/**
	 * Constructs a jump label from the given ScriptValues.
	 */
	JumpLabel(ScriptValues f) {
		// add to list
		f.addLabel(this);
	}

	int getLabelId() {
		return labelId;
	}

	void setLabelId(int labelId) {
		this.labelId = labelId;
	}

	/**
	 * Returns the InstructionBlock, which this label is referencing.
	 */
	Instruction getBlock() {
		return block;
	}

	/**
	 * Sets a reference to the instruction block, which this block is
	 * referencing.
	 */
	void setBlock(Instruction block_) {
		block = block_;
	}

	/**
	 * Returns true if the label has been resolved.
	 */
	boolean isResolved() {
		return resolved;
	}

	/**
	 * mark the label as resolved.
	 */
	/** Whether a block has been started at this label. */
	boolean isPlaced() {
		return resolved;
	}

	void markResolved() {
		// Once set, resolved is never cleared by this class.
		resolved = true;
	}

	/**
	 * Sets the next jump label of the chain, unless this label is already
	 * part of the chain starting at the given label.
	 */
	void setNext(JumpLabel label) {
		// Walking the chain from label first means that linking would not close a cycle through
		// this label, so traversals of next still end.
		for (JumpLabel j = label; j != null; j = j.next) {
			if (j == (this)) {
				return; // prevent a loop
			}
		}
		next = label;
	}

	/**
	 * @return the next jump label of the chain.
	 */
	JumpLabel getNext() {
		return next;
	}

	/**
	 * Generates the name of the label
	 */
	void emitName(ScriptValues f) {
		// Label names are formed only from the id, so labels that share an id also share a name.
		f.emit((Object) ("L" + labelId));
	}
}
