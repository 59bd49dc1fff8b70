/*
 * Emits code for a compound assignment whose target kind comes from pushReference: kind 0 casts
 * left to IntLiteralNode, kind 1 to FieldRef, and kind 2 uses no target data. emit, emitValue and
 * emitDiscard share this three-way layout. emitValue differs from emit only by emitDupValue in
 * place of one fixed byte and a final markValue. emitDiscard's case 0 replaces the whole sequence
 * with one opcode.
 */
package net.rim.codegen.nodes;

class CompoundAssign extends ReferenceNode
{
    /**
     * Operator byte written between the read and the store in most paths; in emitDiscard's case 0
     * it only chooses the sign of the step.
     */
    private int op;

    CompoundAssign(int op, ExprNode ref)
    {
        // Only the target is passed up; the base's right slot is left null.
        super(ref, null);
        this.op = op;
    }

    void emit(FunctionNode generator) throws ParserException
    {
        // The returned kind selects the sequence below, and each case's cast of left relies on
        // that kind matching the node's class.
        int type = pushReference(generator);
        switch (type)
        {
            // An unknown kind adds no further code here.
            default:
                break;

            case 0:
                // Variable reference as the target
                generator.emitOpArg(36, ((IntLiteralNode)left).getValueIndex(generator));
                generator.emitByte(-122);
                generator.emitByte(25);
                generator.emitByte(op);
                generator.emitOpArg(117, ((IntLiteralNode)left).getValue());
                break;

            case 1:
                // Member access
                generator.emitByte(25);
                // The same name index is used for the read and the later store, so both refer to
                // one name.
                generator.emitOpArg(34, ((FieldRef)left).getNameIndex());
                generator.emitByte(-122);
                generator.emitByte(26);
                generator.emitByte(op);
                generator.emitOpArg(114, ((FieldRef)left).getNameIndex());
                break;

            case 2:
                // Indirection
                generator.emitByte(28);
                generator.emitByte(33);
                generator.emitByte(-122);
                generator.emitByte(27);
                generator.emitByte(op);
                generator.emitByte(113);
                break;
        }
    }

    /** As a statement (a for loop's update, say) the old value is not needed. */
    void prepare(FunctionNode generator) throws ParserException
    {
        emitDiscard(generator);
    }

    void emitDiscard(FunctionNode generator) throws ParserException
    {
        int type = pushReference(generator);
        switch (type)
        {
            default:
                break;

            case 0:
                // Variable reference as the target; the sign of the step
                // is packed into the top byte of the argument
                generator.emitOpArg(78, (((op == 77) ? 1 : -1) << 24)
                        | ((IntLiteralNode)left).getValueIndex(generator));
                break;

            case 1:
                // Member access
                generator.emitByte(25);
                generator.emitOpArg(34, ((FieldRef)left).getNameIndex());
                // Compared with emit, the two fixed bytes before op are absent in this path.
                generator.emitByte(op);
                generator.emitOpArg(114, ((FieldRef)left).getNameIndex());
                break;

            case 2:
                // Indirection
                generator.emitByte(28);
                generator.emitByte(33);
                generator.emitByte(op);
                generator.emitByte(113);
                break;
        }
    }

    // Emit compound assignment (i.e. <op>=), while retaining the value
    void emitValue(FunctionNode generator) throws ParserException
    {
        int type = pushReference(generator);
        switch (type)
        {
            default:
                break;

            case 0:
                // Variable reference as the target
                generator.emitOpArg(36, ((IntLiteralNode)left).getValueIndex(generator));
                generator.emitByte(-122);
                // emitDupValue takes the place of the fixed byte emit writes at this point; the
                // same swap is made in every case.
                generator.emitDupValue();
                generator.emitByte(op);
                generator.emitOpArg(117, ((IntLiteralNode)left).getValue());
                break;

            case 1:
                // Member access
                generator.emitByte(25);
                generator.emitOpArg(34, ((FieldRef)left).getNameIndex());
                generator.emitByte(-122);
                generator.emitDupValue();
                generator.emitByte(op);
                generator.emitOpArg(114, ((FieldRef)left).getNameIndex());
                break;

            case 2:
                // Indirection
                generator.emitByte(28);
                generator.emitByte(33);
                generator.emitByte(-122);
                generator.emitDupValue();
                generator.emitByte(op);
                generator.emitByte(113);
                break;
        }
        // Runs after the switch for every kind, unknown ones included.
        generator.markValue();
    }
}
