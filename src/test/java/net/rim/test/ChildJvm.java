package net.rim.test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a program's main in a child JVM, as a user would, for mains that call System.exit.
 *  A run still going after TIMEOUT_SECONDS is ended and gives exit code -1. */
public final class ChildJvm {
    static final long TIMEOUT_SECONDS = 300;
    public final int exitCode;
    public final String output;

    private ChildJvm(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Runs mainClass with args in dir; env entries are set in the child's environment (a null value removes one). */
    public static ChildJvm run(File dir, Map<String, String> env, String mainClass, String... args) throws Exception {
        // The child gets this JVM's class path, so it sees the code under test and the test
        // classes alike.
        return run(dir, env, System.getProperty("java.class.path"), mainClass, args);
    }

    /** Runs the IDE with install/IDE.jar first on the class path: the IDE then takes install as its
     *  install folder and reads and writes its settings files there. A null dir is this JVM's. */
    public static ChildJvm runIde(File dir, Map<String, String> env, File install, String... args) throws Exception {
        // Class path order decides which same-named class wins, so IDE.jar's entries come before
        // everything else.
        return run(dir, env, new File(install, "IDE.jar").getPath() + File.pathSeparator
                + System.getProperty("java.class.path"), "net.rim.ide.IDE", args);
    }

    private static ChildJvm run(File dir, Map<String, String> env, String classPath, String mainClass,
            String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        // The child uses the same Java installation as this JVM.
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        cmd.add("-cp");
        cmd.add(classPath);
        cmd.add(mainClass);
        for (String a : args) cmd.add(a);
        // Output goes to a file, not a pipe, so a child that prints a lot never blocks on a full
        // pipe while this side waits.
        File out = File.createTempFile("child", ".out");
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(out);
        if (env != null) {
            for (Map.Entry<String, String> e : env.entrySet()) {
                // A null value removes a variable the child would otherwise inherit.
                if (e.getValue() == null) pb.environment().remove(e.getKey());
                else pb.environment().put(e.getKey(), e.getValue());
            }
        }
        Process p = pb.start();
        // a program that hangs (e.g. an IDE waiting on a dialog) is ended, not waited for
        int rc = p.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS) ? p.exitValue() : -1;
        // After a timeout the child is killed and waited for, so the output file is complete
        // before it is read.
        if (rc == -1) p.destroyForcibly().waitFor();
        // The file is read only after the child has exited, and stdout and stderr are merged in it
        // in the order written.
        String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        out.delete();
        return new ChildJvm(rc, text);
    }
}
