package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugMethod is a method of a class. After the field data (name, return type, u32 offset = code
 * offset of the method's entry in its module, u32 attributes): parameters (u32 n + DebugVariable),
 * the address range of its code, the line table (u32 n + LineNumber, sorted by offset), the locals
 * (u32 n + DebugVariable).
 */
public class DebugMethod extends DebugField
{
	private DebugVariable[] parameters = new DebugVariable[0];
	private AddressRange scope;
	private LineNumber[] lines = new LineNumber[0];
	private DebugVariable[] locals = new DebugVariable[0];
	public DebugMethod()
	{
	}

	public DebugMethod(String name, int attributes, Type returnType, DebugVariable[] parameters,
			AddressRange scope, LineNumber[] lines, DebugVariable[] locals)
	{
		// The code offset comes from the start of the range, so scope must not be null here.
		super(name, returnType, attributes, scope.getStart());
		this.parameters = parameters;
		this.scope = scope;
		this.lines = lines;
		this.locals = locals;
	}

	/** A method known only from the VM (no .debug): name, return type, code offset and range. */
	public DebugMethod(String name, Type returnType, int attributes, int ip, AddressRange scope)
	{
		super(name, returnType, attributes, ip);
		// Parameters, lines and locals stay the empty arrays from their initializers.
		this.scope = scope;
	}

	DebugMethod(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		// After the field data come parameters, range, lines and locals; write must keep this
		// order.
		parameters = new DebugVariable[readCount(in)];
		for (int i = 0; i < parameters.length; i++)
			parameters[i] = new DebugVariable(in, module);
		scope = new AddressRange(in, module);
		lines = new LineNumber[readCount(in)];
		for (int i = 0; i < lines.length; i++)
			lines[i] = new LineNumber(in, module);
		locals = new DebugVariable[readCount(in)];
		for (int i = 0; i < locals.length; i++)
			locals[i] = new DebugVariable(in, module);
	}

	static int readCount(DataInputStream in) throws IOException
	{
		int n = in.readInt();
		// A u32 of 2^31 or more reads as negative and is refused here, before any array is
		// allocated.
		if (n < 0) throw new IOException("invalid count: " + n);
		return n;
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(parameters.length, "parameters");
		for (int i = 0; i < parameters.length; i++)
			parameters[i].write(out);
		// Needs scope set; a method from the default constructor has none until it is read.
		scope.write(out);
		out.writeInt(lines.length, "lines");
		for (int i = 0; i < lines.length; i++)
			lines[i].write(out);
		out.writeInt(locals.length, "locals");
		for (int i = 0; i < locals.length; i++)
			locals[i].write(out);
	}

	public Type getReturnType()
	{
		return getType();
	}

	public int getParameterCount()
	{
		return parameters.length;
	}

	public DebugVariable getParameterField(int i)
	{
		return parameters[i];
	}

	public Type getParameterType(int i)
	{
		return parameters[i].getType();
	}

	public AddressRange getScope()
	{
		return scope;
	}

	public AddressRange getAddressRange()
	{
		return scope;
	}

	public int getLineCount()
	{
		return lines.length;
	}

	public int getLineEntryCount()
	{
		return lines.length;
	}

	public LineNumber getLine(int i)
	{
		return lines[i];
	}

	public LineNumber getLineEntry(int i)
	{
		return lines[i];
	}

	public Object[] getLines()
	{
		// Returns the stored array itself, not a copy.
		return lines;
	}

	public int getLocalCount()
	{
		return locals.length;
	}

	public DebugVariable getLocal(int i)
	{
		return locals[i];
	}


	public DebugClass getDeclaringClass()
	{
		return getOwner();
	}

	public int getNumLines()
	{
		return lines.length;
	}

	public int getNumLocals()
	{
		return locals.length;
	}

	public int getNumParameters()
	{
		return parameters.length;
	}

	public Type getParameter(int i)
	{
		return parameters[i].getType();
	}

	/** The name with the parameter types, e.g. "run(int, demo.Hello)". */
	public String getDisplayName()
	{
		StringBuffer sb = new StringBuffer(getName()).append('(');
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0) sb.append(", ");
			Type t = parameters[i].getType();
			// Class types print with their package; others go through String.valueOf, so a null
			// type prints "null".
			sb.append(t instanceof DebugClass ? ((DebugClass) t).getClassName() : String.valueOf(t));
		}
		return sb.append(')').toString();
	}

	public Type getArgumentType(int i)
	{
		return getParameterType(i);
	}

	/** The method as the VM's invoke request names it: getIndex() is its entry offset. */
	public DebugMethod getReference()
	{
		return this;
	}
}
