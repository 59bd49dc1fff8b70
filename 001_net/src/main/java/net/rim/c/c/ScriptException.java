package net.rim.c.c;

/**
 * ScriptException, thrown when script exceptions occur
 */
public class ScriptException extends Exception
{

	/*
	 * storage for the exception value
	 */
	private long[] values = net.rim.c.a.c.if__2(1);
	/**
	 * Gives the one-slot value buffer back to the pool it was taken from.
	 */
	public void finalize()
	{
		net.rim.c.a.c.a(values);
	}

	/**
	 * construct from a long
	 */
	public ScriptException(final long value)
	{
		this.values[0] = value;
	}

	/**
	 * current stack trace
	 */
	private ad trace;

	/**
	 * Cause, for reraised exceptions
	 */
	private ScriptException cause;
	
	/**
	 * record the frame if none is set yet
	 */
	void a(final ad frame)
	{
		// Only the first frame recorded is kept, so reporting the error again does not move the
		// trace.
		if (trace == null)
		{
			trace = frame;
		}
	}

	/**
	 * get the value of this exception
	 */
	public long a()
	{
		return values[0];
	}
	
	/**
	 * is this exception is reraised
	 */
	public boolean if_()
	{
		return cause != null;
	}
	/**
	 * is there an exception object matching the given type?
	 */
	public boolean int_(final String clazz)
	{
		// Returns false when the value is not an object; otherwise it compares the class name.
		p obj = ah.do_(values[0]);
		if (obj == null)
		{
			return false;
		}
		return clazz.equals(obj.goto_());
	}



	/**
	 * reraise an exception
	 */
	static ScriptException a(final ScriptException th)
	{
		// make a copy of the object so that the trace can be reset
		ScriptException newth = new ScriptException(th.values[0]);
		newth.cause = th;
		return newth;
	}



	/**
	 * create a new bt object
	 */
	static ScriptException for_(final String message)
	{
		return new ScriptException(ah.a(new bt(message)));
	}

	/**
	 * create a new URI error object
	 */
	public static ScriptException byte_(final String message)
	{
		return new ScriptException(ah.a(new URIErrorObj(message)));
	}	

	/**
	 * au object
	 */
	public static ScriptException a(final String message)
	{
		return new ScriptException(ah.a(new au(
				message)));
	}



	/**
	 * au object with message token
	 */
	static ScriptException for__2(final String message,
			final String parm)
	{
		return a(net.rim.c.a.c.a(message,
				parm));
	}

	/**
	 * au object with two tokens
	 */
	static ScriptException do_(final String message,
			final String parm1, final String parm2)
	{
		return a(net.rim.c.a.c.if_(
				message, parm1, parm2));
	}

	/**
	 * c object
	 */
	static ScriptException if__2(final String message)
	{
		return new ScriptException(ah.a(new c(message)));
	}

	/**
	 * c object with message token
	 */
	static ScriptException a(final String message,
			final String parm)
	{
		return if__2(net.rim.c.a.c.a(
				message, parm));
	}

	/**
	 * c object with 2 tokens
	 */
	static ScriptException for__3(final String message,
			final String parm1, final String parm2)
	{
		return if__2(net.rim.c.a.c.if_(
				message, parm1, parm2));
	}

	/**
	 * t object for message 56 and a name
	 */
	public static ScriptException do__2(final String name)
	{
		return new ScriptException(ah.a(new t(net.rim.c.a.c.a(
				net.rim.c.a.d.a(56), name))));
	}

	/**
	 * t object with message token
	 */
	static ScriptException if__3(final String message,
			final String parm)
	{
		return new ScriptException(ah.a(new t(net.rim.c.a.c.a(message,
				parm))));
	}

	/**
	 * t object with two tokens
	 */
	static ScriptException if__4(final String message,
			final String parm1, final String parm2)
	{
		return new ScriptException(ah.a(new t(net.rim.c.a.c.if_(
				message, parm1, parm2))));
	}

	/**
	 * RangeError object for message 56 and a name
	 */
	public static ScriptException case_(final String name)
	{
		return new ScriptException(ah.a(new RangeErrorObj(
				net.rim.c.a.c.a(net.rim.c.a.d.a(56), name))));
	}

	/**
	 * RangeError with message token
	 */
	static ScriptException do__3(final String message,
			final String parm)
	{
		return new ScriptException(ah.a(new RangeErrorObj(net.rim.c.a.c.a(
				message, parm))));
	}

	/**
	 * RangeError object with 2 tokens
	 */
	static ScriptException a(final String message,
			final String parm1, final String parm2)
	{
		return new ScriptException(ah.a(new RangeErrorObj(
				net.rim.c.a.c.if_(message, parm1, parm2))));
	}

	/**
	 * RangeError object for message 48 and the given length
	 */
	static ScriptException new_(final String length)
	{
		return do__3(net.rim.c.a.d.a(48), length);
	}

	/**
	 * x object with message
	 */
	static ScriptException try_(final String message)
	{
		return new ScriptException(ah.a(new x(message)));
	}
	
	
	public String toString()
	{
		String str;
		// If the value cannot be turned into a string, message 57 is used in its place.
		try
		{
			str = af.k(values[0]);
		}
		catch (ScriptException t)
		{
			str = net.rim.c.a.d.a(57);
		}
		return str + "\n" + do__4();
	}

	/**
	 * left-pads the line number with spaces to 4 characters
	 */
	private static String formatLine(final int line)
	{
		String str = Integer.toString(line);
		// Example: line 7 becomes "   7"; numbers with 4 or more digits are left as they are.
		for (int i = str.length(); i < 4; i++)
		{
			str = " " + str;
		}
		return str;
	}
	
	/**
	 * returns a stack trace
	 */
	public String do__4()
	{
		String str = "";
		// The cause's trace comes first, so the oldest raise is printed at the top.
		if (cause != null)
		{
			str = cause.do__4(); 
		}

		String msg = net.rim.c.a.d.a(45);
		ad frame = trace;
    	// Depth is capped so that a cyclic or very deep frame chain stops after 499 frames.
    	int maxDepth = 500;

		while (frame != null && --maxDepth > 0)
		{
			// locate information about this frame
			int line = 0;
			int closestOffset = -1;
			b code = frame.aA();
			int ip = frame.aD();

            for (int i = 0; i < code.g(); i++)
            {
                // line # delimited by ip
                int offset = code.long__2(i);
                // Uses the nearest line offset strictly before ip; a frame with no such offset is
                // not printed.
                if (offset < ip && offset > closestOffset)
                {
                    closestOffset = offset;
                    line = code.for__3(i);
                }
            }

            if (closestOffset != -1)
            {
                str += net.rim.c.a.c.if_(msg, formatLine(line), net.rim.c.b.ag.a(code,
                        closestOffset))+  "\n";
            }
			// The first frame uses message 45 and every later frame uses message 37.
			msg = net.rim.c.a.d.a(37);
			frame = frame.aE();
        }

        return str;
    }
}
