package net.rim.interpreter;

/**
 * Raised by a read of a function's arguments property: the interpreter answers with the
 * arguments object of that function's active frame.
 */
public class ErrorSignal extends Exception
{
    private FunctionObject function;

    ErrorSignal(FunctionObject function)
    {
        // This is the function whose active frame supplies the arguments object.
        this.function = function;
    }

    FunctionObject getFunction()
    {
        return function;
    }
}
