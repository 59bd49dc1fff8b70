package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.Module;
import net.rim.dwarf.Type;

import org.junit.Test;

/**
 * The coverage rules the Coverage window rests on: a covered address marks the line it falls
 * in, code before a method's first line gets an entry of its own, and totals count lines.
 */
public class CoverageDataTest {
    @Test
    public void coveredAddressesMarkTheirLines() {
        Module module = new Module("app", 1);
        // The method starts at 0x10 but its first line starts at 0x18, so 0x10 to 0x17 gets an
        // entry of its own.
        DebugMethod run = new DebugMethod("run", 0, null, new DebugVariable[0], new AddressRange(0x10, 0x40),
                new LineNumber[] { new LineNumber(0x18, 5), new LineNumber(0x20, 6), new LineNumber(0x30, 7) },
                new DebugVariable[0]);
        DebugClass cls = new DebugClass("p", "C", 1, "C.java", 0, null, 0);
        cls.setMembers(new Type[0], new DebugField[0], new DebugField[0], new DebugMethod[] { run }, new Type[0]);
        module.addType(cls);

        CoverageData data = new CoverageData();
        data.addModule(module);
        assertEquals(4, data.getLines(module).size()); // entry 0x10 plus three lines

        data.markCovered(module, 0x24); // inside the line starting at 0x20
        data.markCovered(module, 0x08); // before the method: marks nothing
        // Totals are taken only after all the marks.
        data.computeTotals();

        assertTrue(data.isCovered(module, 0x20));
        assertFalse(data.isCovered(module, 0x24)); // only a line's start address is looked up
        assertFalse(data.isCovered(module, 0x10));
        // One of four entries is covered: 1/4 is 25.0%.
        assertEquals("25.0% Totals (1/4)", data.getTotals().toString());
    }

    @Test
    public void codeBeforeTheFirstLineIsDumpedAsThatLine() {
        Module module = new Module("app", 1);
        DebugMethod run = new DebugMethod("run", 0, null, new DebugVariable[0], new AddressRange(0x10, 0x40),
                new LineNumber[] { new LineNumber(0x18, 5), new LineNumber(0x20, 6) }, new DebugVariable[0]);
        DebugClass cls = new DebugClass("p", "C", 1, "C.java", 0, null, 0);
        cls.setMembers(new Type[0], new DebugField[0], new DebugField[0], new DebugMethod[] { run }, new Type[0]);
        module.addType(cls);
        CoverageData data = new CoverageData();
        data.addModule(module);
        data.computeTotals();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        data.print(new java.io.PrintStream(out, true));
        String dump = out.toString();
        // the entry at 0x10 and the line at 0x18 are both line 5; 0x18 (24) is no line number
        assertEquals(dump, 2, dump.split("<line number=5 ").length - 1);
        assertFalse(dump, dump.contains("number=24"));
    }
}
