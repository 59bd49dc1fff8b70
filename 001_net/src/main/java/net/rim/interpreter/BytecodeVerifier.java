package net.rim.interpreter;

import net.rim.codegen.nodes.BranchInfo;
import net.rim.codegen.nodes.OpcodeFlags;
import net.rim.codegen.nodes.OpcodeTable;
import net.rim.codegen.nodes.StackEffects;

/**
 * Checks compiled bytecode before it runs. The first pass checks every operand against its table
 * size and marks where instructions and jump targets start. The second pass follows the operand
 * stack depth through the code.
 */
class BytecodeVerifier 
{
	private int pc;                             // The current read position in the code
	private byte[] code;                     // The code being verified
	private int globalSize;             // Number of globals
		
	private static final byte
	FLAG_JUMP_TARGET = 1,           // some branch jumps to this position
	FLAG_OPCODE = 2,                // an instruction starts at this position
	FLAG_BLOCK_START = 4,           // a block starts at this position
	FLAG_BRANCH = 8;               // the instruction here is a branch
	
	/**
	 * Stack depth carried into a jump target is stored in bits 4 to 7 of its flags byte, so the
	 * most it can hold is 15. For example, a depth of 3 is stored as 0x30.
	 */
	private static final int 
	MASK_STACK_DEPTH = 0xF0,      // The stack depth of any branch in-edges, kept in the high four bits.
	FLAG_BLOCK_START_ALT = 0x4;
	
	BytecodeVerifier(int globalSize) {
		this.globalSize = globalSize;
	}
	
	private void check(boolean truth)
	throws VerifyException
	{
		if (!truth)
			throw new VerifyException();
	}
	
	private int readByte() {
		return code[pc++];
	}
	private int readUnsignedByte() {
		return (code[pc++] & 0xff);
	}
	private int readUnsignedShort() {
		// Big-endian: the bytes 0x01 and 0x02 read as 258.
		return ((readUnsignedByte() << 8) + 
				(readUnsignedByte()));
	}
	
