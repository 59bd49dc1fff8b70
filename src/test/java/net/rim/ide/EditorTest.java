/*
 * Drives the source editor end to end by starting the IDE in a child JVM with an -edit file and
 * the EditorCheck hook, then asserting on the lines that hook prints. Each call to check hands the
 * hook a project folder and a phase name. The first test runs phase "edit" and then phase
 * "restart" on the same folder, so the second run sees what the first left there, such as the
 * bookmark and the reopened file. The second test runs phase "popup" on a file made read-only.
 * Both tests are skipped when there is no display.
 */
package net.rim.ide;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The source editor, run inside the IDE (IDE -edit ... -test EditorCheck; needs a display: xvfb-run). */
public class EditorTest {
    /**
     * A fresh folder for each test, deleted afterwards; it is the project folder and, below it,
     * the IDE's own tmpdir.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final String FOO =
        "package demo;\n" +
        "\n" +
        "import java.util.Vector;\n" +
        "\n" +
        "/** Demo. */\n" +
        "public class Foo {\n" +                          // 5
        "    private int count;\n" +
        "    static String needle = \"needle\";\n" +     // 7
        "\n" +
        "    class Inner {\n" +                          // 9: the -line 10 match
        "        long ticks;\n" +
        "        void tick() { ticks++; }\n" +
        "    }\n" +
        "\n" +
        "    protected int sum(int x, int[] y) {\n" +   // 14
        "        return x + y[0] + count;\n" +
        "    }\n" +
        "}\n";

    private void write(File f, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /**
     * Runs IDE.main with the given arguments followed by -test EditorCheck and "dir|phase", and
     * returns the child's output. It fails unless the child exits with 0, using that output as the
     * message. For before = {"-edit", p} the arguments are {"-edit", p, "-test", "EditorCheck",
     * dir + "|edit"}.
     */
    private String check(File dir, String phase, String... before) throws Exception {
        String[] args = new String[before.length + 3];
        System.arraycopy(before, 0, args, 0, before.length);
        args[before.length] = "-test";
        args[before.length + 1] = "EditorCheck";
        args[before.length + 2] = dir.getPath() + "|" + phase;
        // The IDE takes every file under java.io.tmpdir for a source extracted from a jar and
        // does not browse it; the project folder here is under the test's tmpdir, so the IDE gets
        // a tmpdir of its own.
        File ideTemp = new File(dir, "idetmp");
        ideTemp.mkdirs();
        // The child JVM reads JAVA_TOOL_OPTIONS at start-up, so the tmpdir setting reaches the IDE
        // without being added to its own arguments.
        ChildJvm r = ChildJvm.run(dir, Collections.singletonMap("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + ideTemp),
                "net.rim.ide.IDE", args);
        assertEquals(r.output, 0, r.exitCode);
        return r.output;
    }

    @Test
    public void editSearchReplaceFindInFilesOutlineCompleteAndABookmarkThatOutlivesARestart() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // The canonical form resolves links and relative parts, so every path built from dir and
        // handed to the IDE is already resolved.
        File dir = tmp.getRoot().getCanonicalFile();
        write(new File(dir, "Foo.java"), FOO);
        write(new File(dir, "Other.java"), "class Other {\n    // a pin here\n}\n");

        String out = check(dir, "edit", "-edit", new File(dir, "Foo.java").getPath(), "-line", "10", "-regexp", "cl.ss");
        assertTrue(out, out.contains("opened Foo.java ui net.rim.ide.IDEJavaViewUI"));
        assertTrue(out, out.contains("caret line 9 selected 'class'"));
        assertTrue(out, out.contains("saved true"));
        assertTrue(out, out.contains("after undo 'package demo;'"));
        assertTrue(out, out.contains("after redo '// typed'"));
        assertTrue(out, out.contains("saved again true"));
        assertTrue(out, out.contains("goto line 2 focus true"));
        assertTrue(out, out.contains("find line 6 selected 'count;' focus true"));
        assertTrue(out, out.contains("find next line 7 selected 'needle'"));
        assertTrue(out, out.contains("replace all: needle -1 pins 2"));
        assertTrue(out, out.contains("find in files dialog sized true"));
        assertTrue(out, out.contains("Other.java (2):"));
        assertTrue(out, out.contains("output opened Other.java line 1 selected 'pin'"));
        assertTrue(out, out.contains("outline: Foo"));
        assertTrue(out, out.contains("outline went to line 14"));
        assertTrue(out, out.contains("completed 'this.count'"));
        assertTrue(out, out.contains("outline after save added("));
        assertTrue(out, out.contains("auto saved true focus true"));
        assertTrue(out, out.contains("bookmark list shown true: "));
        assertTrue(out, out.contains("bad regexp: Malformed search string."));
        assertTrue(out, out.contains("after a line comment 'int pin;'"));
        assertFalse(out, out.contains("still running"));

        // A second IDE on the same folder, with no -edit; these assertions only pass because of
        // the state the edit phase stored in the folder.
        out = check(dir, "restart");
        assertTrue(out, out.contains("reopened Other.java line 1"));
        assertTrue(out, out.contains("restart bookmarks 1: "));
        assertTrue(out, out.contains("bookmark line 5"));
    }

    /** The editor's accelerators, the Packages popup's break on throw, and a check-out on typing. */
    @Test
    public void showDefinitionShowInPackagesBreakOnThrowAndACheckOutOnTyping() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        File dir = tmp.getRoot().getCanonicalFile();
        File bar = new File(dir, "Bar.java");
        write(bar, "package demo;\n\nclass Bar extends Throwable {\n    int total;\n\n    int add(int n) {\n"
            + "        return total + n + nothing;\n    }\n}\n");
        new File(dir, "java/lang").mkdirs();
        write(new File(dir, "java/lang/Throwable.java"), "package java.lang;\n\npublic class Throwable {\n}\n");
        // The check-out part needs a file its user can't write (not so for root).
        bar.setWritable(false);
        // Read back rather than assumed, because setWritable(false) does not stop root from
        // writing; the two check-out assertions below only apply when the file really is
        // read-only.
        boolean readOnly = !bar.canWrite();
        String out = check(dir, "popup", "-edit", bar.getPath());
        assertTrue(out, out.contains("ctrl+D went to line 3"));
        assertTrue(out, out.contains("ctrl+D to Throwable.java"));
        assertTrue(out, out.contains("no symbol: Cannot resolve symbol 'nothing'."));
        assertTrue(out, out.contains("focus after the message true"));
        assertTrue(out, out.contains("shift+F12 selected add( int n )"));
        assertTrue(out, out.contains("packages popup: Break when Bar thrown"));
        assertTrue(out, out.contains("break on throw demo.Bar true"));
        assertTrue(out, out.contains("F12 shows net.rim.ide.WorkspaceOutlineContents"));
        assertTrue(out, !readOnly || out.contains("check-out: Check out failed.  Do you want to mark Bar.java as read-write?"));
        assertTrue(out, !readOnly || out.contains("saved true true"));
    }
}
