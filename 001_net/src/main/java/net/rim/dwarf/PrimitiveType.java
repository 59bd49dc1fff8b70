package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * PrimitiveType is a built-in type (boolean, int, ...); its id is the VM's type code.
 */
public class PrimitiveType extends Type
{
	public PrimitiveType()
	{
	}

	public PrimitiveType(String name, int id, int size)
	{
		super(name, id, size);
	}

	PrimitiveType(DataInputStream in, Module module, int id) throws IOException
	{
		// Only the base Type data is read; a primitive adds nothing after it.
		super(in, module, id);
	}

	int getKind()
	{
		return KIND_PRIMITIVE;
	}
}
