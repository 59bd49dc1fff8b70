package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Element is the base class of every part of a .debug file. Each element reads and writes its own
 * data in stream order; subclasses add their data after the superclass data. All numbers are
 * big-endian, strings are a u16 byte count and modified UTF-8 (DataInputStream.readUTF).
 */
public class Element
{
	/**
	 * Read the element data; the base element holds no data.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	void read(DataInputStream in, Module module) throws IOException
	{
	}

	/**
	 * Write the element data; the base element holds no data.
	 * @param out Printer
	 * @exception IOException
	 */
	void write(Printer out) throws IOException
	{
	}

	/**
	 * Dump the element data to an output stream.
	 * @param out PrintStream
	 * @param inclusive boolean
	 */
	public void dump(PrintStream out, boolean inclusive)
	{
	}

	static String readString(DataInputStream in) throws IOException
	{
		// Throws EOFException at the end of input and UTFDataFormatException on malformed bytes.
		return in.readUTF();
	}

	static void writeString(Printer out, String s, String label) throws IOException
	{
		// null is written as an empty string, so it reads back as "", not as null.
		out.writeString(s == null ? "" : s, label);
	}

	static String formatHex(int value)
	{
		// Always at least eight digits; a negative value uses all eight, so -1 gives "
		// 0xffffffff".
		return Printer.formatHex(" 0x", value, 8);
	}
}