	public void verify(CompiledScript script)
	throws VerifyException 
	{
		code = script.code;
		
		int codeSize = code.length;
		// Locals are checked against lastRealLocal and not against any larger count.
		int localSize = script.lastRealLocal;
		int integersSize = script.integers.length;
		int doublesSize = script.doubles.length;
		int stringsSize = script.strings.length;
		int numTemps = script.numTemps;
		int idsSize = script.identifiers.length;
		int maxStack = script.maxStack;
		
		boolean needsScope = false;
		
		// The annotation flags
		byte[] insInfo = new byte[codeSize + 1];
		
		int stackDepth = 0;    // what we are counting as we scan
		
		pc = 0;
		int b = 0;
		
		// Empty code is rejected, because the final checks need at least one opcode.
		check(codeSize != 0);
		
		insInfo[0] |= FLAG_BLOCK_START_ALT;
		
		for (;;) {
			if (pc >= codeSize) {
				break;
			}
			
			int insIndex = pc;
			
			insInfo[pc] |= FLAG_OPCODE;
			
			// Read the byte
			b = readUnsignedByte();
			
			if (OpcodeFlags.needsScope(b)) {
				needsScope = true;
			}
			
			// Opcodes go up to 144 only; the operand-type tables are indexed by this value.
			check(b < 145);
			int target;
			switch (OpcodeTable.getOperandKind(b)) {
			case 0:
				check(readUnsignedByte() < globalSize);
				readUnsignedByte();
				break;
			case 1:
				check(readUnsignedByte() < globalSize);
				break;
			case 2:
				check(readUnsignedByte() < localSize);
				break;
			case 3:
				readUnsignedByte();
				break;
			case 4:
				// Four bytes are skipped without any check.
				pc += 4;
				break;
			case 5:
				int index = readUnsignedShort();
				check(index < script.getFunctionExpressionCount());
				// Looks at the next opcode without moving past it, and only when one exists.
				if (pc >= codeSize) {
					break;
				}
				// a closure that is called right away must need a scope
				switch (code[pc]) {
				case 25:
				case 117:
					check(script.getFunctionExpression(index).needsScope);
					break;
				}
				break;
			case 6:
				check(readUnsignedShort() < doublesSize);
				break;
			case 7:
				check(readUnsignedByte() < stringsSize);
				break;
			case 8:
				check(readUnsignedShort() < localSize);
				readUnsignedByte();
				break;
			case 9:
				check(readUnsignedShort() < numTemps);
				break;
			case 10:
				readUnsignedByte();
				break;
			case 11:
				check(readUnsignedByte() < numTemps);
				break;
			case 12:
				check(readUnsignedShort() < localSize);
				break;
			case 13:
				target = readUnsignedShort();
				check(target < codeSize);
				insInfo[target] |= FLAG_JUMP_TARGET;
				// Opcode 110 leaves one value on the stack at its target, which is stored as depth
				// 1 in the high bits.
				if (b == 110) {
					// the target is reached with a stack depth of one
					insInfo[target] |= 0x10;
				}
				break;
			case 14:
				check(readUnsignedShort() < numTemps);
				target = readUnsignedShort();
				check(target < codeSize);
				insInfo[target] |= FLAG_JUMP_TARGET;
				break;
			case 15:
				check(readUnsignedByte() < localSize);
				readByte();
				break;
			case 17:
				check(readUnsignedByte() < idsSize);
				break;
			case 18:
				readUnsignedShort();
				break;
			case 19:
				check(readUnsignedShort() < stringsSize);
				break;
			case 20:
				check(readUnsignedByte() < integersSize);
				break;
			case 21:
				// Signed offset, measured from after the operand byte, so it can jump backwards.
				target = pc + readByte();
				check(target < codeSize);
				insInfo[target] |= FLAG_JUMP_TARGET;
				break;
			case 22:
				check(readUnsignedShort() < idsSize);
				break;
			case 23:
				check(readUnsignedShort() < globalSize);
				break;
			case 24:
				check(readUnsignedShort() < globalSize);
				readUnsignedByte();
				break;
			case 25:
				// This operand type is never valid.
				check(false);
				break;
			case 26:
				check(readUnsignedShort() < idsSize);
				readUnsignedByte();
				break;
			default:
				break;
			}
			// The instruction after any branch starts a new block.
			if (BranchInfo.forOpcode(b) != 0) {
				insInfo[insIndex] |= FLAG_BRANCH;
				insInfo[pc] |= FLAG_BLOCK_START;
			}
		}
		
		int endPc = pc;
		
		// If any opcode needs a scope, the script has to declare that it needs one.
		if (needsScope) {
			check(script.needsScope);
		}
		
		// Second pass: follow the stack depth through the code.
		
		stackDepth = 0;
		
		// Runs up to and including codeSize, so a jump target just past the end fails the opcode
		// check.
		for (int k = 0; k <= codeSize; k++) {
			int info = insInfo[k];
			
			if ((info & FLAG_JUMP_TARGET) != 0) {
				// A jump must land on the start of an instruction, not inside its operands.
				check((info & FLAG_OPCODE) != 0);
			}
			
			if ((info & FLAG_OPCODE) != 0) {
				if ((info & MASK_STACK_DEPTH) != 0) {
					// A depth passed in by a branch replaces the depth that fell through. A
					// recorded depth of 0 cannot be told apart from no depth at all.
					stackDepth = (info & MASK_STACK_DEPTH) >> 4;
				} // else we truly flow through.
				b = code[k];
				pc = k + 1 /* a byte */;
				
				int operandTypes = OpcodeTable.getOperandKind(b);
				
				switch (operandTypes) {
					case 3:
						// The count operand gives the number of arguments, and one more is removed
						// for the callee.
						stackDepth -= readUnsignedByte() + 1;
						break;
					case 18:
						stackDepth -= readUnsignedShort() + 1;
						break;
					default:
						stackDepth += StackEffects.forOpcode(b);
				}
				// The byte was read as signed here, so -113 is opcode 143, which pops one extra
				// value.
				if (b == -113) {
					stackDepth--;
				}
				
				if ((info & FLAG_BRANCH) == 0) {
					check(stackDepth >= 0 && stackDepth <= maxStack);
				} else if (stackDepth != 0) {
					// A depth above 15 would not fit into the four bits used to carry it to the
					// target.
					check(stackDepth <= 15);
					
					switch (BranchInfo.forOpcode(b)) {
						case 0:
						// Should not have been marked as branch!
						check(false);
						break;
						case 3:
						case 4:
						// pass the stack depth on to the jump target
						int target;
						switch (operandTypes ) {
							case 13:
								target = readUnsignedShort();
							break;
							case 21:
								target = pc + readByte();
								break;
							default:
								target = 0;
								check(false);
						}
						// Depth can only be passed forward. A backward target has already been
						// scanned, so the depth would never reach it.
						check(target > pc);
						insInfo[target] |= (stackDepth << 4);
						break;
					}
					
					switch (BranchInfo.forOpcode(b)) {
						case 1:
						case 2:
						case 3:
						case 5:
						// nothing falls through to the next instruction
						stackDepth = 0;								
						break;
					}
					
				}
			}
		}// end for			
		
		// b holds the last opcode that was scanned; the code must not end on a non-branch or on a
		// conditional branch that falls through.
		switch (BranchInfo.forOpcode(b)) {
			case 0:
			case 4:
			check(false);
			break;
		}
		
		// Make sure that we got to the end of the code
		check(endPc == codeSize);
		
		boolean hasNestedFunctions = false;
		
		// Now we validate the nested functions too
		int s = script.getFunctionDeclarationCount();
		// Nested functions are verified recursively; any child means the parent has to provide a
		// scope.
		for (int k = 0; k < s; k++) {
			CompiledScript f = script.functionDeclarations[k];
			verify(f);
			hasNestedFunctions = true;
		}
		s = script.getFunctionExpressionCount();
		for (int k = 0; k < s; k++) {
			CompiledScript f = script.functionExpressions[k];
			verify(f);
			hasNestedFunctions = true;
		}
		
		// Now we make sure that if there is a child function, the parent needs a scope
		if (hasNestedFunctions) {
			check(script.needsScope);
		}
		
		// Now we verify that if needsScope, then !needsActivation...
		if (script.needsScope || script.parmLocations !=null) {
			check(!script.needsActivation);
		}
		
	}
	
}
