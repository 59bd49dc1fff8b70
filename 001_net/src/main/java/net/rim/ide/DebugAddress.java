package net.rim.ide;

/**
 * A module index and an offset, printed in hex, e.g. module 1 and offset 255 give "1:ff".
 */
class DebugAddress {
  private int module;
  private int offset;

  private static ObjectCounter instanceCounter = new ObjectCounter("DebugAddress");
  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  DebugAddress(int module, int offset) {
    instanceCounter.add(1);
    this.module = module;
    this.offset = offset;
  }

  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    // other must be a DebugAddress or null. Any other type throws ClassCastException.
    DebugAddress that = (DebugAddress)other;
    return that.module == module &&
      that.offset == offset;
  }

  /**
   * True only for module index 0.
   */
  boolean isFirstModule() {
    return module == 0;
  }

  int getModule() {
    return module;
  }

  int getOffset() {
    return offset;
  }

  public String toString() {
    return new StringBuffer().append(Integer.toHexString(module)).append(":").append(Integer.toHexString(offset)).toString();
  }
}
