package net.rim.codegen.nodes;

/**
 * Maps opcodes to operand kinds.
 */
public class OpcodeTable
{

    /**
     * The values stored in operandKinds range over 0 to 26, matching the constants below.
     */
    public static final int OP_NOP = 0;

    public static final int OP_KIND_1 = 1;

    public static final int OP_KIND_2 = 2;

    public static final int OP_KIND_3 = 3;

    public static final int OP_KIND_4 = 4;

    public static final int OP_KIND_5 = 5;

    public static final int OP_KIND_6 = 6;

    public static final int OP_KIND_7 = 7;

    public static final int OP_KIND_8 = 8;

    public static final int OP_KIND_9 = 9;

    public static final int OP_KIND_10 = 10;

    public static final int OP_KIND_11 = 11;

    public static final int OP_KIND_12 = 12;

    public static final int OP_KIND_13 = 13;

    public static final int OP_KIND_14 = 14;

    public static final int OP_KIND_15 = 15;

    public static final int OP_KIND_16 = 16;

    public static final int OP_KIND_17 = 17;

    public static final int OP_KIND_18 = 18;

    public static final int OP_KIND_19 = 19;

    public static final int OP_KIND_20 = 20;

    public static final int OP_KIND_21 = 21;

    public static final int OP_KIND_22 = 22;

    public static final int OP_KIND_23 = 23;

    public static final int OP_KIND_24 = 24;

    public static final int OP_KIND_25 = 25;

    public static final int OP_KIND_26 = 26;

    /**
     * a mapping from opcode to operand kinds.
     */
    private static final int[] operandKinds =
        {16, 16, 16, 16, 16, 18, 3, 18, 3, 18, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16,
            16, 22, 22, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 17, 22, 22, 2, 12,
            1, 23, 22, 2, 12, 1, 23, 11, 9, 13, 21, 13, 21, 13, 21, 13, 21, 13, 21,
            13, 21, 13, 21, 13, 21, 13, 21, 13, 21, 13, 21, 13, 21, 13, 21, 13, 21,
            16, 16, 26, 15, 8, 0, 24, 16, 13, 21, 14, 16, 16, 16, 16, 5, 16,
            16, 16, 16, 6, 20, 4, 10, 16, 16, 16, 16, 7, 19, 16, 16, 16, 16, 13, 16,
            16, 16, 17, 22, 22, 22, 2, 12, 1, 23, 11, 9, 9, 16, 16, 16, 11, 16, 16,
            16, 16, 16, 16, 16, 22, 16, 16, 25, 17, 22, 16, 3, 18};

    /**
     * Returns an operand kind by an opcode.
     * 
     * @param op
     *            the opcode
     * @return the corresponding operand kind
     */
    public static int getOperandKind(int op)
    {
        // Negative byte opcodes are masked into range; for example, -122 & 0xFF is 134. A low byte
        // of 145 or more throws.
        return operandKinds[op & 0xFF];
    }
}
