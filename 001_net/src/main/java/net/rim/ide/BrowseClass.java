/*
 * Holds one class or interface found while browsing code: its declaration text, package prefix,
 * superclass name, and lists of methods, fields and interface names created on first use. The
 * constructor builds a declaration like "public class Foo extends Bar", interns the names and
 * gives every class but java.lang.Object the superclass name "java.lang.Object" when none is
 * passed. Because names are interned, isJavaLangObject compares references. Members are added
 * through the add methods, read by index and sorted by clearMembers.
 */
package net.rim.ide;

import java.io.File;
import java.util.Vector;

class BrowseClass extends BrowseItem
{
  /**
   * Interned so isJavaLangObject can compare with ==. The package prefix and short name are interned
   * too.
   */
  private static String JAVA_LANG_PREFIX = Util.internString("java.lang.");
  private static String OBJECT_NAME = Util.internString("Object");

  private boolean isInterface;
  private Vector methods;
  private Vector interfaceNames;
  private Vector fields;
  private Vector imports;
  private String packagePrefix;
  private String superClassName;
  /**
   * False until resolveSuperClass supplies a name, unless the constructor was told it is resolved.
   */
  private boolean superResolved;
  private int keyId;


  private static ObjectCounter instanceCounter = new ObjectCounter("BrowseClass");

  public void finalize() throws Throwable
  {
    instanceCounter.add(-1);
    super.finalize();
  }

  BrowseClass(Vector imports, int modifiers, boolean iface, boolean superResolved, String pakkage,
              String name, String superClass, String extension,
              File filename, int line, int keyId)
  {
    instanceCounter.add(1);

    // Example: PUBLIC, iface false, name "Foo" and extension "extends Bar" give "public class Foo
    // extends Bar".
    StringBuffer sb = new StringBuffer(modifierPrefix(modifiers));

    if (iface)
      sb.append("interface ");
    else
      sb.append("class ");

    sb.append(name);

    if (extension != null)
    {
      sb.append(" ");
      sb.append(extension);
    }

    // The short name is the bare class name, and the type is empty.
    initialize(modifiers, name, sb.toString(), "", filename, line);
    superClassName = superClass;
    this.superResolved = superResolved;
    this.imports = imports;

    isInterface = iface;
    this.keyId = keyId;

    // A null package is the default package, with prefix "". A package "a.b" becomes the prefix
    // "a.b." so getQualifiedName can append the short name directly.
    if (pakkage == null)
      pakkage = "";

    if (pakkage.length() != 0)
      pakkage = pakkage + ".";

    packagePrefix = Util.internString(pakkage);

    // Every class except java.lang.Object gets a superclass name; Object keeps null. initialize
    // and packagePrefix must already be set for isJavaLangObject to work here.
    if (superClassName == null && !isJavaLangObject())
      superClassName = "java.lang.Object";

    superClassName = Util.internString(superClassName);
  }

  int getKeyId()
  {
    return keyId;
  }

  void setKeyId(int keyId)
  {
    this.keyId = keyId;
  }

  boolean isJavaLangObject()
  {
    // Reference comparisons; correct only because the prefix, the short name and both constants
    // are interned.
    if (packagePrefix != JAVA_LANG_PREFIX)
      return false;

    if (getShortName() != OBJECT_NAME)
      return false;

    return true;
  }

  String getSuperClassName()
  {
    return superClassName;
  }

  boolean getSuperResolved()
  {
    return superResolved;
  }

  /**
   * Stores the name as given, without interning it.
   */
  void resolveSuperClass(String superClassName)
  {
    this.superResolved = true;
    this.superClassName = superClassName;
  }

  String getPackage()
  {
    return packagePrefix;
  }

  Vector getImports()
  {
    return imports;
  }

  String getQualifiedName()
  {
    // Example: prefix "a.b." and name "Foo" give "a.b.Foo"; in the default package the result is
    // just "Foo".
    return packagePrefix + getShortName();
  }

  boolean isInterface()
  {
    return isInterface;
  }


  void addMethod(BrowseMethod bm)
  {
    // Lists are created on the first add, so a class with no members keeps null and its count
    // methods return 0.
    if (methods == null)
      methods = new Vector();

    methods.addElement(bm);
  }

  void addField(BrowseField bf)
  {
    if (fields == null)
      fields = new Vector();

    fields.addElement(bf);
  }

  int getFieldCount()
  {
    return fields == null ? 0 : fields.size();
  }


  void addInterfaceName(String name)
  {
    if (interfaceNames == null)
      interfaceNames = new Vector();

    interfaceNames.addElement(name);
  }

  int getInterfaceCount()
  {
    return interfaceNames == null ? 0 : interfaceNames.size();
  }


  /**
   * The index must be below the matching count, since with no list yet there is nothing to read.
   */
  String getInterface(int index)
  {
    return (String)interfaceNames.elementAt(index);
  }

  BrowseField getField(int index)
  {
    return (BrowseField)fields.elementAt(index);
  }

  int getMethodCount()
  {
    return methods == null ? 0 : methods.size();
  }

  BrowseMethod getMethod(int index)
  {
    return (BrowseMethod)methods.elementAt(index);
  }

  /**
   * Sorts each existing member list in place; nothing is removed.
   */
  void clearMembers()
  {
    if (methods != null)
      Util.sortVector(methods);

    if (interfaceNames != null)
      Util.sortVector(interfaceNames);

    if (fields != null)
      Util.sortVector(fields);
  }

  String getClassName()
  {
    return getShortName();
  }
}
