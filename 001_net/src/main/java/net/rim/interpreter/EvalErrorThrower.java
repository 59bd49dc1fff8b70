/*
 * Builds the EvalError prototype on top of the Error prototype; linkConstructor attaches the
 * global EvalError constructor, and the nested factory constructs against the EvalError prototype.
 */
package net.rim.interpreter;

class EvalErrorThrower
    extends ErrorPrototype
{
    EvalErrorThrower()
    {
        super("EvalError", ScriptGlobal.current().errorPrototype);
    }

    void linkConstructor()
    {
        setConstructor(ScriptGlobal.current().evalErrorConstructor);
    }
    
    static class EvalErrorFactory extends ErrorPrototype.ErrorConstructor {
        EvalErrorFactory() {
            super("EvalError", ScriptGlobal.current().evalErrorPrototype);
        }
    }
}
