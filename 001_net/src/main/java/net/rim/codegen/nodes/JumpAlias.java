/*
 * Ends a block by calling a finally block and then going on at a continuation label. encode writes
 * a JSR that carries the temp and the finally block's offset, followed by a wide jump to the
 * continuation unless the continuation is the next label. The two targets are indexed 0 (finally)
 * and 1 (continuation). redirectTargets moves them along forwarding labels, and shortenJump runs
 * after encode to mark the jump for a shorter form.
 */
package net.rim.codegen.nodes;

/**
 * A block that ends by calling a finally block (jsr, which keeps the return address in a temp)
 * and then goes on at the continuation label. When the finally block is empty the optimizer
 * replaces it by a plain jump to the continuation.
 */
class JumpAlias extends Instruction
{
    private JumpLabel finallyLabel;
    private JumpLabel continuation;
    private int temp;
    private boolean resolved;
    /**
     * Buffer index where the continuation jump begins. encode sets it and shortenJump reads it, so
     * encode must run first.
     */
    private int gotoOffset;

    JumpAlias(JumpLabel label, JumpLabel finallyLabel, int temp, JumpLabel continuation)
    {
        super(label);
        this.finallyLabel = finallyLabel;
        this.temp = temp;
        this.continuation = continuation;
    }

    JumpLabel getTargetLabel()
    {
        return finallyLabel;
    }

    Instruction getReplacement()
    {
        return new GotoJump(this, continuation);
    }

    int getTargetCount()
    {
        return 2;
    }

    JumpLabel getTarget(int index)
    {
        // Any index other than 0 means the continuation, matching the target count of 2.
        return index == 0 ? finallyLabel : continuation;
    }

    void setTarget(int index, JumpLabel target)
    {
        if (index == 0)
            finallyLabel = target;
        else
            continuation = target;
    }

    boolean redirectTargets()
    {
        boolean change = false;
        // A non-null getNext means the label forwards elsewhere. Both targets are checked, and the
        // method returns true if either moved.
        JumpLabel redirect = finallyLabel.getNext();
        if (redirect != null)
        {
            finallyLabel = redirect;
            change = true;
        }
        redirect = continuation.getNext();
        if (redirect != null)
        {
            continuation = redirect;
            change = true;
        }
        return change;
    }

    int encode(JumpLabel next, byte[] buffer, int index)
    {
        index = CodeAssembler.writeOpShort(Executable.JSR, temp, buffer, index);
        index = CodeAssembler.writeShort(finallyLabel.getBlock().getOffset(), buffer, index);
        // Control falls through to the next label after the JSR, so no jump is written. Setting
        // resolved makes later shortenJump calls return false.
        if (continuation == next)
        {
            resolved = true;
            return index;
        }
        gotoOffset = index;
        return CodeAssembler.writeJump(Executable.JMP_WIDE, resolved, continuation, buffer, index);
    }

    boolean shortenJump()
    {
        // Once resolved is set, it is passed to writeJump on the next encode pass.
        if (resolved || !fitsShortJump(gotoOffset, continuation))
            return false;
        resolved = true;
        return true;
    }

    void dump(FunctionNode function, CompilerEnvironment context, int indent)
    {
        super.dump(function, context, indent);
        context.print("JSR ");
        finallyLabel.emitName(context);
        context.print(", then ");
        continuation.emitName(context);
        context.println("", indent);
    }
}
