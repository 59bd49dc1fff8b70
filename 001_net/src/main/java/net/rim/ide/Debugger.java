/*
 * Drives a debug session for the IDE. It picks a transport from the CommunicationType setting,
 * builds a DebugAPI over it, can launch a simulator process, and then starts a session that either
 * runs the target or single-steps it. Stop events come back through DebugNotifier subclasses,
 * which post handleStop onto the Swing event thread; there the VM status decides whether to resume
 * quietly or to refresh the views, the title and the line icons. User commands check the paused or
 * running state first, then call the api with the notifier that fits the active view. The api,
 * transport, simProcess and commPending fields are shared by all of these paths: connect replaces
 * the api, and a pending comm change is applied by the next startSession or UI reset.
 */
package net.rim.ide;

import net.rim.ide.core.VMConst;
import net.rim.ide.core.IDEError;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;
import net.rim.ide.core.DebugExpression;
import net.rim.ide.core.DebugNotifier;

class Debugger implements VMConst {
    /**
     * Set by connect alongside each new api. interrupt uses it to break into a running target.
     */
    private Transport transport;

    /**
     * Rebuilt by every startSession. go, continueRun and the source-level steps pass it, so a long
     * run raises the IDE window and updates the title before the stop is handled.
     */
    private DebugNotifier mainNotifier;

    /**
     * Extends mainNotifier's behaviour by reopening the ByteCode view once the stop has been
     * handled.
     */
    private DebugNotifier byteCodeNotifier; // used when stepping in the bytecode view

    /**
     * Used for the first run of a session and for every automatic resume in handleStop. It does
     * not raise the IDE window while the target runs.
     */
    private DebugNotifier stopNotifier;

    /**
     * Non-null while a launched simulator is alive. launchSimulator skips the launch when this is
     * set, confirmReset asks the user before destroying it, and ProcessWatcher clears it when the
     * process exits.
     */
    private Process simProcess;
    /**
     * Null until the first connect. Each connect shuts the old instance down before replacing it.
     */
    private DebugAPI api;
    private IDE ide;
    /**
     * Left null when the IDE executable is not found; raiseIdeWindow then falls back to the focus
     * helper.
     */
    private String ideExePath;
    /**
     * Left null when the helper is not in the install directory.
     */
    private String focusFlipperPath;

    /**
     * Window name handed to the focus helper when the IDE window has to be raised.
     */
    private String targetTitle;
    /**
     * Set by attach around launchSimulator so that isSimulatorLaunch reports false and no process
     * is started.
     */
    private boolean simDisabled = false;

    // indexed by [coverage state][is current][break state]
    private ImageIcon stateIcons[][][] = new ImageIcon[3][2][3];

    /**
     * These four icons serve lines that have no code address, and two of them also fill the
     * no-coverage row of stateIcons.
     */
    private ImageIcon errorIcon;
    private ImageIcon errorBreakIcon;
    private ImageIcon breakIcon;
    private ImageIcon disabledBreakIcon;
    /**
     * True when the connection must be rebuilt before the next session. Set by markCommPending,
     * cleared by applyCommType.
     */
    private boolean commPending;

    /**
     * Counts live Debugger objects: the constructor adds one and finalize removes one.
     */
    private static ObjectCounter instanceCounter = new ObjectCounter("Debugger");

    public void finalize() throws Throwable {
        instanceCounter.add(-1);
        super.finalize();
    }

    /**
     * Only records the IDE and counts the instance. The paths and icons are filled later by init.
     */
    Debugger(IDE ide) {
        this.ide = ide;
        instanceCounter.add(1);
    }

    /**
     * Resolves the helper executables and loads every icon. The last stateIcons index is 0 for no
     * break, 1 for a disabled break and 2 for an enabled break, matching what iconFor computes.
     */
    void init(String targetTitle) {
        this.targetTitle = targetTitle;

        File f = new File(ide.getInstallDir() + File.separator
            + "focusFlipper.exe");
        if (f.exists()) {
            focusFlipperPath = f.getPath();
        }
        f = new File(ide.getIdeExecutable());
        if (f.exists()) {
            ideExePath = f.getPath();
        }

        errorIcon = ide.loadIcon("error.gif");
        errorBreakIcon = ide.loadIcon("errorbrk.gif");
        breakIcon = ide.loadIcon("brk.gif");
        disabledBreakIcon = ide.loadIcon("disbrk.gif");

        stateIcons[0][0][0] = ide.loadIcon("unone.gif");
        stateIcons[0][0][1] = ide.loadIcon("udisbrk.gif");
        stateIcons[0][0][2] = ide.loadIcon("ubrk.gif");
        stateIcons[0][1][0] = ide.loadIcon("uip.gif");
        stateIcons[0][1][1] = ide.loadIcon("udisbrkip.gif");
        stateIcons[0][1][2] = ide.loadIcon("ubrkip.gif");
        stateIcons[1][0][0] = ide.loadIcon("cnone.gif");
        stateIcons[1][0][1] = ide.loadIcon("cdisbrk.gif");
        stateIcons[1][0][2] = ide.loadIcon("cbrk.gif");
        stateIcons[1][1][0] = ide.loadIcon("cip.gif");
        stateIcons[1][1][1] = ide.loadIcon("cdisbrkip.gif");
        stateIcons[1][1][2] = ide.loadIcon("cbrkip.gif");
        // Row 2, used when there is no coverage data, reuses the plain break icons and the IDE's
        // empty icon.
        stateIcons[2][0][0] = ide.getNoneIcon();
        stateIcons[2][0][1] = disabledBreakIcon;
        stateIcons[2][0][2] = breakIcon;
        stateIcons[2][1][0] = ide.loadIcon("ip.gif");
        stateIcons[2][1][1] = ide.loadIcon("disbrkip.gif");
        stateIcons[2][1][2] = ide.loadIcon("brkip.gif");
    }

