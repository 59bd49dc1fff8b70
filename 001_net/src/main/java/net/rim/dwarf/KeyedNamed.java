package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

/**
 *
 * KeyedNamed is a base class for all elements that are represented by
 * keyed names.
 */
public class KeyedNamed extends NamedElement
{
	// members
	protected int keyId;

	/**
	 * Create a KeyedNamed instance.
	 */
	public KeyedNamed()
	{
	}

	/**
	 * Create a KeyedNamed instance.
	 * @param name String
	 * @param id int
	 */
	public KeyedNamed(String name, int id)
	{
		super(name);
		keyId = id;
	}

	/**
	 * Read the element.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	KeyedNamed(DataInputStream in, Module module) throws IOException
	{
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
		// The key ID follows the name in the stream, matching write.
		keyId = in.readInt();
	}

	/**
	 * Write the element data.
	 * @param out Printer
	 * @exception IOException
	 */
	void write(Printer out) throws IOException
	{
		super.write(out);
		out.writeInt(keyId, "keyId");
	}

	/**
	 * Read the keys.
	 * @param in DataInputStream
	 * @param module Module
	 * @exception IOException
	 */
	static Vector readKeys(DataInputStream in, Module module) throws IOException
	{
		// read the keys
		int len = in.readInt();
		// A negative count is rejected; zero yields an empty vector and reads nothing more.
		if (len < 0)
		{
			throw new IOException("invalid key count: " + len);
		}
		Vector keys = new Vector();
		for (int i = 0; i < len; i++)
		{
			// Each key is read in full, name then key ID, before the next begins, so the count
			// must match the keys present.
			keys.addElement(new KeyedNamed(in, module));
		}
		return keys;
	}

	/**
	 * Get the key ID.
	 * @return int
	 */
	public int getKeyId()
	{
		return keyId;
	}

	/**
	 * Set the key ID.
	 * @param id int
	 */
	public void setKeyId(int id)
	{
		keyId = id;
	}

	/**
	 * Dump the element data to an output stream.
	 * @param out PrintStream
	 * @param inclusive boolean
	 */
	public void dump(PrintStream out, boolean inclusive)
	{
		super.dump(out, inclusive);
		// The key ID is printed straight after the name with no label, and ends the line.
		out.println(Element.formatHex(keyId));
	}

	/**
	 * Overrides Object.equals.
	 * @param obj Object
	 */
	public boolean equals(Object obj)
	{
		// Only the key ID is compared, so keys with different names are equal; a non-KeyedNamed
		// argument throws ClassCastException and null throws NullPointerException.
		return keyId == ((KeyedNamed)obj).keyId;
	}
}
