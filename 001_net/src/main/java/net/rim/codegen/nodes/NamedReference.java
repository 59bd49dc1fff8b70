/*
 * Reads a slot numbered by the owning generator's local count and, when built with mustExpose,
 * also stores it under a fresh name.
 */
package net.rim.codegen.nodes;

class NamedReference extends ExprNode
{
    /**
     * The generator given at construction supplies the slot number; the generator passed to each
     * emit receives the code.
     */
    private FunctionNode generator;

    private String exposedName;

    NamedReference(FunctionNode generator, boolean mustExpose)
    {
        this.generator = generator;
        if (mustExpose)
        {
            // Without mustExpose the name stays null, and the store paths below are skipped.
            this.exposedName = generator.newName();
        }
    }

    void emit(FunctionNode generator) throws ParserException
    {
        generator.emitOpArg(91, this.generator.getLocalCount());
        if (this.exposedName != null)
        {
            // Also store a copy under the exposed name
            generator.emitPrepareStore();
            generator.emitByte(25);
            generator.emitOpArg(117, generator.addName(exposedName));
        }
    }

    void emitDiscard(FunctionNode generator)
    {
        // With no exposed name nothing is emitted at all.
        if (this.exposedName == null)
            return;
        generator.emitPrepareStore();
        generator.emitOpArg(91, this.generator.getLocalCount());
        generator.emitOpArg(117, generator.addName(exposedName));
    }

    /**
     * Read at each call, so the slot follows the generator's current local count.
     */
    int getSlot()
    {
        return generator.getLocalCount();
    }

}
