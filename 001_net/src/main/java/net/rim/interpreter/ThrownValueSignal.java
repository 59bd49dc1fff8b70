package net.rim.interpreter;

/**
 * Raised by a property read of a function's length when the answer depends on the running call
 * (version 120): the interpreter answers with the argument count of that function's active frame.
 */
public class ThrownValueSignal extends Exception
{
    /**
     * The function whose length was read.
     */
    private FunctionObject function;

    ThrownValueSignal(FunctionObject function)
    {
        this.function = function;
    }

    FunctionObject getFunction()
    {
        return function;
    }
}
