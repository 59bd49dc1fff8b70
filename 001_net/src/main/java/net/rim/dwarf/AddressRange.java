package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 *
 * AddressRange represents an address range.
 */
public class AddressRange extends Element
{
	// members
	private int start;
	private int end;

	/**
	 * Create an AddressRange instance.
	 */
	public AddressRange()
	{
	}

	/**
	 * Create an AddressRange instance.
	 * @param start int
	 * @param end int
	 */
	public AddressRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	/**
	 * Read the element.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	AddressRange(DataInputStream in, Module module) throws IOException
	{
		// Construction reads through the overridable read, so a subclass override takes part.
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
		// Start and end follow the superclass data as two four-byte big-endian ints, in the order
		// write emits them.
		start = in.readInt();
		end = in.readInt();
	}

	/**
	 * Write the element data.
	 * @param out Printer
	 * @exception IOException
	 */
	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(start, "start");
		out.writeInt(end, "end");
	}

	/**
	 * Get the start of the address range.
	 * @return int
	 */
	public int getStart()
	{
		return start;
	}

	/**
	 * Set the start of the address range.
	 * @param start int
	 */
	public void setStart(int start)
	{
		this.start = start;
	}

	/**
	 * Get the end of the address range.
	 * @return int
	 */
	public int getEnd()
	{
		return end;
	}

	/**
	 * Set the end of the address range.
	 * @param end int
	 */
	public void setEnd(int end)
	{
		this.end = end;
	}

	/**
	 * Test if an address value is contained in the address range.
	 * @param value int
	 * @return boolean
	 */
	public boolean contains(int value)
	{
		// The end is exclusive: a range with start 0x10 and end 0x20 holds 0x10 through 0x1f, and
		// a range with end not above start holds nothing.
		return value >= start && value < end;
	}

	/**
	 * Dump the address range to an output stream.
	 * @param out PrintStream
	 * @param inclusive boolean
	 */
	public void dumpRange(PrintStream out, boolean inclusive)
	{
		// The dump prints start and end only; fields read by the superclass are not shown.
		out.print(Printer.formatHex(" start=0x", start, 2));
		out.print(Printer.formatHex(" end=0x", end, 2));
	}

	public boolean inScope(int value)
	{
		return contains(value);
	}
}
