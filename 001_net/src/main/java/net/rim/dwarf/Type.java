package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Type is the root of the types of a .debug file: primitive types, derived (array) types and
 * classes. A type is written in full the first time it is named and by reference after that:
 * u8 kind (0 none, 1 reference, 2 primitive, 3 derived, 4 class), u32 id, then for a full
 * definition the type's data (name, u32 size, then the subclass data).
 */
public class Type extends NamedElement
{
	/**
	 * Kind byte values; readType and write must agree on them.
	 */
	static final int KIND_NONE = 0;
	static final int KIND_REFERENCE = 1;
	static final int KIND_PRIMITIVE = 2;
	static final int KIND_DERIVED = 3;
	static final int KIND_CLASS = 4;

	// members
	protected int id;
	protected int size;

	public Type()
	{
	}

	public Type(String name, int id, int size)
	{
		super(name);
		this.id = id;
		this.size = size;
	}

	/**
	 * Read a type definition whose kind and id have been read; the type is registered with the
	 * module before its data is read, so the data may name the type itself.
	 */
	Type(DataInputStream in, Module module, int id) throws IOException
	{
		this.id = id;
		// Must come before readData: a KIND_REFERENCE to this id inside the data is looked up in
		// the module, and would fail with "undefined type id" if the type were not yet registered.
		module.addType(this);
		readData(in, module);
	}

	void readData(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
		// Size follows the name; writeData writes them in the same order.
		size = in.readInt();
	}

	void writeData(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(size, "size");
	}

	int getKind()
	{
		return KIND_NONE;
	}

	/**
	 * Read a type reference or definition.
	 */
	static Type readType(DataInputStream in, Module module) throws IOException
	{
		int kind = in.readUnsignedByte();
		// KIND_NONE carries no id, so nothing more is read and the type is null.
		if (kind == KIND_NONE) return null;
		int id = in.readInt();
		switch (kind) {
		case KIND_REFERENCE:
			Type t = module.getTypeById(id);
			// A reference is only valid after the definition with that id has been read.
			if (t == null) throw new IOException("undefined type id: " + id);
			return t;
		case KIND_PRIMITIVE:
			return new PrimitiveType(in, module, id);
		case KIND_DERIVED:
			return new DerivedType(in, module, id);
		case KIND_CLASS:
			return new DebugClass(in, module, id);
		}
		// Reached for kinds above KIND_CLASS.
		throw new IOException("invalid type kind: " + kind);
	}

	/**
	 * Write a reference to a type, or its definition the first time.
	 */
	static void writeType(Printer out, Type type) throws IOException
	{
		// A null type is written as KIND_NONE alone, with no id.
		if (type == null) {
			out.writeByte(KIND_NONE, "kind");
			return;
		}
		type.write(out);
	}

	void write(Printer out) throws IOException
	{
		// Later writes of the same type give only the kind and id, which readType resolves through
		// the module.
		if (!out.firstWrite(this)) {
			out.writeByte(KIND_REFERENCE, "kind");
			out.writeInt(id, "id");
			return;
		}
		out.writeByte(getKind(), "kind");
		out.writeInt(id, "id");
		writeData(out);
	}

	public int getId()
	{
		return id;
	}

	public int getTypeId()
	{
		return id;
	}

	/**
	 * The type code the VM uses (VMConst T_*): a primitive type's id; classes give 7, arrays 8.
	 */
	public int getTypeCode()
	{
		return id;
	}

	public int getTag()
	{
		return getTypeCode();
	}

	public int getSize()
	{
		return size;
	}

	public String getTypeName()
	{
		return getName();
	}

	public void dump(PrintStream out, boolean inclusive)
	{
		super.dump(out, inclusive);
		out.print(" id=");
		out.print(id);
		out.print(" size=");
		out.print(size);
	}

	public int getCode()
	{
		return getTypeCode();
	}

	public void setId(int id)
	{
		this.id = id;
	}
}
