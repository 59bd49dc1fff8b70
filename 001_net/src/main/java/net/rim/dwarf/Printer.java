package net.rim.dwarf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * Printer writes the elements of a .debug file (see Module for the layout). It remembers the types
 * already written, so that a type is written in full once and by reference after that.
 */
public class Printer
{
	private DataOutputStream out;
	private Hashtable written = new Hashtable();

	public Printer(OutputStream out)
	{
		this.out = new DataOutputStream(out);
	}

	public void writeInt(int value, String label) throws IOException
	{
		// The label is not written; the stream gets only the four big-endian bytes.
		out.writeInt(value);
	}

	public void writeByte(int value, String label) throws IOException
	{
		out.writeByte(value);
	}

	public void writeString(String value, String label) throws IOException
	{
		out.writeUTF(value);
	}

	/**
	 * Marks a type as written; returns false if it was written before.
	 */
	boolean firstWrite(Type type)
	{
		// Keyed by the type object; the first call for a type returns true, later calls false.
		if (written.get(type) != null) return false;
		written.put(type, type);
		return true;
	}

	public void flush() throws IOException
	{
		out.flush();
	}

	public static String formatHex(String prefix, int value, int digits)
	{
		String s = Integer.toHexString(value);
		while (s.length() < digits) s = "0" + s;
		return prefix + s;
	}
}
