/*
 * Exercises two file helpers: Util.expandWildcards on a folder of five files, and core
 * Util.copyFile with an input stream that fails partway.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HashSet expand(String pattern) {
        // The expansion is one space-separated string, so it is split into a set to make the order
        // irrelevant.
        return new HashSet(Arrays.asList(Util.expandWildcards(null, pattern).trim().split(" ")));
    }

    private String path(String name) throws Exception {
        // Canonical form, as the expected values of the expansion are compared as canonical paths.
        return new File(tmp.getRoot(), name).getCanonicalPath();
    }

    @Test
    public void aFileNameWildcardListsExactlyTheMatchingFiles() throws Exception {
        for (String name : new String[] { "A.java", "b.java", "ab.java", "b.javax", "c.txt" })
            tmp.newFile(name);
        String dir = tmp.getRoot().getPath() + File.separator;
        // *.java must match whole names, so b.javax is out; ? stands for one character, so ab.java
        // is out; x.java has no wildcard and passes through unchanged though no such file exists.
        assertEquals(new HashSet(Arrays.asList(path("A.java"), path("b.java"), path("ab.java"))), expand(dir + "*.java"));
        assertEquals(new HashSet(Arrays.asList(path("A.java"), path("b.java"))), expand(dir + "?.java"));
        assertEquals(new HashSet(Arrays.asList("x.java", path("c.txt"))), expand("x.java " + dir + "c.*"));
    }

    @Test
    public void aCopyThatFailsPartwayLeavesTheDestinationAsItWas() throws Exception {
        File dst = tmp.newFile("dst.txt");
        FileOutputStream out = new FileOutputStream(dst);
        out.write("good".getBytes());
        out.close();
        // Returns three 'p' bytes, then throws on the fourth read.
        InputStream failing = new InputStream() {
            int n;
            public int read() throws IOException {
                if (n++ < 3) return 'p';
                throw new IOException("read error");
            }
        };
        try {
            net.rim.ide.core.Util.copyFile(failing, dst);
            fail();
        } catch (IOException expected) {
        }
        // Still 4 bytes, the length of "good"; a copy left partway would hold the 3 bytes read.
        assertEquals(4, dst.length());
    }
}
