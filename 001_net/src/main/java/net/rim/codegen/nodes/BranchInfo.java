package net.rim.codegen.nodes;

/**
 * How an opcode leaves the straight line of code: 0 it falls through, 1 it returns, 2 it throws,
 * 3 it jumps, 4 it jumps or falls through (the conditional jumps), 5 it returns from a finally
 * block (ret).
 */
public class BranchInfo
{
    public static int forOpcode(int op)
    {
        // Masked to 0..255, so an opcode passed as a negative byte still matches the cases.
        op &= 0xFF;
        // This range test only holds if the conditional jump opcodes are numbered contiguously
        // from IFFALSE_WIDE to IFSTRICTNE.
        if (op >= Executable.IFFALSE_WIDE && op <= Executable.IFSTRICTNE)
            return 4;
        switch (op)
        {
        case Executable.RETURN:
        case Executable.RETURNUNDEF:
            return 1;
        // THROW is masked like op, or a negative byte constant would never match.
        case Executable.THROW & 0xFF:
            return 2;
        case Executable.JMP_WIDE:
        case Executable.JMP:
            return 3;
        case Executable.RET:
            return 5;
        default:
            return 0;
        }
    }
}
