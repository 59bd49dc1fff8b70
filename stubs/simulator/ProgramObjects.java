/*
 * Part of the simulator stand-in (see Simulator.java): the objects the program makes and the
 * exceptions it throws. It is not the simulator. CallSites reads each new (with its class) and
 * athrow of the module's class files with the calls, and those of a line happen in code order with
 * its calls (Simulator.advance): a new makes an object of its class (ids from OBJECTS on), a throw
 * throws the last object the program made (so "throw new X()" throws that X). A throw is caught
 * when a handler of the throwing method covers it, or a handler of a calling frame's method covers
 * the line of the call (a handler of any class counts); the VM does not unwind, so the program runs
 * on line by line after it. When the IDE asked for them (68 exceptions, 69 new objects; 1 on, 0
 * off) the run stops with 131 or 135; then 43 gives the object thrown and whether it is caught, 44
 * the object made, and 26 the object's class (its module and class index, when a deployed module
 * has the class). The objects are not among the VM's objects that the debugger windows list
 * (WindowRequests.objects).
 */
package simulator;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.Module;
import net.rim.dwarf.Type;

class ProgramObjects {
  static final int OBJECTS = 0x3001;

  boolean exceptions;
  boolean news;
  /** The class name of each object made: object OBJECTS + i is made[i]. */
  final List made = new ArrayList();
  int thrown;
  boolean caught;

  int last() {
    return made.isEmpty() ? 0 : OBJECTS + made.size() - 1;
  }

  /** A new or a throw of the top frame's line, c: Simulator.NEW or THROW. */
  int happen(Simulator sim, CallSites.Call c) {
    if (c.made != null) {
      made.add(c.made);
      return Simulator.NEW;
    }
    thrown = last();
    caught = false;
    int ip = c.offset;
    for (int i = sim.stack.size() - 1; i >= 0 && !caught; i--) {
      List h = (List) sim.handlers.get(((Simulator.Frame) sim.stack.get(i)).method);
      for (int k = 0; h != null && k < h.size(); k++) {
        int[] r = (int[]) h.get(k);
        if (ip >= r[0] && ip < r[1]) caught = true;
      }
      if (i > 0) {
        Simulator.Frame caller = (Simulator.Frame) sim.stack.get(i - 1);
        ip = caller.method.getLine(caller.line).getOffset();
      }
    }
    return Simulator.THROW;
  }

  /** 26: an object's type, the class of an object the program made (7, module, class index), else none. */
  void type(Simulator sim, int ref) throws IOException {
    String name = ref >= OBJECTS && ref <= last() ? (String) made.get(ref - OBJECTS) : null;
    for (int i = 0; name != null && i < sim.mods.size(); i++) {
      Module dm = ((Simulator.Mod) sim.mods.get(i)).debug;
      for (int t = 0; dm != null && t < dm.getTypeCount(); t++) {
        Type type = dm.getType(t);
        if (type instanceof DebugClass && ((DebugClass) type).getIndex() >= 0 && ((DebugClass) type).getClassName().equals(name)) {
          sim.out.writeByte(7);
          sim.out.writeInt(i + 1);
          sim.out.writeInt(((DebugClass) type).getOffset());
          return;
        }
      }
    }
    sim.out.writeByte(0);
  }

  /** Answers the requests of the exception and new-object events; false for any other. */
  boolean handle(Simulator sim, int req, DataInputStream a) throws IOException {
    switch (req) {
    case 68: // exceptions wanted
      exceptions = a.readInt() != 0;
      sim.word();
      return true;
    case 69: // new objects wanted
      news = a.readInt() != 0;
      sim.word();
      return true;
    case 43: // the exception: its object, and whether it is caught
      sim.word();
      sim.out.writeInt(thrown);
      sim.out.writeByte(caught ? 1 : 0);
      return true;
    case 44: // the object made
      sim.word();
      sim.out.writeInt(last());
      return true;
    default:
      return false;
    }
  }
}
