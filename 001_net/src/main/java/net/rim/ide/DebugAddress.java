/*
 * Identifies a code location as a module number plus an offset in that module. Its equals and
 * hashCode let it serve as a hash key.
 */
package net.rim.ide;

public class DebugAddress {
  private int module;
  private int offset;

  private static ObjectCounter instanceCounter = new ObjectCounter("DebugAddress");
  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  public DebugAddress(int module, int offset) {
    instanceCounter.add(1);
    this.module = module;
    this.offset = offset;
  }

  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    DebugAddress that = (DebugAddress)other;
    return that.module == module &&
      that.offset == offset;
  }

  public int hashCode() {
    // Both fields feed the hash, so equal addresses hash alike.
    return module * 31 + offset;
  }

  public boolean isFirstModule() {
    return module == 0;
  }

  public int getModule() {
    return module;
  }

  public int getOffset() {
    return offset;
  }

  /** The code offset in the module; the core names it IP. */
  public int getIP() {
    return offset;
  }

  public String toString() {
    // Both parts print in hex, so module 2 with offset 26 gives 2:1a.
    return new StringBuffer().append(Integer.toHexString(module)).append(":").append(Integer.toHexString(offset)).toString();
  }

  /** No address (module 0, offset 0), as the VM reports an unknown place. */
  public boolean isNull() {
    return module == 0 && offset == 0;
  }
}
