package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *
 * TypedNamed is a base class for elements that are represented by
 * a name and a type reference.
 */
public class TypedNamed extends NamedElement
{
	// members
	private Type type;

	/**
	 * Create a TypedNamed instance.
	 */
	public TypedNamed()
	{
	}

	/**
	 * Create a TypedNamed instance.
	 * @param name String
	 * @param type Type
	 */
	public TypedNamed(String name, Type type)
	{
		super(name);
		this.type = type;
	}

	/**
	 * Read the element.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	TypedNamed(DataInputStream in, Module module) throws IOException
	{
		// Reading happens through the overridable read, so a subclass override runs before that
		// subclass's own field initializers.
		read(in, module);
	}

	/**
	 * Read the element data.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		// The type is read after the superclass fields, so the stream must hold the name first;
		// write mirrors this order.
		type = Type.readType(in, module);
	}

	/**
	 * Write the element data.
	 * @param out Printer
	 * @exception IOException
	 */
	void write(Printer out) throws IOException
	{
		super.write(out);
		// Throws if getType returns null, as when no type was set or supplied.
		getType().write(out);
	}

	/**
	 * Get the type of the name.  The derived classes can either provide
	 * implementation for these methods or it can be supplied by passing
	 * an argument to the constructor.
	 * @return Type
	 */
	public Type getType()
	{
		return type;
	}

	/**
	 * Set the type of the name.  The derived classes can either provide
	 * implementation for these methods or it can be set by calling super.
	 * @param type Type
	 */
	public void setType(Type type)
	{
		this.type = type;
	}

	/**
	 * Dump the element data to an output stream.
	 * @param out PrintStream
	 * @param inclusive boolean
	 */
	public void dump(PrintStream out, boolean inclusive)
	{
		super.dump(out, inclusive);
		out.print(" type=");
		// A null getType() here fails the dump after the name has already been printed.
		out.print(getType().getName());
	}
}
