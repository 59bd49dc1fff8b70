/*
 * Part of the simulator stand-in (see Simulator.java): the requests of the debugger windows
 * (Stack values, Profile, Coverage, Event Log) that the stand-in answers from its VM state.
 * It is not the simulator. Profile: every line entry the program has run (in any frame) is a
 * sample at that line's code address; its ticks are the line's code size in bytes and its count
 * the times it ran; each method that ran has its cumulative ticks (its own and its callees' lines)
 * and the frames it had. Event log: one entry for the VM start and one for each module loaded.
 * Memory: the code slot counts the modules and their .cod bytes, the object slot (and RAM) the
 * VM's objects and their bytes. Operand stack: two values while the program has a frame.
 * Objects: the VM's objects are its two thread objects (each also the object of its process: the
 * idle thread of the VM's own process 0, the main thread of the program's process 1) and a class
 * object for each class of the deployed modules, each an 8-byte header in RAM with no class of the
 * deployed modules, referenced by no code; the program's process made its main thread, the VM's
 * own the rest.
 * Monitors: the main thread holds the class object of each static synchronized method it has a
 * frame of (see monitors). Screen (protocol 1.29): a white display the program never draws on.
 * Input events (137): kept in the VM's input queue, each logged.
 * Process CPU: the ticks of the lines run, all the program's process's; heap: its objects' bytes.
 * The Debug > Process clears (protocol 1.44): the total CPU counts from the clear; the VM frees
 * nothing, so its heap high water and total allocations are its heap size, with nothing to reset.
 */
package simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;

class WindowRequests {
  static final long START = System.currentTimeMillis();
  /** Values the IDE wrote into the operand stack: "frame:index" -> Integer. */
  static final Map stackWrites = new HashMap();

  static final int OBJECT_SIZE = 8;
  static final int IN_RAM = 0x20;
  /** Objects still to send in a bulk object load (95, then 96 until 0). */
  static int bulkSent;

  /** The display (5/6/5 bits a pixel, low byte first): the program draws nothing, so it is all white. */
  static final int SCREEN_WIDTH = 320;
  static final int SCREEN_HEIGHT = 240;
  /** Screen bytes sent since the header (136); -1 = the next 136 asks for the header. */
  static int screenSent = -1;

  static byte[] screen() {
    byte[] b = new byte[SCREEN_WIDTH * SCREEN_HEIGHT * 2];
    java.util.Arrays.fill(b, (byte) 0xff);
    return b;
  }

  /** First id of the class objects. */
  static final int CLASS_OBJECTS = 0x2001;

  /** The VM's objects: its two thread objects, then the class object of each class (classes). */
  static int[] objects(Simulator sim) {
    int[] o = new int[2 + classes(sim).size()];
    o[0] = Simulator.MAIN_THREAD;
    o[1] = Simulator.IDLE_THREAD;
    for (int i = 2; i < o.length; i++)
      o[i] = CLASS_OBJECTS + i - 2;
    return o;
  }

  static boolean isObject(Simulator sim, int ref) {
    return contains(objects(sim), ref);
  }

  static boolean contains(int[] o, int ref) {
    for (int i = 0; i < o.length; i++)
      if (o[i] == ref) return true;
    return false;
  }

  /** The classes of the deployed modules, module by module: class i has the class object CLASS_OBJECTS + i. */
  static List classes(Simulator sim) {
    List c = new ArrayList();
    for (int i = 0; i < sim.mods.size(); i++) {
      Module dm = ((Simulator.Mod) sim.mods.get(i)).debug;
      for (int t = 0; dm != null && t < dm.getTypeCount(); t++)
        if (dm.getType(t) instanceof DebugClass && ((DebugClass) dm.getType(t)).getIndex() >= 0) c.add(dm.getType(t));
    }
    return c;
  }

