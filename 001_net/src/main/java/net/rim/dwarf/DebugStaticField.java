package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugStaticField is a static field; a constant static also carries its value. After the field
 * data: u8 kind (0 no value, 1 number as u32 high + u32 low, 2 string).
 */
public class DebugStaticField extends DebugField
{
	private Object value;

	public DebugStaticField()
	{
	}

	public DebugStaticField(String name, Type type, int offset, int attributes, Object value)
	{
		super(name, type, offset, attributes);
		this.value = value;
	}

	DebugStaticField(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		int kind = in.readUnsignedByte();
		if (kind == 1) {
			long high = in.readInt();
			value = new Long((high << 32) | (in.readInt() & 0xFFFFFFFFL));
		} else if (kind == 2) {
			value = Element.readString(in);
		}
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		if (value instanceof Number) {
			long l = ((Number) value).longValue();
			out.writeByte(1, "kind");
			out.writeInt((int) (l >> 32), "high");
			out.writeInt((int) l, "low");
		} else if (value != null) {
			out.writeByte(2, "kind");
			Element.writeString(out, value.toString(), "value");
		} else {
			out.writeByte(0, "kind");
		}
	}

	public boolean isConstant()
	{
		return value != null;
	}

	public Object getValue()
	{
		return value;
	}

	public long getLongValue()
	{
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public int getIntValue()
	{
		return (int) getLongValue();
	}

	public String getStringValue()
	{
		return value instanceof String ? (String) value : null;
	}
}
