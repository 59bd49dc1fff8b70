package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugStaticField is a constant static field (static final with a value): after the field data,
 * u8 kind (1 number as u32 high + u32 low, 2 string). The class's other statics are DebugFields.
 */
public class DebugStaticField extends DebugField
{
	private Object value;

	public DebugStaticField()
	{
	}

	public DebugStaticField(String name, Type type, int attributes, int offset, Object value)
	{
		super(name, type, attributes, offset);
		this.value = value;
	}

	/**
	 * Read a static: the field data and its value kind; a static with no value is a DebugField.
	 */
	static DebugField readStatic(DataInputStream in, Module module) throws IOException
	{
		// The field data is read first, then one kind byte; both are consumed for every static.
		DebugField f = new DebugField(in, module);
		int kind = in.readUnsignedByte();
		Object value;
		if (kind == 1) {
			long high = in.readInt();
			// The low word is masked so its sign does not spread: high 1 and low -1 give
			// 0x1FFFFFFFF.
			value = new Long((high << 32) | (in.readInt() & 0xFFFFFFFFL));
		} else if (kind == 2) {
			value = Element.readString(in);
		} else {
			// Kind 0, or any other value, means no constant, and the plain field is kept.
			return f;
		}
		return new DebugStaticField(f.getName(), f.getType(), f.getAttributes(), f.getOffset(), value);
	}

	static void writeStatic(Printer out, DebugField f) throws IOException
	{
		f.write(out);
		// A DebugStaticField writes its own kind byte in write, so only plain fields need one
		// here.
		if (!(f instanceof DebugStaticField)) out.writeByte(0, "kind");
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		if (value instanceof Number) {
			// Every Number is stored as its long value, split into high and low words.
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

	/** The numeric value of a constant (0 for a String constant). */
	public long getValue()
	{
		return value instanceof Number ? ((Number) value).longValue() : 0;
	}

	public long getLongValue()
	{
		return getValue();
	}

	public int getIntValue()
	{
		// Keeps only the low 32 bits.
		return (int) getValue();
	}

	public String getStringValue()
	{
		return value instanceof String ? (String) value : null;
	}

	public String getString()
	{
		return getStringValue();
	}
}
