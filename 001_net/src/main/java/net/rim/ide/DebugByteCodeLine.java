/*
 * Pairs one line of disassembly text with the address it came from, plus an opcode when one is
 * given.
 */
package net.rim.ide;

public class DebugByteCodeLine {
  private DebugAddress address;
  private String text;

  private static ObjectCounter instanceCounter = new ObjectCounter("DebugByteCodeLine");
  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }
	
  DebugByteCodeLine(String line, DebugAddress where) {
    instanceCounter.add(1);
    text = line;
    address = where;
  }

  DebugAddress getAddress() {
    return address;
  }

  String getText() {
    return text;
  }

  public String toString() {
    // Prints the address and then the text, as in 2:1a followed by the line.
    return new StringBuffer().append(address.toString()).append(" ").append(text).toString();
  }


  /**
   * Stays 0 when the two-argument constructor is used.
   */
  private int opcode;

  /** The core's disassembly line keeps the opcode too. */
  public DebugByteCodeLine(String line, int opcode, DebugAddress where) {
    this(line, where);
    this.opcode = opcode;
  }

  public int getOpcode() {
    return opcode;
  }
}
