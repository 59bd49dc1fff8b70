package net.rim.codegen.nodes;

abstract class ExprNode implements Executable
{
    // Emit executable code that leaves the result of the expression.
    abstract void emit(FunctionNode generator) throws ParserException;

    // Emit executable code, but discard result
    void emitDiscard(FunctionNode generator) throws ParserException
    {
        // By default the value is produced and then dropped with opcode 92. Subclasses override
        // this to skip producing it.
        emit(generator);
        generator.emitByte(92);
    }

    // Emit executable code, and mark result as a value (instead of a reference).
    /** Emits the expression for its effect only, leaving nothing on the stack. */
    void prepare(FunctionNode generator) throws ParserException
    {
        emitDiscard(generator);
    }

    void emitValue(FunctionNode generator) throws ParserException
    {
        emit(generator);
        generator.markValue();
    }

    // Emit the expression, convert the result, and jump to one of the
    // two labels depending on it.
    void emitBranch(FunctionNode generator, JumpLabel jump, JumpLabel nextLabel) throws ParserException
    {
        // The result is converted before the jump. BinaryExpression overrides this and jumps on
        // its result directly.
        emit(generator);
        // Convert boolean results
        generator.emitByte(-123);
        // Generate conditional jump
        generator.emitConditionalJump(jump, nextLabel);
    }

    // Keep the result as a value in a condition context, otherwise discard it.
    void emitCondition(FunctionNode generator) throws ParserException
    {
        // In a condition context the result must stay on as a value. Otherwise it is dropped.
        if (generator.isConditionContext())
        {
            emitValue(generator);
        }
        else
        {
            emitDiscard(generator);
        }
    }
}
