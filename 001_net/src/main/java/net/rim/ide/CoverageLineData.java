/*
 * Holds one source line's start address, line number and covered flag as a leaf that several
 * summaries share. A static counter tracks how many instances are live.
 */
package net.rim.ide;

import java.io.PrintStream;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;

class CoverageLineData {
  DebugClass owningClass;
  DebugMethod method;
  int address;
  int lineNumber;
  boolean covered;

  private static ObjectCounter instanceCounter = new ObjectCounter("CoverageLineData");
  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }
	

  /**
   * The no-argument form leaves every field zero or null, and serves as the address probe for
   * lookups.
   */
  CoverageLineData() {
    instanceCounter.add(1);
  }

  CoverageLineData(DebugClass cls, DebugMethod m, int line, int ip) {
    instanceCounter.add(1);
    owningClass = cls;
    method = m;
    lineNumber = line;
    address = ip;
    covered = false;
  }

  void setAddress(int ip) {
    address = ip;
  }

  int getAddress() {
    return address;
  }

  boolean isCovered() {
    return covered;
  }

  void markCovered() {
    covered = true;
  }

  /**
   * Prints an element such as <line number=12 covered=1/>, indented four spaces per level.
   */
  void dump(PrintStream out, int indent) {
    String blanks = Util.spaces(indent * 4);
    out.print(blanks);
    out.print("<line number=");
    out.print(lineNumber);
    out.print(" covered=");
    out.print(covered ? "1" : "0");
    out.println("/>");
  }
}
