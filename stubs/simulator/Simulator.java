/*
 * Stand-in for the device simulator (a host program the IDE starts through its SimulatorCommand
 * setting). It is not the simulator: it holds a small VM state built from the modules deployed in
 * its directory and answers the IDE's debugger over TCP as the simulator does (protocol 1.18; the
 * shipped DefaultSimulatorCommand runs it with -minor 29 for the screen and CPU requests).
 *
 * Usage: java -cp <classes> simulator.Simulator [-dir <simulator dir>] [-host 127.0.0.1]
 *        [-port 3563] [-minor 18] [-wait <seconds>]
 *
 * Modules: every <name>.cod in the directory is a module; its time (seconds) is the .cod file's
 * modification time, and <name>.debug (read with net.rim.dwarf.Module) gives its classes (not the
 * other modules' classes it declares, index -1), methods, code offsets, lines and locals; the Java
 * class files in <name>.jar give the calls (CallSites).
 * The program is the first method named "main" (else the first method with lines); its main
 * thread runs line tables one line entry at a time, entering a called method (a new frame) when a
 * line calls a method with debug information and returning at the callee's last line. Nothing
 * else of the code is run; a local's value is its slot * 100 + the lines its frame has run.
 * Processes: the VM's own (0, its idle thread) and the program's (1, its main thread); a frame of
 * a static synchronized method holds its class's monitor (WindowRequests.monitors).
 * It runs until a planted breakpoint (33) or a step (3 into, 4 over, 5 out) ends, then sends the
 * stop (133 break, 134 step, 138 interrupt; 131 and 135 for a throw or a new the IDE asked for,
 * ProgramObjects.java). When the method has run to its end the program idles (no frames) until
 * the IDE interrupts it. Without a program (no module in the directory) the VM still starts and
 * answers: a step ends at once, a run idles.
 *
 * Wire (big-endian): request = u16 length (code byte + arguments), u8 code, arguments; reply =
 * u16 status word, then the typed data; a stop is an unsolicited u16 word + u8 status. Interrupt =
 * a byte on the second connection. An unknown request is logged and the connection closed, since
 * reply lengths are implicit. WindowRequests.java answers the requests of the debugger windows.
 */
package simulator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.Module;
import net.rim.dwarf.Type;

public class Simulator {
  static final int MAIN_THREAD = 0x1002;
  static final int IDLE_THREAD = 0x1001; // made first, with the VM's own process
  static final int PROCESS = 1;        // the program's process (its main thread)
  static final int SYSTEM_PROCESS = 0; // the VM's own process (its idle thread)
  static final int OP_NOP = 0xcc;

  static class Mod {
    String name;
    int time;
    Module debug;
  }

  final List mods = new ArrayList(); // index i holds module id i + 1
  final String dir;
  int minor = 18;

  // VM state
  int entryModule;          // module id of the program, 0 if none
  DebugMethod entry;
  int line = -1;            // index into the entry method's line table; -1 = not started
  int linesRun;             // line entries executed so far
  boolean ended;
  final Set breaks = new HashSet(); // "module:ip"
  int currentThread = MAIN_THREAD;
  volatile boolean running;
  volatile boolean interruptRequested;
  volatile boolean closed;
  final ProgramObjects programObjects = new ProgramObjects();
  long cpuCleared; // the ticks run when the IDE last cleared the total CPU (164)

  DataInputStream in;
  DataOutputStream out;
  final Object writeLock = new Object();

  Simulator(String dir) {
    this.dir = dir;
  }

