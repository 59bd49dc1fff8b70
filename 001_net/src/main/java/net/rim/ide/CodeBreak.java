/*
 * Holds one or more debug addresses mapped to a single source line as a breakpoint, and formats
 * them for the status bar and for tooltips. The first address is the reference: it names the
 * method, and it is shown when no method or line is known.
 */
package net.rim.ide;

import java.util.Vector;

import net.rim.dwarf.DebugMethod;

class CodeBreak extends SourceBreak {

  /**
   * Never empty, because the constructor adds the first address, which addressAt(0) relies on.
   */
  private Vector addresses;

  private static ObjectCounter instanceCounter =
    new ObjectCounter("CodeBreak");

  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  CodeBreak(DebugAddress where, SourceLine l) {
    super(l);
    instanceCounter.add(1);
    this.addresses = new Vector();
    addAddress(where);
  }

  void addAddress(DebugAddress where) {
    addresses.addElement(where);
  }

  int addressCount() {
    return addresses.size();
  }

  DebugAddress addressAt(int i) {
    return (DebugAddress)addresses.elementAt(i);
  }

  // True if this breakpoint contains this address

  boolean containsAddress(DebugAddress where) {
    // Compares addresses with equals, so an address equal in value to a stored one counts as
    // contained.
    for(int i = 0; i < addresses.size(); i++) {
      if(((DebugAddress)addresses.elementAt(i)).equals(where)) return true;
    }
    return false;
  }

  String getStatusText(DebugAPI i) {
    DebugMethod dm = i.methodAt(addressAt(0));

    // Without a known method, only the first address is shown.
    if(dm == null) return addressAt(0).toString();

    String str = i.canonicalClass(dm.getOwner()).getName() + "." + dm.getName();

    SourceLine l = getLine();
    // getIndex looks zero-based, since 1 is added: index 41 shows as "Foo.bar 42".
    if(l != null) return str + " " + (l.getIndex() + 1);

    return str + " " + addressAt(0).toString();
  }

  String getTooltip(DebugAPI i) {
    DebugMethod dm = i.methodAt(addressAt(0));

    if(dm == null) return addressAt(0).toString();

    // Same layout as the status text, but built from the full class and method names.
    String str = i.canonicalClass(dm.getOwner()).getFullName() + "." + dm.getFullName();

    SourceLine l = getLine();
    if(l != null) return str + " " + (l.getIndex() + 1);

    return str + " " + addressAt(0).toString();
  }
}
