/*
 * Builds a temporary install folder and a two-project workspace, runs IDE.main's batch options in
 * a child JVM, and inspects the files written beside ws.jdw. setUp fills the install folder with
 * settings files, copying DefaultWindow.rc and Runtime.rc from the test class path when present
 * and writing DefaultBuild.rc, then calls makeWorkspace. runIDE hands the workspace folder,
 * install folder and environment to ChildJvm.runIde and returns exit code and output as a pair.
 * ResourceGuiTest reuses setUp, install and the static write.
 */
package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import java.util.HashMap;
import java.util.Map;
import net.rim.test.ChildJvm;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The -dependencies, -makefile and -manifest batch runs of IDE.main, in child JVMs without a
 * display, on a workspace of two projects (hello depends on the library mylib). The class path
 * names an "IDE.jar" in a temporary install directory, so the settings are read from there.
 */
public class WorkspaceBatchTest {
  /**
   * Public because ResourceGuiTest assigns it before calling setUp directly.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Package-private so ResourceGuiTest can read install after setUp.
   */
  File install, ws;

  @Before
  public void setUp() throws Exception {
    install = tmp.newFolder("install");
    ws = tmp.newFolder("ws");
    String[] rc = { "DefaultWindow.rc", "Runtime.rc" };
    for (int i = 0; i < rc.length; i++) {
      InputStream in = getClass().getResourceAsStream("/" + rc[i]);
      // A settings file missing from the class path is skipped rather than failing setUp.
      if (in != null) {
        Files.copy(in, new File(install, rc[i]).toPath());
      }
    }
    // The command path is made absolute from the current working directory, since the child runs
    // in ws; the runtime library list is empty and the simulator folder is a fresh temporary one.
    write(new File(install, "DefaultBuild.rc"), "RapcCommand=" + new File("stubs/rapc/rapc").getAbsolutePath(),
        "[RuntimeLibraries", "]", "SimulatorDirectory=" + tmp.newFolder("sim").getPath());
    makeWorkspace(ws);
  }

  /** ws.jdw: hello (an application with 2 sources and a resource bundle) depending on mylib. */
  static void makeWorkspace(File ws) throws Exception {
    // Two build configurations and two projects; hello's DependsOn section names mylib.
    write(new File(ws, "ws.jdw"), "[BuildConfigurations", "Debug", "Release", "]", "[Projects", "hello/hello.jdp",
        "mylib/mylib.jdp", "]");
    write(new File(ws, "hello/hello.jdp"), "[DependsOn", "mylib", "]", "[Files", "src/com/acme/Hello.java",
        "src/com/acme/Other.java", "res/Hello.rrh", "res/Hello.rrc", "]", "Options=-quiet", "OutputFileName=hello",
        "Title=Hello World", "Type=0", "Vendor=Acme");
    write(new File(ws, "mylib/mylib.jdp"), "[Files", "src/com/acme/lib/Lib.java", "]", "OutputFileName=mylib",
        "Title=My Library", "Type=2");
    write(new File(ws, "hello/src/com/acme/Hello.java"), "package com.acme;", "public class Hello {",
        "    public static void main(String[] args) {", "        new Other().run(com.acme.lib.Lib.greeting());",
        "    }", "}");
    write(new File(ws, "hello/src/com/acme/Other.java"), "package com.acme;", "class Other {",
        "    void run(String s) {", "        System.out.println(s);", "    }", "}");
    write(new File(ws, "mylib/src/com/acme/lib/Lib.java"), "package com.acme.lib;", "public class Lib {",
        "    public static String greeting() {", "        return \"hello\";", "    }", "}");
    // Files.write does not create folders, so hello/res must exist before the two resource files
    // are written.
    new File(ws, "hello/res").mkdirs();
    Files.write(new File(ws, "hello/res/Hello.rrh").toPath(),
        "package com.acme;\nHELLO_TITLE#0=0;\n".getBytes("UTF-8"));
    Files.write(new File(ws, "hello/res/Hello.rrc").toPath(), "HELLO_TITLE#0=\"Hello\";\n".getBytes("UTF-8"));
  }

  /** Writes a settings/workspace file: the header line, a comment, then the lines. */
  static void write(File f, String... lines) throws Exception {
    f.getParentFile().mkdirs();
    StringBuilder sb = new StringBuilder();
    // Only .jdw, .jdp and .rc names get the two header lines; any other file is written with
    // exactly the given lines, so t.rdb with none comes out empty.
    if (f.getName().matches(".*\\.(jdw|jdp|rc)")) {
      sb.append("## RIM Java Development Environment\n# test\n");
    }
    for (String l : lines) {
      sb.append(l).append('\n');
    }
    Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
  }

