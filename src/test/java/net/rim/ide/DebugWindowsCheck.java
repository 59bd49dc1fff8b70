package net.rim.ide;

import java.io.File;

import net.rim.dwarf.DebugMethod;

/**
 * Run inside the IDE by DebugWindowsTest (IDE.main -test DebugWindowsCheck "dir|classpath|comm"):
 * the Debugger starts a debug session against the simulator stand-in in dir -- launched over TCP
 * (comm "socket"), or already listening as a serial device (comm "COM9", a javax.comm port) --,
 * runs to a breakpoint, and the check opens the debugger windows and prints what each shows,
 * before and after a step.
 */
class DebugWindowsCheck implements IDETest {
    private final String[] args;
    private IDE ide;

    DebugWindowsCheck(String arg) {
        args = arg.split("\\|");
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    public void runTest() throws Throwable {
        String dir = args[0];
        boolean serial = !args[2].equals("socket");
        IDEProperties s = ide.getSettings();
        s.setString("SimulatorDirectory", dir);
        s.setString("CommunicationType", args[2]);
        s.setBoolean("SimulatorLaunch", !serial);
        s.setBoolean("DebugStopAtStartup", true);
        s.setString("SimulatorCommand", new File(System.getProperty("java.home"), "bin/java").getPath()
                + " -cp " + args[1] + " simulator.Simulator -dir " + dir);
        Debugger d = ide.getDebugger();
        d.applyCommType();
        try {
            if (serial) d.startSession();
            else d.launchSimulator();
            DebugAPI api = d.getApi();
            DebugMethod m = api.getCurrentMethod();
            api.addCodeBreak(new DebugAddress(api.getCurrentAddress().getModule(), m.getLine(2).getOffset()));
            DebugSessionCheck.Stop stop = new DebugSessionCheck.Stop();
            api.resume(stop);
            stop.await();
            System.out.println("break: " + api.getEventCode() + " line " + api.getCurrentLine());
            if (serial) return;

            WindowManager wm = ide.getWindowManager();
            MemStatsContents mem = (MemStatsContents) wm.openWindow("MemStats");
            StackContents stack = (StackContents) wm.openWindow("Stack");
            CallsContents calls = (CallsContents) wm.openWindow("Calls");
            print(mem, stack, calls);

            EventLogContents log = (EventLogContents) wm.openWindow("EventLog");
            log.loadEvents();
            for (int i = 0; i < log.getLineCount(); i++) System.out.println("eventlog: " + log.getLine(i));

            System.out.println("coverage: " + api.loadCoverage().getTotals());

            api.stepOverLine(stop);
            stop.await();
            System.out.println("step over: line " + api.getCurrentLine());
            print(mem, stack, calls);
        } finally {
            if (d.getApi() != null) d.getApi().shutdown();
            d.stopSimulator();
        }
    }

    private static void print(MemStatsContents mem, StackContents stack, CallsContents calls) throws Exception {
        mem.refreshValues();
        for (int r = 0; r < mem.getRowCount(); r++) {
            StringBuffer sb = new StringBuffer("memstats:");
            for (int c = 0; c < mem.getColumnCount(); c++) sb.append(" ").append(mem.getValueAt(r, c));
            System.out.println(sb);
        }
        stack.refresh();
        for (int r = 0; r < stack.getRowCount(); r++) System.out.println("stack: " + stack.getValueAt(r, 0));
        calls.loadRows();
        for (int r = 0; r < calls.getRowCount(); r++)
            System.out.println("calls: " + calls.getValueAt(r, 0) + " " + calls.getValueAt(r, 1));
    }
}
