package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugVariable is a local variable or parameter of a method: name, type, u32 slot, then the
 * address range in which it is live.
 */
public class DebugVariable extends TypedNamed
{
	private int slot;
	private AddressRange scope;

	public DebugVariable()
	{
	}

	public DebugVariable(String name, Type type, int slot, AddressRange scope)
	{
		super(name, type);
		this.slot = slot;
		this.scope = scope;
	}

	DebugVariable(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		// Slot and then range follow the name and type; write keeps the same order.
		super.read(in, module);
		slot = in.readInt();
		scope = new AddressRange(in, module);
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(slot, "slot");
		// scope must be set before writing; the default constructor leaves it null.
		scope.write(out);
	}

	public int getSlot()
	{
		return slot;
	}

	public int getIndex()
	{
		return slot;
	}

	public AddressRange getScope()
	{
		return scope;
	}

	public AddressRange getRange()
	{
		return scope;
	}

	public Type getSignature()
	{
		return getType();
	}

	public int getLocalNum()
	{
		return slot;
	}
}
