package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *
 * NamedElement is a base class for elements that are represented by
 * a name.
 */
public class NamedElement extends Element
{
	// members
	protected String name;

	/**
	 * Create a NamedElement instance.
	 */
	public NamedElement()
	{
	}

	/**
	 * Create a NamedElement instance.
	 * @param name String
	 */
	public NamedElement(String name)
	{
		this.name = name;
	}

	/**
	 * Read the element.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	NamedElement(DataInputStream in, Module module) throws IOException
	{
		// Reading goes through the overridable read, so subclasses extend the stream layout by
		// overriding it.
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
		// The name comes after the superclass data, so readers and writers must keep this order.
		name = Element.readString(in);
	}

	/**
	 * Write the element data.
	 * @param out Printer
	 * @exception IOException
	 */
	void write(Printer out) throws IOException
	{
		super.write(out);
		Element.writeString(out, name, "name");
	}

	/**
	 * Get the name.  The derived classes can either provide
	 * implementation for these methods or it can be supplied by passing
	 * an argument to the constructor.
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Set the name.  The derived classes can either provide
	 * implementation for these methods or it can be set by calling super.
	 * @param name String
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Dump the element data to an output stream.
	 * @param out PrintStream
	 * @param inclusive boolean
	 */
	public void dump(PrintStream out, boolean inclusive)
	{
		// The superclass dump is not called, so base fields are never printed here.
		out.print(" name=");
		out.print(name);
	}

	/**
	 * Override Object.toString.
	 * @return String
	 */
	public String toString()
	{
		// Returns null when no name was set, unlike the usual toString contract.
		return getName();
	}
}
