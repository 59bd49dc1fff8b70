/*
 * Part of the simulator stand-in (see Simulator.java): the method calls of a module, read from
 * the Java class files in the module's <name>.jar (the build puts it next to the .cod). For each
 * invoke instruction it records the code offset of the call in the module (the offset the .debug
 * gives the method, plus the instruction's pc) and the called method, when that method has debug
 * information in one of the deployed modules, and each object made (new, with its class) and
 * exception thrown (athrow) with no target (ProgramObjects); each method's exception table goes to
 * Simulator.handlers. It is not the simulator's VM: only these are read.
 */
package simulator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Type;

class CallSites {
  /** One call: at a module code offset, to a method of a module; with no target, a new (of class made) or an athrow (made null). */
  static class Call {
    final int offset;
    final DebugMethod target;
    final int targetModule;
    String made;

    Call(int offset, DebugMethod target, int targetModule) {
      this.offset = offset;
      this.target = target;
      this.targetModule = targetModule;
    }

    Call(int offset, String made) {
      this(offset, null, 0);
      this.made = made;
    }
  }

  /** Reads the calls of module number moduleId (its jar) against all deployed modules. */
  static List read(Simulator sim, int moduleId) {
    List calls = new ArrayList();
    Simulator.Mod m = sim.mod(moduleId);
    File jarFile = new File(sim.dir, m.name + ".jar");
    if (m.debug == null || !jarFile.exists()) return calls;
    try {
      JarFile jar = new JarFile(jarFile);
      try {
        for (Enumeration e = jar.entries(); e.hasMoreElements();) {
          JarEntry je = (JarEntry) e.nextElement();
          if (je.getName().endsWith(".class")) readClass(sim, moduleId, read(jar.getInputStream(je)), calls);
        }
      } finally {
        jar.close();
      }
    } catch (IOException e) {
      Simulator.log("cannot read " + jarFile + ": " + e);
    }
    return calls;
  }

  private static byte[] read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
    in.close();
    return out.toByteArray();
  }

  private static void readClass(Simulator sim, int moduleId, byte[] bytes, List calls) throws IOException {
    DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
    in.readInt();
    in.readUnsignedShort();
    in.readUnsignedShort();
    int n = in.readUnsignedShort();
    int[] tag = new int[n];
    String[] utf = new String[n];
    int[] a = new int[n];
    int[] b = new int[n];
    for (int i = 1; i < n; i++) {
      tag[i] = in.readUnsignedByte();
      switch (tag[i]) {
      case 1: utf[i] = in.readUTF(); break;
      case 3: case 4: in.readInt(); break;
      case 5: case 6: in.readLong(); i++; break;
      case 7: case 8: case 16: case 19: case 20: a[i] = in.readUnsignedShort(); break;
      case 15: in.readUnsignedByte(); a[i] = in.readUnsignedShort(); break;
      default: a[i] = in.readUnsignedShort(); b[i] = in.readUnsignedShort(); break; // 9-12, 17, 18
      }
    }
    in.readUnsignedShort();
    String className = utf[a[in.readUnsignedShort()]].replace('/', '.');
    in.readUnsignedShort();
    in.skipBytes(2 * in.readUnsignedShort());
    for (int f = in.readUnsignedShort(); f > 0; f--) {
      in.skipBytes(6);
      skipAttributes(in);
    }
    DebugClass dc = sim.findClass(className);
    int methods = in.readUnsignedShort();
    for (int mi = 0; mi < methods; mi++) {
      in.readUnsignedShort();
      in.readUnsignedShort();
      in.readUnsignedShort();
      DebugMethod dm = dc != null && mi < dc.getMethodCount() ? dc.getMethod(mi) : null;
      for (int at = in.readUnsignedShort(); at > 0; at--) {
        String name = utf[in.readUnsignedShort()];
        int len = in.readInt();
        if (!name.equals("Code") || dm == null) {
          in.skipBytes(len);
          continue;
        }
        in.skipBytes(4);
        byte[] code = new byte[in.readInt()];
        in.readFully(code);
        int base = dm.getScope().getStart();
        List handlers = new ArrayList(); // {start, end, handler}: module offsets
        for (int h = in.readUnsignedShort(); h > 0; h--) {
          handlers.add(new int[] { base + in.readUnsignedShort(), base + in.readUnsignedShort(), base + in.readUnsignedShort() });
          in.readUnsignedShort();
        }
        sim.handlers.put(dm, handlers);
        in.skipBytes(len - 10 - code.length - 8 * handlers.size());
        for (int pc = 0; pc < code.length; pc += length(code, pc)) {
          int op = code[pc] & 0xff;
          if (op == 0xbf) calls.add(new Call(base + pc, null));
          if (op != 0xbb && (op < 0xb6 || op > 0xb9)) continue;
          int ref = ((code[pc + 1] & 0xff) << 8) | (code[pc + 2] & 0xff);
          if (op == 0xbb) {
            calls.add(new Call(base + pc, utf[a[ref]].replace('/', '.')));
            continue;
          }
          String owner = utf[a[a[ref]]].replace('/', '.');
          String method = utf[a[b[ref]]];
          int[] where = new int[1];
          DebugMethod target = sim.findMethod(owner, method, where);
          if (target != null && target.getLineCount() != 0)
            calls.add(new Call(base + pc, target, where[0]));
        }
      }
    }
  }

  private static void skipAttributes(DataInputStream in) throws IOException {
    for (int n = in.readUnsignedShort(); n > 0; n--) {
      in.readUnsignedShort();
      in.skipBytes(in.readInt());
    }
  }

  /** The length of the JVM instruction at pc (the public class file format). */
  static int length(byte[] code, int pc) {
    int op = code[pc] & 0xff;
    if (op == 0xaa || op == 0xab) {
      int p = (pc + 4) & ~3;
      if (op == 0xaa) {
        int low = int4(code, p + 4);
        int high = int4(code, p + 8);
        return p + 12 + 4 * (high - low + 1) - pc;
      }
      return p + 8 + 8 * int4(code, p + 4) - pc;
    }
    if (op == 0xc4) return (code[pc + 1] & 0xff) == 0x84 ? 6 : 4;
    if (op == 0x10 || op == 0x12 || (op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3a) || op == 0xa9
        || op == 0xbc) return 2;
    if (op == 0x11 || op == 0x13 || op == 0x14 || op == 0x84 || (op >= 0x99 && op <= 0xa8)
        || (op >= 0xb2 && op <= 0xb8) || op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc6
        || op == 0xc7) return 3;
    if (op == 0xc5) return 4;
    if (op == 0xb9 || op == 0xba || op == 0xc8 || op == 0xc9) return 5;
    return 1;
  }

  private static int int4(byte[] c, int p) {
    return ((c[p] & 0xff) << 24) | ((c[p + 1] & 0xff) << 16) | ((c[p + 2] & 0xff) << 8) | (c[p + 3] & 0xff);
  }
}
