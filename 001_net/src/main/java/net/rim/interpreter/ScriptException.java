/*
 * Each factory method builds a script error object, wraps its value with ValueOps.fromObject and
 * puts it in a new exception. chain keeps the earlier exception as cause. buildStackTrace prints
 * the cause's trace first, then follows the saved frames through getCaller, mapping each saved
 * instruction pointer to a source line. toString joins the converted error message and that trace.
 */
package net.rim.interpreter;

import net.rim.codegen.nodes.TokenStream;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/** 
 * Exception thrown when an error occurs executing script code.
 * It carries the handle of the script language Error object and the
 * script frames saved when it was thrown.
 */
public class ScriptException extends Exception
{
    /**
     * A one-element array from RuntimeHelper.allocateArray, whose slot 0 holds the error value;
     * finalize hands it back to releaseArray.
     */
    private long[] handle;
    
    // The exception this one was chained from, if any.
    private ScriptException cause;
    
    /**
     * Head of the frame chain walked by buildStackTrace; it is null until addFrame is given a
     * non-null frame.
     */
    private ExecutionContext frames;
        
    public void finalize()
    {
        RuntimeHelper.releaseArray(handle);
    }

    public ScriptException(long handle)
    {
        // The error value is kept in slot 0 of a fresh array, not in a plain long field.
        this.handle = RuntimeHelper.allocateArray(1);
        this.handle[0] = handle;
    }

    /**
     * Add a frame to the saved script stack, but only if one has not
     * already been added
     */
    void addFrame(ExecutionContext f)
    {
        // Once set, later calls cannot replace the frame. A null argument leaves it unset, so a
        // later call may still set it.
        if(frames == null)
        {
            frames = f;
        }
    }

    /**
     * @return the handle of the script language <code>Error</code> object
     *         represented by this instance
     */
    public long getHandle()
    {
        return handle[0];
    }

    /**
     * @return true if this exception was chained from another one
     */
    public boolean hasCause()
    {
        return cause != null;
    }

    /**
     * Check if this Error is of the given class
     */
    public boolean isOfClass(String name)
    {
        ScriptObject o = ValueOps.asObject(handle[0]);

        // A value that asObject does not turn into an object never matches any name.
        if(o == null)
        {
            return false;
        }

        // Every error object has the class Error; its type tells the kinds apart.
        if(o instanceof NativeError)
        {
            return name.equals(((NativeError) o).errorType);
        }

        // Objects that are not NativeError are matched on their class name instead.
        return name.equals(o.getClassName());    
    }

    static ScriptException chain(ScriptException se)
    {
        // The new exception gets its own handle array holding the same error value, and no frames
        // of its own until addFrame is called.
        ScriptException ret = new ScriptException(se.handle[0]);

        ret.cause = se;

        return ret;
    }

    static ScriptException newMessageError(String msg)
    {
        // A message error is built as an EvalErrorException.
        return new ScriptException(
            ValueOps.fromObject(new EvalErrorException(msg)));
    }

    public static ScriptException newUriError(String msg)
    {
        return new ScriptException(
            ValueOps.fromObject(new URIErrorObject(msg)));
    }

    public static ScriptException newTypeError(String msg)
    {
        return new ScriptException(
            ValueOps.fromObject(new TypeErrorException(msg)));
    }

    static ScriptException newTypeErrorWithParm(String msg, String parm)
    {
        return newTypeError(RuntimeHelper.formatOne(msg, parm));
    }

    static ScriptException newTypeErrorWithParms(
        String msg, String parm1, String parm2)
    {
        return newTypeError(RuntimeHelper.formatTwo(msg, parm1, parm2));
    }

    static ScriptException newGenericError(String msg)
    {
        return new ScriptException(
            ValueOps.fromObject(new NativeError(msg)));
    }

    static ScriptException newGenericErrorWithParm(String msg, String parm)
    {
        return newGenericError(RuntimeHelper.formatOne(msg, parm));
    }

    static ScriptException newGenericErrorWithParms(
        String msg, String parm1, String parm2)
    {
        return newGenericError(RuntimeHelper.formatTwo(msg, parm1, parm2));
    }

    public static ScriptException newJsReferenceError(String name)
    {
        // The message is lookup message 56 formatted with the given name, not a message chosen by
        // the caller.
        return new ScriptException(
            ValueOps.fromObject(
            new JsReferenceError(
            RuntimeHelper.formatOne(MessageLookup.lookupMessage(56), name))));
            
    }

    static ScriptException newJsReferenceErrorWithParm(String msg, String parm)
    {
        return new ScriptException(
            ValueOps.fromObject(
            new JsReferenceError(
            RuntimeHelper.formatOne(msg, parm))));
            
    }

    static ScriptException newJsReferenceErrorWithParms(
        String msg, String parm1, String parm2)
    {        
        return new ScriptException(
            ValueOps.fromObject(
            new JsReferenceError(
            RuntimeHelper.formatTwo(msg, parm1, parm2))));
            
    }

    public static ScriptException newRangeError(String name)
    {
        // Like newJsReferenceError, this formats lookup message 56 with the name, but builds a
        // RangeErrorObject.
        return new ScriptException(
            ValueOps.fromObject(
            new RangeErrorObject(
            RuntimeHelper.formatOne(MessageLookup.lookupMessage(56), name))));
    }

    static ScriptException newRangeErrorWithParm(String msg, String parm)
    {
        return new ScriptException(
            ValueOps.fromObject(
            new RangeErrorObject(
            RuntimeHelper.formatOne(msg, parm))));
            
    }

