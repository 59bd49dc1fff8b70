package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugMethod is a method of a class: name, u32 attributes, return type, parameters
 * (u32 n + DebugVariable), the address range of its code, the line table (u32 n + LineNumber,
 * sorted by offset), the locals (u32 n + DebugVariable).
 */
public class DebugMethod extends NamedElement
{
	private int attributes;
	private Type returnType;
	private DebugVariable[] parameters = new DebugVariable[0];
	private AddressRange scope;
	private LineNumber[] lines = new LineNumber[0];
	private DebugVariable[] locals = new DebugVariable[0];
	private DebugClass owner;

	public DebugMethod()
	{
	}

	public DebugMethod(String name, int attributes, Type returnType, DebugVariable[] parameters,
			AddressRange scope, LineNumber[] lines, DebugVariable[] locals)
	{
		super(name);
		this.attributes = attributes;
		this.returnType = returnType;
		this.parameters = parameters;
		this.scope = scope;
		this.lines = lines;
		this.locals = locals;
	}

	DebugMethod(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		attributes = in.readInt();
		returnType = Type.readType(in, module);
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
		if (n < 0) throw new IOException("invalid count: " + n);
		return n;
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(attributes, "attributes");
		Type.writeType(out, returnType);
		out.writeInt(parameters.length, "parameters");
		for (int i = 0; i < parameters.length; i++)
			parameters[i].write(out);
		scope.write(out);
		out.writeInt(lines.length, "lines");
		for (int i = 0; i < lines.length; i++)
			lines[i].write(out);
		out.writeInt(locals.length, "locals");
		for (int i = 0; i < locals.length; i++)
			locals[i].write(out);
	}

	public int getAttributes()
	{
		return attributes;
	}

	public int getModifiers()
	{
		return attributes;
	}

	public Type getReturnType()
	{
		return returnType;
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

	public DebugClass getOwner()
	{
		return owner;
	}

	public DebugClass getClassType()
	{
		return owner;
	}

	void setOwner(DebugClass owner)
	{
		this.owner = owner;
	}

	public String getFullName()
	{
		return owner == null ? getName() : owner.getClassName() + '.' + getName();
	}
}
