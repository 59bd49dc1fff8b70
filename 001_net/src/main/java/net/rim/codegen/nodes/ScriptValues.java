package net.rim.codegen.nodes;

import java.util.Vector;

/**
 * The registry of jump labels of one compilation: each label gets its id here, and the code
 * writer finds a label again by its id. The listing writes label names through emit.
 */
abstract class ScriptValues
{
    private Vector labels = new Vector();

    void addLabel(JumpLabel label)
    {
        // The id is the label's index in the vector, so ids run 0, 1, 2 in the order of adding.
        // getLabel fails on an id that was never given.
        label.setLabelId(labels.size());
        labels.addElement(label);
    }

    JumpLabel getLabel(int labelId)
    {
        return (JumpLabel) labels.elementAt(labelId);
    }

    /** Writes an item to the listing. */
    abstract void emit(Object item);
}