  /**
   * The monitors the main thread holds, bottom frame first: the class object of each static
   * synchronized method (access flags 0x28) it has a frame of. An instance method's monitor is its
   * receiver, an object the stand-in does not make, so those hold none.
   */
  static int[] monitors(Simulator sim) {
    List classes = classes(sim);
    List held = new ArrayList();
    for (int i = 0; i < sim.stack.size(); i++) {
      DebugMethod m = ((Simulator.Frame) sim.stack.get(i)).method;
      Integer id = new Integer(CLASS_OBJECTS + classes.indexOf(m.getDeclaringClass()));
      if ((m.getAttributes() & 0x28) == 0x28 && !held.contains(id)) held.add(id);
    }
    int[] o = new int[held.size()];
    for (int i = 0; i < o.length; i++)
      o[i] = ((Integer) held.get(i)).intValue();
    return o;
  }

  /** The process that made an object: the program's its main thread, the VM's own the rest (at start and load). */
  static int process(int ref) {
    return ref == Simulator.MAIN_THREAD ? Simulator.PROCESS : Simulator.SYSTEM_PROCESS;
  }

  /** Heap bytes of a process: the objects it made. */
  static int heapSize(Simulator sim, int process) {
    int[] o = objects(sim);
    int size = 0;
    for (int i = 0; i < o.length; i++)
      if (process(o[i]) == process) size += OBJECT_SIZE;
    return size;
  }

