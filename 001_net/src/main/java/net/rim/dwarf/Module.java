package net.rim.dwarf;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Module holds the debug information of one module (the contents of one .debug file).
 * Layout (big-endian, see debug-format.md beside this file): u32 magic "DBG1", u32 timestamp (seconds, equal
 * to the module's time in the VM), module name, u32 n + n types (Type.readType), keys (u32 n +
 * (name, u32 id)).
 */
public class Module extends Element
{
	public static final int MAGIC = 0x44424731;

	private int timestamp;
	private String name;
	private Vector types = new Vector();
	private Hashtable typesById = new Hashtable();
	private Vector keys = new Vector();
	private InputStream stream;

	public Module(String name, int timestamp)
	{
		this.name = name;
		this.timestamp = timestamp;
	}

	public Module(DataInputStream in) throws IOException
	{
		read(in, this);
	}

	public Module(DataInputStream in, String path, Object locker, boolean keepOpen) throws IOException
	{
		// Reading is serialized on the given locker, or on this module when none is given.
		synchronized (locker != null ? locker : this) {
			read(in, this);
		}
		// With keepOpen the stream is kept for close(); otherwise it is closed here after reading.
		if (keepOpen) stream = in;
		else in.close();
	}

	void read(DataInputStream in, Module module) throws IOException
	{
		timestamp = readHeader(in);
		name = Element.readString(in);
		int n = DebugMethod.readCount(in);
		for (int i = 0; i < n; i++) {
			// Each type registers itself with this module while it is read, so the result is not
			// kept here.
			Type.readType(in, this);
		}
		// The keys come last; write puts them in the same place.
		keys = KeyedNamed.readKeys(in, this);
	}

	private static int readHeader(DataInputStream in) throws IOException
	{
		// A wrong first word throws Bogus before anything else is read; otherwise the next word is
		// the timestamp.
		if (in.readInt() != MAGIC) throw new Bogus("not a debug file");
		return in.readInt();
	}

	/**
	 * Writes the module as a .debug file.
	 */
	public void write(OutputStream os) throws IOException
	{
		Printer out = new Printer(os);
		write(out);
		// Flushed, not closed, so the caller still owns os; each call uses a new Printer whose
		// record of written types starts empty.
		out.flush();
	}

	void write(Printer out) throws IOException
	{
		out.writeInt(MAGIC, "magic");
		out.writeInt(timestamp, "timestamp");
		Element.writeString(out, name, "name");
		out.writeInt(types.size(), "types");
		for (int i = 0; i < types.size(); i++)
			Type.writeType(out, (Type) types.elementAt(i));
		out.writeInt(keys.size(), "keys");
		for (int i = 0; i < keys.size(); i++)
			((KeyedNamed) keys.elementAt(i)).write(out);
	}

	/**
	 * Reads only the timestamp of a .debug file.
	 */
	public static int readTimeStamp(File f) throws IOException
	{
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
		try {
			// Reads only the magic and timestamp; the stream is closed even when the header is
			// bad.
			return readHeader(in);
		} finally {
			in.close();
		}
	}

	public static int peekTimeStamp(File f)
	{
		try {
			return readTimeStamp(f);
		} catch (IOException e) {
			return -1;	// no time stamp matches -1
		}
	}

	/** Adds a type; a type built in memory is added by a writer, a type read registers itself. */
	public void addType(Type type)
	{
		types.addElement(type);
		// A second type with the same id replaces the first in the id table, but both stay in the
		// list.
		typesById.put(new Integer(type.getId()), type);
	}

	public void addKey(KeyedNamed key)
	{
		keys.addElement(key);
	}

	Type getTypeById(int id)
	{
		return (Type) typesById.get(new Integer(id));
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	public int getTimeStamp()
	{
		return timestamp;
	}

	public String getName()
	{
		return name;
	}

	public int getTypeCount()
	{
		return types.size();
	}

	public int getNumTypes()
	{
		return types.size();
	}

	public Type getType(int i)
	{
		return (Type) types.elementAt(i);
	}

	public int getRootCount()
	{
		return keys.size();
	}

	public KeyedNamed getRoot(int i)
	{
		return (KeyedNamed) keys.elementAt(i);
	}

	public int getNumKeys()
	{
		return keys.size();
	}

	public KeyedNamed getKey(int i)
	{
		return (KeyedNamed) keys.elementAt(i);
	}

	public void close()
	{
		try {
			if (stream != null) stream.close();
		} catch (IOException e) {
		}
		// Errors on close are ignored; clearing the stream makes a second close do nothing.
		stream = null;
	}

	public String toString()
	{
		return name;
	}

	/** The file is no .debug file (bad header). */
	public static class Bogus extends IOException
	{
		public Bogus(String message)
		{
			super(message);
		}
	}
}
