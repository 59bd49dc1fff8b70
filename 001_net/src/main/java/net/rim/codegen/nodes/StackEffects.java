package net.rim.codegen.nodes;

/**
 * The net change of the operand stack depth made by each opcode (indexed like Executable). The
 * calls (operand kinds 3 and 18) pop their argument count plus one instead, as the verifier
 * computes.
 */
public class StackEffects
{
    /**
     * There are ten entries per row, and each row comment gives its first opcode. The table has
     * 145 entries, for opcodes 0 to 144. Entries are bytes, so an effect must lie in -128..127.
     */
    private static final byte[] effects = {
        -1, -1,  0, -1, -1,  0,  0,  0,  0,  0,   //   0 add .. call_constructor_wide
         0, -1, -1, -1, -1, -1, -1, -1, -1,  0,   //  10 unused, cmp*, dec
         1,  1,  0, -1, -1,  1,  1,  1,  2,  0,   //  20 delete*, div, dup*, forinstart
         0,  0,  0, -1,  0,  0,  1,  1,  1,  1,   //  30 forintest .. getglobal
         1,  2,  2,  2,  2,  2,  1,  1, -1, -1,   //  40 getglobal_wide .. iffalse
        -1, -1, -2, -2, -2, -2, -2, -2, -2, -2,   //  50 iftrue .. ifgt_r
        -2, -2, -2, -2, -2, -2, -2, -2, -2, -2,   //  60 ifgt_r_wide .. ifne
        -2, -2, -2, -2, -2, -2, -1,  0,  0,  0,   //  70 ifne_wide .. incname, inclocal
         0,  0,  0, -1,  0,  0,  0, -1, -1, -1,   //  80 inclocal_wide .. mul
         0,  1, -1,  0,  0,  1,  1,  1,  1,  1,   //  90 neg .. pushbyte
         1,  1,  1,  1,  1,  1,  1,  1,  0,  1,   // 100 pushzero .. pushtrue
         0,  1, -1, -3, -2, -2,  0, -1, -1, -1,   // 110 pushtry .. putlocal_wide
        -1, -1, -1, -1,  0, -1,  0, -1,  0,  0,   // 120 putglobal .. setproto
        -1,  0,  0,  0,  0, -1,  1,  0, -1,  0,   // 130 sub .. linenum
         0,  0, -1,  0,  0                        // 140 getmethod .. call_java_constructor_wide
    };

    public static int forOpcode(int op)
    {
        // Only the low byte indexes the table. A low byte above 144 throws
        // ArrayIndexOutOfBoundsException.
        return effects[op & 0xFF];
    }
}
