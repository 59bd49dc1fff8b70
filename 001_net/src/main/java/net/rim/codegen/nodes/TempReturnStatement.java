package net.rim.codegen.nodes;

/**
 * A return that takes its value from a temporary slot. FlowOptimizer replaces jumps to an empty
 * block of this kind with a copy of it.
 */
class TempReturnStatement extends Instruction
{
    private int temp;

    /**
     * Constructs an instruction node.
     * 
     * @param label
     *            the jump label this node is associated with
     * @param temp
     *            is the temp ID we use to store the return value temporarily
     */
    TempReturnStatement(JumpLabel label, int temp)
    {
        super(label);
        this.temp = temp;
    }

    int getTargetCount()
    {
        return 0;
    }

    JumpLabel getTarget(int idx)
    {
        return null;
    }

    void setTarget(int idx, JumpLabel label)
    {
    }

    boolean redirectTargets()
    {
        return false;
    }

    /**
     * Three bytes: opcode 124, then temp written as a short.
     */
    int encode(JumpLabel nextLabel, byte[] code, int pos)
    {
        pos = CodeAssembler.writeByte(124, code, pos);
        pos = CodeAssembler.writeShort(this.temp, code, pos);
        return pos;
    }

    void dump(FunctionNode generator, CompilerEnvironment ctx, int indent)
    {
        super.dump(generator, ctx, indent);

        ctx.dumpText("ret: ");
        ctx.dumpInt(this.temp);
        ctx.dumpLine("", indent);
    }
}
