package net.rim.codegen.nodes;

import java.util.Vector;

import net.rim.runtime.Assert;

/**
 * This class takes the list of instruction blocks of a function, computes
 * block sizes and offsets, shortens jumps where possible, and finally writes
 * all the bytes into the function's code buffer.
 */
class CodeAssembler {
	private FunctionNode writer;
	private Vector blocks;

	/**
	 * Constructs from a FunctionNode, which serves two purposes: Gets the list
	 * of instruction blocks, and serves as the target for writing bytes.
	 */
	CodeAssembler(FunctionNode function) {
		this.writer = function; // need this in assemble
		this.blocks = function.getBlocks(); // need this in assemble and
											// anyChanged
	}

	/**
	 * Calls Instruction.shortenJump on the entire list of instruction blocks.
	 */
	boolean anyChanged() {
		// call shortenJump from the end to the beginning of the list
		boolean change = false;
		// Returns true if at least one jump was shortened, which makes assemble repeat its sizing
		// pass.
		for (int i = blocks.size() - 1; i >= 0; i--) {
			if (((Instruction) blocks.elementAt(i)).shortenJump())
				change = true;
		}
		return change;
	}

	/**
	 * Assembles the array of instruction blocks into bytecodes.
	 * 
	 * On every pass the size of each block is computed, given the label of its
	 * successor, and the block offsets are assigned from the beginning to the
	 * end. Passes continue until no jump could be shortened any more.
	 * 
	 * Then a byte[] with size equal to the method size is handed to the
	 * FunctionNode, and every block is encoded into it, using the label of the
	 * block after it.
	 */
	void assemble() {
		// With an empty list, end is -1, so both loops and the size != 0 branches are skipped and
		// offset ends up as 0, giving an empty code buffer.
		int size = blocks.size();
		int end = size - 1;
		int offset;

		// First, compute the size of every block
		do {
			for (int i = 0; i < end; i++) {
				Instruction blk = (Instruction) blocks.elementAt(i);
				Instruction next = (Instruction) blocks.elementAt(i + 1);
				// Sizing pass: a null buffer makes every write helper only advance the offset, so
				// encodeAll returns the byte count without writing anything.
				blk.setSize(blk.encodeAll(null, next.getLabel(), null, 0));
			}
			if (size != 0) {
				Instruction blk = (Instruction) blocks.elementAt(end);
				// The last block has no successor, so it is encoded against a null label, the same
				// way as in the writing loop below.
				blk.setSize(blk.encodeAll(null, null, null, 0));
			}

			// Now assign block offsets
			offset = 0;
			for (int i = 0; i < size; i++) {
				offset = ((Instruction) blocks.elementAt(i)).computeOffset(offset);
			}
		} while (anyChanged());

		// Now we know exactly how many bytes we'll be writing
		byte[] buffer = new byte[offset];
		writer.setCode(buffer);
		int bufferOffset = 0;

		// Now write the bytecode into the buffer.
		for (int i = 0; i < end; i++) {
			Instruction inst = (Instruction) blocks.elementAt(i);
			Instruction next = (Instruction) blocks.elementAt(i + 1);
			// Each block must be encoded with the same successor label that was used while sizing
			// it, or the bytes written would not match the computed offsets.
			bufferOffset = inst.encodeAll(writer, next.getLabel(), buffer, bufferOffset);
		}
		if (size != 0) {
			Instruction last = (Instruction) blocks.elementAt(end);
			bufferOffset = last.encodeAll(writer, null, buffer, bufferOffset);
		}
	}

	/**
	 * Writes the low 16 bits of data, high byte first, and returns the offset
	 * after them. Nothing is written when buffer is null, so the method can be
	 * used to compute sizes.
	 */
	static int writeShort(int data, byte[] buffer, int bufferOffset) {
		if (buffer != null) {
			buffer[bufferOffset + 0] = (byte) (data >> 8);
			buffer[bufferOffset + 1] = (byte) (data >> 0);
		}
		return bufferOffset + 2;
	}

	/**
	 * Same as writeShort, the only difference being that it outputs 32-bit
	 * data instead of 16-bit data
	 */
	static int writeInt(int data, byte[] buffer, int bufferOffset) {
		if (buffer != null) {
			buffer[bufferOffset + 0] = (byte) (data >> 24);
			buffer[bufferOffset + 1] = (byte) (data >> 16);
			buffer[bufferOffset + 2] = (byte) (data >> 8);
			buffer[bufferOffset + 3] = (byte) (data >> 0);
		}
		return bufferOffset + 4;
	}

	/**
	 * A convenience method for writing a single bytecode into the buffer.
	 */
	static int writeByte(int data, byte[] buffer, int bufferOffset) {
		if (buffer != null)
			buffer[bufferOffset] = (byte) data;
		return bufferOffset + 1;
	}

	/**
	 * The short form uses opcode base + 1, so each jump opcode is expected to be followed directly
	 * by its short variant.
	 */
	static int writeJump(int base, boolean shortb, JumpLabel label, byte[] buffer, int bufferOffset) {
		if (shortb) {
			bufferOffset = writeByte(base + 1, buffer, bufferOffset);
			// The short form stores a one-byte distance measured from the offset just after the
			// opcode byte. For example, a target at 10 with this byte at 15 gives 10 - 15 = -5.
			return writeByte(label.getBlock().getOffset() - bufferOffset, buffer, bufferOffset);
		} else {
			bufferOffset = writeByte(base, buffer, bufferOffset);
			// The long form stores the target block's absolute offset as two bytes rather than a
			// distance.
			return writeShort(label.getBlock().getOffset(), buffer, bufferOffset);
		}
	}

	static int writeOpByte(int opcode, int data, byte[] buffer, int bufferOffset) {
		bufferOffset = writeByte(opcode, buffer, bufferOffset);
		bufferOffset = writeByte(data, buffer, bufferOffset);
		return bufferOffset;
	}

	static int writeOpShort(int opcode, int data, byte[] buffer, int bufferOffset) {
		bufferOffset = writeByte(opcode, buffer, bufferOffset);
		bufferOffset = writeShort(data, buffer, bufferOffset);
		return bufferOffset;
	}

	static int writeOpInt(int opcode, int data, byte[] buffer, int bufferOffset) {
		bufferOffset = writeByte(opcode, buffer, bufferOffset);
		bufferOffset = writeInt(data, buffer, bufferOffset);
		return bufferOffset;
	}

	static int writeJumpTo(ScriptValues f, int base, boolean shortb, int labelId, byte[] buffer, int bufferOffset) {
		if (shortb) {
			bufferOffset = writeByte(base + 1, buffer, bufferOffset);
			return writeByte(f.getLabel(labelId).getBlock().getOffset() - bufferOffset, buffer, bufferOffset);
		} else {
			bufferOffset = writeByte(base, buffer, bufferOffset);
			return writeShort(f.getLabel(labelId).getBlock().getOffset(), buffer, bufferOffset);
		}
	}

	/**
	 * Writes the opcode with a one-byte operand when data fits in 0..127,
	 * otherwise the next opcode with a two-byte operand.
	 */
	static int writeCompactOp(int opcode, int data, byte[] buffer, int bufferOffset) {
		if (data >= 0 && data <= 127)
			return writeOpByte(opcode, data, buffer, bufferOffset);
		// The two-byte variant is opcode + 1, so it must not be called with an opcode for which
		// that would wrap past the byte range.
		Assert.check(opcode != -128);
		return writeOpShort(opcode + 1, data, buffer, bufferOffset);
	}
}
