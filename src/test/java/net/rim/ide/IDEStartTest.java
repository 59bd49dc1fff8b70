/*
 * Starts the IDE in child JVMs through ChildJvm.runIde on one install folder and checks exit codes
 * and output. A first run must write Settings.rc with its header and a docking entry, and a second
 * run must start again from that file. Running -dependencies with no workspace must exit with 1
 * and print an error.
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
 * Starts the IDE in child JVMs (IDE.main exits the process) with a temporary install directory:
 * the class path names a "IDE.jar" there, so the settings files are read from and written to it.
 * Needs a display (CI runs under Xvfb).
 */
public class IDEStartTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File install;

  @Before
  public void setUp() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    install = tmp.newFolder("install");
    // Each file is copied from the test class path when present; a missing resource is skipped,
    // not treated as an error.
    String[] rc = { "DefaultBuild.rc", "DefaultWindow.rc", "Runtime.rc" };
    for (int i = 0; i < rc.length; i++) {
      InputStream in = getClass().getResourceAsStream("/" + rc[i]);
      if (in != null) {
        Files.copy(in, new File(install, rc[i]).toPath());
      }
    }
  }

  /**
   * Returns {exit code as an Integer, console output}; callers compare element 0 with a boxed 0 or
   * 1 and use element 1 as the failure message.
   */
  private Object[] runIDE(String... args) throws Exception {
    ChildJvm r = ChildJvm.runIde(null, null, install, args);
    return new Object[] { Integer.valueOf(r.exitCode), r.output };
  }

  @Test
  public void startShowsTheShellAndExitKeepsTheLayout() throws Exception {
    Object[] first = runIDE("-test", "ShellStartTest", "first");
    assertEquals(first[1].toString(), 0, first[0]);
    File settings = new File(install, "Settings.rc");
    assertTrue(settings.exists());
    // Read as ISO-8859-1 so that each byte maps to exactly one char, whatever the file holds.
    String text = new String(Files.readAllBytes(settings.toPath()), "ISO-8859-1");
    assertTrue(text, text.startsWith("## RIM Java Development Environment"));
    assertTrue(text, text.contains("OutputIsDocking"));

    Object[] again = runIDE("-test", "ShellStartTest", "again");
    assertEquals(again[1].toString(), 0, again[0]);
  }

  @Test
  public void dependenciesWithoutWorkspaceIsAnError() throws Exception {
    Object[] r = runIDE("-dependencies");
    assertEquals(r[1].toString(), 1, r[0]);
    assertTrue(r[1].toString(), r[1].toString().contains("Error: A workspace must be specified"));
  }
}