    static ScriptException newRangeErrorWithParms(
        String msg, String parm1, String parm2)
    {
        return new ScriptException(
            ValueOps.fromObject(
            new RangeErrorObject(
            RuntimeHelper.formatTwo(msg, parm1, parm2))));
            
    }

    static ScriptException newLengthError(String property)
    {
        // Range error from lookup message 48 with the property name as its parameter.
        return newRangeErrorWithParm(MessageLookup.lookupMessage(48), property);
    }

    static ScriptException newPlainError(String msg)
    {
        // Builds an InternalErrorObject from the message without formatting it.
        return new ScriptException(
            ValueOps.fromObject(
            new InternalErrorObject(msg)));
            
    }

    /*
     * The names callers use for the factories above.
     */

    public static ScriptException create(String msg)
    {
        // The methods from here down only forward to the factories above, choosing the error kind;
        // for example, withDetail and formatError both give a TypeError.
        return newGenericError(msg);
    }

    public static ScriptException create(String msg, String parm)
    {
        return newGenericErrorWithParm(msg, parm);
    }

    static ScriptException createFormatted(String msg, String parm1, String parm2)
    {
        return newGenericErrorWithParms(msg, parm1, parm2);
    }

    static ScriptException fromMessage(String msg)
    {
        return newMessageError(msg);
    }

    public static ScriptException typeError(String msg)
    {
        return newTypeError(msg);
    }

    static ScriptException typeError(String msg, String parm1, String parm2)
    {
        return newTypeErrorWithParms(msg, parm1, parm2);
    }

    static ScriptException withDetail(String msg, String parm)
    {
        return newTypeErrorWithParm(msg, parm);
    }

    static ScriptException formatError(String msg, String parm)
    {
        return newTypeErrorWithParm(msg, parm);
    }

    static ScriptException withMessage(String msg)
    {
        return newPlainError(msg);
    }

    static ScriptException withMessage(String msg, String parm)
    {
        return newPlainError(RuntimeHelper.formatOne(msg, parm));
    }

    public static ScriptException notDefined(String name)
    {
        return newJsReferenceError(name);
    }

    static ScriptException rangeError(String msg)
    {
        // Formats the message with a null parameter.
        return newRangeErrorWithParm(msg, null);
    }

    static ScriptException syntaxError(String msg)
    {
        // Only syntax errors are built here directly, as a SyntaxErrorException.
        return new ScriptException(ValueOps.fromObject(new SyntaxErrorException(msg)));
    }

    static ScriptException newError(String msg)
    {
        return newGenericError(msg);
    }

    static ScriptException accessError(String msg, String parm1, String parm2)
    {
        return newGenericErrorWithParms(msg, parm1, parm2);
    }

    static ScriptException invalidLength(String value)
    {
        return newLengthError(value);
    }

    /** 
     * Returns the script error message followed by the saved script
     * stack trace.
     */
    public String toString()
    {
        String ret;
        
        // Converting the error value can itself throw a script error; lookup message 57 is then
        // used instead of the message.
        try
        {
            ret = Conversions.toJavaString(handle[0]);
        }
        catch(ScriptException se)
        {
            ret = MessageLookup.lookupMessage(57);
        }

        return ret + "\n" + buildStackTrace();
    }
    
    /*
     * Convert an integer to a four character right justified string
     */
    private static String padLine(int lineno)
    {
        // Left-pads with spaces up to four characters: 7 becomes "   7", while 12345 is longer
        // already and stays unchanged.
        String ret = Integer.toString(lineno);

        for(int i = ret.length(); i < 4; i++)
        {
            ret = " " + ret;
        }

        return ret;
    }

    public String buildStackTrace()
    {
        String _nl;
        ExecutionContext curr = frames;
        String ret = "";
        int line;
        CompiledScript code;
        int instructionPointer, offset, lastFound;

        // The chained exception's trace comes first, and this exception's frames are appended
        // after it.
        if(cause != null)
        {
            ret = cause.buildStackTrace();
        }

        // The first frame uses format 45; after each frame the format is switched to 37, even when
        // that frame printed nothing.
        _nl = MessageLookup.lookupMessage(45);
        
		while(curr != null)
        {
            // For each frame, loop through the line offsets to find the
            // nearest line preceding the saved instruction pointer.

            line = 0;
            // -1 means no line offset yet lies before the instruction pointer.
            lastFound = -1;
            code = curr.getCode();
            instructionPointer = curr.getInstructionPointer();

            for(int i = 0; i < code.getLineCount(); i++)
            {
                offset = code.getLineOffset(i);

                // Keeps the largest offset strictly below the instruction pointer, in any order:
                // offsets 0, 10 and 25 with pointer 20 give the line at offset 10.
                if(offset < instructionPointer && offset > lastFound)
                {
                    line = code.getLineNumber(i);
                    lastFound = offset;
                }
            }
            
            // A frame whose pointer is 0, or whose code has no lines, finds no offset and adds
            // nothing to the trace.
            if(lastFound != -1)
            {
                // The source text for the line comes from TokenStream.describe at the offset that
                // was found.
                String linestr = TokenStream.describe(code, lastFound);

                ret +=
                    RuntimeHelper.formatTwo(_nl, 
                        padLine(line),
                        linestr) + "\n";
                        
            }

            _nl = MessageLookup.lookupMessage(37);
            // Moves to the calling frame; the walk ends when getCaller returns null.
            curr = curr.getCaller();
        }

        return ret;
    }
}
