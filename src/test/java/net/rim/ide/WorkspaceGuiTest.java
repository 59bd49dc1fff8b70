/*
 * Starts the IDE in a child JVM on a workspace made by WorkspaceBatchTest, lets WorkspaceCheck run
 * its edit or build script inside it, and checks the lines that script prints. setUp prepares the
 * install and workspace and points the build configuration at the compiler and signing tool under
 * stubs/. check launches the IDE with the mode and workspace file and returns the whole output
 * once the child exited with 0 and printed "done". Each test then cuts the output at the labels
 * the script prints and matches every step's result.
 */
package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

import java.util.HashMap;
import java.util.Map;
import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The workspace and build jobs inside a running IDE (IDE.main -test WorkspaceCheck, which prints
 * what it sees), on WorkspaceBatchTest's workspace, with the rapc and signing tool stand-ins of
 * stubs/. Needs a display (xvfb-run).
 */
public class WorkspaceGuiTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Filled in by setUp: the IDE install folder, the workspace folder and the file the signing tool
   * writes its report to.
   */
  File install, ws, report;

  @Before
  public void setUp() throws Exception {
    // Skipped rather than failed when there is no display, since the IDE opens windows.
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    WorkspaceBatchTest batch = new WorkspaceBatchTest();
    // Handing over this test's TemporaryFolder makes WorkspaceBatchTest build its install and
    // workspace under it.
    batch.tmp = tmp;
    batch.setUp();
    install = batch.install;
    ws = batch.ws;
    report = new File(tmp.getRoot(), "signing.txt");
    // Writes the install's DefaultBuild.rc so builds run the programs under stubs/, resolved
    // against the working folder, and deploy into sim in the temporary folder; the runtime library
    // section is left empty.
    WorkspaceBatchTest.write(new File(install, "DefaultBuild.rc"),
        "RapcCommand=" + new File("stubs/rapc/rapc").getAbsolutePath(), "[RuntimeLibraries", "]",
        "SimulatorDirectory=" + new File(tmp.getRoot(), "sim").getPath(),
        "SigToolHome=" + new File("stubs/sigtool/SignatureTool").getAbsolutePath(), "SigToolCommand=%1 %2",
        "Alx.rrhextension=.rrh");
  }

  String check(String mode) throws Exception {
    // The IDE takes files under java.io.tmpdir for sources unpacked from jars and doesn't parse them,
    // so the child gets a temporary folder of its own.
    File tmpdir = new File(tmp.getRoot(), "idetmp");
    tmpdir.mkdirs();
    // SIGTOOL_REPORT tells WorkspaceCheck.sign where to look; the child JVM reads
    // JAVA_TOOL_OPTIONS at start, so the tmpdir setting applies without changing the launch
    // command.
    Map<String, String> env = new HashMap<String, String>();
    env.put("SIGTOOL_REPORT", report.getPath());
    env.put("JAVA_TOOL_OPTIONS", "-Djava.io.tmpdir=" + tmpdir.getPath());
    // The last argument has the "mode|workspace file" form that WorkspaceCheck's constructor
    // splits at '|'.
    ChildJvm r = ChildJvm.runIde(tmp.getRoot(), env, install, "-test", "WorkspaceCheck",
        mode + "|" + new File(ws, "ws.jdw").getPath());
    // The child's output is the message of both assertions, so a failure shows its trace.
    assertEquals(r.output, 0, r.exitCode);
    assertTrue(r.output, r.output.contains("done"));
    return r.output;
  }

  @Test
  public void editAndSaveTheWorkspace() throws Exception {
    String s = check("edit");
    // Each section runs from its label to the next one the script prints; a missing label makes
    // indexOf return -1 and substring throw.
    String tree = s.substring(s.indexOf("tree: "), s.indexOf("packages: "));
    assertTrue(tree, tree.contains("hello/hello.jdp[") && tree.contains("Hello.java") && tree.contains("Other.java")
        && tree.contains("Hello.rrh") && tree.contains("mylib/mylib.jdp[") && tree.contains("Lib.java"));
    String packages = s.substring(s.indexOf("packages: "), s.indexOf("java: "));
    // Classes appear under their package chain, as com, acme, lib, then Lib with its members in
    // brackets.
    assertTrue(packages, packages.contains("com[acme[lib[Lib[") && packages.contains("Hello[") && packages.contains("Other["));
    assertTrue(s, s.contains("toggle view: WorkspacePackagesContents Hello\n"));
    assertTrue(s, s.contains("copied: ws.jdw|    hello|        hello/hello.jdp|            src/com/acme|"));
    assertTrue(s, s.contains("dependencies tab: hello depends on mylib\n"));
    assertTrue(s, s.contains("tiers: 0 (First; Runtime code only), 7 (Last; 3rd party apps only)\ntier: 6\n"));
    assertTrue(s, s.contains("java: package com.acme.newp;") && s.contains("class Greeter"));
    assertTrue(s, s.contains("file>new: package com.acme.newp;  class Fresh { } | top: class Top { } "));
    assertTrue(s, s.contains("jdp: Files=[com/acme/newp/Greeter.java] DependsOn=[mylib] Title=New Project Version=2.0 Options=-quiet -nowarn"));
    assertTrue(s, s.contains("jdw: Projects=[hello/hello.jdp, mylib/mylib.jdp, newp/newp.jdp] DebugActiveProjects=[newp/newp.jdp]"));
    assertTrue(s, s.contains("alx without title file: Application\n"));
    assertTrue(s, s.contains("removed: Projects=[hello/hello.jdp, mylib/mylib.jdp] DebugActiveProjects=[]"));
    assertTrue(s, s.contains("wizard cancelled: projects=2\n"));
  }

  @Test
  public void buildsThroughTheRapcAndSigningStandIns() throws Exception {
    String s = check("build");
    assertTrue(s, s.contains("protection: {com.acme=hello/keys/acme.key}"));
    String b1 = s.substring(s.indexOf("build 1:"), s.indexOf("build 2:"));
    // mylib's build must come before hello's in the output, as hello depends on mylib.
    assertTrue(b1, b1.contains("library=mylib/mylib") && b1.indexOf("library=mylib/mylib") < b1.indexOf("codename=hello/hello"));
    assertTrue(b1, b1.contains("package:com.acme=hello/keys/acme.key"));
    assertTrue(s, s.contains("deployed: hello.cod=true mylib.cod=true hello.debug=true"));
    assertTrue(s, s.contains("copied: ") && s.contains("|mylib built|Building hello|"));
    String b2 = s.substring(s.indexOf("build 2:"), s.indexOf("build 3:"));
    assertTrue(b2, b2.contains("Project 'hello' is up to date.") && b2.contains("Project 'mylib' is up to date."));
    // Touching only Hello.java rewrites hello.cod and leaves mylib.cod alone.
    assertTrue(s, s.contains("rebuilt: hello=true mylib=false"));
    String b4 = s.substring(s.indexOf("build 4:"), s.indexOf("opened:"));
    assertTrue(b4, b4.contains("Other.java:3: error:"));
    assertTrue(s, s.contains("opened: Other.java line 3"));
    assertTrue(s, s.contains("cleaned: hello.cod=false mylib.cod=false"));
    assertTrue(s, s.contains("makefile: true"));
    assertTrue(s, s.contains("<application id=\"hello\">") && s.contains("<name>Hello World</name>")
        && s.contains("<vendor>Acme</vendor>") && s.contains("hello.cod"));
    // all: Build All's projects; selected: mylib alone; the active hello brings its library
    assertTrue(s, s.contains("signing all: SignatureTool stand-in: 2 file(s)"));
    assertTrue(s, s.contains("signing selected: SignatureTool stand-in: 1 file(s)") && s.contains("mylib/mylib.cod (")
        && s.contains("signing: SignatureTool stand-in: 2 file(s)") && s.contains("hello.cod ("));
    String active = s.substring(s.indexOf("build active:"), s.indexOf("stopped:"));
    assertTrue(active, active.contains("Project 'hello' is up to date.") && active.contains("Project 'mylib' is up to date."));
    // hello.cod is absent because Clean ran just before the stopped build.
    assertTrue(s, s.contains("Build stopped.") && s.contains("built after stop: hello.cod=false"));
    assertTrue(s, s.contains("build selected: mylib.cod=true hello.cod=false"));
  }
}
