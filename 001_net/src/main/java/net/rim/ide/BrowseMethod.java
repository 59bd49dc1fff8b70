/*
 * Represents a method of a browsed class: the constructor builds a declaration from modifiers,
 * return type, name and parameter text, and keeps the raw parameter text for getSignature.
 * Parameters are BrowseField objects added one at a time, and the local accessors return those
 * same parameters.
 */
package net.rim.ide;

import java.io.File;
import java.util.Vector;

class BrowseMethod extends BrowseItem
{

  private String parameterText;
  private Vector parameterFields;
  private BrowseClass declaringClass;

  private static ObjectCounter instanceCounter = new ObjectCounter("BrowseMethod");
  public void finalize() throws Throwable
  {
    instanceCounter.add(-1);
    super.finalize();
  }

  /**
   * Example: PUBLIC, type "void", name "run" and null parms give "public void run()". Parameter
   * text is appended as given, so "(int a)" gives "public void run(int a)".
   */
  BrowseMethod(BrowseClass definedIn, int modifiers, String type, String name, String parms, File filename, int line)
  {
    instanceCounter.add(1);

    declaringClass = definedIn;

    StringBuffer sb = new StringBuffer(modifierPrefix(modifiers));

    if (type != null)
    {
      sb.append(type);
      sb.append(" ");
    }

    sb.append(name);

    if (parms == null)
      sb.append("()");
    else
      sb.append(parms);

    initialize(modifiers, name, sb.toString(), type, filename, line);
    // Interned after initialize; null stays null, so getSignature falls back to "()".
    parameterText = Util.internString(parms);
  }

  BrowseClass getDefinedIn()
  {
    return declaringClass;
  }

  /**
   * Example: name "run" with parameter text "(int a)" gives "run(int a)".
   */
  String getSignature()
  {
    return getShortName() + (parameterText == null ? "()" : parameterText);
  }


  int getParameterCount()
  {
    return parameterFields == null ? 0 : parameterFields.size();
  }

  BrowseField getParameter(int index)
  {
    // Null when no parameter was ever added; otherwise the index must be below getParameterCount.
    return parameterFields == null ? null : (BrowseField)parameterFields.elementAt(index);
  }

  void addParameter(BrowseField parameter)
  {
    if (parameterFields == null)
      parameterFields = new Vector();

    parameterFields.addElement(parameter);
  }

  /**
   * Locals here are the parameters alone.
   */
  int getLocalCount()
  {
    return getParameterCount();
  }

  BrowseField getLocal(int index)
  {
    return getParameter(index);
  }

  String getDisplayName()
  {
    return getSignature();
  }

  String getReturnType()
  {
    return getType();
  }
}
