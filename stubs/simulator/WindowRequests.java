/*
 * Part of the simulator stand-in (see Simulator.java): the requests of the debugger windows
 * (Stack values, Profile, Coverage, Event Log) that the stand-in answers from its VM state.
 * It is not the simulator. Profile: every line entry the program has run is a sample at that
 * line's code address; its ticks are the line's code size in bytes and its count the times it
 * ran. Event log: one entry for the VM start and one for each module loaded. Memory: the code
 * slot counts the modules and their .cod bytes, the object slot the classes of their .debug and
 * the classes' sizes. Operand stack: two values while the program has a frame. Objects: the VM's
 * objects are its two thread objects (the main thread is also the process object), each an
 * 8-byte header in RAM with no class of the deployed modules, owned by the process, holding no
 * lock and referenced by no code. Screen (protocol 1.29): a white display the program never draws on.
 * Process CPU: the ticks of the lines run.
 */
package simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.rim.dwarf.DebugMethod;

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

  static int[] objects() {
    return new int[] { Simulator.MAIN_THREAD, Simulator.IDLE_THREAD };
  }

  static boolean isObject(int ref) {
    int[] o = objects();
    for (int i = 0; i < o.length; i++)
      if (o[i] == ref) return true;
    return false;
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
        for (int t = 0; m.debug != null && t < m.debug.getTypeCount(); t++) {
          if (!(m.debug.getType(t) instanceof net.rim.dwarf.DebugClass)) continue;
          v[3 * 4 + 1] += m.debug.getType(t).getSize();
          v[3 * 4 + 3]++;
        }
      }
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
      int module = a.readInt();
      if (module == sim.entryModule && sim.entry != null) {
        int run = ran(sim);
        for (int k = 0; k < run; k++) {
          int ip = sim.entry.getLine(k).getOffset();
          if (ip == 0) continue;
          sim.word();
          sim.out.writeInt(ip);
          sim.out.writeLong(lineSize(sim.entry, k));
          sim.out.writeInt(1);
        }
      }
      sim.word();
      sim.out.writeInt(0);
      return true;
    }
    case 50: { // calls of a module: (ip, section, offset, ticks, count), then ip 0; a record
               // without callee carries the method's cumulative ticks
      int module = a.readInt();
      if (module == sim.entryModule && sim.entry != null && ran(sim) > 0) {
        long ticks = ticksRun(sim);
        sim.word();
        sim.out.writeInt(sim.entry.getScope().getStart());
        sim.out.writeInt(0);
        sim.out.writeInt(0);
        sim.out.writeLong(ticks);
        sim.out.writeInt(1);
      }
      sim.word();
      sim.out.writeInt(0);
      return true;
    }
    case 113: { // flat profile of a module, 1.19 form: (ip, ticks, count) records, 0 ends a frame
      int module = a.readInt();
      sim.word();
      if (module == sim.entryModule && sim.entry != null) {
        for (int k = 0; k < ran(sim); k++) {
          int ip = sim.entry.getLine(k).getOffset();
          if (ip == 0) continue;
          sim.out.writeInt(ip);
          sim.out.writeLong(lineSize(sim.entry, k));
          sim.out.writeInt(1);
        }
        sim.out.writeInt(0);
        sim.word();
      }
      sim.out.writeInt(0);
      return true;
    }
    case 114: { // calls of a module, 1.19 form: the method's cumulative record, 0 ends a frame
      int module = a.readInt();
      sim.word();
      if (module == sim.entryModule && sim.entry != null && ran(sim) > 0) {
        sim.out.writeInt(sim.entry.getScope().getStart());
        sim.out.writeInt(0);
        sim.out.writeInt(0);
        sim.out.writeLong(ticksRun(sim));
        sim.out.writeInt(1);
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
    case 134: // CPU of each process since it began, then the total
    case 135: // recent CPU of each process, then the total: all of it, the VM has run once
      sim.word();
      sim.out.writeInt(2);
      sim.out.writeLong(ticksRun(sim));
      sim.out.writeLong(ticksRun(sim));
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
    case 137: // input event for the device: the program reads none
      for (int i = 0; i < 5; i++)
        a.readInt();
      sim.word();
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
    case 26: // object type: none of the deployed classes
      a.readInt();
      sim.word();
      sim.out.writeByte(0);
      return true;
    case 94: // object size
      a.readInt();
      sim.word();
      sim.out.writeShort(OBJECT_SIZE);
      return true;
    case 80: // owner of a lock: none
      a.readInt();
      sim.word();
      sim.out.writeInt(0);
      return true;
    case 85: { // next object after obj (0 = first); 0 = no more
      a.readInt();
      int obj = a.readInt();
      int[] o = objects();
      int next = obj == 0 ? o[0] : 0;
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
      sim.out.writeInt(to == 0 && from == 0 ? objects().length : 0);
      return true;
    }
    case 96: { // next objects of the bulk load, each with its info, then 0
      int[] o = objects();
      sim.word();
      for (; bulkSent < o.length; bulkSent++) {
        sim.out.writeInt(o[bulkSent]);
        sim.out.writeShort(OBJECT_SIZE);
        sim.out.writeInt(IN_RAM);
        sim.out.writeByte(0); // type: none
        sim.out.writeInt(0);  // allocated in module 0
        sim.out.writeInt(0);  // at ip 0
        sim.out.writeInt(Simulator.PROCESS);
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
      sim.out.writeByte(isObject(ref) ? 1 : 0);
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
      sim.out.writeInt(isObject(ref) ? Simulator.PROCESS : 0);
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
    for (int k = 0; sim.entry != null && k < ran(sim); k++)
      ticks += lineSize(sim.entry, k);
    return ticks;
  }

  /** Number of line entries the program has run. */
  static int ran(Simulator sim) {
    return sim.line < 0 ? 0 : Math.min(sim.line + 1, sim.entry.getLineCount());
  }

  /** Code bytes of line entry k: up to the next entry, or to the end of the method. */
  static long lineSize(DebugMethod m, int k) {
    int start = m.getLine(k).getOffset();
    int end = k + 1 < m.getLineCount() ? m.getLine(k + 1).getOffset() : m.getScope().getEnd();
    return Math.max(1, end - start);
  }
}
