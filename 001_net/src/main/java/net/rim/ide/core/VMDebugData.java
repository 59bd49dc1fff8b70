package net.rim.ide.core;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names of the debugger requests and of the VM opcodes, for the debug log and the disassembly,
 * taken from the Req* and Op_* constants of VMConst. opSizes gives the operand bytes after each
 * opcode; -1 marks the variable-length switches (tableswitch, lookupswitch_short, lookupswitch),
 * whose length the disassembler works out from the code itself.
 */
public class VMDebugData
{
  /**
   * Names come from the public static int constants of VMConst whose names start with the prefix,
   * with the prefix removed.
   */
  public static final String[] requestNames = names("Req", 256);
  public static final String[] opNames = names("Op_", 512);
  public static final int[] opSizes = new int[512];
  static {
    opSizes[VMConst.Op_tableswitch] = -1;
    opSizes[VMConst.Op_lookupswitch_short] = -1;
    opSizes[VMConst.Op_lookupswitch] = -1;
  }
  public static final String[] opcodeNames = opNames;
  public static final int[] opcodeLengths = opSizes;

  private static String[] names(String prefix, int size) {
    String[] a = new String[size];
    Field[] fields = VMConst.class.getFields();
    for (int i = 0; i < fields.length; i++) {
      Field f = fields[i];
      if (!f.getName().startsWith(prefix) || f.getType() != Integer.TYPE
          || !Modifier.isStatic(f.getModifiers())) continue;
      try {
        int v = f.getInt(null);
        // Values outside 0..size-1 are ignored, and when two constants share a value, whichever
        // one getFields lists first keeps the name.
        if (v >= 0 && v < size && a[v] == null) a[v] = f.getName().substring(prefix.length());
      } catch (IllegalAccessException e) {
        // public constants
      }
    }
    for (int i = 0; i < size; i++)
      if (a[i] == null) a[i] = prefix + i;
    return a;
  }
}
