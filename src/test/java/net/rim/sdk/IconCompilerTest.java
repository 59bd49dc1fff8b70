/*
 * Runs net.rim.sdk.IconCompiler in a child JVM over small text icons, checking the Java source it
 * generates, or its error or usage output with exit code 1.
 */
package net.rim.sdk;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import net.rim.test.ChildJvm;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IconCompilerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void asciiIconBecomesColumnWiseBitmapSource() throws Exception {
        File dir = tmp.getRoot();
        // Each bracketed row is one line of pixels, with * marking a set pixel, in a 4 by 3 image.
        Files.write(new File(dir, "arrow.txt").toPath(),
                "; an arrow\nwidth=4\nheight=3\n=\n[*  *]\n[ ** ]\n[*  *]\nend\n".getBytes());
        ChildJvm r = ChildJvm.run(dir, null, "net.rim.sdk.IconCompiler",
                "package=p", "class=Icons", "output=Icons.java", "arrow.txt");
        assertEquals(r.output, 0, r.exitCode);
        String src = new String(Files.readAllBytes(new File(dir, "Icons.java").toPath()));
        assertTrue(src, src.contains("package p;"));
        assertTrue(src, src.contains("final class Icons"));
        // Each column's three rows become one number with the top row as lowest bit: columns 0 and
        // 3 have top and bottom set, 1+4=5, while columns 1 and 2 have only the middle, 2;
        // whitespace is stripped so layout doesn't matter.
        assertTrue(src, src.replaceAll("\\s", "").contains("arrowData={5,2,2,5,};"));
        assertTrue(src, src.contains("new Bitmap(Bitmap.COLUMNWISE_MONOCHROME, 4, 3, arrowData)"));
    }

    @Test
    public void rowOutsideTheImageIsAParseError() throws Exception {
        File dir = tmp.getRoot();
        Files.write(new File(dir, "bad.txt").toPath(), "width=2\n[**]\n".getBytes());
        ChildJvm r = ChildJvm.run(dir, null, "net.rim.sdk.IconCompiler", "class=C", "output=C.java", "bad.txt");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("SourceParseException: Unexpected data on line 2"));
    }

    @Test
    public void missingOutputPrintsUsage() throws Exception {
        // No output= argument is given.
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, "net.rim.sdk.IconCompiler", "class=C", "x.txt");
        assertEquals(1, r.exitCode);
        assertTrue(r.output, r.output.contains("Missing output specifier"));
    }
}
