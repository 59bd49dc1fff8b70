/*
 * Represents a field or parameter of a browsed class, with a declaration string built from the
 * modifier prefix, optional type and name, and a link to its declaring class.
 */
package net.rim.ide;

import java.io.File;

class BrowseField extends BrowseItem
{
  BrowseClass declaringClass;

  private static ObjectCounter instanceCounter = new ObjectCounter("BrowseField");

  public void finalize() throws Throwable
  {
    instanceCounter.add(-1);
    super.finalize();
  }

  BrowseField(BrowseClass definedIn, int modifiers, String type, String name, File filename, int line)
  {
    // Example: PRIVATE, type "int" and name "x" give "private int x"; a null type leaves just the
    // prefix and name.
    super(modifiers, name, modifierPrefix(modifiers) +
            (type == null ? "" : type + " ") + name,
            type, filename, line);

    instanceCounter.add(1);

    declaringClass = definedIn;

  }

  BrowseClass getDefinedIn()
  {
    return declaringClass;
  }

  boolean hasName()
  {
    // A null or empty name counts as no name.
    return getShortName() != null && getShortName().length() != 0;
  }
}
