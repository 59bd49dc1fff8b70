package net.rim.codegen.nodes;

/**
 * The straight-line code of one basic block: opcodes with their operands, before assembly. Two
 * pseudo-ops take no room in the code: LINENUM (a statement starts here, operand line << 16 |
 * token position) and NOP (keeps the block from being merged away).
 */
class CodeBlock
{
    static final int NOP = -1;
    /**
     * Integer.MIN_VALUE stands for "no operand", so that value can never be stored as a real
     * operand.
     */
    private static final int NO_OPERAND = Integer.MIN_VALUE;

    private int[] ops = new int[8];
    private int[] operands = new int[8];
    private int count;

    void add(int op, int operand)
    {
        // Both arrays grow together by doubling (8, 16, 32, ...), so ops[i] and operands[i] always
        // stay paired.
        if (count == ops.length)
        {
            int[] o = new int[count * 2];
            System.arraycopy(ops, 0, o, 0, count);
            ops = o;
            o = new int[count * 2];
            System.arraycopy(operands, 0, o, 0, count);
            operands = o;
        }
        ops[count] = op;
        operands[count] = operand;
        count++;
    }

    void add(int op)
    {
        add(op, NO_OPERAND);
    }

    /**
     * A block that holds only line marks counts as empty. A NOP makes it non-empty, which is how
     * NOP keeps a block from being merged away.
     */
    boolean isEmpty()
    {
        for (int i = 0; i < count; i++)
            if (ops[i] != Executable.LINENUM)
                return false;
        return true;
    }

    /** The last real opcode of the block, or NOP if it has none. */
    byte getOpcode()
    {
        for (int i = count - 1; i >= 0; i--)
            if (ops[i] != Executable.LINENUM && ops[i] != NOP)
                return (byte) ops[i];
        // NOP is -1, so a block of only line marks and NOPs answers (byte) -1.
        return (byte) NOP;
    }

    /** Called for each reachable block: notes whether its code works on the scope chain. */
    void emit(FunctionNode function)
    {
        // NOP is skipped before the flag lookup because -1 is not a table opcode.
        for (int i = 0; i < count; i++)
            if (ops[i] != NOP && OpcodeFlags.needsScope(ops[i]))
                function.setNeedsScope();
    }

    /** Called for each block before assembly: only the last of adjacent line marks is kept. */
    void emitPrefix(FunctionNode function)
    {
        // The block is compacted in place. j never passes i, so no entry is overwritten before it
        // is read.
        int j = 0;
        for (int i = 0; i < count; i++)
        {
            // Of two adjacent line marks the first is dropped. For example LINENUM 3, LINENUM 4,
            // DUP becomes LINENUM 4, DUP.
            if (ops[i] == Executable.LINENUM && i + 1 < count && ops[i + 1] == Executable.LINENUM)
                continue;
            ops[j] = ops[i];
            operands[j] = operands[i];
            j++;
        }
        count = j;
    }

    /**
     * Writes the code into buffer at index (or only counts its size when buffer is null) and
     * returns the index after it. With a function, the line marks go into its line table.
     */
    int encode(FunctionNode function, byte[] buffer, int index)
    {
        for (int i = 0; i < count; i++)
        {
            int op = ops[i];
            int operand = operands[i];
            if (op == NOP)
                continue;
            if (op == Executable.LINENUM)
            {
                // Lines are recorded only on the writing pass, not on the sizing pass (null
                // buffer), so each mark enters the line table once.
                if (function != null && buffer != null)
                    function.addLine(index, operand >>> 16, operand & 0xFFFF);
                continue;
            }
            // Without an operand only the opcode byte is written, whatever the operand kind of the
            // opcode.
            if (operand == NO_OPERAND)
            {
                index = CodeAssembler.writeByte(op, buffer, index);
                continue;
            }
            switch (OpcodeTable.getOperandKind(op))
            {
            case 1: case 2: case 3: case 7: case 11: case 17:
                // Opcodes with a one-byte operand whose _WIDE form is the next opcode
                index = CodeAssembler.writeCompactOp(op, operand, buffer, index);
                break;
            case 10: case 20:
                index = CodeAssembler.writeOpByte(op, operand, buffer, index);
                break;
            case 4:
                index = CodeAssembler.writeOpInt(op, operand, buffer, index);
                break;
            case 15:
                // The low byte and the top byte of the operand are written. For example 0x05000003
                // writes op, 3, then 5.
                index = CodeAssembler.writeOpByte(op, operand & 0xFF, buffer, index);
                index = CodeAssembler.writeByte(operand >> 24, buffer, index);
                break;
            case 26:
                // The low 16 bits go as a short, then the top byte follows, as in kind 15.
                index = CodeAssembler.writeOpShort(op, operand & 0xFFFF, buffer, index);
                index = CodeAssembler.writeByte(operand >> 24, buffer, index);
                break;
            default:
                index = CodeAssembler.writeOpShort(op, operand, buffer, index);
                break;
            }
        }
        return index;
    }

    void dump(FunctionNode function, CompilerEnvironment context, int indent)
    {
        for (int i = 0; i < count; i++)
        {
            if (ops[i] == NOP)
                continue;
            context.println("", indent);
            if (ops[i] == Executable.LINENUM)
            {
                context.print("line " + (operands[i] >>> 16));
                continue;
            }
            context.print(OpcodeNames.nameOf(ops[i] & 0xFF));
            if (operands[i] != NO_OPERAND)
                context.print(" " + operands[i]);
        }
        context.println("", indent);
    }
}