  public static void main(String[] args) throws Exception {
    String dir = ".";
    String host = "127.0.0.1";
    int port = 3563;
    int minor = 18;
    int wait = 60;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-dir")) dir = args[++i];
      else if (args[i].equals("-host")) host = args[++i];
      else if (args[i].equals("-port")) port = Integer.parseInt(args[++i]);
      else if (args[i].equals("-minor")) minor = Integer.parseInt(args[++i]);
      else if (args[i].equals("-wait")) wait = Integer.parseInt(args[++i]);
    }
    Simulator sim = new Simulator(new File(dir).getAbsolutePath());
    sim.minor = minor;
    sim.loadModules();
    Socket data = connect(host, port, wait);
    Socket interrupt = connect(host, port, wait);
    sim.serve(data, interrupt);
  }

  static Socket connect(String host, int port, int waitSeconds) throws IOException {
    long end = System.currentTimeMillis() + waitSeconds * 1000L;
    while (true) {
      try {
        Socket s = new Socket(host, port);
        s.setTcpNoDelay(true);
        return s;
      } catch (IOException e) {
        if (System.currentTimeMillis() > end) throw e;
        try {
          Thread.sleep(200);
        } catch (InterruptedException ie) {
          throw e;
        }
      }
    }
  }

  static void log(String s) {
    System.err.println("[simulator] " + s);
  }

  void loadModules() {
    File[] files = new File(dir).listFiles();
    if (files == null) files = new File[0];
    java.util.Arrays.sort(files);
    for (int i = 0; i < files.length; i++) {
      String n = files[i].getName();
      if (!n.endsWith(".cod")) continue;
      Mod m = new Mod();
      m.name = n.substring(0, n.length() - 4);
      m.time = (int) (files[i].lastModified() / 1000L);
      File df = new File(dir, m.name + ".debug");
      if (df.exists()) {
        try {
          DataInputStream din = new DataInputStream(new BufferedInputStream(new FileInputStream(df)));
          try {
            m.debug = new Module(din);
          } finally {
            din.close();
          }
        } catch (IOException e) {
          log("cannot read " + df + ": " + e);
        }
      }
      mods.add(m);
      log("module " + mods.size() + " " + m.name + " time " + m.time
          + (m.debug == null ? " (no debug info)" : ""));
    }
    // the program: the first "main", else the first method with lines
    for (int pass = 0; pass < 2 && entry == null; pass++) {
      for (int i = 0; i < mods.size() && entry == null; i++) {
        Module dm = ((Mod) mods.get(i)).debug;
        if (dm == null) continue;
        for (int t = 0; t < dm.getTypeCount() && entry == null; t++) {
          Type type = dm.getType(t);
          if (!(type instanceof DebugClass)) continue;
          DebugClass c = (DebugClass) type;
          for (int k = 0; k < c.getMethodCount(); k++) {
            DebugMethod dmeth = c.getMethod(k);
            if (dmeth.getLineCount() == 0) continue;
            if (pass == 1 || dmeth.getName().equals("main")) {
              entry = dmeth;
              entryModule = i + 1;
              break;
            }
          }
        }
      }
    }
    if (entry != null) log("program " + entry.getFullName() + " in module " + entryModule);
    for (int i = 0; i < mods.size(); i++) {
      List c = CallSites.read(this, i + 1);
      if (!c.isEmpty()) log("module " + (i + 1) + ": " + c.size() + " calls");
      calls.put(new Integer(i + 1), c);
    }
    if (entry != null) stack.add(new Frame(entry, entryModule));
  }

  // ---- VM --------------------------------------------------------------------------------

  /** A method running in the main thread: its module, line entry, and calls of that line still to make. */
  static class Frame {
    final DebugMethod method;
    final int module;
    int line = -1;
    int linesRun;
    List pending = new ArrayList();

    Frame(DebugMethod method, int module) {
      this.method = method;
      this.module = module;
    }
  }

  static final int END = 0;
  static final int LINE = 1;
  static final int RETURN = 2;
  static final int NEW = 3;
  static final int THROW = 4;

  final List stack = new ArrayList(); // the main thread's frames, bottom (the program) first
  final java.util.Map calls = new java.util.HashMap(); // module id -> its CallSites.Call list
  final java.util.Map handlers = new java.util.HashMap(); // method -> its exception table ({start, end, handler} each)
  final List run = new ArrayList(); // each line entry run, in order: {module, ip, code bytes}
  final java.util.Map methodsRun = new java.util.LinkedHashMap(); // method -> {module, entry ip, cumulative ticks, frames}

  Frame top() {
    return (Frame) stack.get(stack.size() - 1);
  }

  /** The fields the window requests read follow the top frame. */
  void sync() {
    if (stack.isEmpty()) return;
    Frame f = top();
    entry = f.method;
    entryModule = f.module;
    line = f.line;
  }

  int currentIp() {
    if (entry == null) return 0;
    int i = line < 0 ? 0 : line;
    return entry.getLine(i).getOffset();
  }

  /** The calls a frame's current line makes, in code order. */
  List callsOf(Frame f) {
    List out = new ArrayList();
    List all = (List) calls.get(new Integer(f.module));
    if (all == null) return out;
    int start = f.method.getLine(f.line).getOffset();
    int end = f.line + 1 < f.method.getLineCount() ? f.method.getLine(f.line + 1).getOffset()
        : f.method.getScope().getEnd();
    for (int i = 0; i < all.size(); i++) {
      CallSites.Call c = (CallSites.Call) all.get(i);
      if (c.offset >= start && c.offset < end) out.add(c);
    }
    return out;
  }

  /**
   * One step of the main thread: the next call of the current line (the callee's first line) or its
   * next new or throw, else the next line of the frame, else the return to the caller.
   */
  int advance() {
    if (stack.isEmpty()) return END;
    Frame f = top();
    if (!f.pending.isEmpty()) {
      CallSites.Call c = (CallSites.Call) f.pending.remove(0);
      if (c.target == null) return programObjects.happen(this, c);
      Frame callee = new Frame(c.target, c.targetModule);
      stack.add(callee);
      return nextLine(callee);
    }
    if (f.line + 1 < f.method.getLineCount()) return nextLine(f);
    stack.remove(stack.size() - 1);
    return stack.isEmpty() ? END : RETURN;
  }

  private int nextLine(Frame f) {
    f.line++;
    f.linesRun++;
    linesRun++;
    WindowRequests.lineRun(this, f);
    f.pending = callsOf(f);
    return LINE;
  }

  boolean atBreak() {
    return breaks.contains(entryModule + ":" + currentIp());
  }

  /** Runs the VM for a run or step request and returns the stop status. */
  int run(int req) {
    if (stack.isEmpty()) return req == 2 || req == 6 ? idle() : 134; // no program: a step ends at once in the VM's own code
    int depth = stack.size();
    while (true) {
      if (interruptRequested) {
        interruptRequested = false;
        return 138;
      }
      int event = advance();
      if (event == END) {
        ended = true;
        return idle();
      }
      sync();
      if (event == NEW || event == THROW) { // a stop when the IDE asked for it (69, 68)
        if (event == NEW ? programObjects.news : programObjects.exceptions) return event == NEW ? 135 : 131;
        continue;
      }
      boolean brk = event == LINE && atBreak();
      switch (req) {
      case 3: // step into: the next line begun, in a callee too, or the return to the caller
        return brk ? 133 : 134;
      case 4: // step over: the next line of this frame, or the return to the caller
        if (brk) return 133;
        if (stack.size() < depth || (stack.size() == depth && event == LINE)) return 134;
        break;
      case 5: // step out: the return to the caller
        if (brk) return 133;
        if (stack.size() < depth) return 134;
        break;
      default: // 2 go, 6 continue
        if (brk) return 133;
        break;
      }
      Thread.yield();
    }
  }

  /** The program has run to its end: the VM idles until the IDE interrupts it. */
  int idle() {
    while (!interruptRequested && !closed) {
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        break;
      }
    }
    interruptRequested = false;
    return 138;
  }

  /** Frame i of the main thread, 0 = the top; null if there is none. */
  Frame frame(int i) {
    if (currentThread != MAIN_THREAD || i < 0 || i >= stack.size()) return null;
    return (Frame) stack.get(stack.size() - 1 - i);
  }

  int localCount(int frame) {
    Frame f = frame(frame);
    if (f == null || f.line < 0) return 0;
    int n = 0;
    for (int i = 0; i < f.method.getLocalCount(); i++) {
      DebugVariable v = f.method.getLocal(i);
      int size = v.getType() != null && v.getType().getSize() == 8 ? 2 : 1;
      if (v.getSlot() + size > n) n = v.getSlot() + size;
    }
    for (int i = 0; i < f.method.getParameterCount(); i++) {
      if (f.method.getParameterField(i).getSlot() + 1 > n) n = f.method.getParameterField(i).getSlot() + 1;
    }
    return n;
  }

  /** A local's value: slot * 100 + the number of lines its frame has run. */
  int localValue(int frame, int slot) {
    if (slot < 0 || slot >= localCount(frame)) return 0;
    return slot * 100 + frame(frame).linesRun;
  }

  int frameCount() {
    return currentThread == MAIN_THREAD ? stack.size() : 0;
  }

  DebugClass findClass(String name) {
    for (int i = 0; i < mods.size(); i++) {
      Module dm = ((Mod) mods.get(i)).debug;
      if (dm == null) continue;
      for (int t = 0; t < dm.getTypeCount(); t++) {
        Type type = dm.getType(t);
        if (type instanceof DebugClass && ((DebugClass) type).getIndex() >= 0 && ((DebugClass) type).getClassName().equals(name)) return (DebugClass) type;
      }
    }
    return null;
  }

  /** A method by class and name (the first of that name) and, in where[0], its module id. */
  DebugMethod findMethod(String className, String name, int[] where) {
    for (int i = 0; i < mods.size(); i++) {
      Module dm = ((Mod) mods.get(i)).debug;
      if (dm == null) continue;
      for (int t = 0; t < dm.getTypeCount(); t++) {
        Type type = dm.getType(t);
        if (!(type instanceof DebugClass) || !((DebugClass) type).getClassName().equals(className)) continue;
        DebugClass c = (DebugClass) type;
        for (int k = 0; k < c.getMethodCount(); k++) {
          if (c.getMethod(k).getName().equals(name)) {
            where[0] = i + 1;
            return c.getMethod(k);
          }
        }
      }
    }
    return null;
  }

  Mod mod(int id) {
    return id >= 1 && id <= mods.size() ? (Mod) mods.get(id - 1) : null;
  }

  // ---- wire ------------------------------------------------------------------------------

  void serve(Socket data, final Socket interrupt) throws IOException {
    in = new DataInputStream(new BufferedInputStream(data.getInputStream()));
    out = new DataOutputStream(new BufferedOutputStream(data.getOutputStream()));
    Thread t = new Thread() {
      public void run() {
        try {
          InputStream is = interrupt.getInputStream();
          while (is.read() != -1) {
            interruptRequested = true;
          }
        } catch (IOException e) {
          // closed
        }
        closed = true;
      }
    };
    t.setDaemon(true);
    t.start();
    try {
      while (true) {
        int len;
        try {
          len = in.readUnsignedShort();
        } catch (IOException e) {
          log("IDE closed the connection");
          return;
        }
        byte[] frame = new byte[len];
        in.readFully(frame);
        DataInputStream args = new DataInputStream(new java.io.ByteArrayInputStream(frame));
        int req = args.readUnsignedByte();
        if (!handle(req, args)) {
          log("unknown request " + req + " (" + len + " bytes); closing");
          return;
        }
        out.flush();
        if (req == 108) return;
      }
    } finally {
      data.close();
      interrupt.close();
    }
  }

  void word() throws IOException {
    out.writeShort(0);
  }

  void str(String s) throws IOException {
    byte[] b = s.getBytes("ISO-8859-1");
    out.writeShort(b.length);
    out.write(b);
  }

  void ints(int[] a) throws IOException {
    out.writeInt(a.length);
    for (int i = 0; i < a.length; i++)
      out.writeInt(a[i]);
  }

  static String readStr(DataInputStream a) throws IOException {
    int n = a.readInt();
    byte[] b = new byte[n];
    a.readFully(b);
    return new String(b, "ISO-8859-1");
  }

  /** Code bytes: u32 n, n bytes (no-ops: the stand-in has no bytecode), then the patch list end. */
  void code(int n) throws IOException {
    out.writeInt(n);
    for (int i = 0; i < n; i++)
      out.writeByte(OP_NOP);
    if (n > 0) out.writeByte(0);
  }

  boolean handle(int req, DataInputStream a) throws IOException {
    if (LaterRequests.handle(this, req, a)) return true; // later forms (1.30-1.41), native profile samples (LaterRequests.java)
    if (programObjects.handle(this, req, a)) return true; // throws and new objects (ProgramObjects.java)
    switch (req) {
    case 83: // login request: no password
      word();
      out.writeInt(0);
      out.writeInt(2);
      out.writeInt(0);
      return true;
    case 82: // verify login
      readStr(a);
      word();
      out.writeInt(1);
      return true;
    case 1: // info: version 1.minor, simulator
      word();
      out.writeInt(1);
      out.writeInt(minor);
      out.writeInt(0);
      return true;
    case 111: // simulator session name
      word();
      str("stand-in");
      return true;
    case 9: { // modules
      word();
      int[] ids = new int[mods.size()];
      for (int i = 0; i < ids.length; i++) ids[i] = i + 1;
      ints(ids);
      return true;
    }
    case 109: { // modules from an index, then the next index (0 = done)
      int start = a.readInt();
      word();
      int n = Math.max(0, mods.size() - start);
      int[] ids = new int[n];
      for (int i = 0; i < n; i++) ids[i] = start + i + 1;
      ints(ids);
      out.writeInt(0);
      return true;
    }
    case 25: { // module name and time
      Mod m = mod(a.readInt());
      word();
      str(m == null ? "" : m.name);
      out.writeInt(m == null ? 0 : m.time);
      return true;
    }
    case 110: // module path
      readStr(a);
      word();
      str(dir);
      return true;
    case 70: case 84: case 51: case 47: case 52: // settings, GC, profile reset
      word();
      return true;
    case 33: // break set (module, ip)
    case 34: { // break clear
      String key = a.readInt() + ":" + a.readInt();
      if (req == 33) breaks.add(key);
      else breaks.remove(key);
      word();
      return true;
    }
    case 35: case 36: // watch breaks: accepted, never hit
      word();
      return true;
    case 2: case 3: case 4: case 5: case 6: { // run / step: reply now, stop later
      word();
      out.flush();
      running = true;
      currentThread = MAIN_THREAD;
      final int r = req;
      int status = run(r);
      running = false; // no log line per stop: the IDE never reads the stand-in's output, so a pipe would fill
      word();
      out.writeByte(status);
      return true;
    }
    case 10: // current thread
      word();
      out.writeInt(currentThread);
      return true;
    case 11: // set thread
      currentThread = a.readInt();
      word();
      return true;
    case 12: // frame count
      word();
      out.writeInt(frameCount());
      return true;
    case 15: { // frame module
      Frame f = frame(a.readInt());
      word();
      out.writeInt(f == null ? 0 : f.module);
      return true;
    }
    case 16: { // frame ip
      Frame f = frame(a.readInt());
      word();
      out.writeInt(f == null ? 0 : f.method.getLine(Math.max(0, f.line)).getOffset());
      return true;
    }
    case 17: // number of locals
      int fr = a.readInt();
      word();
      out.writeInt(localCount(fr));
      return true;
    case 18: { // local
      int frame = a.readInt();
      int slot = a.readInt();
      word();
      out.writeInt(localValue(frame, slot));
      return true;
    }
    case 19: { // long local
      int frame = a.readInt();
      int slot = a.readInt();
      word();
      out.writeLong(localValue(frame, slot));
      return true;
    }
    case 20: case 21: // set local: values are computed, so a write is accepted and not kept
      word();
      return true;
    case 38: // static (module, index): the program runs no class initializer, so statics are 0
      a.readInt();
      a.readInt();
      word();
      out.writeInt(0);
      return true;
    case 39: // long static
      a.readInt();
      a.readInt();
      word();
      out.writeLong(0);
      return true;
    case 40: case 41: // set static: accepted, not kept
      word();
      return true;
    // objects: WindowRequests answers the VM's objects and monitors
    case 103: // recursive size
      a.readInt();
      word();
      out.writeInt(0);
      return true;
    case 53: case 54: // next object (none), reference counts
      word();
      out.writeInt(0);
      return true;
    case 87: case 88: // threads waiting on / to enter an object's lock: none (one thread runs, the other idles)
      a.readInt();
      word();
      ints(new int[0]);
      return true;
    case 42: // new string: no object can be made
      readStr(a);
      word();
      out.writeInt(0);
      return true;
    case 112: // prime the recursive sizes
      word();
      return true;
    case 90: // value the last method returned: none
      word();
      out.writeByte(10);
      return true;
    case 37: { // read code (module, ip, len)
      a.readInt();
      a.readInt();
      int n = a.readInt();
      word();
      code(Math.max(0, n));
      return true;
    }
    case 45: // set IP
      a.readInt();
      word();
      return true;
    case 91: // return location
      word();
      out.writeInt(0);
      out.writeInt(0);
      return true;
    case 100: { // bulk trace info
      word();
      out.writeInt(currentThread);
      int frames = frameCount();
      out.writeInt(frames);
      for (int i = 0; i < frames && i < 32; i++) {
        Frame f = frame(i);
        out.writeInt(f.module);
        out.writeInt(f.method.getLine(Math.max(0, f.line)).getOffset());
        code(1);
      }
      int locals = frames == 0 ? 0 : localCount(0);
      out.writeInt(locals);
      if (frames != 0)
        for (int i = 0; i < locals; i++)
          out.writeInt(localValue(0, i));
      out.writeInt(0); // return location module (none)
      out.writeInt(0); // and ip
      out.writeByte(10); // return value: void
      return true;
    }
    case 7: // processes: the VM's own, the program's
      word();
      ints(new int[] { SYSTEM_PROCESS, PROCESS });
      return true;
    case 86: { // process name (by index): the program's is its module's; the VM's own has none (the IDE names it)
      int index = a.readInt();
      word();
      str(index == 1 && entry != null ? ((Mod) mods.get(entryModule - 1)).name : "");
      return true;
    }
    case 67: // object of each process: its thread
      word();
      ints(new int[] { IDLE_THREAD, MAIN_THREAD });
      return true;
    case 65: // process heap sizes: the bytes of the objects each allocated
      word();
      ints(new int[] { WindowRequests.heapSize(this, SYSTEM_PROCESS), WindowRequests.heapSize(this, PROCESS) });
      return true;
    case 66: // process heap quotas: none
      word();
      ints(new int[] { 0, 0 });
      return true;
    case 8: // threads
      word();
      ints(new int[] { MAIN_THREAD, IDLE_THREAD });
      return true;
    case 14: { // thread state: status, status info (lock)
      int th = a.readInt();
      word();
      out.writeByte(th == MAIN_THREAD && !ended ? 144 : 146);
      out.writeInt(0);
      return true;
    }
    case 13: { // thread's process
      int th = a.readInt();
      word();
      out.writeInt(th == IDLE_THREAD ? SYSTEM_PROCESS : PROCESS);
      return true;
    }
    case 64: // next printed string: none
      word();
      str("");
      return true;
    case 104: // object number mask
      word();
      out.writeInt(0xFFFF);
      return true;
    case 108: // exit
      word();
      return true;
    default: // the debugger windows' requests
      return WindowRequests.handle(this, req, a);
    }
  }
}