  /** Answers req if it is one of the windows' requests; false otherwise. */
  static boolean handle(Simulator sim, int req, DataInputStream a) throws IOException {
    switch (req) {
    case 22: // operand stack depth of a frame
      a.readInt();
      sim.word();
      sim.out.writeInt(sim.frameCount() > 0 ? 2 : 0);
      return true;
    case 46: { // memory statistics: 5 slots (RAM, transient, persistent, objects, code) of
               // (allocated, object size, free, count)
      int[] v = new int[20];
      for (int i = 0; i < sim.mods.size(); i++) {
        Simulator.Mod m = (Simulator.Mod) sim.mods.get(i);
        int size = (int) new java.io.File(sim.dir, m.name + ".cod").length();
        v[4 * 4 + 0] += size;
        v[4 * 4 + 1] += size;
        v[4 * 4 + 3]++;
      }
      v[3 * 4 + 3] = objects(sim).length;
      v[3 * 4 + 1] = v[3 * 4 + 3] * OBJECT_SIZE;
      v[3 * 4 + 0] = v[3 * 4 + 1];
      v[0] = v[3 * 4 + 0];
      v[1] = v[3 * 4 + 1];
      v[3] = v[3 * 4 + 3];
      sim.word();
      for (int i = 0; i < v.length; i++)
        sim.out.writeInt(v[i]);
      return true;
    }
    case 23: { // operand stack value (frame, index)
      int frame = a.readInt();
      int index = a.readInt();
      Integer w = (Integer) stackWrites.get(frame + ":" + index);
      sim.word();
      sim.out.writeInt(w != null ? w.intValue() : (index + 1) * 0x10 + sim.linesRun);
      return true;
    }
    case 24: { // set operand stack value (frame, index, value)
      int frame = a.readInt();
      int index = a.readInt();
      stackWrites.put(frame + ":" + index, new Integer(a.readInt()));
      sim.word();
      return true;
    }
    case 48: // profile summary: RAM GC, full GC, idle (ticks, count)
      sim.word();
      for (int i = 0; i < 3; i++) {
        sim.out.writeLong(0);
        sim.out.writeInt(0);
      }
      return true;
    case 49: { // flat profile of a module: one frame per (ip, ticks, count), then ip 0
      long[][] p = profile(sim, a.readInt());
      for (int i = 0; i < p.length; i++) {
        sim.word();
        sim.out.writeInt((int) p[i][0]);
        sim.out.writeLong(p[i][1]);
        sim.out.writeInt((int) p[i][2]);
      }
      sim.word();
      sim.out.writeInt(0);
      return true;
    }
    case 50: { // calls of a module: (ip, section, offset, ticks, count), then ip 0; a record
               // without callee carries the method's cumulative ticks
      long[][] c = cumulative(sim, a.readInt());
      for (int i = 0; i < c.length; i++) {
        sim.word();
        sim.out.writeInt((int) c[i][0]);
        sim.out.writeInt(0);
        sim.out.writeInt(0);
        sim.out.writeLong(c[i][1]);
        sim.out.writeInt((int) c[i][2]);
      }
      sim.word();
      sim.out.writeInt(0);
      return true;
    }
    case 113: { // flat profile of a module, 1.19 form: (ip, ticks, count) records, 0 ends a frame
      long[][] p = profile(sim, a.readInt());
      sim.word();
      if (p.length > 0) {
        for (int i = 0; i < p.length; i++) {
          sim.out.writeInt((int) p[i][0]);
          sim.out.writeLong(p[i][1]);
          sim.out.writeInt((int) p[i][2]);
        }
        sim.out.writeInt(0);
        sim.word();
      }
      sim.out.writeInt(0);
      return true;
    }
    case 114: { // calls of a module, 1.19 form: the methods' cumulative records, 0 ends a frame
      long[][] c = cumulative(sim, a.readInt());
      sim.word();
      if (c.length > 0) {
        for (int i = 0; i < c.length; i++) {
          sim.out.writeInt((int) c[i][0]);
          sim.out.writeInt(0);
          sim.out.writeInt(0);
          sim.out.writeLong(c[i][1]);
          sim.out.writeInt((int) c[i][2]);
        }
        sim.out.writeInt(0);
        sim.word();
      }
      sim.out.writeInt(0);
      return true;
    }
    case 132: // CPU of a thread since it began
    case 133: { // recent CPU of a thread: the main thread ran every line, the idle thread nothing
      int thread = a.readInt();
      sim.word();
      sim.out.writeLong(thread == Simulator.MAIN_THREAD ? ticksRun(sim) : 0);
      return true;
    }
    case 134: // CPU of each process since it began (or the last clear), then the total
    case 135: { // recent CPU of each process, then the total: the VM has run once, its idle thread nothing
      long cpu = ticksRun(sim) - (req == 134 ? sim.cpuCleared : 0);
      sim.word();
      sim.out.writeInt(3);
      sim.out.writeLong(0);
      sim.out.writeLong(cpu);
      sim.out.writeLong(cpu);
      return true;
    }
    case 164: // clear the total CPU
      sim.cpuCleared = ticksRun(sim);
      Simulator.log("total CPU cleared");
      sim.word();
      return true;
    case 162: // clear the heap high water
    case 163: // clear the total allocations
      Simulator.log(req == 162 ? "heap high water cleared" : "total allocations cleared");
      sim.word();
      return true;
    case 136: { // screen: a header (size, crc), then the bytes in chunks, then a 0 chunk
      byte[] screen = screen();
      sim.word();
      if (screenSent < 0) {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(screen);
        sim.out.writeInt(0);
        sim.out.writeInt(SCREEN_WIDTH);
        sim.out.writeInt(SCREEN_HEIGHT);
        sim.out.writeInt(16);
        sim.out.writeInt(screen.length);
        sim.out.writeInt((int) crc.getValue());
        screenSent = 0;
      } else if (screenSent < screen.length) {
        int len = Math.min(1000, screen.length - screenSent);
        sim.out.writeInt(len);
        sim.out.writeInt(screenSent);
        sim.out.write(screen, screenSent, len);
        screenSent += len;
      } else {
        sim.out.writeInt(0);
        screenSent = -1;
      }
      return true;
    }
    case 0: // the IDE keeps the screen it has
      screenSent = -1;
      sim.word();
      return true;
    case 137:
      pushEvent(sim, a); // input event for the device: kept in the VM's input queue (the program reads none)
      return true;
    case 71: { // next event log entry after a handle (0 = first); 0 = no more
      int handle = a.readInt();
      sim.word();
      sim.out.writeInt(handle < eventCount(sim) ? handle + 1 : 0);
      return true;
    }
    case 72: // number of event log entries
      sim.word();
      sim.out.writeInt(eventCount(sim));
      return true;
    case 73: { // entry: guid, title, type, time, severity, data
      int handle = a.readInt();
      String title;
      String text;
      long time;
      if (handle <= 1) {
        title = "VM";
        text = "VM started, " + sim.mods.size() + " modules";
        time = START;
      } else {
        Simulator.Mod m = sim.mod(handle - 1);
        title = "Loader";
        text = m == null ? "" : "Module " + m.name + " loaded";
        time = m == null ? START : m.time * 1000L;
      }
      sim.word();
      sim.out.writeLong(title.hashCode());
      sim.str(title);
      sim.out.writeInt(2); // text data
      sim.out.writeLong(time);
      sim.out.writeInt(4); // information
      byte[] b = text.getBytes("ISO-8859-1");
      sim.out.writeInt(b.length);
      sim.out.write(b);
      return true;
    }
    case 26: { // object type: the class of an object the program made, else none of the deployed classes
      int ref = a.readInt();
      sim.word();
      sim.programObjects.type(sim, ref);
      return true;
    }
    case 94: // object size
      a.readInt();
      sim.word();
      sim.out.writeShort(OBJECT_SIZE);
      return true;
    case 80: { // owner of an object's lock: the main thread for its monitors, else none
      int ref = a.readInt();
      sim.word();
      sim.out.writeInt(contains(monitors(sim), ref) ? Simulator.MAIN_THREAD : 0);
      return true;
    }
    case 85: { // next monitor held after obj (0 = first); 0 = no more
      a.readInt();
      int obj = a.readInt();
      int[] o = monitors(sim);
      int next = obj == 0 && o.length > 0 ? o[0] : 0;
      for (int i = 0; i + 1 < o.length; i++)
        if (o[i] == obj) next = o[i + 1];
      sim.word();
      sim.out.writeInt(next);
      return true;
    }
    case 95: { // bulk object load (refs to, refs from, recursive): number of objects
      int to = a.readInt();
      int from = a.readInt();
      a.readInt();
      bulkSent = 0;
      sim.word();
      sim.out.writeInt(to == 0 && from == 0 ? objects(sim).length : 0);
      return true;
    }
    case 96: { // next objects of the bulk load, each with its info, then 0
      int[] o = objects(sim);
      sim.word();
      for (; bulkSent < o.length; bulkSent++) {
        sim.out.writeInt(o[bulkSent]);
        sim.out.writeShort(OBJECT_SIZE);
        sim.out.writeInt(IN_RAM);
        sim.out.writeByte(0); // type: none
        sim.out.writeInt(0);  // allocated in module 0
        sim.out.writeInt(0);  // at ip 0
        sim.out.writeInt(process(o[bulkSent]));
      }
      sim.out.writeInt(0);
      return true;
    }
    case 97: // bulk load done
      sim.word();
      return true;
    case 98: // next code reference of the bulk load: none
      sim.word();
      sim.out.writeByte(0);
      return true;
    case 57: { // reference info: bit 0 = a live object (any other value is none)
      int ref = a.readInt();
      sim.word();
      sim.out.writeByte(isObject(sim, ref) ? 1 : 0);
      return true;
    }
    case 55: // where an object was allocated: module 0, ip 0 (the VM made them)
      a.readInt();
      sim.word();
      sim.out.writeInt(0);
      sim.out.writeInt(0);
      return true;
    case 56: { // process that allocated an object
      int ref = a.readInt();
      sim.word();
      sim.out.writeInt(isObject(sim, ref) ? process(ref) : 0);
      return true;
    }
    case 99: { // reference path from an object to another (0 = from a root): the objects hold
               // no references and no root refers to them, so only an object reaches itself
      int from = a.readInt();
      int to = a.readInt();
      sim.word();
      sim.out.writeInt(from == to ? 1 : 0);
      if (from == to) sim.out.writeInt(from);
      return true;
    }
    case 101: // reference info bits
      a.readInt();
      sim.word();
      sim.out.writeInt(IN_RAM);
      return true;
    default:
      return false;
    }
  }

