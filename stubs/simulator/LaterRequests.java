/*
 * Part of the simulator stand-in (see Simulator.java): the later request forms of protocol 1.30 to
 * 1.41, and the stand-in's native profile. It is not the simulator. Simulator.handle hands every
 * request here first; a later form gets the answer of the earlier request it replaces (the same
 * VM state and wire values, by calling that request's code: its arrays never hold the escape
 * values of the "Big" forms), anything else goes on to Simulator and WindowRequests. The sampling
 * profile types (51 with 11 or 12, 1.37) are taken (an int 1 follows the word); their raw samples
 * (145) are the line entries the program has run (Simulator.run), each a sample at its code address
 * with no trace entries -- a sample per line entry, as the earlier profile counts them.
 *
 * Native profile (158 on/off, 159 the samples): the stand-in is a Java program with no native
 * code, so its "native code" is its own routines. At its first request it writes simulator.map
 * into its directory: each routine gets a made-up address range (a label, since a Java method has
 * no code address), in the map form NativeProfile reads. A sample is taken each time one of them
 * does a unit of work -- Simulator.nextLine for each line entry the program runs,
 * LaterRequests.handle for each later-form request answered, Simulator.handle for each other
 * request -- as that routine's address, 4 bytes little-endian, in the order the work was done,
 * from the stand-in's start (158 turns the sampling off and on again). The stand-in does no
 * garbage collection, so no sample is a GC sample (and no GC marker leads).
 */
package simulator;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

class LaterRequests {
  /** The stand-in's routines that do its work, and the address each has in simulator.map. */
  static final String[] ROUTINES = { "simulator.Simulator.handle", "simulator.Simulator.nextLine",
      "simulator.LaterRequests.handle" };
  static final int HANDLE = 0;
  static final int LINE = 1;
  static final int LATER = 2;
  static final int BASE = 0x10000;
  static final int SIZE = 0x1000;

  static final ByteArrayOutputStream samples = new ByteArrayOutputStream();
  static boolean sampling = true;
  /** Line entries of the program already sampled (Simulator.linesRun counts them). */
  static int linesSampled;
  /** The stand-in the samples are of (a JVM may run one after another, e.g. behind SerialLink). */
  static Simulator current;
  /** Set while a later form is answered by the earlier request's code. */
  static boolean inner;

  static int address(int routine) {
    return BASE + routine * SIZE;
  }

  static void sample(int routine) {
    if (!sampling) return;
    int a = address(routine);
    for (int i = 0; i < 4; i++)
      samples.write(a >>> (8 * i));
  }

  /** The map of the stand-in's routines, in the linker map form (name, address, kind, size). */
  static void writeMap(Simulator sim) {
    try {
      PrintStream p = new PrintStream(new FileOutputStream(new File(sim.dir, "simulator.map")));
      p.println("Symbol map of the simulator stand-in (a Java program), not of a device VM: its routines");
      p.println("with made-up addresses (the kind column holds the map form's word for code; the stand-in runs Java);");
      p.println("LaterRequests.java says what a sample of each one is.");
      p.println();
      p.println("    Global Symbols");
      p.println();
      for (int i = 0; i < ROUTINES.length; i++)
        p.println("    " + String.format("%-40s 0x%08x", ROUTINES[i], address(i)) + "   ARM Code   " + SIZE + "  "
            + ROUTINES[i].substring(10, ROUTINES[i].lastIndexOf('.')) + ".class");
      p.close();
    } catch (IOException e) {
      Simulator.log("cannot write simulator.map: " + e);
    }
  }

  /** Answers req if it is a later form (true); otherwise only takes its samples (false). */
  static boolean handle(Simulator sim, int req, DataInputStream a) throws IOException {
    if (inner) return false;
    if (sim != current) {
      current = sim;
      samples.reset();
      sampling = true;
      linesSampled = 0;
      writeMap(sim);
    }
    // the lines the last run or step request ran (no request is answered while the VM runs)
    if (sim.linesRun < linesSampled) linesSampled = sim.linesRun;
    for (; linesSampled < sim.linesRun; linesSampled++)
      sample(LINE);
    int earlier;
    switch (req) {
    case 140: // bulk object load with a reference layer (1.30): the layer, then 95's arguments
      a.readInt();
      earlier = 95;
      break;
    case 148: earlier = 7; break;     // processes
    case 149: earlier = 67; break;    // thread of each process
    case 150: earlier = 134; break;   // CPU of each process since it began
    case 151: earlier = 135; break;   // recent CPU of each process
    case 152: earlier = 65; break;    // process heap sizes
    case 153: earlier = 66; break;    // process heap quotas
    case 154: earlier = 8; break;     // threads
    case 155: earlier = 87; break;    // waiters of an object
    case 156: earlier = 88; break;    // synchers of an object
    case 157: earlier = 37; break;    // read code
    case 51: { // profile type: the sampling types (11, 12; 1.37) answer whether the VM takes them
      a.mark(4);
      int type = a.readInt();
      a.reset();
      if (type != 11 && type != 12) {
        sample(HANDLE);
        return false;
      }
      sample(LATER);
      a.readInt();
      sim.word();
      sim.out.writeInt(1);
      return true;
    }
    case 145: { // raw samples (1.37): each line entry run is a sample at its code address
      sample(LATER);
      java.util.List run = sim.run;
      int maxSection = sim.mods.size() + 1; // module ids are below it: the IDE reads one >= it as a trace entry
      sim.word();
      sim.out.writeInt(run.size());
      sim.out.writeShort(maxSection);
      sim.word();
      for (int i = 0; i < run.size(); i++) {
        int[] r = (int[]) run.get(i);
        sim.out.writeShort(r[0]);
        sim.out.writeShort(r[1]);
      }
      sim.out.writeShort(0);
      if (!run.isEmpty()) {
        sim.word();
        sim.out.writeShort(0);
      }
      return true;
    }
    case 146: // root objects, 0 ends: no root refers to the VM's objects (as for 99)
      sample(LATER);
      sim.word();
      sim.out.writeInt(0);
      return true;
    case 158: // native profiling on (1) or off (0)
      sample(LATER);
      sampling = a.readInt() != 0;
      sim.word();
      return true;
    case 159: { // the native samples so far: a byte array (255 would be followed by a word and the byte)
      sample(LATER);
      byte[] b = samples.toByteArray();
      sim.word();
      sim.out.writeInt(b.length);
      for (int i = 0; i < b.length; i++) {
        sim.out.writeByte(b[i]);
        if ((b[i] & 0xff) == 255) {
          sim.word();
          sim.out.writeByte(255);
        }
      }
      return true;
    }
    default:
      sample(HANDLE);
      return false;
    }
    sample(LATER);
    inner = true;
    try {
      return sim.handle(earlier, a);
    } finally {
      inner = false;
    }
  }
}
