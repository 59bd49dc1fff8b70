/*
 * Holds one class's debug record as read from or written to a .debug stream, after the data of its
 * superclass Type. readData and writeData walk the same fields in the same order, so any change to
 * one must be made to the other. Members come either from the stream or from setMembers and the
 * add methods, and each of these paths points every field, static and method back at this class.
 * The module number is never read or written; only setModule and setModuleId fill it in. Many
 * getters are aliases that return the same field.
 */
package net.rim.dwarf;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * DebugClass is a class or interface. After the type data (simple name, u32 size): package name,
 * source file name, u32 index (the class's index in its module), super class (type reference),
 * u32 attributes, interfaces (u32 n + type references), fields, statics, methods (each u32 n +
 * elements), nested types (u32 n + type references), key (u32 key id).
 */
public class DebugClass extends Type
{
	private String packageName;
	private String file;
	private int index;
	private DebugClass superClass;
	private int attributes;
	private Type[] interfaces;
	private DebugField[] fields;
	private DebugField[] statics;
	private DebugMethod[] methods;
	private Type[] nested;
	private int key;
	/** The VM module the class was loaded for; set by the debugger, not stored. */
	private int module;

	/**
	 * Shared by interfaces and nested. append always copies into a new array, so this empty array
	 * is never written to.
	 */
	private static final Type[] NO_TYPES = new Type[0];

	/**
	 * Starts with empty member arrays rather than null, so the count getters return 0 and the add
	 * methods can extend them.
	 */
	public DebugClass()
	{
		setMembers(NO_TYPES, new DebugField[0], new DebugField[0], new DebugMethod[0], NO_TYPES);
	}

	public DebugClass(String packageName, String name, int id, String file, int index,
			DebugClass superClass, int attributes)
	{
		// A class is given size 0 here.
		super(name, id, 0);
		this.packageName = packageName;
		this.file = file;
		this.index = index;
		this.superClass = superClass;
		this.attributes = attributes;
		setMembers(NO_TYPES, new DebugField[0], new DebugField[0], new DebugMethod[0], NO_TYPES);
	}

	DebugClass(DataInputStream in, Module module, int id) throws IOException
	{
		super(in, module, id);
	}

	int getKind()
	{
		return KIND_CLASS;
	}

	/**
	 * The order of these reads must match writeData. Each count goes through readCount, which
	 * throws IOException on a negative value before any array is allocated.
	 */
	void readData(DataInputStream in, Module module) throws IOException
	{
		super.readData(in, module);
		packageName = Element.readString(in);
		file = Element.readString(in);
		index = in.readInt();
		// If the reference is not a DebugClass, this cast throws ClassCastException.
		superClass = (DebugClass) Type.readType(in, module);
		attributes = in.readInt();
		interfaces = new Type[DebugMethod.readCount(in)];
		for (int i = 0; i < interfaces.length; i++)
			interfaces[i] = Type.readType(in, module);
		fields = new DebugField[DebugMethod.readCount(in)];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new DebugField(in, module);
			fields[i].setOwner(this);
		}
		statics = new DebugField[DebugMethod.readCount(in)];
		for (int i = 0; i < statics.length; i++) {
			// Returns a DebugStaticField when the stream holds a constant value, and a plain
			// DebugField otherwise.
			statics[i] = DebugStaticField.readStatic(in, module);
			statics[i].setOwner(this);
		}
		methods = new DebugMethod[DebugMethod.readCount(in)];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = new DebugMethod(in, module);
			methods[i].setOwner(this);
		}
		nested = new Type[DebugMethod.readCount(in)];
		for (int i = 0; i < nested.length; i++)
			nested[i] = Type.readType(in, module);
		key = in.readInt();
	}

	void writeData(Printer out) throws IOException
	{
		super.writeData(out);
		// A null name is written as "", so it reads back as "". getClassName treats null and ""
		// the same way.
		Element.writeString(out, packageName, "package");
		Element.writeString(out, file, "file");
		out.writeInt(index, "index");
		Type.writeType(out, superClass);
		out.writeInt(attributes, "attributes");
		out.writeInt(interfaces.length, "interfaces");
		for (int i = 0; i < interfaces.length; i++)
			Type.writeType(out, interfaces[i]);
		out.writeInt(fields.length, "fields");
		for (int i = 0; i < fields.length; i++)
			fields[i].write(out);
		out.writeInt(statics.length, "statics");
		for (int i = 0; i < statics.length; i++)
			DebugStaticField.writeStatic(out, statics[i]);
		out.writeInt(methods.length, "methods");
		for (int i = 0; i < methods.length; i++)
			methods[i].write(out);
		out.writeInt(nested.length, "nested");
		for (int i = 0; i < nested.length; i++)
			Type.writeType(out, nested[i]);
		out.writeInt(key, "key");
	}

	/** Sets the members of a class built in memory (by a writer). */
	public void setMembers(Type[] interfaces, DebugField[] fields, DebugField[] statics,
			DebugMethod[] methods, Type[] nested)
	{
		// The given arrays are stored as they are, not copied. A null fields, statics or methods
		// array throws NullPointerException in the loops below. Interfaces and nested types get no
		// owner.
		this.interfaces = interfaces;
		this.fields = fields;
		this.statics = statics;
		this.methods = methods;
		this.nested = nested;
		for (int i = 0; i < fields.length; i++)
			fields[i].setOwner(this);
		for (int i = 0; i < statics.length; i++)
			statics[i].setOwner(this);
		for (int i = 0; i < methods.length; i++)
			methods[i].setOwner(this);
	}

	public String getPackage()
	{
		return packageName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	/** The full class name, package included. */
	public String getClassName()
	{
		// For example, package "demo" and name "Hello" give "demo.Hello", while a null or empty
		// package gives just "Hello".
		return packageName == null || packageName.length() == 0 ? getName() : packageName + '.' + getName();
	}

	public String getFullName()
	{
		return getClassName();
	}

	public String getFile()
	{
		return file;
	}

	public String getFileName()
	{
		return file;
	}

	public String getSourceName()
	{
		return file;
	}

	public String getSourceFile()
	{
		return file;
	}

	public int getIndex()
	{
		return index;
	}

	public int getOffset()
	{
		return index;
	}

	public DebugClass getSuper()
	{
		return superClass;
	}

	public DebugClass getSuperClass()
	{
		return superClass;
	}

	public int getAttributes()
	{
		return attributes;
	}

	public int getModifiers()
	{
		return attributes;
	}

	public int getInterfaceCount()
	{
		return interfaces.length;
	}

	public DebugClass getInterface(int i)
	{
		// Throws ClassCastException if the stored interface type is not a DebugClass.
		return (DebugClass) interfaces[i];
	}

	public int getFieldCount()
	{
		return fields.length;
	}

	public int getInstanceFieldCount()
	{
		return fields.length;
	}

	public DebugField getField(int i)
	{
		return fields[i];
	}

	public DebugField getInstanceField(int i)
	{
		return fields[i];
	}

	public int getStaticCount()
	{
		return statics.length;
	}

	public int getStaticFieldCount()
	{
		return statics.length;
	}

	public DebugField getStatic(int i)
	{
		return statics[i];
	}

	public DebugField getStaticField(int i)
	{
		return statics[i];
	}

	public int getMethodCount()
	{
		return methods.length;
	}

	public DebugMethod getMethod(int i)
	{
		return methods[i];
	}

	public int getNestedCount()
	{
		return nested.length;
	}

	public Type getNested(int i)
	{
		return nested[i];
	}

	public int getKey()
	{
		return key;
	}

	public int getKeyId()
	{
		return key;
	}

	public void setKey(int key)
	{
		this.key = key;
	}

	public int getModule()
	{
		return module;
	}

	public int getModuleId()
	{
		return module;
	}

	public void setModule(int module)
	{
		this.module = module;
	}

	public void setModuleId(int module)
	{
		this.module = module;
	}

	/** The super class; DebugAPI.findClass makes it canonical. */
	public DebugClass getSuperclassId()
	{
		return superClass;
	}

	public String getQualifiedName()
	{
		return getClassName();
	}

	/** VMConst T_CLASS: the VM's tag for an object reference. */
	public int getTypeCode()
	{
		return 7;
	}

	public int getNumFields()
	{
		return getFieldCount();
	}

	public int getNumStatics()
	{
		return getStaticCount();
	}

	public int getNumMethods()
	{
		return getMethodCount();
	}

	public int getNumInterfaces()
	{
		return getInterfaceCount();
	}

	public String getShortName()
	{
		return getName();
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public void setFileName(String fileName)
	{
		this.file = fileName;
	}

	public void setKeyId(int key)
	{
		this.key = key;
	}

	/** The instance field at an object offset, or null. */
	public DebugField getFieldByOffset(int offset)
	{
		// A linear search of the instance fields only. It returns the first field whose offset
		// matches.
		for (int i = 0; i < getFieldCount(); i++)
			if (getField(i).getOffset() == offset) return getField(i);
		return null;
	}

	public void addField(DebugField field)
	{
		// Each call copies the whole array to grow it by one, so n calls copy O(n²) elements in
		// total.
		fields = (DebugField[]) append(fields, field, new DebugField[fields.length + 1]);
		field.setOwner(this);
	}

	public void addStatic(DebugField field)
	{
		statics = (DebugField[]) append(statics, field, new DebugField[statics.length + 1]);
		field.setOwner(this);
	}

	public void addMethod(DebugMethod method)
	{
		methods = (DebugMethod[]) append(methods, method, new DebugMethod[methods.length + 1]);
		method.setOwner(this);
	}

	public void addInterface(DebugClass iface)
	{
		// Unlike the other add methods, this sets no owner.
		interfaces = (Type[]) append(interfaces, iface, new Type[interfaces.length + 1]);
	}

	private static Object[] append(Object[] a, Object o, Object[] b)
	{
		// b must be exactly one element longer than a, and of the caller's element type, for the
		// caller's cast to succeed. For example, a fields array of length 2 is copied into a new
		// array of length 3, and the field goes at index 2.
		System.arraycopy(a, 0, b, 0, a.length);
		b[a.length] = o;
		return b;
	}

	/** The module of the class, as the VM's class requests name it. */
	public int getClassId()
	{
		return getModuleId();
	}

	public int getInnerClassCount()
	{
		return getNestedCount();
	}

	public DebugClass getInnerClass(int i)
	{
		// Throws ClassCastException if the nested type is not a DebugClass.
		return (DebugClass) getNested(i);
	}
}