    /**
     * Kills the launched simulator without touching the UI, unlike terminateSimulator, which also
     * resets the debugger views.
     */
    void stopSimulator() {
        if (simProcess != null) {
            simProcess.destroy();
            simProcess = null;
        }
    }

    void setSimDisabled(boolean on) {
        simDisabled = on;
    }

    DebugAPI getApi() {
        return api;
    }

    /**
     * Runs the helper with the window name as its argument and blocks until it exits, so the
     * caller continues only after the focus change has been attempted.
     */
    private void runFocusFlipper(String windowName) {
        try {
            Process p =
                Runtime.getRuntime().exec(focusFlipperPath + " " + windowName);
            p.waitFor();
        }
        catch (Throwable t) {
            // failures are ignored
        }
    }

    /**
     * Prefers asking the IDE executable to raise its own session window with a command such as
     * path /session="name" /execute=RaiseWindow. Without a session name or an executable path, or
     * when the command raises IDEError, it uses the focus helper on targetTitle instead.
     */
    private void raiseIdeWindow() {
        try {
            String sessionName = api.getSessionName();
            if (sessionName != null && ideExePath != null) {
                String s =
                    ideExePath + " /session=\"" + sessionName
                        + "\" /execute=RaiseWindow";
                ide.runCommand(s);
            }
            else {
                runFocusFlipper(targetTitle);
            }
        }
        catch (IDEError r) {
            runFocusFlipper(targetTitle);
        }
    }

    /**
     * Same helper, but aimed at the window titled with the IDE's application name.
     */
    void focusTarget() {
        runFocusFlipper(ide.getAppName());
    }

    /**
     * Drops the code addresses cached on every open file source.
     */
    void flushFileSources() {
        Enumeration e = ide.getOpenFiles();
        while (e.hasMoreElements()) {
            ((FileSource) e.nextElement()).clearAddresses();
        }
    }

    boolean isCommPending() {
        return commPending;
    }

    void markCommPending() {
        commPending = true;
    }

    /**
     * Clears the flag before reconnecting, then rebuilds the transport and api from the stored
     * CommunicationType setting.
     */
    void applyCommType() {
        commPending = false;
        connect(ide.getSettings().getString("CommunicationType"));
    }

    /**
     * Only serial ports are probed. "COM3" is lowercased to "com3" and checked through
     * TransportSerial, while any other string is reported available without a check.
     */
    boolean isCommAvailable(String commString) {
        commString = commString.toLowerCase();
        if (commString.startsWith("com")) {
            return TransportSerial.canOpenPort(commString);
        }
        else {
            return true;
        }
    }

    /**
     * Chooses the transport by prefix after lowercasing: "com…" gives serial, "usb…" gives USB,
     * and everything else gives a socket. For example, "USB1" becomes "usb1" and selects
     * TransportUSB.
     */
    void connect(String commString) {
        if (api != null) {
            api.shutdown();
        }
        commString = commString.toLowerCase();
        if (commString.startsWith("com")) {
            transport = new TransportSerial(commString);
        }
        else if (commString.startsWith("usb")
            || commString.startsWith("USB")) {
            // Receives the api reference held at this point, which the statement below replaces.
            transport = new TransportUSB(commString, api);
        }
        else {
            transport = new TransportSocket();
        }
        // The connection is made when a session starts (startSession), so the IDE does not wait
        // for a simulator or device before one is launched or attached. The new api takes the
        // breakpoints the last one saved.
        api = new DebugAPI(ide, transport);
        api.loadBreakPoints();
    }

    /**
     * Background thread that waits for the simulator to exit, then clears simProcess and queues a
     * ResetDebuggerRunnable on the Swing thread. An interrupt or other failure while waiting is
     * swallowed and simProcess is left as it was.
     */
    static class ProcessWatcher extends Thread {
        final Debugger owner;

