/*
 * Tests IDEProperties on an IDE whose resource strings are loaded by reflection. It covers a round
 * trip of string, vector, boolean and hashtable values through store and load, refusal of a file
 * lacking the header line, and setInt with -1. It also covers a boolean set again after removeKey,
 * and that load closes its file, checked on Linux through /proc/self/fd.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.ide.core.InvalidPropertyFileException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IDEPropertiesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** An IDE with its strings loaded, as IDE.startIDE has it before it reads any settings. */
    private static IDE ide() throws Exception {
        IDE ide = new IDE();
        // loadResources is private, so setAccessible is needed before invoke.
        Method loadResources = IDE.class.getDeclaredMethod("loadResources");
        loadResources.setAccessible(true);
        loadResources.invoke(ide);
        return ide;
    }

    @Test
    public void aProjectFileIsReadBackAsItWasWritten() throws Exception {
        IDE ide = ide();
        IDEProperties p = new IDEProperties(ide);
        p.putStringProperty("Title", "Hello World");
        p.putStringProperty("Description", "two\nlines");
        // Backslashes in paths must come back unchanged.
        p.putStringVectorProperty("Files", new Vector(Arrays.asList("src\\Hello.java", "res\\Hello.rrh")));
        p.putBoolProperty("AlwaysBuild", true);
        p.putBoolProperty("RunOnStartup", false);
        Hashtable protection = new Hashtable();
        protection.put("com.acme.secret", "keys\\acme.key");
        p.putHashtableProperty("PackageProtection", protection);
        File f = tmp.newFile("hello.jdp");
        FileOutputStream out = new FileOutputStream(f);
        p.store(out, "RIM Project file");
        out.close();
        // The first line is this fixed header, whatever comment store was given.
        assertEquals("## RIM Java Development Environment", Files.readAllLines(f.toPath()).get(0));

        IDEProperties q = new IDEProperties(ide);
        q.load(f);
        assertEquals("Hello World", q.getStringProperty("Title"));
        assertEquals("two\nlines", q.getStringProperty("Description"));
        assertEquals(Arrays.asList("src\\Hello.java", "res\\Hello.rrh"), q.getStringVectorProperty("Files"));
        assertTrue(q.getBoolProperty("AlwaysBuild"));
        assertFalse(q.getBoolProperty("RunOnStartup"));
        // A false value is still stored, not dropped.
        assertTrue(q.hasProperty("RunOnStartup"));
        assertEquals(protection, q.getHashtableProperty("PackageProtection"));
    }

    @Test
    public void aFileWithoutTheHeaderLineIsRefused() throws Exception {
        File f = tmp.newFile("bad.jdp");
        Files.write(f.toPath(), "Title=Hello\n".getBytes());
        IDEProperties p = new IDEProperties(ide());
        try {
            p.load(f);
            fail("loaded a file without the header line");
        } catch (InvalidPropertyFileException e) {
            // The message quotes only the file name, not its path.
            assertEquals("'bad.jdp' is not a valid IDE properties file.", e.getMessage());
        }
        // A refused file leaves the object empty.
        assertTrue(p.isEmpty());
    }

    @Test
    public void setIntOfMinusOneReplacesAValueReadBefore() throws Exception {
        IDEProperties p = new IDEProperties(ide());
        p.setInt("Width", 5);
        assertEquals(5, p.getInt("Width"));
        p.setInt("Width", -1);
        // -1 is stored like any other value, replacing the 5.
        assertEquals(-1, p.getInt("Width"));
    }

    @Test
    public void aFlagSetAgainAfterRemoveKeyIsStored() throws Exception {
        IDEProperties p = new IDEProperties(ide());
        p.setBoolean("EraseNvStoreP1", true);
        p.removeKey("EraseNvStoreP1");
        assertFalse(p.getBoolean("EraseNvStoreP1"));
        p.setBoolean("EraseNvStoreP1", true);
        // After removeKey the flag reads false, and setting it again stores it as "1".
        assertEquals("1", p.getString("EraseNvStoreP1"));
    }

    @Test
    public void loadClosesTheFile() throws Exception {
        File dir = new File("/proc/self/fd");
        // Skipped where /proc/self/fd does not exist, as outside Linux.
        org.junit.Assume.assumeTrue(dir.isDirectory());
        File f = tmp.newFile("ws.jdw");
        Files.write(f.toPath(), (IDEProperties.HEADER_LINE + "\nTitle=Hello\n").getBytes());
        new IDEProperties(ide()).load(f);
        for (File fd : dir.listFiles()) {
            try {
                // Each open descriptor is a symbolic link to its target. toRealPath resolves links
                // in the temporary path, so the two would compare equal if the file were still
                // open. Descriptors that close while being listed throw and are ignored.
                assertNotEquals(f.toPath().toRealPath(), Files.readSymbolicLink(fd.toPath()));
            } catch (java.io.IOException gone) {
            }
        }
    }
}
