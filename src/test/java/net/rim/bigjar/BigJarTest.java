/*
 * Tests the BigJar command-line tool by running its main class through ChildJvm in a temporary
 * folder. It checks three things: that create, list, test and extract give back the same bytes;
 * that extraction refuses an entry whose path climbs out of the output folder; and that create
 * without an archive name prints usage.
 */
package net.rim.bigjar;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.rim.test.ChildJvm;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BigJarTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(File f, byte[] data) throws Exception {
        // Creates any missing parent folders so nested paths like in/a/1.txt can be written.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    @Test
    public void createListTestAndExtractGiveBackTheSameBytes() throws Exception {
        File dir = tmp.getRoot();
        byte[] random = new byte[20000];
        // Seed 1 makes the 20000 bytes the same on every run, so extraction is checked byte for
        // byte.
        new Random(1).nextBytes(random);
        write(new File(dir, "in/a/1.txt"), "one\n".getBytes());
        write(new File(dir, "in/a/2.txt"), "two\n".getBytes());
        write(new File(dir, "in/b/3.bin"), random);
        ChildJvm c = ChildJvm.run(dir, null, "net.rim.bigjar.BigJar", "-c", "t.bjar", "-d", "in", "-r", "in");
        // The child's output is the assertion message, so a nonzero exit shows why it failed.
        assertEquals(c.output, 0, c.exitCode);
        ChildJvm l = ChildJvm.run(dir, null, "net.rim.bigjar.BigJar", "-l", "t.bjar");
        // Separators are turned into '/' so the expected entry paths hold on Windows as well.
        assertEquals("a/1.txt\na/2.txt\nb/3.bin\n", l.output.replace(File.separatorChar, '/'));
        assertTrue(ChildJvm.run(dir, null, "net.rim.bigjar.BigJar", "-t", "t.bjar").output.contains("t.bjar OK"));
        ChildJvm x = ChildJvm.run(dir, null, "net.rim.bigjar.BigJar", "-x", "t.bjar", "-o", "out");
        assertEquals(x.output, 0, x.exitCode);
        assertArrayEquals(random, Files.readAllBytes(new File(dir, "out/b/3.bin").toPath()));
        assertEquals("two\n", new String(Files.readAllBytes(new File(dir, "out/a/2.txt").toPath())));
    }

    @Test
    public void extractWritesNoEntryOutsideTheOutputFolder() throws Exception {
        File dir = tmp.getRoot();
        ZipOutputStream z = new ZipOutputStream(new FileOutputStream(new File(dir, "t.jar")));
        // Resolved under out, "../up.txt" would land in dir itself.
        z.putNextEntry(new ZipEntry("../up.txt"));
        z.write("up\n".getBytes());
        z.close();
        new File(dir, "out").mkdirs();
        ChildJvm x = ChildJvm.run(dir, null, "net.rim.bigjar.BigJar", "-x", "t.jar", "-o", "out");
        assertEquals(x.output, 1, x.exitCode);
        assertTrue(x.output, x.output.contains("is outside out"));
        // Exit code 1 alone is not enough; this proves nothing was written outside out.
        assertFalse(new File(dir, "up.txt").exists());
    }

    @Test
    public void createWithoutJarNamePrintsUsage() throws Exception {
        ChildJvm c = ChildJvm.run(tmp.getRoot(), null, "net.rim.bigjar.BigJar", "-c");
        assertEquals(1, c.exitCode);
        assertTrue(c.output, c.output.contains("Usage: BigJar"));
    }
}