        private ProcessWatcher(Debugger owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                // Reads owner.simProcess when the thread runs, not when the watcher is created.
                owner.simProcess.waitFor();
                owner.simProcess = null;
                SwingUtilities.invokeLater(new ResetDebuggerRunnable(this));
            }
            catch (Throwable t) {
            }
        }
    }

    /**
     * ranAWhile records whether programRanForAWhile arrived since the last stop.
     * ide.onProgramStopped is called only for stops that follow such a run, and every stop resets
     * the flag.
     */
    private class BaseNotifier implements DebugNotifier {
        boolean ranAWhile = false;

        public void programStopped() {
            if (ranAWhile) {
                ide.onProgramStopped();
            }
            ranAWhile = false;
        }

        public void programRanForAWhile() {
            ranAWhile = true;
        }
    }

    /**
     * Wakes the thread blocked in wait on this notifier. startSession and waitForStop hold its
     * monitor from before the step request until wait releases it, so a notify from another thread
     * cannot arrive before the wait begins.
     */
    private class WaitNotifier extends BaseNotifier implements DebugNotifier {
        public void programStopped() {
            super.programStopped();
            synchronized (this) {
                notify();
            }
        }
    }

    /**
     * Hands every stop to handleStop(true) on the Swing thread, so breakpoint conditions and
     * auto-resume are checked.
     */
    private class StopNotifier extends BaseNotifier implements DebugNotifier {
        public void programStopped() {
            super.programStopped();
            handleStopAfterRun();
        }
    }

    /**
     * When the target has run for a while, it raises the IDE window and queues a title update
     * before setting the flag in the base class.
     */
    private class RanAWhileNotifier extends StopNotifier implements
            DebugNotifier {
        public void programRanForAWhile() {
            raiseIdeWindow();
            updateTitleLater();
            super.programRanForAWhile();
        }
    }

    /**
     * The inherited stop handling queues handleStop first and this runnable second. Because the
     * Swing queue runs them in order, the ByteCode view is shown only after the stop has been
     * processed.
     */
    private class ByteCodeNotifier extends RanAWhileNotifier implements
            DebugNotifier {
        public void programStopped() {
            super.programStopped();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    ide.getViews().showContents("ByteCode");
                }
            });
        }
    }

    /**
     * Returns at once, with no new session, when a simulator is already running. When
     * getSimulatorCommand gives null (launch turned off or the command empty), no process starts
     * but a session is still started, which is how attach connects to an existing target.
     */
    void launchSimulator() throws IDEError {
        if (simProcess != null) {
            return;
        }

        String command = getSimulatorCommand();
        if (command != null) {
            // The erase options are applied before the process starts, so the simulator starts
            // with the erased stores.
            if (ide.getSettings().getBoolean("EraseFileSystem")) {
                ide.eraseFileSystem();
            }
            if (ide.getSettings().getBoolean("EraseNvStore")) {
                ide.eraseNonVolatile();
            }

            // The simulator runs with the configured simulator directory as its working directory.
            File dir = new File(ide.getSimulatorDirectory());

            try {
                simProcess = Runtime.getRuntime().exec(command, null, dir);
                new ProcessWatcher(this).start();
            }
            catch (Throwable t) {
                // A failed exec is rethrown as IDEError, and startSession is not reached.
                throw new IDEError(t);
            }
        }

        startSession();
    }

    /**
     * The steps run in a fixed order. First any pending comm change is applied and the api
     * connects. Then the views and output are reset and the session begins. Source paths are
     * registered before refreshModules, and new notifiers are created before the target is first
     * run or stepped.
     */
    void startSession() throws IDEError {
        if (isCommPending()) {
            applyCommType(); // the communication type changed (Options) or the last wait was cancelled
        }
        api.connect();
        ide.getViews().resetContents();
        ide.getPrimaryOutput().resetOutput();
        ide.setSyncMode(1);

        api.beginSession();

        // add all source paths
        Enumeration e = ide.getOpenFiles();
        while (e.hasMoreElements()) {
            FileSource src = (FileSource) e.nextElement();

            // Only local files contribute a directory to the source path.
            if (!src.isLocal()) {
                continue;
            }

            ide.addSourcePath(new File(src.getPath()));
        }
        // and those of the workspace's files, open or not
        FileEnumeration files = ide.getProjectFiles(null);
        // A null enumeration from getProjectFiles means there is no workspace and is skipped.
        while (files != null && files.hasNext()) {
            ide.addSourcePath(files.next());
        }

        api.refreshModules();

        // New notifier objects for each session, so every ranAWhile flag starts out false.
        mainNotifier = new RanAWhileNotifier();
        byteCodeNotifier = new ByteCodeNotifier();
        stopNotifier = new StopNotifier();

        DebugNotifier initialNotifier = new WaitNotifier();
        // With break-on-startup, one instruction is stepped and this thread blocks until
        // WaitNotifier reports the stop, then stop handling is queued. Otherwise the target runs
        // under stopNotifier. In both cases sessionStarted is called while this monitor is still
        // held. An interrupted wait is reported and the session carries on.
        synchronized (initialNotifier) {
            if (ide.isBreakOnStartup()) {
                api.stepOverInstruction(initialNotifier);
                try {
                    initialNotifier.wait();
                    handleStopLater();
                }
                catch (InterruptedException ie) {
                    Util.reportException(ie);
                }
            }
            else {
                api.run(stopNotifier);
            }
            ide.sessionStarted();
        }
    }

    /**
     * Saves every file first. With a workspace, ide.throwError is called if a build is already
     * running, then the workspace is saved and built, and the build launches the target. Without a
     * workspace the simulator is launched directly.
     */
    private void buildOrLaunch(boolean forceBuild) throws IDEError {
        ide.saveAll();
        WorkspaceFilesContents workspace = ide.getWorkspaceFilesContents();
        if (workspace != null) {
            if (workspace.isBuilding()) {
                ide.throwError("ErrorBuildInProgress");
            }
            workspace.saveWorkspace(false);
            workspace.buildAndLaunch(forceBuild);
        }
        else {
            launchSimulator();
        }
    }

    /**
     * A COM-port communication type rules out a simulator launch. For example, "COM1" gives false
     * even when SimulatorLaunch is on, while "tcp" follows the setting.
     */
    boolean isSimulatorLaunch() {
        if (simDisabled) {
            return false;
        }
        else {
            return (ide.getSettings().getBoolean("SimulatorLaunch") && !ide.getSettings(
                ).getString("CommunicationType").toLowerCase().startsWith("com"));
        }
    }

    /**
     * Returns null when launching is off or the command setting is empty. Otherwise variables in
     * the command are expanded by Util.expandVariables.
     */
    private String getSimulatorCommand() {
        if (!isSimulatorLaunch()) {
            return null;
        }
        String command = ide.getSettings().getString("SimulatorCommand");
        if (command.length() == 0) {
            return null;
        }

        return Util.expandVariables(command);
    }

    // Run the program (building it if necessary).
    void startDebugging(boolean forceBuild) throws IDEError {
        try {
            buildOrLaunch(forceBuild);
        }
        catch (IDEError e) {
            ide.reportError(e);
        }
    }

    /**
     * Builds text such as "Class.method [source text]". It returns an empty string when the method
     * or its class cannot be found. A failed source lookup leaves file null, so the bracketed part
     * is dropped.
     */
    private String describeLocation(DebugAddress addr) {
        DebugMethod frame = api.methodAt(addr);

        if (frame == null) {
            return "";
        }

        DebugClass cls = api.canonicalClass(frame.getOwner());
        if (cls == null) {
            return "";
        }

        FileSource file = null;
        try {
            file = api.sourceOf(cls);
        }
        catch (IDEError e) {
        }

        // lineAt gives a 1-based line, so a result of 12 reads line index 11 from the file. The
        // bracket is added only when the adjusted index is above 0.
        int line = api.lineAt(frame, addr.getOffset()) - 1; // adjust to 0-based
        String rc = cls.getName() + "." + frame.getName();

        if (file != null && line > 0) {
            rc += " [" + file.getLine(line).getText().trim() + "]";
        }

        return rc;
    }

    /**
     * Maps the api status to a status-bar message and builds the base title as "message - project
     * - app", or "message - app" when there is no project name. For example, "Running" with
     * project P and app A gives "Running - P - A". For an unlisted status the message stays empty
     * and the title starts with " - ".
     */
    void updateTitle(boolean programRan) {
        String message = "";
        switch (api.getStatus()) {
        case 131: {
            // isCaught decides between the StatusException and StatusUncaughtException texts; both
            // include the status name.
            boolean isException = api.isCaught();
            String exName = api.getStatusName();
            if (isException)
                message =
                    Util.format1(ide.getResourceString("StatusException"), exName);
            else
                message =
                    Util.format1(ide.getResourceString("StatusUncaughtException"), exName);
            ide.getViews().setStatusText(message);
            break;
        }
        case 132:
            message = ide.getResourceString("StatusRunning");
            ide.getViews().setStatusText(message);
            break;
        case 133:
            message = ide.getResourceString("StatusBreak");
            ide.getViews().setStatusText(message);
            break;
        case 134:
            message = ide.getResourceString("StatusStep");
            ide.getViews().setStatusText(message);
            break;
        case 135: {
            String exName = api.getStatusName();
            message = Util.format1(ide.getResourceString("StatusNew"), exName);
            ide.getViews().setStatusText(message);
            break;
        }
        case 136: {
            // This case builds its message from the workspace but does not set the status text.
            WorkspaceFilesContents workspace = ide.getWorkspaceFilesContents();
            if (workspace == null) {
                message = ide.getResourceString("StatusNoWorkspace");
            }
            else {
                message = workspace.getTitlePrefix();
                if (workspace.hasWorkspace()) {
                    message +=
                        " (" + ide.describeWorkspace(message) + ")";
                }
            }
            break;
        }
        case 137:
            message = ide.getResourceString("StatusModuleLoad");
            ide.getViews().setStatusText(message);
            break;
        case 138:
            message = ide.getResourceString("StatusInterrupt");
            ide.getViews().setStatusText(message);
            break;
        case 139:
            message = ide.getResourceString("StatusInterlacedSync");
            ide.getViews().setStatusText(message);
            // The lock details are written to the output only when programRan is true.
            // handleStop(false) and resetDebuggerUi pass false, so they update just the status and
            // title.
            if (!programRan) {
                break;
            }
            try {
                OutputMessages messages = ide.getPrimaryOutput();
                DebugAPI.SyncInfo info = api
                    .getSyncInfo();
                // Each lock's identity string is evaluated as an expression to get its type for
                // the output line. The report then lists both locks, this thread's positions at B
                // and then A, and the other thread's positions at A and then B.
                String a = Util.identityString(info.lockA);
                DebugExpression expr = ide.getExpression(a, null);
                String at = expr.getType().toString();
                String b = Util.identityString(info.lockB);
                expr = ide.getExpression(b, null);
                String bt = expr.getType().toString();
                messages.appendText(ide.getResourceString("InterlacedSyncObjectHeading"));
                messages.addValueLine(info.lockA, Util.format3(ide
                    .getResourceString("InterlacedSyncObject"), "A", a, at));
                messages.addValueLine(info.lockB, Util.format3(ide.getResourceString("InterlacedSyncObject"),
                    "B", b, bt));
                messages.appendText(" ");
                messages.appendText(ide.getResourceString("InterlacedSyncThisThread"));
                messages.addDebugAddress(info.thisThreadAtB, Util.format2(ide.getResourceString("InterlacedSyncOn"), "B",
                    describeLocation(info.thisThreadAtB)));
                messages.addDebugAddress(info.thisThreadAtA, Util.format2(ide.getResourceString("InterlacedSyncOn"), "A",
                    describeLocation(info.thisThreadAtA)));
                messages.appendText(" ");
                messages.appendText(ide.getResourceString("InterlacedSyncOtherThread"));
                messages.addDebugAddress(info.otherThreadAtA, Util.format2(ide.getResourceString("InterlacedSyncOn"),
                    "A", describeLocation(info.otherThreadAtA)));
                messages.addDebugAddress(info.otherThreadAtB, Util.format2(ide.getResourceString("InterlacedSyncOn"),
                    "B", describeLocation(info.otherThreadAtB)));
            }
            catch (IDEError e) {
                ide.reportError(e);
            }

            break;
        case 140:
            message = ide.getResourceString("StatusDangerousWait");
            ide.getViews().setStatusText(message);
            if (!programRan) {
                break;
            }
            // Same lock lookup as the case above, but only this thread's position at A is
            // reported.
            try {
                DebugAPI.SyncInfo info = api.getSyncInfo();
                OutputMessages messages = ide.getPrimaryOutput();
                String a = Util.identityString(info.lockA);
                DebugExpression expr = ide.getExpression(a, null);
                String at = expr.getType().toString();
                String b = Util.identityString(info.lockB);
                expr = ide.getExpression(b, null);
                String bt = expr.getType().toString();
                messages.appendText(ide.getResourceString("DangerousWaitHeading"));
                messages.addValueLine(info.lockA, Util.format2(ide
                    .getResourceString("DangerousWaitOn"), a, at));
                messages.addValueLine(info.lockB, Util.format2(ide
                    .getResourceString("DangerousWaitHolding"), b, bt));
                messages.addDebugAddress(info.thisThreadAtA, Util.format1(ide
                    .getResourceString("DangerousWaitAt"), (Object) describeLocation(info.thisThreadAtA)));
            }
            catch (IDEError e) {
                ide.reportError(e);
            }
            break;
        case 142:
            message = ide.getResourceString("StatusBeforeGC");
            ide.getViews().setStatusText(message);
            break;
        case 143:
            message = ide.getResourceString("StatusAfterGC");
            ide.getViews().setStatusText(message);
            break;
        default:
            break;
        }

        // The project part is included only when the project name is non-null and non-empty.
        message += " - ";
        if (ide.getProjectName() != null && ide.getProjectName().length() != 0) {
            message +=
                ide.getProjectName() + " - " + ide.getAppName();
        }
        else {
            message +=
                ide.getAppName();
        }
        ide.getViews().setBaseTitle(message);

        ide.refreshActions();
    }

    /**
     * Fails whenever the target is running. It throws a silent error that carries the same
     * ErrorNotPaused text as requirePaused.
     */
    void requireStopped() throws IDEError {
        if (api.isRunning()) {
            throw new IDESilentError(ide.getResourceString("ErrorNotPaused"));
        }
    }

    /**
     * Silent failure unless the api reports the target paused; running and never-started targets
     * both fail.
     */
    void requirePaused() throws IDEError {
        if (!api.isPaused()) {
            throw new IDESilentError(ide.getResourceString("ErrorNotPaused"));
        }
    }

    /**
     * Unlike the two checks above, this reports through ide.throwError with ErrorNotRunning.
     */
    void requireRunning() throws IDEError {
        if (!api.isRunning()) {
            ide.throwError("ErrorNotRunning");
        }
    }

    /**
     * Returns null when the api cannot show the address. Otherwise it activates and returns the
     * source view the api left current, which may itself be null.
     */
    SourceContents openSourceAt(DebugAddress addr) throws IDEError {
        if (!api.showAddress(addr)) {
            return null;
        }
        else {
            SourceContents sc = ide.getViews().findCurrentSource();
            if (sc != null) {
                ide.getViews().activate(sc);
            }
            return sc;
        }
    }

    /**
     * The active view is refreshed first so the check sees the current view. A source view can
     * give several addresses for the cursor line, a bytecode view gives at most its one selected
     * address, and any other view gives null.
     */
    private DebugAddress[] getSelectedAddresses() throws IDEError {
        ide.getViews().refreshActive();
        if (ide.getViews().getActiveContents() instanceof SourceContents) {
            return ((SourceContents) ide.getViews().getActiveContents()).getAddresses();
        }
        else if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            DebugAddress addr =
                ((ByteCodeContents) ide.getViews().getActiveContents()).getSelectedAddress();
            if (addr == null) {
                return null;
            }
            else {
                return new DebugAddress[] { addr };
            }
        }
        else {
            return null;
        }
    }

    /**
     * Source views report the first address of their file rather than the cursor position, and
     * bytecode views report their own current address.
     */
    DebugAddress getCurrentAddress() throws IDEError {
        ide.getViews().refreshActive();
        if (ide.getViews().getActiveContents() instanceof SourceContents) {
            FileSource file =
                ((SourceContents) ide.getViews().getActiveContents()).getFileSource();
            if (file == null) {
                return null;
            }
            return file.getFirstAddress();
        }
        else if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            return ((ByteCodeContents) ide.getViews().getActiveContents()
                ).getCurrentAddress();
        }
        else {
            return null;
        }
    }

    /**
     * Same blocking single step as break-on-startup, but no stop handling is queued afterwards.
     */
    void waitForStop() throws IDEError {
        DebugNotifier initialNotifier = new WaitNotifier();
        synchronized (initialNotifier) {
            api.stepOverInstruction(initialNotifier);
            try {
                initialNotifier.wait();
            }
            catch (InterruptedException ie) {
                Util.reportException(ie);
            }
        }
    }

    /**
     * The top frame is selected and its stop handling queued before the dialog opens. The cursor
     * addresses are read before confirmation, and a "no" returns without changes. Exactly one
     * address must be under the cursor, and any pending stop is awaited before the program counter
     * moves.
     */
    void setNextStatement() throws IDEError {
        api.checkSession();
        requirePaused();
        api.selectFrame(0);
        handleStopLater();
        DebugAddress addrs[] = getSelectedAddresses();
        if (!ide.askDefaultNo(ide.getResourceString("QuestionSetNext"),
            "AnswerSetNextYes")) {
            return;
        }

        if (addrs == null || addrs.length == 0) {
            ide.throwError("ErrorNoCodeAtCursor");
        }
        if (addrs.length > 1) {
            ide.throwError("ErrorMultipleCodeAtCursor");
        }

        if (api.isStopPending()) {
            waitForStop();
        }

        api.setNextAddress(addrs[0]);
        api.showAddress(addrs[0]);
        handleStopLater();
    }

    void interrupt() throws IDEError {
        requireRunning();
        transport.interrupt();
    }

    /**
     * Without a running session this builds or launches and reports errors itself. Inside a
     * session the target must be paused and runs under mainNotifier.
     */
    void go() throws IDEError {
        ide.beforeRun();
        if (!ide.isDebugSessionRunning()) {
            startDebugging(false);
        }
        else {
            requirePaused();
            api.run(mainNotifier);
        }
    }

    /**
     * Asks only when this debugger launched a simulator that is still alive, and returns false
     * with nothing changed if the user declines. Otherwise the simulator is killed and the UI
     * reset, even when no simulator was running.
     */
    boolean confirmReset() throws IDEError {
        if (simProcess != null) {
            if (!ide.askDefaultNo(
                ide.getResourceString("QuestionLoseFilesystem"),
                "AnswerLoseFileSystemYes")) {
                return false;
            }
        }
        terminateSimulator();
        return true;
    }

    /**
     * Unlike stopSimulator, this always resets the debugger UI afterwards, which reconnects
     * through applyCommType.
     */
    private void terminateSimulator() throws IDEError {
        if (simProcess != null) {
            simProcess.destroy();
            simProcess = null;
        }
        resetDebuggerUi();
    }

    /**
     * Resumes under mainNotifier, so a long run raises the IDE window again.
     */
    void continueRun() throws IDEError {
        requirePaused();
        api.resume(mainNotifier);
    }

    /**
     * The active view chooses the step kind: in a bytecode view it steps one instruction under
     * byteCodeNotifier, which reopens the ByteCode view, and elsewhere it steps at source level
     * under mainNotifier. stepOver and stepOut follow the same split.
     */
    void stepInto() throws IDEError {
        requirePaused();
        if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            api.stepIntoInstruction(byteCodeNotifier);
        }
        else {
            api.startStepInto(mainNotifier);
        }
    }

    void stepOver() throws IDEError {
        requirePaused();
        if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            api.stepOverInstruction(byteCodeNotifier);
        }
        else {
            api.stepOverLine(mainNotifier);
        }
    }

    void stepOut() throws IDEError {
        requirePaused();
        if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            api.stepOutInstruction(byteCodeNotifier);
        }
        else {
            api.startStepOut(mainNotifier);
        }
    }

    /**
     * Outer means the next higher frame index, for example from frame 0 to 1. The queued stop
     * handling redraws the views for the new frame.
     */
    void selectOuterFrame() throws IDEError {
        requirePaused();
        // The frame index is not range-checked here; bounds are left to api.selectFrame.
        api.selectFrame(api.getFrame() + 1);
        handleStopLater();
    }

    /**
     * Moves one frame toward index 0, the frame selectTopFrame picks.
     */
    void selectInnerFrame() throws IDEError {
        requirePaused();
        api.selectFrame(api.getFrame() - 1);
        handleStopLater();
    }

    void selectTopFrame() throws IDEError {
        requirePaused();
        api.selectFrame(0);
        handleStopLater();
    }

    /**
     * A run-to break is added at every address under the cursor, because one source line can map
     * to several. go then runs under mainNotifier, since requirePaused has already ensured a
     * session exists.
     */
    void runToCursor() throws IDEError {
        requirePaused();

        DebugAddress addrs[] = getSelectedAddresses();

        if (addrs == null || addrs.length == 0) {
            ide.throwError("ErrorNoCodeAtCursor");
        }

        for (int i = 0; i < addrs.length; i++) {
            api.addRunToBreak(addrs[i]);
        }

        go();
    }

    void refreshView() throws IDEError {
        requirePaused();
        api.refresh();
        ide.getViews().refreshDebugWindowList();
    }

    /**
     * Opens or creates the Locals view and adds the text as a watch expression; the view is
     * assumed to be a LocalsContents.
     */
    void evaluateExpression(String txt) throws IDEError {
        requirePaused();
        LocalsContents lc = (LocalsContents) ide.getViews().showContents(
            "Locals");
        lc.showWatchExpression(txt);
    }

    /**
     * Source views can set a breakpoint without a paused target, but bytecode views need it
     * paused. Any other view reports ErrorNoCodeAtCursor.
     */
    void setBreakpointAtCursor() throws IDEError {
        ide.getViews().refreshActive();
        if (ide.getViews().getActiveContents() instanceof SourceContents) {
            ((SourceContents) ide.getViews().getActiveContents()).setBreakpoint(true);
        }
        else if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            requirePaused();
            ((ByteCodeContents) ide.getViews().getActiveContents()).toggleSelectedBreakpoint(true);
        }
        else {
            ide.throwError("ErrorNoCodeAtCursor");
        }
    }

    /**
     * Only source views are queried. A bytecode view always gives null, so toggleBreakpoint there
     * always takes the set branch.
     */
    SourceBreak getBreakAtCursor() throws IDEError {
        ide.getViews().refreshActive();
        if (ide.getViews().getActiveContents() instanceof SourceContents) {
            return ((SourceContents) ide.getViews(
                ).getActiveContents()).getBreak();
        }
        else {
            return null;
        }
    }

    void clearBreakpointAtCursor() throws IDEError {
        ide.getViews().refreshActive();
        if (ide.getViews().getActiveContents() instanceof SourceContents) {
            ((SourceContents) ide.getViews().getActiveContents()).setBreakpoint(false);
        }
        else if (ide.getViews().getActiveContents() instanceof ByteCodeContents) {
            requirePaused();
            ((ByteCodeContents) ide.getViews().getActiveContents()).toggleSelectedBreakpoint(false);
        }
        else {
            ide.throwError("ErrorNoCodeAtCursor");
        }
    }

    /**
     * Each thread command refreshes the debug window list afterwards so the views show the new
     * thread states.
     */
    void pauseAll() throws IDEError {
        getApi().suspendAll();
        ide.getViews().refreshDebugWindowList();
    }

    void suspendThreads() throws IDEError {
        getApi().setThreadsSuspended(true);
        ide.getViews().refreshDebugWindowList();
    }

    void resumeThreads() throws IDEError {
        getApi().setThreadsSuspended(false);
        ide.getViews().refreshDebugWindowList();
    }

    // true when no break at the current address wants the program to stop
    boolean shouldContinueAtBreak() {
        // No current address, or no breaks at it, means stop, so false is returned.
        DebugAddress addr = api.getCurrentAddress();
        if (addr == null) {
            return false;
        }

        boolean keepRunning = true;
        Vector breaks = api.getBreaksAt(addr);
        if (breaks.size() == 0) {
            return false;
        }

        // Every break is visited without an early exit. A condition that evaluates to zero skips
        // its break, and a condition that fails to evaluate shows the error and forces a stop. For
        // example, a break with condition i>5 while i is 3 is skipped, and an unconditional break
        // whose shouldBreak is true makes the result false.
        Enumeration e = breaks.elements();
        while (e.hasMoreElements()) {
            Break curr = (Break) e.nextElement();
            String condition = curr.getCondition();
            if (condition != null) {
                try {
                    DebugExpression expr =
                        ide.getExpression(condition, null);
                    DebugValue val = expr.getValue();
                    if (!val.isNonZero()) {
                        continue;
                    }
                }
                catch (IDEError err) {
                    ide.showError(ide
                        .getResourceString("ErrorInBreakCondition") + err.toString());
                    keepRunning = false;
                    continue;
                }
            }

            if (!curr.shouldBreak()) {
                continue;
            }

            keepRunning = false;
        }

        return keepRunning;
    }

    /**
     * Runs on the Swing thread. It first lets the api resume for statuses that need no user
     * attention, and only then restores the views, updates the title and raises the debugger.
     */
    private void handleStop(boolean ranAWhile) throws IDEError {
        int vmStatus = api.getStatus();

        switch (vmStatus) {
        // For the status labelled StatusModuleLoad, the module list is always refreshed, but the
        // target stops only when the matching menu option is checked.
        case 137:
            try {
                api.refreshModules();
            }
            catch (IDEError e) {
                ide.reportError(e);
            }

            if (!ide.isMenuItemChecked(
                "MenuDebugBreakExtraSettingsOnModuleLoad")) {
                api.resume(stopNotifier);
                return;
            }
            break;
        // These statuses are always resumed without any UI update.
        case 151:
        case 152:
        case 153:
        case 154:
        case 155:
        case 156:
            api.resume(stopNotifier);
            return;
        default:
            break;
        }

        // Breakpoint conditions are checked only after a real run (ranAWhile) and only for the
        // status labelled StatusBreak; stops queued through handleStopLater skip this.
        if (ranAWhile && vmStatus == 133 && shouldContinueAtBreak()) {
            api.resume(stopNotifier);
            return;
        }

        if (api.shouldAutoResume()) {
            api.resume(stopNotifier);
            return;
        }

        ide.getViews().restoreAll(ranAWhile);
        updateTitle(ranAWhile);
        ide.getViews().bringToFront();

        // For the status labelled StatusBeforeGC, an info dialog is shown after the views update.
        // The second argument is passed to showInfo as a "don't tell" key.
        if (vmStatus == 142) {
            ide.showInfo(
                ide.getResourceString("InfoBreakBeforeGC"),
                "DontTellBreakBeforeGC");
        }
    }

    /**
     * Queues handleStop(false) for stops caused by the debugger itself, such as frame changes or
     * set-next-statement. Errors are reported on the Swing thread.
     */
    void handleStopLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    handleStop(false);
                }
                catch (IDEError e) {
                    ide.reportError(e);
                }
            }
        });
    }

    /**
     * Queues handleStop(true) for stops reported by the target after it ran.
     */
    private void handleStopAfterRun() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    handleStop(true);
                }
                catch (IDEError e) {
                    ide.reportError(e);
                }
            }
        });
    }

    void updateTitleLater() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateTitle(true);
            }
        });
    }

    /**
     * The three indexes come from coverage, from whether the address is current, and from the
     * break state. For example, a covered address that is current and has an enabled break uses
     * [1][1][2], the "cbrkip" icon.
     */
    ImageIcon iconFor(DebugAddress addr, boolean isCurr) {
        int cov = coverageState(addr);

        int brkIcon = 0;
        if (api.hasBreakAt(addr)) {
            brkIcon = 1;
            if (api.getBreakAt(addr).isEnabled()) {
                brkIcon += 1;
            }
        }
        int currToggle = isCurr ? 1 : 0;

        return stateIcons[cov][currToggle][brkIcon];
    }

    /**
     * A line with an address counts as current when its first address is the api's current
     * address, or when its 0-based line number plus one equals the api's current line in a file of
     * the same name. A line without an address shows a build-error icon first, then break icons.
     */
    ImageIcon iconForLine(SourceLine line) {
        DebugAddress addr = line.getAddress(0);
        if (addr != null) {
            boolean isCurr = addr.equals(api.getCurrentAddress());
            if (line.getLineNumber() + 1 == api.getCurrentLine()
                && line.getSource().getFileName().equals(api.getCurrentSource(
                    ).getFileName())) {
                isCurr = true;
            }
            return iconFor(addr, isCurr);
        }
        else {
            if (ide.getBuildErrors().hasError(line)) {
                if (line.hasBreak()) {
                    return errorBreakIcon;
                }
                else {
                    return errorIcon;
                }
            }
            if (!line.hasBreak()) {
                return ide.getNoneIcon();
            }
            SourceBreak brk = api.getSourceBreak(line);
            if (brk.isEnabled()) {
                return breakIcon;
            }
            else {
                return disabledBreakIcon;
            }
        }
    }

    /**
     * A null address gets the empty icon; otherwise it is current only when it equals the api's
     * current address.
     */
    ImageIcon iconForAddress(DebugAddress addr) {
        if (addr == null) {
            return ide.getNoneIcon();
        }
        return iconFor(addr, addr.equals(api.getCurrentAddress()));
    }

    /**
     * Ends the session in the IDE and clears the status. It then rebuilds the connection, which
     * gives a new api that reloads saved breakpoints, before the windows and title are refreshed.
     * Finally the views are reset, unused ones closed, the actions refreshed, and System.gc
     * requested.
     */
    void resetDebuggerUi() {
        ide.endSession();

        ide.getViews().setStatusText("");
        // The source lines lose the session's addresses before the new api marks the saved
        // breakpoints on them.
        ide.clearDebugState();
        applyCommType();
        try { ide.getViews().refreshDebugWindows(); } catch (IDEError e) { ide.reportError(e); } // the new api's breaks
        updateTitle(false);
        ide.getViews().resetContents();
        ide.getViews().closeUnused();

        ide.refreshActions();

        System.gc();
    }

    // resets the UI later and reports the communication failure
    void handleCommError(final Throwable th) throws IDEError {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                resetDebuggerUi();
            }
        });

        throw new IDECommunicationError(th);
    }

    // 0 = not covered, 1 = covered, 2 = no coverage data
    int coverageState(DebugAddress addr) {
        // Every failed lookup gives 2: no api, no coverage data, a null address, a module lookup
        // error, or an unloaded module. 2 selects the plain icon row in stateIcons.
        DebugAPI apiRef = getApi();
        if (apiRef == null) {
            return 2;
        }

        CoverageData coverageData = apiRef.getCoverage();

        if (coverageData == null) {
            return 2;
        }

        if (addr == null) {
            return 2;
        }

        Module mod;
        try {
            mod = apiRef.getLoadedModule(addr.getModule());
        }
        catch (IDEError x) {
            return 2;
        }

        if (mod == null) {
            return 2;
        }

        return coverageData.isCovered(mod,
            addr.getOffset())
            ? 1
            : 0;
    }

    // Names the IDE and the transports call, pointed at the members above.

    /** The transport asks whether the session is one with a simulator. */
    boolean isSimulator() {
        return isSimulatorLaunch();
    }

    /** The user cancelled the wait for the connection; it is made again on the next command. */
    void connectCancelled() {
        markCommPending();
    }

    /**
     * Same as openSourceAt, including the null result when the address cannot be shown.
     */
    SourceContents openSource(DebugAddress addr) throws IDEError {
        return openSourceAt(addr);
    }

    /**
     * Same reference as getApi, so it is null before the first connect.
     */
    DebugAPI getDebugAPI() {
        return getApi();
    }

    // ---- The commands the IDE and the windows call -------------------------------------

    private boolean autoAttach;
    /**
     * True only while attach runs; the finally block in attach resets it even when the launch
     * throws.
     */
    private boolean quietMode;

    /**
     * Stores the type and reconnects at once, while reloadSettings only marks the change for the
     * next session.
     */
    void setCommType(String type) {
        ide.getSettings().setString("CommunicationType", type);
        applyCommType();
    }

    void setAutoAttach(boolean on) {
        autoAttach = on;
    }

    /**
     * Starts a session with a simulator or device that is already running: no simulator is
     * launched when auto-attach is on. Optional errors stay quiet while attaching.
     */
    void attach() throws IDEError {
        // With auto-attach on, getSimulatorCommand gives null, so launchSimulator only starts a
        // session. If a simulator process is already tracked, launchSimulator returns without
        // starting a session.
        setSimDisabled(autoAttach);
        quietMode = true;
        try {
            launchSimulator();
        }
        finally {
            quietMode = false;
            setSimDisabled(false);
        }
    }

    boolean isQuietMode() {
        return quietMode;
    }

    /**
     * Errors from the build or launch are reported inside startDebugging and do not reach the
     * caller.
     */
    void launch(boolean forceBuild) throws IDEError {
        startDebugging(forceBuild);
    }

    /** Ends the session (asking first if a simulator would lose its state); false if declined. */
    boolean stop() throws IDEError {
        return confirmReset();
    }

    void pause() throws IDEError {
        interrupt();
    }

    void moveUpStack() throws IDEError {
        selectOuterFrame();
    }

    void moveDownStack() throws IDEError {
        selectInnerFrame();
    }

    void setExecutionPoint() throws IDEError {
        setNextStatement();
    }

    SourceBreak getBreakAtCaret() throws IDEError {
        return getBreakAtCursor();
    }

    /**
     * Clears the break under the cursor if one exists, otherwise sets one. In bytecode views this
     * always sets, because getBreakAtCursor gives null there.
     */
    void toggleBreakpoint() throws IDEError {
        if (getBreakAtCursor() == null) {
            setBreakpointAtCursor();
        }
        else {
            clearBreakpointAtCursor();
        }
    }

    /**
     * Does nothing when there is no source break under the cursor.
     */
    void toggleBreakpointEnabled() throws IDEError {
        SourceBreak brk = getBreakAtCursor();
        if (brk != null) {
            api.toggleBreak(brk);
            ide.getViews().refreshDebugWindows();
        }
    }

    /**
     * Each bulk breakpoint change refreshes the debug windows so their break marks match the api.
     */
    void deleteAllBreakpoints() throws IDEError {
        api.clearAllBreaks();
        ide.getViews().refreshDebugWindows();
    }

    void disableAllBreakpoints() throws IDEError {
        api.setBreaksEnabled(false);
        ide.getViews().refreshDebugWindows();
    }

    void enableAllBreakpoints() throws IDEError {
        api.setBreaksEnabled(true);
        ide.getViews().refreshDebugWindows();
    }

    ImageIcon getLineIcon(SourceLine line) {
        return iconForLine(line);
    }

    void updateTargetInfo(boolean programRan) {
        updateTitle(programRan);
    }

    void showCallStack() throws IDEError {
        ide.getViews().showContents("Calls");
    }

    void showThreads() throws IDEError {
        ide.getViews().showContents("Threads");
    }

    void showWatches() throws IDEError {
        ide.getViews().showContents("Watch");
    }

    void showCodeAt(DebugAddress addr) throws IDEError {
        openSourceAt(addr);
    }

    void inspectValue(String expression) throws IDEError {
        evaluateExpression(expression);
    }

    void showException(Throwable x) throws IDEError {
        handleCommError(x);
    }

    void refreshDebugInfo() throws IDEError {
        api.refreshModules();
    }

    void ensureStopped() throws IDEError {
        requireStopped();
    }

    void mustBePaused() throws IDEError {
        requirePaused();
    }

    /** The communication type may have changed: a new connection is made on the next command. */
    void reloadSettings() {
        markCommPending();
    }

    /** The IDE exits: the simulator and the connection go. */
    void cleanup() {
        // The api is null when no connection was ever made, so it is checked before shutdown.
        stopSimulator();
        if (api != null) {
            api.shutdown();
        }
    }

    /** The breakpoint marks leave the source lines (the api keeps the saved list). */
    void clearBreakpoints() {
        if (api == null) {
            return;
        }
        // Only SourceBreak entries that have a line lose their mark; other break kinds in the list
        // are left as they are.
        Vector breaks = api.getBreakList();
        for (int i = 0; i < breaks.size(); i++) {
            if (breaks.elementAt(i) instanceof SourceBreak) {
                SourceLine line = ((SourceBreak) breaks.elementAt(i)).getLine();
                if (line != null) {
                    line.clearBreakpoint();
                }
            }
        }
    }
}
