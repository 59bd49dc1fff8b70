/*
 * Instruction node that ends its block with a single throw byte. With zero targets it has no
 * outgoing edges. Reachability marking therefore stops here, and jump redirection has nothing to
 * change.
 */
package net.rim.codegen.nodes;

class ThrowStatement extends Instruction
{
    /**
     * Constructs an instruction node.
     * 
     * @param label
     *            the jump label this node is associated with
     */
    ThrowStatement(JumpLabel label)
    {
        super(label);
    }

    int getTargetCount()
    {
        return 0;
    }

    JumpLabel getTarget(int idx)
    {
        return null;
    }

    /**
     * No targets exist, so there is nothing to set.
     */
    void setTarget(int idx, JumpLabel label)
    {
    }

    boolean redirectTargets()
    {
        return false;
    }

    int encode(JumpLabel nextLabel, byte[] code, int pos)
    {
        // Ignores nextLabel and returns the position writeByte gives back.
        return CodeAssembler.writeByte(-121, code, pos);
    }

    void dump(FunctionNode generator, CompilerEnvironment ctx, int indent)
    {
        super.dump(generator, ctx, indent);
        ctx.dumpLine("THROWS", indent);
    }
}
