/*
 * Base for browsed classes, methods and fields: it keeps modifier bits, short and long names,
 * type, file path and a first-to-last line range. Its strings are interned so same and isClinit
 * can compare references. Subclasses either call the full constructor or build their long name
 * first and call initialize themselves. modifierPrefix turns the bits into declaration text, and
 * containsScope tests line ranges.
 */
package net.rim.ide;

import java.io.File;

class BrowseItem
{
  /**
   * Protection is a two-bit code, not separate flags: PRIVATE equals PUBLIC | PROTECTED, so test
   * it with modifiers & PROTECTION_MASK, never as a single bit.
   */
  public static final int PACKAGE = 0x0000;
  public static final int PUBLIC = 0x0001;
  public static final int PROTECTED = 0x0002;
  public static final int PRIVATE = 0x0003;

  public static final int PROTECTION_MASK = (PUBLIC | PROTECTED | PRIVATE);

  /**
   * Each of the remaining flags owns one bit above the protection code.
   */
  public static final int STATIC = 0x0004;
  public static final int ABSTRACT = 0x0008;
  public static final int FINAL = 0x0010;
  public static final int NATIVE = 0x0020;
  public static final int SYNCHRONIZED = 0x0040;
  public static final int TRANSIENT = 0x0080;
  public static final int VOLATILE = 0x0100;
  public static final int FROM_DEBUG_INFO = 0x0200;
  public static final int CONSTRUCTOR = 0x0400;
  public static final int PARM = 0x0800;

  private String shortName;
  private String longName;
  private String typeName;
  private String filePath;
  private int modifiers;
  private int firstLine;
  private int lastLine;

  private static String CLINIT_NAME = Util.internString("<clinit>");

  /**
   * Reference comparisons on strings are correct only because initialize interns them; the long
   * name is not compared.
   */
  public boolean same(BrowseItem other)
  {
    if (other.shortName != shortName)
      return false;

    if (other.typeName != typeName)
      return false;

    if (other.filePath != filePath)
      return false;

    if (other.modifiers != modifiers)
      return false;

    if (other.firstLine != firstLine)
      return false;

    if (other.lastLine != lastLine)
      return false;

    return true;
  }

  public boolean isClinit()
  {
    return shortName == CLINIT_NAME;
  }

  void setLastLine(int line)
  {
    lastLine = line;
  }

  int getLastLine()
  {
    return lastLine;
  }

  boolean containsScope(int line, BrowseItem other)
  {
    if (firstLine == 0 && lastLine == 0)
      return true;

    if (firstLine > line)
      return false;

    if (lastLine < line)
      return false;

    if (other == null)
      return true;


    if (firstLine < other.firstLine)
      return false;

    if (lastLine > other.lastLine)
      return false;

    return true;
  }

  String getType()
  {
    return typeName;
  }

  protected BrowseItem()
  {
  }

  protected BrowseItem(int modifiers, String shortName, String longName, String type, File filename, int line)
  {
    this();
    initialize(modifiers, shortName, longName, type, filename, line);
  }


  /**
   * The path comes from filename.getPath(), so filename must not be null. lastLine starts equal to
   * firstLine until setLastLine widens the range.
   */
  protected void initialize(int modifiers, String shortName, String longName, String type, File filename, int line)
  {
    this.modifiers = modifiers;
    this.shortName = Util.internString(shortName);
    this.longName = Util.internString(longName);
    this.filePath = Util.internString(filename.getPath());
    this.typeName = Util.internString(type);
    this.firstLine = line;
    this.lastLine = line;
  }

  boolean isConstructor()
  {
    return (modifiers & CONSTRUCTOR) != 0;
  }

  boolean isParm()
  {
    return (modifiers & PARM) != 0;
  }


  int getModifiers()
  {
    return modifiers;
  }

  void clearFromDebugInfo()
  {
    // Clears only the FROM_DEBUG_INFO bit and keeps the others.
    modifiers &= ~FROM_DEBUG_INFO;
  }

  boolean isFromDebugInfo()
  {
    return (modifiers & FROM_DEBUG_INFO) != 0;
  }

  String getShortName()
  {
    return shortName;
  }

  String getLongName()
  {
    return longName;
  }

  /**
   * Builds a new File from the stored path on each call.
   */
  File getFile()
  {
    return new File(filePath);
  }

  String getFileName()
  {
    return filePath;
  }

  int getLine()
  {
    return firstLine;
  }

  void setFirstLine(int line)
  {
    firstLine = line;
  }

  public String toString()
  {
    return getShortName();
  }

  /**
   * Example: PUBLIC | STATIC | FINAL gives "public static final ". Each word ends in a space so
   * callers can append the next word directly, and PACKAGE (0) adds no protection word.
   */
  static String modifierPrefix(int modifiers)
  {
    StringBuffer result = new StringBuffer();

    switch (modifiers & PROTECTION_MASK)
    {
      case PUBLIC:
        result.append("public ");
        break;
      case PRIVATE:
        result.append("private ");
        break;
      case PROTECTED:
        result.append("protected ");
        break;
    }

    if ((modifiers & ABSTRACT) != 0)
      result.append("abstract ");

    if ((modifiers & STATIC) != 0)
      result.append("static ");

    if ((modifiers & FINAL) != 0)
      result.append("final ");

    if ((modifiers & NATIVE) != 0)
      result.append("native ");

    if ((modifiers & SYNCHRONIZED) != 0)
      result.append("synchronized ");

    if ((modifiers & TRANSIENT) != 0)
      result.append("transient ");

    if ((modifiers & VOLATILE) != 0)
      result.append("volatile  ");

    return result.toString();
  }

  String getName()
  {
    return getShortName();
  }

  boolean getIsFromDebugInfo()
  {
    return isFromDebugInfo();
  }
}