  static int eventCount(Simulator sim) {
    return 1 + sim.mods.size();
  }

  /** CPU ticks the program has used: the code bytes of the line entries it has run. */
  static long ticksRun(Simulator sim) {
    long ticks = 0;
    for (int i = 0; i < sim.run.size(); i++)
      ticks += ((int[]) sim.run.get(i))[2];
    return ticks;
  }

  /**
   * Keeps the profile of a line entry run by frame f: the entry (Simulator.run), and its ticks in the
   * cumulative ticks of each method with a frame (Simulator.methodsRun); a first line enters a frame.
   */
  static void lineRun(Simulator sim, Simulator.Frame f) {
    int size = (int) lineSize(f.method, f.line);
    sim.run.add(new int[] { f.module, f.method.getLine(f.line).getOffset(), size });
    java.util.Set counted = new java.util.HashSet();
    for (int i = 0; i < sim.stack.size(); i++) {
      Simulator.Frame g = (Simulator.Frame) sim.stack.get(i);
      long[] m = (long[]) sim.methodsRun.get(g.method);
      if (m == null) sim.methodsRun.put(g.method, m = new long[] { g.module, g.method.getScope().getStart(), 0, 0 });
      if (counted.add(g.method)) m[2] += size;
      if (g == f && f.line == 0) m[3]++;
    }
  }

