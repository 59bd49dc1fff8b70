package net.rim.interpreter;

class EvalErrorThrower
    extends ErrorThrower
{
    EvalErrorThrower()
    {
        // Uses the prototype object, while the factory below uses evalErrorPrototype.
        super("EvalError", ScriptGlobal.current().evalErrorPrototypeObject);
    }

    void throwError()
    {
        raise(ScriptGlobal.current().evalErrorTemplate);
    }
    
    static class EvalErrorFactory extends ErrorFactory {
        EvalErrorFactory() {
            super("EvalError", ScriptGlobal.current().evalErrorPrototype);
        }
    }
}
