package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *
 * DerivedType is an element that represents a type that is derived
 * from another type.
 */
public class DerivedType extends Type
{
	// members
	private Type baseType;
	private int nesting;

	/**
	 * Create a DerivedType instance.
	 */
	public DerivedType()
	{
	}

	/**
	 * Create a DerivedType instance.
	 * @param name String
	 * @param id int
	 * @param size int
	 * @param base Type
	 * @param nesting int
	 */
	public DerivedType(String name, int id, int size, Type base, int nesting)
	{
		super(name, id, size);
		baseType = base;
		this.nesting = nesting;
	}

	/**
	 * Read the element.
	 * @param in DataInputStream
	 * @param module Module
	 * @param id int
	 * @exception IOException
	 */
	DerivedType(DataInputStream in, Module module, int id) throws IOException
	{
		// The superclass constructor reads the data, so field initializers declared here would
		// overwrite the values just read.
		super(in, module, id);
	}

	/**
	 * Read the element data.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	void readData(DataInputStream in, Module module) throws IOException
	{
		super.readData(in, module);
		// Order must match writeData: superclass data, then base type, then nesting as a four-byte
		// big-endian int.
		baseType = Type.readType(in, module);
		nesting = in.readInt();
	}

	/**
	 * Write the element data.
	 * @param out Printer
	 * @exception IOException
	 */
	void writeData(Printer out) throws IOException
	{
		super.writeData(out);
		// A DerivedType built with the no-argument constructor has no base type, so this throws.
		baseType.write(out);
		out.writeInt(nesting, "nesting");
	}

	/**
	 * Get the base type.
	 * @return Type
	 */
	public Type getBaseType()
	{
		return baseType;
	}

	/**
	 * Set the base type
	 * @param baseType Type
	 */
	public void setBaseType(Type baseType)
	{
		this.baseType = baseType;
	}

	/**
	 * Get the nesting of the derived type.
	 * @return int
	 */
	public int getNesting()
	{
		return nesting;
	}

	/**
	 * Set the nesting of the derived type.
	 * @param nesting int
	 */
	public void setNesting(int nesting)
	{
		this.nesting = nesting;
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
		out.print(baseType.getName());
		out.print(" nesting=");
		// Unlike the other dump methods this one ends the line.
		out.println(Integer.toString(nesting));
	}

	int getKind()
	{
		return KIND_DERIVED;
	}

	public int getDimensions()
	{
		return getNesting();
	}

	public Type getElementSignature()
	{
		return getBaseType();
	}

	/** VMConst T_ARRAY: the VM's tag for an array reference. */
	public int getTypeCode()
	{
		return 8;
	}

	/** For an array type read from the VM for one object: its element count (the size). */
	public int getLength()
	{
		return getSize();
	}
}