  /** The line entries of a module run so far: {ip, ticks, count} each, in the order first run (ip 0 ends a list). */
  static long[][] profile(Simulator sim, int module) {
    Map byIp = new java.util.LinkedHashMap();
    for (int i = 0; i < sim.run.size(); i++) {
      int[] r = (int[]) sim.run.get(i);
      if (r[0] != module || r[1] == 0) continue;
      long[] p = (long[]) byIp.get(new Integer(r[1]));
      if (p == null) byIp.put(new Integer(r[1]), p = new long[] { r[1], 0, 0 });
      p[1] += r[2];
      p[2]++;
    }
    return (long[][]) byIp.values().toArray(new long[0][]);
  }

  /** The methods of a module that have run: {entry ip, cumulative ticks, frames} each. */
  static long[][] cumulative(Simulator sim, int module) {
    List c = new ArrayList();
    for (java.util.Iterator i = sim.methodsRun.values().iterator(); i.hasNext();) {
      long[] m = (long[]) i.next();
      if (m[0] == module && m[1] != 0) c.add(new long[] { m[1], m[2], m[3] });
    }
    return (long[][]) c.toArray(new long[0][]);
  }

  /** Code bytes of line entry k: up to the next entry, or to the end of the method. */
  static long lineSize(DebugMethod m, int k) {
    int start = m.getLine(k).getOffset();
    int end = k + 1 < m.getLineCount() ? m.getLine(k + 1).getOffset() : m.getScope().getEnd();
    return Math.max(1, end - start);
  }

  /** The VM's input queue: the events the IDE pushed (137), oldest first; the program reads none, so they stay. */
  static final List input = new ArrayList();

  /** 137 (protocol 1.29): queues the event (device, event, sub message, data0, data1) and logs it. */
  static void pushEvent(Simulator sim, DataInputStream a) throws IOException {
    int[] e = new int[5];
    for (int i = 0; i < 5; i++)
      e[i] = a.readInt();
    input.add(e);
    Simulator.log("input event " + e[0] + "," + e[1] + "," + e[2] + "," + e[3] + "," + e[4] + " (" + input.size()
        + " queued)");
    sim.word();
  }
}
