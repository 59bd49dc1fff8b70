package net.rim.ide;

import java.io.File;

import net.rim.dwarf.DebugMethod;
import net.rim.ide.core.DebugNotifier;
import net.rim.ide.core.IDEError;

/**
 * Run inside the IDE by DebuggerTest (IDE.main -test DebugSessionCheck "dir|classpath|mode"): the
 * Debugger launches the simulator stand-in in dir, attaches over TCP 3563, stops at startup, and
 * the check plants a breakpoint, continues to it, reads the stack and a local, steps over and lists
 * the threads, printing what it sees. Mode "mismatch": the session must fail on the .debug file.
 */
class DebugSessionCheck implements IDETest {
    private final String[] args;
    private IDE ide;

    DebugSessionCheck(String arg) {
        args = arg.split("\\|");
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    static class Stop implements DebugNotifier {
        private boolean stopped;

        public synchronized void programStopped() {
            stopped = true;
            notifyAll();
        }

        public void programRanForAWhile() {
        }

        synchronized void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            while (!stopped && System.currentTimeMillis() < end) wait(500);
            if (!stopped) throw new IllegalStateException("no stop");
            stopped = false;
        }
    }

    /**
     * The session runs on a worker thread: IDE.main's thread counts as a UI thread, where a bad
     * .debug file opens a dialog instead of raising the error.
     */
    public void runTest() throws Throwable {
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    session();
                } catch (Throwable x) {
                    failure[0] = x;
                }
            }
        };
        t.start();
        t.join(90000);
        if (t.isAlive()) throw new IllegalStateException("session did not end");
        if (failure[0] != null) throw failure[0];
    }

    private void session() throws Throwable {
        String dir = args[0];
        IDEProperties s = ide.getSettings();
        s.setString("SimulatorDirectory", dir);
        s.setString("CommunicationType", "socket");
        s.setBoolean("SimulatorLaunch", true);
        s.setBoolean("DebugStopAtStartup", true);
        s.setString("SimulatorCommand", new File(System.getProperty("java.home"), "bin/java").getPath()
                + " -cp " + args[1] + " simulator.Simulator -dir " + dir);
        Debugger d = ide.getDebugger();
        d.applyCommType();
        try {
            try {
                d.launchSimulator();
            } catch (IDEError e) {
                System.out.println("error: " + e.getMessage());
                if (args[2].equals("mismatch")) return;
                throw e;
            }
            DebugAPI api = d.getApi();
            DebugMethod m = api.getCurrentMethod();
            System.out.println("startup: " + api.getEventCode() + " " + m.getFullName() + " line " + api.getCurrentLine());
            api.addCodeBreak(new DebugAddress(api.getCurrentAddress().getModule(), m.getLine(2).getOffset()));
            Stop stop = new Stop();
            api.resume(stop);
            stop.await();
            System.out.println("break: " + api.getEventCode() + " " + api.getCurrentMethod().getName() + " line "
                    + api.getCurrentLine() + " frames " + api.getFrameCount());
            System.out.println("local " + m.getLocal(0).getName() + " = " + api.localValue(m.getLocal(0)).getIntValue());
            api.stepOverLine(stop);
            stop.await();
            System.out.println("step over: line " + api.getCurrentLine());
            System.out.println("threads: " + api.loadThreads().length);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            throw t;
        } finally {
            if (d.getApi() != null) d.getApi().shutdown();
            d.stopSimulator();
        }
    }
}
