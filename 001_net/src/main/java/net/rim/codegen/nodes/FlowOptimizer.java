package net.rim.codegen.nodes;

import java.util.Vector;

/**
 * Optimizes a list of instruction nodes in an instruction generator by eliminating dead
 * code and such.
 */
class FlowOptimizer
{
    /**
     * Consulted only to decide whether markReachable runs.
     */
    private CompilerEnvironment ctx;

    /**
     * The function node this optimizer works for.
     */
    private FunctionNode generator;

    /**
     * The instructions to optimize.
     */
    private Vector nodes;

    /**
     * Constructs a flow optimizer.
     * 
     * @param ctx
     *            the compiler environment
     * @param generator
     *            the generator this optimizer works for
     */
    FlowOptimizer(CompilerEnvironment ctx, FunctionNode generator)
    {
        this.generator = generator;
        this.nodes = this.generator.getInstructions();
        this.ctx = ctx;
    }

    /**
     * Runs emitCode on every node, last to first.
     */
    private void markReachable()
    {
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            ((Instruction)nodes.elementAt(i)).emitCode(generator);
        }
    }

    /**
     * Finishes nodes.
     */
    private void finishNodes()
    {
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            ((Instruction)nodes.elementAt(i)).emitBefore(generator);
        }
    }

    /**
     * Replaces jumps whose target block is an empty return with that return.
     * 
     * @return <code>true</code> if the optimization code made progress
     */
    private boolean foldConstants()
    {
        // Replacements are made in place, so indexes stay valid during the backward walk.
        boolean change = false;

        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Object node = nodes.elementAt(i);
            if (node instanceof JumpAlias)
            {
                JumpAlias alias = (JumpAlias)node;
                // If the destination block is a return statement and nothing else,
                // it will be a pretty expensive jump. So we will replace it with
                // a return statement.
                Instruction targetBlock =
                        alias.getTargetLabel().getBlock();
                // Only jumps to a return block holding nothing else are replaced. Other return
                // blocks keep the jump.
                if (targetBlock instanceof TempReturnStatement && targetBlock.isEmpty())
                {
                    nodes.setElementAt(alias.getReplacement(), i);
                    change = true;
                }
            }
        }

        return change;
    }

    /**
     * Redirects jumps that go through blocks containing nothing but a jump.
     * 
     * @return <code>true</code> if the method makes any progress for the peephole
     *         optimization of the node lists
     */
    private boolean removeDeadEdges()
    {
        // All labels are repointed before any node redirects, so every node sees every repoint
        // made in this pass.
        boolean change = false;
        // Remove extra jumps; basically, if we do
        // JMP FOO
        // FOO:
        // JMP BAR
        // We really really want to do
        // JMP BAR

        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Object node = nodes.elementAt(i);
            if (node instanceof GotoJump)
            {
                GotoJump jump = (GotoJump)node;

                // If a block contains nothing but a jump, then
                // we can skip the middle man and instead use the target
                if (jump.isEmpty())
                {
                    jump.getLabel().setNext(jump.getTarget());
                }
            }
        }

        // Now apply the jump patches.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            if (((Instruction)nodes.elementAt(i)).redirectTargets())
            {
                change = true;
            }
        }

        return change;
    }

    /**
     * Marks recursively.
     * 
     * @param node
     *            the instruction node to mark
     * @param depth
     *            the depth of recursive call
     * @param toMark
     *            collects nodes left for later once the depth limit is reached
     */
    private void markRecursive(Instruction node, int depth, Vector toMark)
    {
        // The reachable flag stops revisits, so cycles in the jump graph terminate.
        if (node.isReachable())
        {
            return;
        }
        node.setReachable(true);

        for (int j = node.getTargetCount() - 1; j >= 0; j--)
        {
            JumpLabel label = node.getTarget(j);
            Instruction other = label.getBlock();
            // From depth 50 on, targets are queued instead of followed, which bounds the Java
            // stack depth.
            if (depth >= 50)
            {
                toMark.addElement(other);
            }
            else
            {
                markRecursive(other, depth + 1, toMark);
            }
        }
    }

    /**
     * Marks statements from a certain node onwards, and then mark all of those nodes so
     * further. Recursion depth is limited to 50 nested calls, although the number of
     * statements can be much higher than that.
     * 
     * @param node
     *            the node from which to start marking
     */
    private void markFrom(Instruction node)
    {
        Vector toMark = new Vector();
        markRecursive(node, 0, toMark);
        while (true)
        {
            int size = toMark.size();
            if (size == 0)
            {
                return;
            }
            // toMark is used as a stack. Each popped node starts again at depth 0.
            node = (Instruction)toMark.elementAt(--size);
            toMark.removeElementAt(size);
            markRecursive(node, 0, toMark);
        }
    }

    /**
     * remove nodes which aren't reachable by the marking algorithm.
     * 
     * @return always <code>false</code>
     */
    private boolean pruneUnmarked()
    {
        // An empty list has no entry node to mark from.
        if (nodes.size() == 0)
        {
            return false;
        }

        // Flags are cleared first because they persist from the previous pass. Stale flags would
        // make markRecursive stop early and keep dead nodes.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Instruction node = (Instruction)nodes.elementAt(i);
            node.setReachable(false);
        }

        // Start from initial node and mark
        markFrom((Instruction)nodes.elementAt(0));

        // Now remove elements which are unmarked.
        for (int i = nodes.size() - 1; i >= 0; i--)
        {
            Instruction node = (Instruction)nodes.elementAt(i);
            if (!node.isReachable())
            {
                // Walking backwards keeps the lower indexes still to be visited valid after a
                // removal.
                nodes.removeElement(node);
            }
        }
        // Because this always returns false, pruning alone never repeats the loop. Only folding or
        // redirection can.
        return false;
    }

    /**
     * Optimize the instruction node list.
     */
    void optimize()
    {

        // Apply these optimizations until we can't make any progress.
        boolean change;
        // Repeats until neither foldConstants nor removeDeadEdges reports a change.
        do
        {
            change = false;
            if (foldConstants())
            {
                change = true;
            }
            if (removeDeadEdges())
            {
                change = true;
            }
            if (pruneUnmarked())
            {
                change = true;
            }
        }
        while (change);

        // markReachable is skipped when ctx is disabled, but finishNodes always runs.
        if (!ctx.isDisabled())
        {
            markReachable();
        }

        // Finally, finish up
        finishNodes();
    }
}
