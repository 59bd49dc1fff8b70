/*
 * Maps one code offset to a source line in a method's line table, stored as two big-endian u32
 * values. read and write handle offset first, then line, and that order must stay the same in
 * both. dump prints both values on one line.
 */
package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * LineNumber maps a code offset to a source line: u32 offset, u32 line.
 */
public class LineNumber extends Element
{
	private int offset;
	private int line;

	public LineNumber()
	{
	}

	public LineNumber(int offset, int line)
	{
		this.offset = offset;
		this.line = line;
	}

	LineNumber(DataInputStream in, Module module) throws IOException
	{
		read(in, module);
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		super.read(in, module);
		offset = in.readInt();
		line = in.readInt();
	}

	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(offset, "offset");
		out.writeInt(line, "line");
	}

	public int getOffset()
	{
		return offset;
	}

	public int getAddress()
	{
		return offset;
	}

	public int getLineNumber()
	{
		return line;
	}

	public void dump(PrintStream out, boolean inclusive)
	{
		// Pads the hex offset to at least two digits: offset 5 prints " offset=0x05", while 0x1a2
		// prints as is. The inclusive flag is not used.
		out.print(Printer.formatHex(" offset=0x", offset, 2));
		out.print(" line=");
		out.print(line);
	}

	public int getLine()
	{
		return line;
	}
}
