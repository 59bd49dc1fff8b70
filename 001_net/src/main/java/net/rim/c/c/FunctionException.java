package net.rim.c.c;

// Exception carrying a function object
class FunctionException extends Exception {
    /**
     * The function is set only in the constructor and is never reassigned.
     */
    private bm function;
    FunctionException(final bm function) {
        this.function = function;
    }
    
    bm getFunction() {
        return function;
    }
}
