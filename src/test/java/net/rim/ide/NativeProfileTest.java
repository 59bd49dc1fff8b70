/*
 * Runs NativeProfile in a child JVM on a linker-style map file and a binary sample dump, both
 * written into a temporary folder. It then checks the histogram NativeProfile prints: per-symbol
 * sample percentages, address ranges and counts, plus the error given when no dump is named.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import net.rim.test.ChildJvm;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativeProfileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One symbol row: four spaces, the name padded to 40 columns, a hex address, the symbol type,
     * then fixed size and section columns.
     */
    private static String mapLine(String name, String addr, String type) {
        return String.format("    %-40s 0x%s   %s   64  x.o(.text)%n", name, addr, type);
    }

    /**
     * Writes each sample as a 4-byte little-endian int, so six samples give a 24-byte file.
     */
    private void dmp(File f, int... samples) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(4 * samples.length).order(ByteOrder.LITTLE_ENDIAN);
        for (int s : samples) b.putInt(s);
        Files.write(f.toPath(), b.array());
    }

    @Test
    public void mapAndDumpGiveTheHistogramOnTheFirstRun() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "vm.map").toPath(), ("    Global Symbols\n"
                + mapLine("vm_interp", "00001001", "Thumb Code") + mapLine("vm_gc", "00002000", "ARM Code")
                + mapLine("vm.o(.text)", "00002000", "Section") + mapLine("armopcodes", "00003000", "Section")
                + mapLine("vm_end", "00004000", "ARM Code")).getBytes());
        // There are six samples. 0x1010 and 0x1020 fall in vm_interp and 0x2001 and 0x2040 in
        // vm_gc, giving 2/6 = 33.3% each; 0x3004 falls in armopcodes, giving 1/6 = 16.7%. The
        // Thumb symbol's odd address 0x1001 is expected back as the range 1000:1fff, and the
        // Section row vm.o(.text) must not appear.
        dmp(new File(dir, "p.dmp"), 0, 0x1010, 0x1020, 0x2001, 0x2040, 0x3004);
        ChildJvm r = ChildJvm.run(dir, null, "net.rim.ide.NativeProfile", "vm.map", "p.dmp");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("GC percentage: 16% (1/6)"));
        assertTrue(r.output, r.output.matches("(?s).*33\\.3% vm_interp +vm\\.map +1000:1fff +2\n.*"));
        assertTrue(r.output, r.output.matches("(?s).*33\\.3% vm_gc +vm\\.map +2000:2fff +2\n.*"));
        assertTrue(r.output, r.output.matches("(?s).*16\\.7% armopcodes .*"));
        assertFalse(r.output, r.output.contains("vm.o(.text)"));
        assertFalse(new File(dir, "rimelf.exe").exists());
    }

    @Test
    public void symbolsFarApartKeepTheirSamples() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "vm.map").toPath(), (mapLine("lo", "00001000", "ARM Code")
                + mapLine("hi", "90000000", "ARM Code") + mapLine("end", "90001000", "ARM Code")).getBytes());
        // 0x90000010 is a negative int but is written as its 32-bit pattern. lo gets 2 of the 3
        // samples (66.7%) and hi gets 1 (33.3%) despite the wide gap between them.
        dmp(new File(dir, "p.dmp"), 0x1010, 0x1020, 0x90000010);
        ChildJvm r = ChildJvm.run(dir, null, "net.rim.ide.NativeProfile", "vm.map", "p.dmp");
        assertTrue(r.output, r.output.matches("(?s).*66\\.7% lo .* 2\n.*33\\.3% hi .* 1\n.*"));
    }

    @Test
    public void missingDumpIsReported() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "vm.map").toPath(), mapLine("f", "00001000", "ARM Code").getBytes());
        ChildJvm r = ChildJvm.run(dir, null, "net.rim.ide.NativeProfile", "vm.map");
        assertTrue(r.output, r.output.contains("Error: no .dmp file specified"));
    }
}
