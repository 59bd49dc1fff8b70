/*
 * Runs the IDE in a child JVM for each test phase against a fresh temporary install directory,
 * which setUp seeds with whichever default .rc resources are on the classpath. Each test calls
 * runIDE with a phase name; runIDE requires exit code 0 and returns the child's output. Some tests
 * then check that output, Settings.rc, or files the child wrote. Tests are skipped when no display
 * is available.
 */
package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Edit>Options, File>New, Shortcuts, editor macros and F1 help, each driven inside the IDE by OptionsCheck (IDE.main
 * -test OptionsCheck phase) in a child JVM with a temporary install directory (as IDEStartTest).
 * Needs a display (CI runs under Xvfb).
 */
public class OptionsTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File install;

  @Before
  public void setUp() throws Exception {
    // Assume marks the test as skipped rather than failed on a headless JVM.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    install = tmp.newFolder("install");
    String[] rc = { "DefaultBuild.rc", "DefaultWindow.rc", "Runtime.rc" };
    for (int i = 0; i < rc.length; i++) {
      InputStream in = getClass().getResourceAsStream("/" + rc[i]);
      // A resource missing from the classpath is silently skipped, so the install directory may
      // lack that file.
      if (in != null) {
        Files.copy(in, new File(install, rc[i]).toPath());
      }
    }
  }

  private String runIDE(String phase) throws Exception {
    ChildJvm r = ChildJvm.runIde(null, null, install, "-test", "OptionsCheck", phase);
    // The child's output is the assertion message, so a nonzero exit shows what the IDE printed.
    assertEquals(r.output, 0, r.exitCode);
    return r.output;
  }

  private String settings() throws Exception {
    // ISO-8859-1 maps every byte to one char, so decoding never fails whatever the file holds.
    return new String(Files.readAllBytes(new File(install, "Settings.rc").toPath()), "ISO-8859-1");
  }

  @Test
  public void okSavesTabSizeFontAndColourForTheNextStart() throws Exception {
    runIDE("set");
    String s = settings();
    assertTrue(s, s.contains("EditorTabSize=3") && s.contains("SourceFontSize=14") && s.contains("ColorPlain=255,0,0"));
    // A second start on the same install directory must read the saved settings and still exit
    // with 0.
    runIDE("again");
  }

  @Test
  public void invalidTabSizeIsRefused() throws Exception {
    assertTrue(runIDE("bad").contains("Invalid tab size"));
  }

  @Test
  public void simulatorTabListsProfilesAndChoosingOneSetsTheCommand() throws Exception {
    // Settings.rc is written before the IDE starts, so the child loads profile P1 and its
    // simulator command.
    Files.write(new File(install, "Settings.rc").toPath(),
        (IDEProperties.HEADER_LINE + "\n[SimulatorProfileNames\nP1\n]\nSimulatorCommandP1=simulator /handheld=8800\n")
            .getBytes("ISO-8859-1"));
    String out = runIDE("sim");
    // The option tabs come from the categories of resources/xml/*.xml.
    assertTrue(out, out.contains("profiles 2") && out.contains("Memory") && out.contains("Device"));
  }

  @Test
  public void fileNewCreatesAJavaFileFromTheTemplate() throws Exception {
    File dir = tmp.newFolder("src");
    // The text after the colon is the directory in which the child must create Hello.java.
    runIDE("new:" + dir.getPath());
    String text = new String(Files.readAllBytes(new File(dir, "Hello.java").toPath()), "ISO-8859-1");
    assertTrue(text, text.contains("class Hello"));
  }

  @Test
  public void changedShortcutTriggersItsMenuItem() throws Exception {
    // Only the exit code asserted in runIDE decides this test; the output is not inspected.
    runIDE("keys");
  }

  @Test
  public void editorMacroAddedInOptionsExpandsInASourceWindow() throws Exception {
    File f = new File(tmp.newFolder("mac"), "Mac.java");
    Files.write(f.toPath(), "class Mac {\n  void f() {\n  }\n}\n".getBytes("ISO-8859-1"));
    assertTrue(runIDE("macro:" + f.getPath()).contains("System.exit(0);}"));
  }

  @Test
  public void f1OpensTheHelpPageOfTheActiveWindow() throws Exception {
    assertTrue(runIDE("help").contains("ide.html#Output"));
  }
}
