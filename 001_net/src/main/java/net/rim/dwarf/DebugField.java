package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugField is a field of a class: name, type, u32 offset (the field's index in the object, or
 * the static's index in the module), u32 attributes (the class file access flags).
 */
public class DebugField extends TypedNamed
{
	protected int offset;
	protected int attributes;
	protected DebugClass owner;

	public DebugField()
	{
	}

	public DebugField(String name, Type type, int attributes, int offset)
	{
		super(name, type);
		this.offset = offset;
		this.attributes = attributes;
	}

	DebugField(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		// Offset and attributes follow the superclass data; write keeps the same order.
		offset = in.readInt();
		attributes = in.readInt();
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(offset, "offset");
		out.writeInt(attributes, "attributes");
	}

	public int getOffset()
	{
		return offset;
	}

	public int getIndex()
	{
		return offset;
	}

	public int getAttributes()
	{
		return attributes;
	}

	public int getModifiers()
	{
		return attributes;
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
		// Set by the class that reads or adds the field; null for a field never attached to one.
		this.owner = owner;
	}

	/**
	 * The name the VM asks for when it resolves a private member (PutReflectName).
	 */
	public String getRef()
	{
		return getName();
	}

	public String getFullName()
	{
		// Without an owner this is the bare name; otherwise it is, for example,
		// "demo.Hello.count".
		return owner == null ? getName() : owner.getClassName() + '.' + getName();
	}

	/** The field's type; the expression evaluator resolves it with DebugAPI.resolveType. */
	public Type getSignature()
	{
		return getType();
	}

	/** The declaring class; DebugAPI.findClass makes it canonical. */
	public DebugClass getClassId()
	{
		return owner;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public void setClassType(DebugClass owner)
	{
		// Same as setOwner but public; it does not add the field to the class's arrays.
		this.owner = owner;
	}
}