  static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), "UTF-8");
  }

  /** Runs IDE.main with args in the workspace directory, without a display. */
  Object[] runIDE(String... args) throws Exception {
    Map<String, String> env = new HashMap<String, String>();
    env.put("DISPLAY", null);
    ChildJvm r = ChildJvm.runIde(ws, env, install, args);
    // Index 0 is the boxed exit code and index 1 the output text, which the assertions use as
    // their message.
    return new Object[] { Integer.valueOf(r.exitCode), r.output };
  }

  @Test
  public void makefileRunWritesDependenciesMakefileAndRapcFiles() throws Exception {
    Object[] r = runIDE("-makefile", "-outdir", "out", "-version", "1.2", "-rapcoptions", "-cr", "ws.jdw");
    assertEquals(r[1].toString(), 0, r[0]);
    // ws.dep must start with a comment line and make ws.mak depend on each project file.
    String dep = read(new File(ws, "ws.dep"));
    assertTrue(dep, dep.startsWith("#"));
    assertTrue(dep, dep.contains("ws.mak:\thello/hello.jdp") && dep.contains("ws.mak:\tmylib/mylib.jdp"));

    String mak = read(new File(ws, "out_ws.mak"));
    // One rule per project; hello's lists mylib's .cod among its dependencies, so make builds
    // mylib first.
    assertTrue(mak, mak.contains("hello/out/hello.cod : $(hello_sources) $(hello_dependencies)"));
    assertTrue(mak, mak.contains("mylib/out/mylib.cod : $(mylib_sources) $(mylib_dependencies)"));
    // Cuts out the text from hello's dependency list up to hello's rule, so the check sees only
    // that list; the makefile is expected to keep this order.
    String helloDeps = mak.substring(mak.indexOf("hello_dependencies = \\"), mak.indexOf("hello/out/hello.cod :"));
    assertTrue(helloDeps, helloDeps.contains("mylib/out/mylib.cod"));
    // The sources block is expected right before the dependency block.
    String helloSources = mak.substring(mak.indexOf("hello_sources = \\"), mak.indexOf("hello_dependencies = \\"));
    assertTrue(helloSources, helloSources.contains("hello/src/com/acme/Hello.java")
        && helloSources.contains("hello/src/com/acme/Other.java") && helloSources.contains("hello/res/Hello.rrh"));
    // The -cr from the command line comes before the project's own Options=-quiet.
    assertTrue(mak, mak.contains(" -cr -quiet") && mak.contains("codename=hello/out/hello hello/hello.rapc")
        && mak.contains("library=mylib/out/mylib"));

    String rapc = read(new File(ws, "hello/hello.rapc"));
    // The name comes from OutputFileName, the version from -version and the vendor from the
    // project's Vendor line.
    assertTrue(rapc, rapc.contains("MIDlet-Name: hello") && rapc.contains("MIDlet-Version: 1.2")
        && rapc.contains("MIDlet-Vendor: Acme"));
    assertTrue(new File(ws, "mylib/mylib.rapc").exists());
  }

  @Test
  public void manifestRunListsTheWorkspaceFiles() throws Exception {
    Object[] r = runIDE("-manifest", "ws.jdw");
    assertEquals(r[1].toString(), 0, r[0]);
    // -manifest writes ws.dep but no makefile.
    assertTrue(new File(ws, "ws.dep").exists());
    assertFalse(new File(ws, "ws.mak").exists());
    String manifest = read(new File(ws, "ws.manifest"));
    assertTrue(manifest, manifest.startsWith("ws.jdw"));
    assertTrue(manifest, manifest.contains("hello/hello.jdp") && manifest.contains("hello/src/com/acme/Other.java")
        && manifest.contains("mylib/src/com/acme/lib/Lib.java"));
  }

  @Test
  public void missingWorkspaceGivesTheError() throws Exception {
    // For a workspace that doesn't exist the error names it, the exit code is non-zero and no
    // nope.dep is written.
    Object[] r = runIDE("-dependencies", "nope.jdw");
    assertTrue(r[1].toString(), r[1].toString().contains("Workspace '") && r[1].toString().contains("nope.jdw' not found"));
    assertTrue(((Integer) r[0]).intValue() != 0);
    assertFalse(new File(ws, "nope.dep").exists());
  }
}
