/*
 * Serves the Java Debug Wire Protocol over a TCP socket and turns each request into calls on a
 * BaseDebugAPI session with a simulated VM. A background thread handles one debugger at a time: it
 * accepts the connection, launches or attaches to the simulator, does the handshake, and announces
 * the VM and its threads. It then loops, reading command packets and dispatching each to a handler
 * that reads arguments from commandInput and writes its answer into replyOutput. When the
 * simulator stops, StopNotifier matches the stop against the stored event requests and either
 * sends an event packet or lets the program continue. The command loop, the stop notifier and a
 * Swing poll timer coordinate through one lock object, and the timer resumes the VM a short while
 * after the last command leaves it unsuspended. Types, methods and fields travel as JDWPObjectMap
 * handles, while objects and threads travel as the VM's own int references.
 */
package net.rim.ide.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.rim.debug.vm.types.VMArrayType;
import net.rim.debug.vm.types.VMClassType;
import net.rim.debug.vm.types.VMField;
import net.rim.debug.vm.types.VMLineEntry;
import net.rim.debug.vm.types.VMLocalVariable;
import net.rim.debug.vm.types.VMMethod;
import net.rim.debug.vm.types.VMScope;
import net.rim.debug.vm.types.VMType;

/**
 * Subclasses supply the server socket, simulator launch and kill, transport name and error
 * handling through the abstract hooks below; init then starts the server thread that drives
 * everything else.
 */
public abstract class JDWP implements JDWPConstants {
    /**
     * Set by the subclass in openServerSocket before init starts the server thread, because
     * acceptConnection accepts on it on every pass; closing it makes a blocked accept fail.
     */
    protected ServerSocket _serverSocket;

    /**
     * The live debug session, created by newDebugAPI and shut down with fini and set back to null
     * in the server thread's cleanup, which is why the profile and helper methods test it for null
     * first.
     */
    protected BaseDebugAPI _debugAPI;

    /**
     * Returned by getProfileWhat; nothing in this class writes it.
     */
    protected int _profileWhat = 0;
    
    /**
     * Heap cap of 10 * 1024 = 10240 passed to invokeMethodSetHeapCap before each
     * ObjectReference.InvokeMethod; whether that call returns true decides how toString is handled
     * there.
     */
    protected int _invokeMethodHeapCap = 10 * 1024;

    /**
     * Written as the type tag in ClassObjectReference.ReflectedType; its value 1 is the same byte
     * written as the class tag for class types elsewhere here.
     */
    private static final int defaultLocationTag = 1;

    /**
     * Socket of the connected debugger; closed by closeSocket or by the session cleanup, which
     * also sets it to null.
     */
    private Socket clientSocket;

    /**
     * Looked up by name in newDebugAPI; suspendVM uses it to interrupt a running VM and
     * initDebugSession to ask for an attach.
     */
    private Transport transport;

    // input stream from the java debugger
    private JDWPDataInputStream inputStream;

    // output stream to the java debugger
    private JDWPDataOutputStream outputStream;

    /**
     * Passed to every go, step and continue call so the simulator reports stops back through
     * programStopped; recreated for each session.
     */
    private StopNotifier notifier;

    /**
     * Reader over the body of the command being handled, already past the command byte when a
     * handler starts; all read helpers consume from it in wire order, so handlers must read
     * arguments in the order they were sent.
     */
    private JDWPDataInputStream commandInput;

    /**
     * Reply under construction for the current command; sendErrorReply sets it to null, and
     * processCommand treats a non-null value after dispatch as a handler that sent no reply.
     */
    private JDWPDataOutputStream replyOutput;

    /**
     * Backing buffer of replyOutput, so the reply length is known before the header goes out.
     */
    private ByteArrayOutputStream replyBuffer;

    /**
     * When true, resumeVM returns without running the VM; it is set at session start, when an
     * event is reported, on VirtualMachine.Suspend and on ThreadReference.Suspend, and cleared by
     * VirtualMachine.Resume or when the summed thread suspend counts return to zero.
     */
    private boolean suspended; // has the VM been suspended

    /**
     * Kept sorted by thread id by sendThreadEvents, which merges it with the VM's current list; it
     * starts empty each session, so the first merge reports every thread as started.
     */
    private ThreadRecord[] threads; // array of Thread Log objects

    private ActionListener pollListener;

    /**
     * Swing timer firing every 100 ms with pollListener; created on the event thread in
     * installPollTimer and stopped there again in the session cleanup.
     */
    private Timer pollTimer;

    /**
     * While true the timer tick does nothing; processCommand sets it when a command arrives and
     * clears it afterwards when the VM should run again without a pending step.
     */
    private boolean pollEnabled = true;

    /**
     * Ticks counted since polling was disabled; the resume happens on the tick that takes it past
     * 1.
     */
    private int pollCount;

    /**
     * Event requests from EventRequest.Set in arrival order; the stop notifier, resumeVM,
     * plantBreaks and the clear commands all scan it.
     */
    private Vector eventRequests;

    /**
     * One counter shared by new request ids and outgoing event packet ids; reset to 0 at the start
     * of each session.
     */
    private int eventSequence;

    /**
     * Classes already announced in a ClassPrepare event this session, used as a set keyed by the
     * class object, so a class is announced once no matter how many requests would accept it.
     */
    private Hashtable classEventSent;

    /**
     * Rebuilt on each resume. The key is the full class name cut at the first '$', so
     * inner classes sit under their outer class name.
     */
    private Hashtable classesByName;

    /**
     * Full names of exception classes named by Exception requests, rebuilt on each resume and read
     * by getBreakOnException(String).
     */
    private Vector breakExceptionClasses;

    /**
     * True when at least one Exception request names no class; recomputed on each resume.
     */
    private boolean breakOnAnyException;

    /**
     * Id of the command being handled, echoed in the reply header.
     */
    private int replyId;

    /**
     * Maps types, methods and fields to int handles and back; the read helpers reject handles that
     * map to the wrong kind of object. A new map is made per session, so handles from an earlier
     * connection do not resolve.
     */
    private JDWPObjectMap objectMap;

    /**
     * Set by stop; the server thread checks it after accept, after session init and after each
     * cleanup to leave its loop.
     */
    private boolean stopRequested;

    /**
     * Cached helpers for the objects view and the object statistics view, rebuilt when the debug
     * API they wrap changes and dropped in the session cleanup.
     */
    private ObjectsContentsHelper objectsHelper;
    
    private ObjectStatsContentsHelper objectStatsHelper;
    
    /**
     * Per object reference, boxed as Integer, the message built when its toString threw, so later
     * toString requests on that object are answered without invoking again; replaced by an empty
     * table on each resume.
     */
    private Hashtable exceptionErrors = new Hashtable();

    /**
     * A new object is made for each accepted connection; processCommand, programStopped, the poll
     * timer, the continue runnable and sendPacket all synchronize on it.
     */
    private Object lock; // controls multiplexed access
    
    /**
     * Suspend count of one thread as the debugger sees it; only the counts change in place, while
     * sendThreadEvents replaces the whole set of records.
     */
    private class ThreadRecord {
        int threadId;

        int suspendCount;
    }

    /**
     * Host passed to BaseDebugAPI, DebugValue and DebugExpression objects.
     */
    protected abstract DebugAPIHost getDebugAPIHost();
    
    /**
     * Must leave _serverSocket ready to accept, since init starts the server thread right after
     * calling it.
     */
    protected abstract void openServerSocket();

    /**
     * Called at the top of every server pass, before waiting for a debugger.
     */
    protected abstract void killSimulator();

    /**
     * Returning false drops the accepted debugger and sends the thread back to waiting.
     */
    protected abstract boolean launch();

    /**
     * Called first in initDebugSession, before the debug API exists.
     */
    protected abstract void initOutputText();

    /**
     * When true, initDebugSession asks the transport to attach before initializing the debug API.
     */
    protected abstract boolean attachToExisting();

    /**
     * Receives errors from the poll timer's resume and from the continue that follows an unmatched
     * stop.
     */
    protected abstract void fatal(Throwable t);

    /**
     * Name handed to BaseDebugAPI.getTransport when the debug API is created.
     */
    protected abstract String getTransportName();

    protected JDWP() {
        // nothing
    }
/**
 * The flag is set first so the server loop breaks instead of waiting again; closing both sockets
 * wakes a thread blocked in accept or in a read, whose failure runs the cleanup and then reaches
 * the flag check.
 */
public void stop() {
    stopRequested = true;
    
    // Make sure to close these sockets when stopping the server thread
    closeSocket();
    closeServerSocket();
}
    
    
/**
 * The server socket has to be open before the thread starts, since its first pass calls accept on
 * it.
 */
protected void init() {
    openServerSocket();
        
    new DebugServerThread().start();
}
/**
 * Each pass is one session: kill any simulator, accept a debugger, launch, initialize, handshake,
 * announce the VM and its threads, then serve commands until an exception ends the session.
 */
private class DebugServerThread extends Thread {
    class CounterToken {
    };
    /**
     * Registered with ObjectCounter for the life of the thread and removed in the outer finally,
     * even when the loop exits through an error.
     */
    private CounterToken counterKey = new CounterToken();
    public void run() {
        try {
            ObjectCounter.add(counterKey);
            for(;;) {
                try {
                    killSimulator();
                    JDWPLog.log("+Waiting for debugger");
                    // Blocks until a debugger connects; if stop has closed the server socket this
                    // throws, the IOException branch logs it, and the stop check after the cleanup
                    // ends the loop.
                    acceptConnection();
                    JDWPLog.log("-Waiting for debugger");
                    if (stopRequested) {
                        break;
                    }
                    // A continue inside this try still runs the finally block, so a failed launch
                    // or handshake gets the full cleanup and the one second pause.
                    if (!launch()) {
                        closeSocket();
                        continue;
                    }
                    JDWPLog.log("+Waiting for simulator");
                    initDebugSession();
                    JDWPLog.log("-Waiting for simulator");
                    if (stopRequested) {
                        break;
                    }
                    // A debugger that does not send the handshake string is dropped, and the
                    // finally block closes its streams.
                    if (!performHandshake()) {
                        JDWPLog.log("*** Handshake failed");
                        continue;
                    }
                    // An empty record array makes the following sendThreadEvents report every
                    // current thread as started, and suspended = true keeps the VM stopped until
                    // the debugger resumes it.
                    threads = new ThreadRecord[0];
                    suspended = true;
                    JDWPLog.log("Send VM Start");
                    // Event kind 90, labelled VMStart in eventRequestSet, goes out with request id
                    // 0 whether or not any request asked for it.
                    sendVMEvent(90); // VMStart
                    sendThreadEvents(true);
                    // Returns only by an exception; the catch clauses below decide how the session
                    // ended.
                    processCommands();
                } catch (IDECommunicationError comError) {
                    // The communication and dispose cases close the client socket here; the
                    // finally block closes it again and sets it to null.
                    closeSocket();
                    JDWPLog.log("*** Failed to communicate with simulator");
                } catch (JDWPDisposeException dispose) {
                    closeSocket();
                    JDWPLog.log("-VirtualMachine_Dispose");
                } catch (IDEError e) {
                    JDWPLog.logStackTrace(e);
                } catch (java.io.IOException e) { 
                    JDWPLog.logStackTrace(e);
                } catch (java.lang.Error e) { 
                    JDWPLog.logStackTrace(e);
                } catch (java.lang.Exception e) { 
                    JDWPLog.logStackTrace(e);
                } finally {
                    // New collections here drop the ended session's requests, handles and helpers
                    // before the next pass.
                    classEventSent = new Hashtable();
                    eventRequests = new Vector();
                    objectMap = new JDWPObjectMap();
                    objectsHelper = null;
                    objectStatsHelper = null;
                    // fini ends the simulator session, and the null makes newDebugAPI build a new
                    // one on the next pass.
                    if (_debugAPI != null) {
                        _debugAPI.fini();
                        _debugAPI = null;
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioe) {
                            // nothing
                        }
                        inputStream = null;
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ioe) {
                            // nothing
                        }
                        outputStream = null;
                    }
                    if (clientSocket != null) {
                        try {
                            clientSocket.close();
                        } catch (IOException ioe) {
                            // nothing
                        }
                        clientSocket = null;
                    }
                    // A stop request also waits out this second before the break below.
                    Util.sleep(1*1000);
                    // Timer work goes to the Swing thread after installPollTimer's own runnable,
                    // so the listener is removed after it was added; the catch absorbs failures
                    // such as pollTimer still being null when no timer was ever created.
                    SwingUtilities.invokeLater(new Runnable() {
                        // disconnect and stop the poll timer
                        public void run() { try { pollTimer.removeActionListener(pollListener); pollTimer.stop(); } catch (Throwable x) { } }
                    });
                }
                
                // Checked again here because a stop during the command loop surfaces in one of the
                // catch clauses above, not at the earlier checks.
                if (stopRequested) {
                    break;
                }
            }
        } finally {
            ObjectCounter.remove(counterKey);
        }
    }
}
/**
 * Reads exactly as many bytes as the handshake string has, 14, compares them ignoring case, and
 * writes the string back only on a match; a mismatch returns false with nothing written.
 */
private boolean performHandshake() throws IOException {
    String response = "JDWP-Handshake";
    byte[] responseArray = response.getBytes();

    // read response 
    byte[] challengeArray = new byte[responseArray.length];
    inputStream.readFully(challengeArray);

    // Convert to String and compare
    String challenge = new String(challengeArray);
    boolean returnvalue = false;

    if (response.equalsIgnoreCase(challenge)) {
        returnvalue = true;
        outputStream.write(responseArray);
    } 

    return returnvalue;
}
/**
 * setTcpNoDelay makes the small reply and event packets go out at once rather than waiting to be
 * coalesced. A new lock object per connection ties this session's timer, notifier and command loop
 * to one monitor.
 */
private void acceptConnection() throws IOException {
    clientSocket = _serverSocket.accept();
    clientSocket.setTcpNoDelay(true);
    inputStream = new JDWPDataInputStream(clientSocket.getInputStream());
    outputStream = new JDWPDataOutputStream(clientSocket.getOutputStream());
    lock = new Object();
}
public BaseDebugAPI getBaseDebugAPI() {
    return _debugAPI;
}
/**
 * Builds the API only when none exists, so an existing session and its transport are kept; the
 * server cleanup sets it to null, so each connection gets a new one.
 */
public void newDebugAPI() throws IDEError {
    if (_debugAPI == null) {
        transport = BaseDebugAPI.getTransport(getTransportName());        
        _debugAPI = new BaseDebugAPI(getDebugAPIHost(), transport);
    }
}
/**
 * Runs before the handshake, so the simulator is initialized and its modules loaded by the time
 * the debugger sends commands; the request list, sequence counter, handle map and ClassPrepare set
 * are reset here and the poll timer is started last.
 */
private void initDebugSession() throws IDEError, IOException {
    initOutputText();
    newDebugAPI();
    if (attachToExisting()) {
        transport.askForAttach();
    }
    _debugAPI.init();
    _debugAPI.initBuildBundle();
    _debugAPI.loadModules();

    classEventSent = new Hashtable();
    notifier = new StopNotifier();
    objectMap = new JDWPObjectMap();

    eventRequests = new Vector();
    eventSequence = 0;
    installPollTimer();
}
/**
 * The timer is built on the Swing event thread, and its listener resumes the VM on the second tick
 * after disablePolling. Example: disablePolling sets pollCount to 0; the next tick makes it 1 and
 * returns, the one after makes it 2, resets it and calls resumeVM, so the VM runs 100 to 200 ms
 * later unless a new command re-enables polling first.
 */
private void installPollTimer() {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
            pollListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // this timer runs on the swing thread.
                    // once pollEnabled has been cleared, the VM is
                    // resumed on the second tick after that.
                    synchronized(lock) {
                        if (!pollEnabled) {
                            if ((++pollCount) <= 1) {
                                return;
                            }
                            pollCount = 0;
                            pollEnabled = true;
                            try {
                                // resumeVM returns at once when the VM is marked suspended.
                                resumeVM();
                            } catch (IDECommunicationError ice) {
                                // A lost link to the simulator closes the debugger socket, which
                                // makes the command loop's read fail and ends the session.
                                closeSocket();
                            } catch (IOException ioe) {
                                fatal(ioe);
                            } catch (IDEError idee) {
                                fatal(idee);
                            }
                        }
                    }
                }
            };
            pollTimer = new Timer(100, pollListener);
            pollTimer.setRepeats(true);
            pollTimer.start();
        }
    });
}
/**
 * Called as each command arrives, so the timer leaves the VM stopped while commands keep coming.
 */
private void enablePolling() {
    synchronized(lock) {
        pollEnabled = true;
        pollCount = 0;
    }
}
/**
 * Starts the two-tick countdown after which the timer resumes the VM.
 */
private void disablePolling() {
    synchronized(lock) {
        pollEnabled = false;
        pollCount = 0;
    }
}
private void closeServerSocket()
{
    try	{
        _serverSocket.close();
    } catch (Throwable t) {
    }
}
/**
 * All exceptions are swallowed, including a null socket before any connection; closing makes the
 * command loop's blocked read fail.
 */
protected void closeSocket() {
    try {
        clientSocket.close();
    } catch (Throwable t) {
    }
}
/**
 * Location of the current frame as chosen by the most recent setThread and setFrame calls on the
 * debug API.
 */
private JDWPLocation currentLocation() {
    return new JDWPLocation(_debugAPI);
}
/**
 * Catch location of the current exception, or null when it is not caught or its method or class
 * cannot be resolved; writeLocation turns null into an all-zero location. The tag 1 is the class
 * tag.
 */
private JDWPLocation exceptionLocation() {
    if (!_debugAPI.getExceptionCaught()) {
        return null;
    }
    DebugAddress addr = _debugAPI.getExceptionCatchAddress();
    VMMethod method = _debugAPI.getDebugMethod(addr);
    if (method == null) {
        return null;
    }
    VMClassType classType = _debugAPI.getClassType(method);
    if (classType == null) {
        return null;
    }
    return new JDWPLocation(1, classType, method, addr.getIP());
}
BaseDebugAPI getDebugAPI() {
    return _debugAPI;
}
/**
 * Reads the list and flag rebuilt in resumeVM: true when any class is named or any Exception
 * request is unrestricted.
 */
public boolean getBreakOnException() {
    return breakExceptionClasses.size() != 0 || breakOnAnyException;
}
public boolean getBreakOnAnyException() {
    return breakOnAnyException;
}
public boolean getBreakOnException(String name) {
    return breakExceptionClasses.contains(name);
}
/**
 * Callback from the simulator when the program stops; it runs outside the command loop, so it
 * takes the lock to keep commands out while the stop is handled.
 */
private class StopNotifier implements DebugNotifier {
    public void programStopped()  {
        // if code is called, simulator is already is stopped mode.
        try	{
            // the lock keeps the command loop out while the stop is handled
            synchronized(lock) {
                // Breaks are cleared on every stop and planted again before the program continues,
                // so requests added or cleared while stopped take effect with the next run.
                plantBreaks(_debugAPI, false);
                JDWPEventRequest eventMatched = null;
                JDWPLog.log("stopped(" + _debugAPI.getWhere() + ") " + JDWPLog.statusString(_debugAPI.getStatus()));
                int thread = _debugAPI.getThread();
                // The stop status selects which request kinds may claim the stop; within those
                // kinds each loop keeps the last satisfied request in list order. Any status not
                // listed leaves eventMatched null, and the program continues.
                switch(_debugAPI.getStatus()) {
                // Only Exception requests, kind 4, can claim status 131.
                case 131:
                    for (int i = 0; i < eventCount(); i++) {
                        JDWPEventRequest event = getEvent(i);
                        if (event.getKind() == 4 &&
                            event.satisfied()) {
                            eventMatched = event;
                        }
                    }
                    break;
                case 132:
                    JDWPLog.log("*** stopped and running not possible");
                    break;
                // Statuses 133 and 134 can be claimed by SingleStep, Breakpoint, MethodEntry and
                // MethodExit requests.
                case 133:
                case 134:
                    for (int i = 0; i < eventCount(); i++) {
                        JDWPEventRequest event = getEvent(i);
                        switch(event.getKind()) {
                        case 1: // SingleStep
                        case 2: // Breakpoint
                        case 40: // MethodEntry
                        case 41: // MethodExit
                            if (event.satisfied()) {
                                eventMatched = event;
                            }
                            break;
                        }
                    }
                    break;
                // Status 136 always produces an event, built from a kind 99 request with id 0 that
                // is not in the list; the body switch below writes nothing after its kind and id.
                case 136:
                    eventMatched = new JDWPEventRequest(JDWP.this, 99, 0, 2);
                    break;
                // Statuses 138 and 160 return without sending an event or continuing the program.
                case 138:
                case 160:
                    return;
                // 157 is claimed only by FieldModification (21) requests and 158 only by
                // FieldAccess (20) requests.
                case 157:
                    for (int i = 0; i < eventCount(); i++) {
                        JDWPEventRequest event = getEvent(i);
                        if (event.getKind() == 21 && event.satisfied()) {
                            eventMatched = event;
                        }
                    }
                    break;
                case 158:
                    for (int i = 0; i < eventCount(); i++) {
                        JDWPEventRequest event = getEvent(i);
                        if (event.getKind() == 20 && event.satisfied()) {
                            eventMatched = event;
                        }
                    }
                    break;
                }
                // Nothing claimed the stop, so continue is queued on the Swing thread, and the
                // breaks cleared above are planted again before it runs.
                if (eventMatched == null) {
                    // no event matched continue
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            synchronized(lock) {
                                try {
                                    plantBreaks(_debugAPI, true);
                                    JDWPLog.log("attempt continue");
                                    _debugAPI.continUe(notifier);
                                    JDWPLog.log("continue done");
                                } catch (IDEError idee) {
                                    fatal(idee);
                                }
                            }
                        }
                    });

                } else {
                    // Threads are refreshed keeping their counts before the stopped thread's
                    // record is looked up and its count raised by one, matching suspend policy 1
                    // written in the packet.
                    sendThreadEvents(false);
                    ByteArrayOutputStream commandData = new ByteArrayOutputStream();
                    JDWPDataOutputStream command = new JDWPDataOutputStream(commandData);
                    command.writeByte(1); // suspend policy
                    findThreadRecord(thread).suspendCount++;
                    command.writeInt(1); // 1 event

                    // an event matched
                    JDWPEventRequest event = eventMatched;
                    JDWPLog.log("event matched " + event);
                    byte eventKind = event.getKind();
                    JDWPLog.log("event thread " + Util.hexRef(thread));

                    // The body depends on the kind: location events send thread and location;
                    // field events add reference tag 1, the declaring class handle, the field
                    // handle and the object, and modifications also the tagged value; Exception
                    // sends thread, throw location, exception object and catch location.
                    command.writeByte(eventKind);
                    command.writeInt(event.getId());
                    switch(eventKind) {
                    case 1: // SingleStep
                    case 2: // Breakpoint
                    case 40: // MethodEntry
                    case 41: // MethodExit
                        {
                            command.writeInt(thread);
                            writeLocation(command, currentLocation());
                        }
                        break;
                    case 20: // FieldAccess
                    case 21: // FieldModification
                        {
                            command.writeInt(thread);
                            writeLocation(command, currentLocation());
                            command.writeByte(1);
                            VMField field =
                                JDWP.this._debugAPI.getFieldWatched();
                            int ref = JDWP.this._debugAPI.getObject();
                            // The class handle is for the field's declaring type, looked up with
                            // getClassType(field).
                            command.writeInt(objectMap.objectToHandle(
                                                 JDWP.this._debugAPI.getClassType(
                                                     field)));
                            command.writeInt(objectMap.objectToHandle(field));
                            writeObject(command, JDWP.this._debugAPI.getObject());
                            if (eventKind == 21) {
                                // The value sent for a modification is read back from the object
                                // field, so it is what the field holds at the stop.
                                DebugValue value =
                                    JDWP.this._debugAPI.getObjectField(ref, field);
                                writeTaggedStreamValue(command,
                                                       field.getType(),
                                                       value);
                            }
                            JDWPLog.log("wrote " + event);
                        }
                        break;
                    case 4: // Exception
                        {
                            command.writeInt(thread);

                            JDWPLocation location = currentLocation();
                            int ref = JDWP.this._debugAPI.getObject();
                            // A null catch location is written as all zeros, which is how an
                            // uncaught exception is reported.
                            JDWPLocation caughtat = exceptionLocation();

                            writeLocation(command, location);
                            writeObject(command, ref);
                            writeLocation(command, caughtat);

                            JDWPLog.log("exception " + Util.hexRef(ref) +
                                        " thread " + Util.hexRef(thread) +
                                        " location " + location +
                                        " catchlocation " + caughtat);
                            break;
                        }
                    }
                    // Marking the VM suspended keeps the poll timer and later commands from
                    // resuming it until the debugger sends a resume.
                    sendPacket(command, commandData);
                    suspended = true;
                }
            }
        } catch (Throwable e) {
            JDWPLog.log("*** fatal error in notifier");
            JDWPLog.logStackTrace(e);
            // close the input stream so the command loop ends
            try {
                inputStream.close();
            } catch (IOException ieo) {}
        }
    } // programStopped
    /**
     * Required by DebugNotifier; nothing is done here.
     */
    public void programRanForAWhile() {
    }
} // StopNotifier
/**
 * Acts only when not suspended. Before the VM runs it drops expired requests, sends ClassPrepare
 * events, reports thread changes with counts reset, plants breaks, rebuilds the exception filters,
 * and then picks one run mode from the step requests.
 */
private void resumeVM() throws IDEError, IOException {
    JDWPLog.log("resumeVM: suspended=" + suspended);
    if(suspended) {
        return;
    }
    removeExpiredEvents();
    applyClassPrepareRequests();
    sendThreadEvents(true);
    plantBreaks(_debugAPI, true);
    int stepType = computeStepDepth();
    // Cached toString errors are discarded on every resume, so the next toString on an object that
    // failed before is tried again.
    exceptionErrors = new Hashtable();
    breakExceptionClasses = new Vector();
    breakOnAnyException = collectExceptionClasses(breakExceptionClasses);
    // 0, 1 and 2 are the step depths into, over and out from computeStepDepth; 3 means there is no
    // step request and the VM runs freely.
    switch(stepType) {
    case 0:
        JDWPLog.log("step into");
        _debugAPI.stepIntoSource(notifier);
        break;
    case 1:
        JDWPLog.log("step over");
        _debugAPI.stepOverSource(notifier);
        break;
    case 2:
        JDWPLog.log("step out");
        _debugAPI.stepOutSource(notifier);
        break;
    default:
        JDWPLog.log("go");
        _debugAPI.go(notifier);
    }
}
/**
 * Halts a running VM before a command is handled. When interrupt succeeds it polls every 10 ms
 * until the API reports the VM stopped, then refreshes the threads keeping their counts; when
 * interrupt fails it only logs, and the command is handled with the VM still running.
 */
protected void suspendVM() throws IOException, IDEError {
    JDWPLog.log("suspendVM: _suspended=" + suspended);

    if (_debugAPI.isRunning()) {
        JDWPLog.log("+STOP");

        if (transport.interrupt()) {
            while (_debugAPI.isRunning()) {
                Util.sleep(10);
            }
            sendThreadEvents(false);
            JDWPLog.log("-STOP");
        } else {
            JDWPLog.log("+DISCONNECTED");
        }
    }
}
/**
 * The exception passes processCommand's JDWPBadParameter catch and reaches the server thread,
 * which closes the socket; setting suspended first keeps processCommand's finally block from
 * resuming the VM.
 */
private void markDisposed() throws JDWPDisposeException {
    // mark the VM as suspended, this will keep it from running if
    // allowed.
    suspended = true;
    throw new JDWPDisposeException();
}
private int eventCount() {
    return eventRequests.size();
}
private JDWPEventRequest getEvent(int i) {
    return (JDWPEventRequest) eventRequests.elementAt(i);
}
/**
 * Searches from the end, so with duplicate ids the newest request wins; null when none match.
 */
private JDWPEventRequest findEventById(int id) {
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.getId() == id) {
            return event;
        }
    }
    return null;
}
private void removeEvent(JDWPEventRequest event) {
    eventRequests.remove(event);
}
private void addEvent(JDWPEventRequest event) {
    eventRequests.addElement(event);
}
/**
 * Example: a.B, a.B$C and a.B$C$D all land in the vector stored under the key a.B.
 */
private void buildClassIndex() {
    // build a list of classes by name
    classesByName = new Hashtable();
    Vector classes = _debugAPI.getClasses();
    for (int j = 0; j < classes.size(); j++) {
        VMClassType classType = (VMClassType) classes.elementAt(j);
        String name = classType.getFullName();
        int dollar = name.indexOf("$");
        if (dollar != -1) {
            // remove any $ to deal with matchClass exceptions
            name = name.substring(0, dollar);
        }
        Vector vector = (Vector) classesByName.get(name);
        if (vector == null) {
            vector = new Vector();
            classesByName.put(name, vector);
        }
        vector.addElement(classType);
    }
}
/**
 * For each ClassPrepare request, takes candidate classes from the name index or the full list and
 * sends one event per class that the request accepts and that has not been announced yet this
 * session.
 */
private void applyClassPrepareRequests() throws IDEError, IOException {
    // rebuilt each time, since the loaded classes may change
    buildClassIndex();
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.getKind() == 8) { // ClassPrepare
            JDWPLog.log("+SCPE: " + event);
            Vector modifiers = event.getModifiers();
            // Exactly one ClassMatch modifier enables the index lookup; none, or two or more,
            // leave classMatchModifier null and the full class list is scanned.
            int numClassMatchModifiers = 0;
            JDWPEventRequestModifierClassMatch classMatchModifier = null;
            String classMatchName = null;
            for (int j = 0; j < modifiers.size(); j++) {
                JDWPEventRequestModifier mod = (JDWPEventRequestModifier)
                                               modifiers.elementAt(j);
                if (mod instanceof JDWPEventRequestModifierClassMatch) {
                    numClassMatchModifiers++;
                    if (numClassMatchModifiers == 1) {
                        // only one takes effect
                        classMatchModifier = (JDWPEventRequestModifierClassMatch) mod;
                    } else {
                        classMatchModifier = null;
                    }
                }
            }
            if (classMatchModifier != null) {
                // we only allow simple class prepares
                // if the caller asks for anything special,
                // it behaves as if no modifier was given.
                classMatchName = classMatchModifier.getMatch();
                // Only "name" and "prefix$*" are looked up by key. Example: "a.B$*" becomes "a.B",
                // because star is just after the dollar. "a.B$C" also becomes "a.B", since the
                // index is keyed without '$'. "a.B*" and "a.*.C" fall back to the full list.
                int star = classMatchName.indexOf("*");
                int dollar = classMatchName.indexOf("$");
                if (star == -1 ||
                    star == classMatchName.length() - 1) {
                    // accept simple class1, and class$* form
                    if (dollar != -1) {
                        if (star == -1 ||
                            star == dollar+1) {
                            // remove any $
                            classMatchName = classMatchName.substring(0, dollar);
                        } else {
                            // Example: a.B$C* has its star at the end but not just after the
                            // dollar, so it falls back to the full list.
                            classMatchName = null;
                        }
                    } else if (star != -1) {
                        // a plain prefix needs the entire list
                        classMatchName = null;
                    }
                } else {
                    classMatchName = null;
                }
            }
            Vector classes;
            if (classMatchName == null) {
                // need entire list
                classes = _debugAPI.getClasses();
            } else {
                // A name with no loaded class gives null, and the request sends nothing on this
                // resume.
                classes = (Vector) classesByName.get(classMatchName);
            }
            if (classes != null) {
                for (int j = 0; j < classes.size(); j++) {
                    VMClassType classType = (VMClassType) classes.elementAt(j);
                    // satisfiesClass makes the final decision; the index lookup only narrows the
                    // candidates.
                    if (classEventSent.get(classType) == null &&
                        event.satisfiesClass(classType)) {
                        // The thread sent is the debug API's current thread.
                        sendClassPrepare(event.getId(), _debugAPI.getThread(), classType);
                        classEventSent.put(classType, classType);
                    }
                }
            }

            JDWPLog.log("-SCPE");
        }
    }
}
/**
 * Returns the smallest step depth over all step modifiers of SingleStep requests, or 3 when there
 * are none. Example: one request stepping over (1) and one stepping into (0) give 0, so stepping
 * into wins.
 */
private int computeStepDepth() {
    int stepType = 3;
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.getKind() != 1) { // SingleStep
            continue;
        }
        for (int j = event.getModifiers().size()-1; j >= 0; j--) {
            JDWPEventRequestModifier mod = (JDWPEventRequestModifier)
                                           event.getModifiers().elementAt(j);
            if (mod instanceof JDWPEventRequestModifierStep) {
                JDWPEventRequestModifierStep stepModifier = (JDWPEventRequestModifierStep) mod;
                int depth = stepModifier.getStepDepth();
                if (depth < stepType) {
                    stepType = depth;
                }
            }
        }
    }
    JDWPLog.log("step: " + stepType);
    return stepType;
}
/**
 * Adds the full name of every class named by an Exception modifier to v and returns true when some
 * Exception request has no restricting modifier. A modifier with a null class, the all-exceptions
 * form read in eventRequestSet, does not restrict.
 */
private boolean collectExceptionClasses(Vector v) {
    JDWPLog.log("+calculateBreakOnException");
    boolean allExceptions = false;
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.getKind() != 4) { // Exception
            continue;
        }
        boolean restricted = false;
        for (int j = event.getModifiers().size()-1; j >= 0; j--) {
            Object mod = event.getModifiers().elementAt(j);
            if (mod instanceof JDWPEventRequestModifierException) {
                VMClassType classType = ((JDWPEventRequestModifierException) mod).getExceptionClass();
                if (classType != null) {
                    restricted = true;
                    String name = classType.getFullName();
                    JDWPLog.log(name);
                    v.addElement(name);
                }
            }
        }
        if (!restricted) {
            allExceptions = true;
        }
    }
    JDWPLog.log("-calculateBreakOnException all=" + allExceptions);
    return allExceptions;
}
/**
 * Only Class modifiers yield addresses. For MethodEntry each method of the class gives the start
 * of its scope; for MethodExit each method is disassembled and every instruction whose opcode is
 * in the listed set gives its address, redone on every call from plantBreaks.
 */
Vector getMethodAddresses(JDWPEventRequest event) throws IDEError {
    Vector v = new Vector();
    for (int j1 = event.getModifiers().size()-1; j1 >= 0; j1--) {
        JDWPEventRequestModifier mod = (JDWPEventRequestModifier)
                                       event.getModifiers().elementAt(j1);
        if (mod instanceof JDWPEventRequestModifierClass) {
            VMClassType classType = ((JDWPEventRequestModifierClass) mod).getClassType();
            for (int i = 0; i < classType.getMethodCount(); i++) {
                VMMethod method = classType.getMethod(i);
                VMScope methodScope =  method.getScope();
                if (event.getKind() == 40) { // MethodEntry
                    v.addElement(new DebugAddress(classType.getModuleId(), methodScope.getStart()));
                } else {
                    Vector byteCodes =
                        _debugAPI.disasm(classType.getModuleId(),
                                         methodScope.getStart(), methodScope.getEnd() - methodScope.getStart());
                    for (int k1 = 0; k1 < byteCodes.size(); k1++) {
                        DebugByteCodeLine op = (DebugByteCodeLine) byteCodes.elementAt(k1);
                        // Instructions with opcodes outside this list add no address.
                        switch(op.getOpcode()) {
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 93:
                        case 94:
                            v.addElement(op.getWhere());
                            break;
                        }
                    }
                }
            }
        }
    }
    return v;
}
/**
 * Collects first and removes afterwards, so removals do not shift the indexes still being scanned.
 */
private void removeExpiredEvents() {
    Vector expired = null;
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.expired()) {
            if (expired == null) {
                expired = new Vector();
            }
            expired.addElement(event);
        }
    }
    if (expired != null) {
        for (int i = 0; i < expired.size(); i++) {
            removeEvent((JDWPEventRequest) expired.elementAt(i));
        }
    }
}
/**
 * With plant true every request in the list sets its breaks and watches, with false it clears
 * them: Breakpoint uses its Location modifiers, FieldAccess and FieldModification switch a field
 * watch with the modification flag taken from the kind, and MethodEntry and MethodExit use
 * getMethodAddresses. Other kinds plant nothing.
 */
private void plantBreaks(BaseDebugAPI api, boolean plant) throws IDEError {
    JDWPLog.log("plantAllBreaks " + plant);
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        DebugAddress addr;
        switch(event.getKind()) {
        case 2: // Breakpoint
            for (int j = event.getModifiers().size()-1; j >= 0; j--) {
                JDWPEventRequestModifier mod = (JDWPEventRequestModifier)
                                               event.getModifiers().elementAt(j);
                if (mod instanceof JDWPEventRequestModifierLocation) {
                    addr = ((JDWPEventRequestModifierLocation) mod).getAddress();
                    if (plant) {
                        JDWPLog.log("rawSetBreak location" + addr);
                        api.rawSetBreak(addr);
                    } else {
                        JDWPLog.log("rawClearBreak location" + addr);
                        api.rawClearBreak(addr);
                    }
                }
            }
            break;
        case 20: // FieldAccess
        case 21: // FieldModification
            for (int j = event.getModifiers().size()-1; j >= 0; j--) {
                JDWPEventRequestModifier mod = (JDWPEventRequestModifier)
                                               event.getModifiers().elementAt(j);
                if (mod instanceof JDWPEventRequestModifierField) {
                    VMField f = ((JDWPEventRequestModifierField) mod).getField();
                    api.fieldWatch(f, plant, event.getKind() == 21);
                }
            }
            break;
        case 40: // MethodEntry
        case 41: // MethodExit
            Vector addresses = getMethodAddresses(event);
            for (int j = 0; j < addresses.size(); j++) {
                addr = (DebugAddress) addresses.elementAt(j);
                if (plant) {
                    JDWPLog.log("rawSetBreak entry " + addr);
                    api.rawSetBreak(addr);
                } else {
                    JDWPLog.log("rawClearBreak entry " + addr);
                    api.rawClearBreak(addr);
                }
            }
            break;
        }
    }
}
private void writeLocationReply(JDWPLocation location) throws IOException {
    writeLocation(replyOutput, location);
}
/**
 * Always writes 17 bytes: tag, class handle, method handle and an 8-byte index whose high word is
 * 0; null becomes tag 0 and four zero ints. findInJar is called for the class before its handle is
 * written.
 */
private void writeLocation(JDWPDataOutputStream stream, JDWPLocation location) throws IOException {
    if (location == null) {
        stream.writeByte(0);
        stream.writeInt(0);
        stream.writeInt(0);
        stream.writeInt(0);
        stream.writeInt(0);
    } else {
        _debugAPI.findInJar(location.getClassType());
        stream.writeByte(location.getTag());
        stream.writeInt(objectMap.objectToHandle(location.getClassType()));
        stream.writeInt(objectMap.objectToHandle(location.getMethod()));
        stream.writeInt(0);
        stream.writeInt(location.getIP());
    }
}
/**
 * Mirror of writeLocation: the class and method handles are checked through the object map, the
 * high index word is dropped, and the tag is kept as sent.
 */
private JDWPLocation readLocation() throws IOException, IDEError, JDWPBadParameter {
    byte tag = commandInput.readByte();
    VMClassType classType = readClassType();
    VMMethod method = readMethod();
    commandInput.readInt(); // ignore high word of the index
    int ip = commandInput.readInt();
    return new JDWPLocation(tag, classType, method, ip);
}
/**
 * Thread ids are the VM's own references; anything the VM does not call a valid thread fails with
 * code 10.
 */
private int readValidThread() throws IOException, IDEError, JDWPBadParameter {
    int ref = commandInput.readInt();
    if (_debugAPI.getThreadValid(ref)) {
        return ref;
    }
    JDWPLog.log("*** Invalid thread " + Util.hexRef(ref));
    throw new JDWPBadParameter(10);
}
/**
 * A frame with debug info, together with its index in the VM's full stack.
 */
private class FrameInfo {
    JDWPLocation location;
    int frameIndex;
}
/**
 * Walks every VM frame of the current thread, leaving the API on the last one examined; frames
 * without a location or debug info are skipped, so list positions and frameIndex can differ.
 * Example: if only frames 0, 2 and 3 have debug info, the list holds three entries with frameIndex
 * 0, 2 and 3.
 */
private Vector collectFrames() throws IDEError {
    Vector v = new Vector();
    int numFrames = _debugAPI.getNumFrames();
    for (int frame = 0; frame < numFrames; frame++) {
        _debugAPI.setFrame(frame);
        JDWPLocation location = currentLocation();
        if (location != null && location.hasDebugInfo()) {
            FrameInfo frameInfo = new FrameInfo();
            frameInfo.location = location;
            frameInfo.frameIndex = frame;
            v.addElement(frameInfo);
        }
    }
    return v;
}
/**
 * Frame ids on the wire are VM frame indexes; an id missing from collectFrames fails with code 30.
 */
private int readFrame() throws IOException, IDEError, JDWPBadParameter {
    int frame = selectFrame(commandInput.readInt());
    if (frame == -1) {
        JDWPLog.log("*** Invalid frame id " + frame);
        throw new JDWPBadParameter(30);
    }
    return frame;
}
/**
 * Rebuilds the frame list, which moves the API's current frame, then selects the requested frame
 * again if it qualifies; -1 otherwise, as for frame 1 in the example above.
 */
private int selectFrame(int frame) throws IDEError {
    Vector frames = collectFrames();
    for (int i = 0; i < frames.size(); i++) {
        FrameInfo frameInfo = (FrameInfo) frames.elementAt(i);
        if (frameInfo.frameIndex==frame) {
            _debugAPI.setFrame(frame);
            return frame;
        }
    }
    return -1;
}
/**
 * The thread is selected before the frame because collectFrames walks the current thread.
 */
private int readThreadAndFrame() throws IOException, IDEError, JDWPBadParameter {
    _debugAPI.setThread(readValidThread());
    return readFrame();
}
/**
 * A handle that maps to nothing fails with 20, one that maps to something other than a class or
 * array type fails with 21.
 */
private VMType readReferenceType() throws IOException, IDEError, JDWPBadParameter {
    int id = commandInput.readInt();
    Object obj = objectMap.handleToObject(id);
    if (null == obj) {
        throw new JDWPBadParameter(20);
    } else {
        if (!(obj instanceof VMClassType)
            && !(obj instanceof VMArrayType)) {
            throw new JDWPBadParameter(21);
        }
        return (VMType)obj;
    }
}
/**
 * Array types pass readReferenceType but are rejected here with 21.
 */
private VMClassType readClassType() throws IOException, IDEError, JDWPBadParameter {
    VMType type = readReferenceType();
    if (!(type instanceof VMClassType)) {
        throw new JDWPBadParameter(21);
    } else {
        return (VMClassType)type;
    }
}
/**
 * Object ids are raw VM references checked with isValidRef, not objectMap handles.
 */
private int readValidObject() throws IOException, IDEError, JDWPBadParameter {
    int ref = commandInput.readInt();
    if (_debugAPI.isValidRef(ref)) {
        return ref;
    }
    JDWPLog.log("*** Invalid object " + Util.hexRef(ref));
    throw new JDWPBadParameter(20);
}
/**
 * Group 1 is the only thread group, the one TopLevelThreadGroups and ThreadReference.ThreadGroup
 * report.
 */
private int readThreadGroup() throws IOException, IDEError, JDWPBadParameter {
    int ref = commandInput.readInt();
    if (ref == 1) {
        return 1;
    }
    JDWPLog.log("*** Invalid thread group " + Util.hexRef(ref));
    throw new JDWPBadParameter(11);
}
/**
 * A handle that maps to nothing or to a non-method fails with 23; readField does the same with 25.
 */
private VMMethod readMethod() throws IOException, IDEError, JDWPBadParameter {
    int mid = commandInput.readInt();
    Object obj = objectMap.handleToObject(mid);
    if (obj == null || !(obj instanceof VMMethod)) {
        throw new JDWPBadParameter(23);
    } else {
        return (VMMethod) obj;
    }
}
private VMField readField() throws IOException, IDEError, JDWPBadParameter {
    int fid = commandInput.readInt();
    Object obj = objectMap.handleToObject(fid);
    if (obj == null || !(obj instanceof VMField)) {
        throw new JDWPBadParameter(25);
    } else {
        return (VMField) obj;
    }
}
/**
 * Reads an untagged value whose width is chosen by the expected type.
 */
private DebugValue readValue(VMType type) throws IOException {
    return new DebugValue(getDebugAPIHost(), type, readRawValue(type.getTypeId()));
}
/**
 * Returns raw bits in a long: float bits via readInt, double bits via readLong, references as
 * ints, and bytes and shorts sign-extended, so byte 0xFF gives -1. Unknown type ids read nothing
 * and give 0.
 */
private long readRawValue(int type) throws IOException {
    long value;
    switch(type) {
    case 1: // boolean
        value = commandInput.readBoolean() ? 1 : 0;
        break;
    case 2: // byte
        value = commandInput.readByte();
        break;
    case 3: // char
        value = commandInput.readChar();
        break;
    case 4: // short
        value = commandInput.readShort();
        break;
    case 5: // int
        value = commandInput.readInt();
        break;
    case 6: // long
        value = commandInput.readLong();
        break;
    case 7: // class
    case 8: // array
        value = commandInput.readInt();
        break;
    case 11: // float
        value = commandInput.readInt();
        break;
    case 12: // double
        value = commandInput.readLong();
        break;
    default:
        value = 0;
    }
    return value;
}
private void writeValue(int typeId, DebugValue value) throws IOException {
    writeTypedValue(replyOutput, typeId, value);
}
/**
 * Untagged counterpart of readRawValue, sized by the type id; unknown ids write a 4-byte zero.
 */
private void writeTypedValue(JDWPDataOutputStream stream, int typeId, DebugValue value) throws IOException {
    switch(typeId) {
    case 1:
        stream.writeBoolean(value.getBool());
        JDWPLog.log("bool    " + value.getBool());
        break;
    case 2:
        stream.writeByte((byte) value.getRawInt());
        JDWPLog.log("byte    " + ((byte) value.getRawInt()));
        break;
    case 3:
        stream.writeChar((char) value.getRawInt());
        JDWPLog.log("char    " + ((char) value.getRawInt()));
        break;
    case 4:
        stream.writeShort((short) value.getRawInt());
        JDWPLog.log("short   " + ((short) value.getRawInt()));
        break;
    case 5:
        stream.writeInt(value.getRawInt());
        JDWPLog.log("int     " + value.getRawInt());
        break;
    case 6:
        stream.writeLong(value.getRawLong());
        JDWPLog.log("long    " + value.getRawLong());
        break;
    case 7:
        stream.writeInt(value.getRef());
        JDWPLog.log("class   " + Util.hexRef(value.getRef()));
        break;
    case 8:
        stream.writeInt(value.getRef());
        JDWPLog.log("array   " + Util.hexRef(value.getRef()));
        break;
    case 11:
        stream.writeFloat(value.getFloat());
        JDWPLog.log("float   " + value.getFloat());
        break;
    case 12:
        stream.writeDouble(value.getDouble());
        JDWPLog.log("double  " + value.getDouble());
        break;
    default:
        stream.writeInt(0);
        JDWPLog.log("unknown ");
        break;
    }
}
private int readVMType() throws IOException {
    return JDWPTypeUtil.tagToVMType(commandInput.readByte());
}
private void writeObjectReply(int ref) throws IOException, IDEError {
    writeObject(replyOutput, ref);
}
/**
 * Tag from the object's runtime type: any type id other than 7 gives the array tag 91, and
 * java.lang.String, Class and Thread give 115, 99 and 116. Zero or invalid references and all
 * other classes give 76. The 'j' test is a cheap check before startsWith.
 */
private int getObjectTag(int ref) throws IDEError {
    if (ref != 0 && _debugAPI.isValidRef(ref)) {
        VMType type = _debugAPI.getObjectType(ref);
        if (type.getTypeId() != 7) {
            // must be array
            return 91;
        }
        String name = ((VMClassType) type).getFullName();
        if (name.length() != 0 &&
            name.charAt(0) == 'j' &&
            name.startsWith("java.lang.")) {
            if (name.equals("java.lang.String")) {
                return 115;
            } else if (name.equals("java.lang.Class")) {
                return 99;
            } else if (name.equals("java.lang.Thread")) {
                return 116;
            } else {
                return 76;
            }
        } else {
            return 76;
        }
    }
    return 76;
}
/**
 * Null goes out with the object tag 76 and id 0.
 */
private void writeObject(JDWPDataOutputStream stream, int ref) throws IOException, IDEError {
    if (ref == 0) {
        JDWPLog.log("object: null");
        stream.writeByte(76);
        stream.writeInt(0);
    } else {
        int tag = getObjectTag(ref);
        JDWPLog.log("object: " + JDWPLog.tagString(tag) + " " + Util.hexRef(ref));
        stream.writeByte(tag);
        stream.writeInt(ref);
    }
}
private void writeTaggedValue(VMType type, DebugValue value) throws IOException, IDEError {
    writeTaggedStreamValue(replyOutput, type, value);
}
/**
 * Values of type id 7 go through writeObject, so they get the tag of their runtime class;
 * primitives and arrays take the tag mapped from the declared type id.
 */
private void writeTaggedStreamValue(JDWPDataOutputStream stream, VMType type, DebugValue value) throws IOException, IDEError {
    if (type.getTypeId() == 7) {
        writeObject(stream, value.getRef());
    } else {
        int tag = JDWPTypeUtil.vmTypeToTag(type.getTypeId());
        stream.writeByte(tag);
        writeTypedValue(stream, type.getTypeId(), value);
    }
}
/**
 * Each of these four reject helpers ends the handler with code 99 and they differ only in what
 * they log; processCommand's catch sends the error reply.
 */
private void badCommand() throws JDWPBadParameter {
    JDWPLog.log("************* Bad Command ******************");
    throw new JDWPBadParameter(99);
}
private void rejectNotSupported() throws JDWPBadParameter {
    throw new JDWPBadParameter(99);
}
private void notImplementedInVM() throws JDWPBadParameter {
    JDWPLog.log("************* Not implemented in VM ******************");
    throw new JDWPBadParameter(99);
}
private void rejectCommand() throws JDWPBadParameter {
    // Throw exception to indicate no impl
    throw new JDWPBadParameter(99);
}
private void sendReply() throws IOException {
    sendErrorReply(0);
}
/**
 * The 11-byte header is length 4, id 4, flags 1 with 128 marking a reply, and error code 2, so an
 * empty reply has length 11. Reply bytes written so far follow it. Setting replyOutput to null
 * marks the command as answered for processCommand.
 */
private void sendErrorReply(int errorCode) throws IOException {
    replyOutput.flush();
    byte[] data = replyBuffer.toByteArray();
    outputStream.writeInt(11 + data.length); // length
    outputStream.writeInt(replyId);
    outputStream.writeByte(128); // reply flag
    outputStream.writeShort((short)errorCode);
    if (data.length != 0) {
        outputStream.write(data);
    }
    replyOutput = null;
    outputStream.flush();
}
/**
 * Event packets use the same 11-byte header with a new id from eventSequence, flags 0, command set
 * 64 and command 100. The lock keeps an event from interleaving with a reply on the stream, and
 * because Java monitors are reentrant, callers already holding it proceed.
 */
private void sendPacket(JDWPDataOutputStream command, 
                        ByteArrayOutputStream commandData) throws IOException {
    synchronized(lock) {
        command.flush();
        byte[] data = commandData.toByteArray();
        outputStream.writeInt(11 + data.length);
        outputStream.writeInt(++eventSequence);
        outputStream.writeByte(0);
        outputStream.writeByte(64);
        outputStream.writeByte(100);
        if (data.length != 0) {
            outputStream.write(data);
        }
        outputStream.flush();
    }
}
/**
 * Builds a one-event packet with suspend policy 0, request id 0 and the debug API's current
 * thread.
 */
private void sendVMEvent(int eventKind) throws IOException, IDEError {
    ByteArrayOutputStream commandData = new ByteArrayOutputStream();
    JDWPDataOutputStream command = new JDWPDataOutputStream(commandData);
    command.writeByte(0); // suspend policy
    command.writeInt(1); // 1 event

    command.writeByte(eventKind); // eventKind
    command.writeInt(0); // event id
    command.writeInt(_debugAPI.getThread()); // thread ref
    sendPacket(command, commandData);
}
/**
 * Like sendVMEvent but with the request id and thread given by the caller.
 */
private void sendEvent(int eventKind, int requestId, int thread) throws IOException, IDEError {
    JDWPLog.log("Send " + JDWPLog.eventKindString(eventKind) + 
                " id=" + requestId + " thread=" + Util.hexRef(thread));
    ByteArrayOutputStream commandData = new ByteArrayOutputStream();
    JDWPDataOutputStream command = new JDWPDataOutputStream(commandData);
    command.writeByte(0); // suspend policy
    command.writeInt(1); // 1 event

    command.writeByte(eventKind); // eventKind
    command.writeInt(requestId); // event id
    command.writeInt(thread);
    sendPacket(command, commandData);
}
/**
 * ClassPrepare body after kind and id: thread, reference tag 1, class handle, signature and status
 * 2, while the class replies elsewhere report status 4.
 */
private void sendClassPrepare(int requestId, int thread, VMClassType classType) throws IOException, IDEError {
    JDWPLog.log("Send CLASS_PREPARE id=" + requestId + " class=" + classType.getFullName());
    ByteArrayOutputStream commandData = new ByteArrayOutputStream();
    JDWPDataOutputStream command = new JDWPDataOutputStream(commandData);
    command.writeByte(0); // suspend policy
    command.writeInt(1); // 1 event

    command.writeByte(8); // eventKind ClassPrepare
    command.writeInt(requestId); // event id
    command.writeInt(thread);
    command.writeByte(1);
    command.writeInt(objectMap.objectToHandle(classType));
    command.writeString(JDWPTypeUtil.getSignature(classType));
    command.writeInt(2); // status
    sendPacket(command, commandData);
}
/**
 * Sends one event for each request of the given kind whose thread filter accepts the thread.
 */
private void sendEventsForThread(int eventKind, int thread) throws IOException, IDEError {
    // see if need to send an event for new/deleted threads
    for (int i = 0; i < eventCount(); i++) {
        JDWPEventRequest event = getEvent(i);
        if (event.getKind() == eventKind &&
            event.satisfiesThread(thread)) {
            sendEvent(eventKind, event.getId(), thread);
        }
    }
}
/**
 * Linear search; an unknown thread fails with code 10, the same code readValidThread uses.
 */
private ThreadRecord findThreadRecord(int ref) throws JDWPBadParameter {
    for (int i = 0; i < threads.length; i++) {
        ThreadRecord record = threads[i];
        if (record.threadId == ref) {
            return record;
        }
    }
    throw new JDWPBadParameter(10);
}
/**
 * threadResume compares this sum with zero to decide when to clear suspended.
 */
private int totalSuspendCount() {
    // compute suspend count
    int suspendCount = 0;
    for (int i = 0; i < threads.length; i++) {
        suspendCount += threads[i].suspendCount;
    }
    return suspendCount;
}
/**
 * Merges the VM's sorted thread ids with the previous sorted records: ids only in the new list get
 * ThreadStart events, ids only in the old list get ThreadDeath, and ids in both keep their suspend
 * count unless resuming, when counts restart at 0. Example: old [2, 5], new [2, 7] gives no event
 * for 2, death for 5, then start for 7.
 */
private void sendThreadEvents(boolean resuming) throws IOException, IDEError {
    int[] threadIds = _debugAPI.getThreads();

    // sort thread ids and create thread log objects
    Arrays.sort(threadIds);
    ThreadRecord[] newThreads = new ThreadRecord[threadIds.length];
    for (int i = 0; i < threadIds.length; i++) {
        ThreadRecord record = new ThreadRecord();
        record.threadId = threadIds[i];
        newThreads[i] = record;
    }

    ThreadRecord[] oldThreads = threads;
    int newIndex = 0;
    int oldIndex = 0;

    JDWPLog.log("++sendThreadEvents");
    JDWPLog.log("old===");
    for (int i = 0; i < oldThreads.length; i++) {
        JDWPLog.log(Util.hexRef(oldThreads[i].threadId));
    }
    JDWPLog.log("new===");
    for (int i = 0; i < newThreads.length; i++) {
        JDWPLog.log(Util.hexRef(newThreads[i].threadId));
    }
    while (true) {
        // done compare when matched both arrays and reached the end
        if (newIndex >= newThreads.length && oldIndex >= oldThreads.length) {
            break;
        }

        if (oldIndex >= oldThreads.length) {
            // new but no more old, must start it
            JDWPLog.log("THREAD_START: " +
                        Util.hexRef(newThreads[newIndex].threadId) +
                        ": " + newThreads[newIndex].suspendCount);
            sendEventsForThread(6, newThreads[newIndex++].threadId); // ThreadStart

        } else if (newIndex >= newThreads.length) {
            // old but no more new, must end it
            JDWPLog.log("THREAD_DEATH: " +
                        Util.hexRef(oldThreads[oldIndex].threadId) +
                        ": " + oldThreads[oldIndex].suspendCount);
            sendEventsForThread(7, oldThreads[oldIndex++].threadId); // ThreadDeath
        } else if (newThreads[newIndex].threadId < oldThreads[oldIndex].threadId) {
            JDWPLog.log("THREAD_START: " +
                        Util.hexRef(newThreads[newIndex].threadId) +
                        ": " + newThreads[newIndex].suspendCount);
            // log thread has been added.
            sendEventsForThread(6, newThreads[newIndex++].threadId);
        } else if (newThreads[newIndex].threadId == oldThreads[oldIndex].threadId) {
            if (!resuming) {
                // restore suspend count if not resuming
                newThreads[newIndex].suspendCount =
                    oldThreads[oldIndex].suspendCount;
            }
            JDWPLog.log("THREAD_NOEVENT: " +
                        Util.hexRef(newThreads[newIndex].threadId) +
                        ": " + newThreads[newIndex].suspendCount);
            newIndex++;
            oldIndex++;
        } else {
            // removed
            JDWPLog.log("THREAD_DEATH: " +
                        Util.hexRef(oldThreads[oldIndex].threadId) +
                        ": " + oldThreads[oldIndex].suspendCount);
            // Reaching here means the old id is smaller than the current new id, so it is absent
            // from the sorted new list and the thread has ended.
            sendEventsForThread(7, oldThreads[oldIndex++].threadId);
        }
    }
    JDWPLog.log("--sendThreadEvents");
    // The new records replace the old ones, so the counts of ended threads are gone.
    threads = newThreads;
}
/**
 * Only an exception leaves this loop.
 */
private void processCommands() throws IDEError, IOException {
    for(;;) {
        processCommand();
    }
}
/**
 * Reads one packet, enables polling so the timer cannot resume mid-command, halts the VM if it is
 * running, then handles the command under the lock. Afterwards, if the VM is not marked suspended,
 * it resumes at once when a step is pending, or otherwise arms the timer to resume it two ticks
 * later.
 */
private void processCommand() throws IOException, IDEError {
    JDWPLog.log("+++++++++ProcessCommand");
    int length = inputStream.readInt();
    byte[] b = readPacketBody(length);
    JDWPLog.log("raw("+JDWPLog.hexArray(b)+")");
    enablePolling();
    suspendVM();
    synchronized(lock) {
        commandInput = new JDWPDataInputStream(new ByteArrayInputStream(b));
        try 	{
            // After the length the header holds the id in 4 bytes, flags in 1, command set in 1
            // and command in 1.
            replyId = commandInput.readInt();
            commandInput.readByte(); // skip flags
            int commandSet = commandInput.readByte();
            int command = commandInput.readByte();
            replyBuffer = new ByteArrayOutputStream();
            replyOutput = new JDWPDataOutputStream(replyBuffer);
            // Set and command form one number, set times 256 plus command; set 1 with command 1
            // gives 257, VirtualMachine.Version.
            dispatchCommand((commandSet << 8) + command);
            // Every handler must end with sendReply or sendErrorReply, which set replyOutput to
            // null; one that does not ends the session through markDisposed.
            if (replyOutput != null) {
                JDWPLog.log("*** No reply sent!!!");
                markDisposed();
            }
        }
        catch (JDWPBadParameter jbp) {
            // Handlers report protocol errors by throwing JDWPBadParameter; its code becomes the
            // error field of a reply that also carries any bytes already written.
            sendErrorReply(jbp.getCode());
        }
        finally {
            // Runs after normal and error replies alike; a dispose has already set suspended, so
            // nothing is resumed then.
            if (!suspended) {
                if (computeStepDepth() != 3) {
                    // in step mode resume the VM at once
                    resumeVM();
                } else {
                    // otherwise let the poll timer resume it
                    disablePolling();
                }
            }
        }
    }
    JDWPLog.log("---------ProcessCommand");
}
/**
 * length counts the whole packet including its own 4 bytes, so length - 4 bytes follow; length 11
 * gives 7 bytes, exactly id, flags, set and command. Reading in chunks of at most 4096 bytes means
 * memory grows only as data actually arrives, whatever length was claimed.
 */
private byte[] readPacketBody(int length) throws IOException {
    // a command packet has at least the 11 byte header
    if (length < 11) {
        throw new IOException("Invalid packet length " + length);
    }
    int remaining = length - 4;
    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(remaining, 4096));
    while (remaining > 0) {
        byte[] chunk = new byte[Math.min(remaining, 4096)];
        inputStream.readFully(chunk);
        body.write(chunk, 0, chunk.length);
        remaining -= chunk.length;
    }
    return body.toByteArray();
}
/**
 * Each case value is set * 256 + command, with the pair shown in its trailing comment; unknown
 * values fail with 99.
 */
private void dispatchCommand(int command) throws IDEError, IOException, JDWPBadParameter {
    switch(command) {
    case 257:
        virtualMachineVersion(); break; // 1,1
    case 258:
        classesBySignature(); break; // 1,2
    case 259:
        allClasses(); break; // 1,3
    case 260:
        allThreads(); break; // 1,4
    case 261:
        topLevelThreadGroups(); break; // 1,5
    case 262:
        disposeVM(); break; // 1,6
    case 263:
        idSizes(); break; // 1,7
    case 264:
        suspendCommand(); break; // 1,8
    case 265:
        resumeCommand(); break; // 1,9
    case 266:
        exitCommand(); break; // 1,10
    case 267:
        createString(); break; // 1,11
    case 268:
        capabilities(); break; // 1,12
    case 269:
        classPaths(); break; // 1,13
    case 270:
        disposeObjects(); break; // 1,14
    case 271:
        holdEvents(); break; // 1,15
    case 272:
        releaseEvents(); break; // 1,16
    case 273:
        capabilitiesNew(); break; // 1,17
    case 274:
        redefineClasses(); break; // 1,18
    case 275:
        setDefaultStratum(); break; // 1,19
    case 276:
        allClassesWithGeneric(); break; // 1,20
    case 513:
        referenceSignature(); break; // 2,1
    case 514:
        referenceClassLoader(); break; // 2,2
    case 515:
        referenceModifiers(); break; // 2,3
    case 516:
        referenceFields(); break; // 2,4
    case 517:
        referenceMethods(); break; // 2,5
    case 518:
        referenceGetValues(); break; // 2,6
    case 519:
        referenceSourceFile(); break; // 2,7
    case 520:
        referenceNestedTypes(); break; // 2,8
    case 521:
        referenceStatus(); break; // 2,9
    case 522:
        referenceInterfaces(); break; // 2,10
    case 523:
        referenceClassObject(); break; // 2,11
    case 524:
        referenceSourceDebugExtension(); break; // 2,12
    case 525:
        referenceSignatureWithGeneric(); break; // 2,13
    case 526:
        referenceFieldsWithGeneric(); break; // 2,14
    case 527:
        referenceMethodsWithGeneric(); break; // 2,15
    case 769:
        classSuperclass(); break; // 3,1
    case 770:
        classSetValues(); break; // 3,2
    case 771:
        classInvokeMethod(); break; // 3,3
    case 772:
        classNewInstance(); break; // 3,4
    case 1025:
        arrayNewInstance(); break; // 4,1
    case 1537:
        methodLineTable(); break; // 6,1
    case 1538:
        methodVariableTable(); break; // 6,2
    case 1539:
        methodBytecodes(); break; // 6,3
    case 1540:
        methodIsObsolete(); break; // 6,4
    case 1541:
        methodVariableTableWithGeneric(); break; // 6,5
    case 2305:
        objectReferenceType(); break; // 9,1
    case 2306:
        objectGetValues(); break; // 9,2
    case 2307:
        objectSetValues(); break; // 9,3
    case 2309:
        objectMonitorInfo(); break; // 9,5
    case 2310:
        objectInvokeMethod(); break; // 9,6
    case 2311:
        objectDisableCollection(); break; // 9,7
    case 2312:
        objectEnableCollection(); break; // 9,8
    case 2313:
        objectIsCollected(); break; // 9,9
    case 2561:
        stringValue(); break; // 10,1
    case 2817:
        threadName(); break; // 11,1
    case 2818:
        threadSuspend(); break; // 11,2
    case 2819:
        threadResume(); break; // 11,3
    case 2820:
        threadStatus(); break; // 11,4
    case 2821:
        threadGroup(); break; // 11,5
    case 2822:
        threadFrames(); break; // 11,6
    case 2823:
        threadFrameCount(); break; // 11,7
    case 2824:
        threadOwnedMonitors(); break; // 11,8
    case 2825:
        threadCurrentContendedMonitor(); break; // 11,9
    case 2826:
        threadStop(); break; // 11,10
    case 2827:
        threadInterrupt(); break; // 11,11
    case 2828:
        threadSuspendCount(); break; // 11,12
    case 3073:
        threadGroupName(); break; // 12,1
    case 3074:
        threadGroupParent(); break; // 12,2
    case 3075:
        threadGroupChildren(); break; // 12,3
    case 3329:
        arrayLength(); break; // 13,1
    case 3330:
        arrayGetValues(); break; // 13,2
    case 3331:
        arraySetValues(); break; // 13,3
    case 3585:
        classLoaderVisibleClasses(); break; // 14,1
    case 3841:
        eventRequestSet(); break; // 15,1
    case 3842:
        eventRequestClear(); break; // 15,2
    case 3843:
        clearAllBreakpoints(); break; // 15,3
    case 4097:
        stackFrameGetValues(); break; // 16,1
    case 4098:
        stackFrameSetValues(); break; // 16,2
    case 4099:
        stackFrameThisObject(); break; // 16,3
    case 4100:
        stackFramePopFrames(); break; // 16,4
    case 4353:
        classObjectReflectedType(); break; // 17,1
    default:
        JDWPLog.log("*** Invalid request! " + command);
        badCommand();
    }
}
/**
 * Reply: description string, major 1, minor 4, version string 1.4, then the VM name.
 */
private void virtualMachineVersion() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_Version");
    replyOutput.writeString("RIM JVM");
    replyOutput.writeInt(1);
    replyOutput.writeInt(4);
    replyOutput.writeString("1.4");
    replyOutput.writeString("RIM JVM");
    sendReply();
    JDWPLog.log("-VirtualMachine_Version");
}
/**
 * Accepts class signatures of the form L...; and array signatures starting with [. A class
 * signature is turned into dotted form, so Ljava/lang/String; looks up java.lang.String, and
 * java.lang.ClassLoader is answered with java.lang.Object. The reply is a count of 0 or 1, and a
 * match has status 4.
 */
private void classesBySignature() throws IDEError, IOException {		
    JDWPLog.log("+VirtualMachine_ClassesBySignature");
    String name = commandInput.readString();
    if (name.startsWith("L") && name.endsWith(";")) {
        name = name.substring(1, name.length() - 1);
        name = Util.replace(name, "/", "."); // from signature to pkg form
        if (name.equals("java.lang.ClassLoader")) {
            name = "java.lang.Object";
        }
        VMClassType classType = _debugAPI.findClass(name);
        if (classType == null) {
            replyOutput.writeInt(0);
            JDWPLog.log("not found:" + name);
        } else {
            replyOutput.writeInt(1);
            replyOutput.writeByte(1); // class tag
            replyOutput.writeInt(objectMap.objectToHandle(classType));
            replyOutput.writeInt(4); // status
            JDWPLog.log(JDWPTypeUtil.getSignature(classType));
        }
    } else if (name.startsWith("[")) {
        int nesting = 1;
        int i = 1;
        while (true) {
            if (i >= name.length()) {
                JDWPLog.log("not array:" + name);
                replyOutput.writeInt(0);
                break;
            }
            if (name.charAt(i) != '[') {
                VMArrayType arrayType = null;
                char ch = name.charAt(i);
                switch (ch) {
                case 'B':
                case 'C':
                case 'D':
                case 'F':
                case 'I':
                case 'J':
                case 'S':
                case 'V':
                case 'Z':
                    // A new VMArrayType is built for each query and passed to objectMap for its
                    // handle.
                    arrayType = new VMArrayType(name, 8, 0, _debugAPI.getBaseType(JDWPTypeUtil.tagToVMType(ch)), nesting);
                    break;
                case 'L':
                {
                    // strip the leading L and the trailing ;
                    String clsName = name.substring(i + 1, name.length() - 1);
                    clsName = Util.replace(clsName, "/", ".");
                    VMClassType classType = _debugAPI.findClass(clsName);
                    if (classType == null) {
                        break;
                    }
                    arrayType = new VMArrayType(name, 8, 0, classType, nesting);
                    break;
                }
                }
                if (arrayType == null) {
                    JDWPLog.log("not found:" + name);
                    replyOutput.writeInt(0);
                    break;
                }
                replyOutput.writeInt(1);
                replyOutput.writeByte(3); // array tag
                replyOutput.writeInt(objectMap.objectToHandle(arrayType));
                replyOutput.writeInt(4); // status
                JDWPLog.log(name);
                break;
            }
            nesting++;
            i++;
        }
    } else {
        JDWPLog.log("not class:" + name);
        replyOutput.writeInt(0);
    }
    JDWPLog.log("-VirtualMachine_ClassesBySignature " + name);
    sendReply();
}
/**
 * Lists every class the API knows, each with status 4; the generic variant adds an empty generic
 * signature after each signature.
 */
private void writeAllClasses(boolean withGeneric) throws IDEError, IOException {
    Vector classes = _debugAPI.getClasses();
    replyOutput.writeInt(classes.size());
    for (int i = 0; i < classes.size(); i++) {
        VMClassType classType = (VMClassType) classes.elementAt(i);
        JDWPLog.log(classType.getFullName());
        replyOutput.writeByte(1); // class tag
        replyOutput.writeInt(objectMap.objectToHandle(classType));
        replyOutput.writeString(JDWPTypeUtil.getSignature(classType));
        if (withGeneric) {
            replyOutput.writeString(""); // generic signature
        }
        replyOutput.writeInt(4); // status
    }
    sendReply();
}
private void allClasses() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_AllClasses");
    writeAllClasses(false);
    JDWPLog.log("-VirtualMachine_AllClasses");
}
private void allClassesWithGeneric() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_AllClassesWithGeneric");
    writeAllClasses(true);
    JDWPLog.log("-VirtualMachine_AllClassesWithGeneric");
}
private void allThreads() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_AllThreads");
    int[] threadIds = _debugAPI.getThreads();
    replyOutput.writeInt(threadIds.length);
    for (int i = 0; i < threadIds.length; i++) {
        JDWPLog.log(Util.hexRef(threadIds[i]));
        replyOutput.writeInt(threadIds[i]);
    }
    sendReply();
    JDWPLog.log("-VirtualMachine_AllThreads");
}
/**
 * One top-level group, id 1.
 */
private void topLevelThreadGroups() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_TopLevelThreadGroups");
    replyOutput.writeInt(1);
    replyOutput.writeInt(1);
    sendReply();
    JDWPLog.log("-VirtualMachine_TopLevelThreadGroups");
}
private void disposeVM() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_Dispose");
    markDisposed();
}
/**
 * Five sizes of 4 bytes, matching the writeInt used for every field, method, object, reference
 * type and frame id in this protocol handler.
 */
private void idSizes() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_IDSizes");
    replyOutput.writeInt(4);
    replyOutput.writeInt(4);
    replyOutput.writeInt(4);
    replyOutput.writeInt(4);
    replyOutput.writeInt(4);
    sendReply();
    JDWPLog.log("-VirtualMachine_IDSizes");
}
/**
 * Only the flag changes; thread records keep their counts, and processCommand's finally then
 * leaves the VM stopped.
 */
private void suspendCommand() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_Suspend: suspended=" + suspended);
    sendReply();
    suspended = true;
    JDWPLog.log("-VirtualMachine_Suspend: " + totalSuspendCount());
}
/**
 * Clearing the flag makes processCommand's finally resume the VM, at once when stepping and
 * through the poll timer otherwise; thread suspend counts are not touched.
 */
private void resumeCommand() throws IDEError, IOException {
    JDWPLog.log("VirtualMachine_Resume: suspended=" + suspended);
    suspended = false;
    sendReply();
    JDWPLog.log("-VirtualMachine_Resume: " + totalSuspendCount());
}
/**
 * When killDebugee returns normally no reply has been written, so processCommand finds replyOutput
 * still set and ends the session through markDisposed.
 */
private void exitCommand() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_Exit");
    _debugAPI.killDebugee();
    JDWPLog.log("-VirtualMachine_Exit");
}
/**
 * The VM reference of the new string is returned as its object id.
 */
private void createString() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_CreateString");
    String text = commandInput.readString();
    replyOutput.writeInt(_debugAPI.newString(text));
    sendReply();
    JDWPLog.log("-VirtualMachine_CreateString");
}
/**
 * The seven capability booleans shared by Capabilities and CapabilitiesNew, in wire order.
 */
private void writeCapabilities() throws IOException {
    replyOutput.writeBoolean(true);//canWatchFieldModification
    replyOutput.writeBoolean(true);//canWatchFieldAccess
    replyOutput.writeBoolean(false);//canGetBytecodes
    replyOutput.writeBoolean(false);//canGetSyntheticAttribute
    replyOutput.writeBoolean(true);//canGetOwnedMonitorInfo
    replyOutput.writeBoolean(true);//canGetCurrentContendedMonitor
    replyOutput.writeBoolean(true);//canGetMonitorInfo
}
private void capabilities() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_Capabilities");
    writeCapabilities();
    sendReply();
    JDWPLog.log("-VirtualMachine_Capabilities");
}
/**
 * Empty base directory, with no class path and no boot class path entries.
 */
private void classPaths() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_ClassPaths");
    replyOutput.writeString("");
    replyOutput.writeInt(0);
    replyOutput.writeInt(0);
    sendReply();
    JDWPLog.log("-VirtualMachine_ClassPaths");
}
/**
 * Acknowledged without any work; object ids are VM references and no reference counts are kept.
 */
private void disposeObjects() throws IDEError, IOException {
    JDWPLog.log("VirtualMachine_DisposeObjects");
    sendReply();
}
private void holdEvents() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("VirtualMachine_HoldEvents");
    rejectCommand();
}
private void releaseEvents() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("VirtualMachine_ReleaseEvents");
    rejectCommand();
}
/**
 * Writes 32 booleans in all: the 7 shared ones, 14 named ones and 11 reserved.
 */
private void capabilitiesNew() throws IDEError, IOException {
    JDWPLog.log("+VirtualMachine_CapabilitiesNew");
    writeCapabilities();
    replyOutput.writeBoolean(false);//canRedefineClasses
    replyOutput.writeBoolean(false);//canAddMethod
    replyOutput.writeBoolean(false);//canUnrestrictedlyRedefineClasses
    replyOutput.writeBoolean(false);//canPopFrames
    replyOutput.writeBoolean(true);//canUseInstanceFilters
    replyOutput.writeBoolean(false);//canGetSourceDebugExtension
    replyOutput.writeBoolean(false);//canRequestVMDeathEvent
    replyOutput.writeBoolean(false);//canSetDefaultStratum
    replyOutput.writeBoolean(false);//canGetInstanceInfo
    replyOutput.writeBoolean(false);//canRequestMonitorEvents
    replyOutput.writeBoolean(false);//canGetMonitorFrameInfo
    replyOutput.writeBoolean(false);//canUseSourceNameFilters
    replyOutput.writeBoolean(false);//canGetConstantPool
    replyOutput.writeBoolean(false);//canForceEarlyReturn
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    replyOutput.writeBoolean(false);//reserved
    sendReply();
    JDWPLog.log("-VirtualMachine_CapabilitiesNew");
}
private void redefineClasses() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("VirtualMachine_RedefineClasses");
    rejectNotSupported();
}
private void setDefaultStratum() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("VirtualMachine_SetDefaultStratum");
    rejectNotSupported();
}
/**
 * Handles class and array types, since readReferenceType has already rejected anything else.
 */
private void writeSignature(boolean withGeneric) throws IDEError, IOException, JDWPBadParameter {
    VMType type = readReferenceType();
    String signature;
    if (type instanceof VMClassType) {
        signature = JDWPTypeUtil.getSignature((VMClassType) type);
    } else {
        signature = JDWPTypeUtil.getSignature((VMArrayType) type);
    }
    JDWPLog.log(signature);
    replyOutput.writeString(signature); // signature
    if (withGeneric) {
        replyOutput.writeString(""); // generic signature
    }
    sendReply();
}
private void referenceSignature() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Signature");
    writeSignature(false);
    JDWPLog.log("-ReferenceType_Signature");
}
private void referenceSignatureWithGeneric() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_SignatureWithGeneric");
    writeSignature(true);
    JDWPLog.log("-ReferenceType_SignatureWithGeneric");
}
/**
 * Reports the null class loader 0 for every type.
 */
private void referenceClassLoader() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_ClassLoader");
    readReferenceType();
    replyOutput.writeInt(0);
    sendReply();
    JDWPLog.log("-ReferenceType_ClassLoader");
}
/**
 * Array types report modifiers 0.
 */
private void referenceModifiers() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Modifiers");
    VMType type = readReferenceType();
    if (type instanceof VMClassType) {
        int flags = JDWPTypeUtil.getAccessFlags((VMClassType) type);
        JDWPLog.log(Util.hex(flags));
        replyOutput.writeInt(flags);
    } else {
        replyOutput.writeInt(0);
    }
    sendReply();
    JDWPLog.log("-ReferenceType_Modifiers");			
}
/**
 * Instance fields are listed first and static fields after them under one count; non-class types
 * get an empty list.
 */
private void writeFields(boolean withGeneric) throws IDEError, IOException, JDWPBadParameter {
    VMType type = readReferenceType();
    JDWPLog.log(type);
    if (type instanceof VMClassType) {
        VMClassType classType = (VMClassType) type;
        JDWPLog.log(classType.getName());
        int numStatics = classType.getStaticFieldCount();
        int numFields = classType.getFieldCount();
        JDWPLog.log(Integer.toString(numFields + numStatics));
        replyOutput.writeInt(numFields + numStatics);

        for (int i = 0; i < numFields; i++) {
            VMField field = classType.getField(i);
            int id = objectMap.objectToHandle(field);
            String name = field.getName();
            String sig = JDWPTypeUtil.getDebugFieldSignature(field);
            int flags = JDWPTypeUtil.getAccessFlags(field);
            JDWPLog.log(name +":" + sig + " " + Util.hex(flags));
            replyOutput.writeInt(id);
            replyOutput.writeString(name);
            replyOutput.writeString(sig);
            if (withGeneric) {
                replyOutput.writeString(""); // generic signature
            }
            replyOutput.writeInt(flags);
        }
        JDWPLog.log("--- statics ---");
        for (int i = 0; i < numStatics; i++) {
            VMField field = classType.getStaticField(i);
            int id = objectMap.objectToHandle(field);
            String name = field.getName();
            String sig = JDWPTypeUtil.getDebugFieldSignature(field);
            int flags = JDWPTypeUtil.getAccessFlags(field);
            JDWPLog.log(name +":" + sig + " " + Util.hex(flags));
            replyOutput.writeInt(id);
            replyOutput.writeString(name);
            replyOutput.writeString(sig);
            if (withGeneric) {
                replyOutput.writeString(""); // generic signature
            }
            replyOutput.writeInt(flags);
        }
    } else {
        replyOutput.writeInt(0);
    }
    sendReply();
}
private void referenceFields() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Fields");
    writeFields(false);
    JDWPLog.log("-ReferenceType_Fields");
}
private void referenceFieldsWithGeneric() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_FieldsWithGeneric");
    writeFields(true);
    JDWPLog.log("-ReferenceType_FieldsWithGeneric");
}
/**
 * For java.lang.Class the count is one more than the method count, and the first forName found is
 * written twice under the same handle: once with the fixed String, boolean, ClassLoader signature
 * and once with its own signature.
 */
private void writeMethods(boolean withGeneric) throws IDEError, IOException, JDWPBadParameter {
    VMType type = readReferenceType();
    if (type instanceof VMClassType) {
        VMClassType classType = (VMClassType) type;
        int numMethods = classType.getMethodCount();
        boolean isClass;
        if (((VMClassType) type).getFullName().equals("java.lang.Class")) {
            isClass = true;
            replyOutput.writeInt(numMethods + 1); // include Class$forName
        } else {
            isClass = false;
            replyOutput.writeInt(numMethods);
        }

        // special handling for class::forName: the first one
        // is also reported with the full desktop signature.
        boolean hadForName = false;
        for (int i = 0; i < numMethods; i++) {
            VMMethod method = classType.getMethod(i);
            if (isClass && hadForName == false &&
                method.getName().equals("forName")) {
                hadForName = true;
                replyOutput.writeInt(objectMap.objectToHandle(method));
                replyOutput.writeString(method.getName());
                replyOutput.writeString("(Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/lang/Class;");	// signature
                if (withGeneric) {
                    replyOutput.writeString(""); // generic signature
                }
                replyOutput.writeInt(JDWPTypeUtil.getAccessFlags(method));
            }
            JDWPLog.log(method.getName());
            replyOutput.writeInt(objectMap.objectToHandle(method));
            replyOutput.writeString(method.getName());
            replyOutput.writeString(JDWPTypeUtil.getSignature(method));
            if (withGeneric) {
                replyOutput.writeString(""); // generic signature
            }
            replyOutput.writeInt(JDWPTypeUtil.getAccessFlags(method));
        }
    } else {
        replyOutput.writeInt(0);
    }
    sendReply();
}
private void referenceMethods() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Methods");
    writeMethods(false);
    JDWPLog.log("-ReferenceType_Methods");
}
private void referenceMethodsWithGeneric() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_MethodsWithGeneric");
    writeMethods(true);
    JDWPLog.log("-ReferenceType_MethodsWithGeneric");
}
/**
 * Reads each static field with staticValue and writes it tagged; non-class types fail with 101.
 */
private void referenceGetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_GetValues");
    VMType type = readReferenceType();
    if (!(type instanceof VMClassType)) {
        // this only works on class types
        throw new JDWPBadParameter(101);
    }
    VMClassType classType = (VMClassType) type;
    int fields = commandInput.readInt();
    replyOutput.writeInt(fields);
    for (int i = 0; i < fields; i++) {
        VMField field = readField();
        DebugValue value = _debugAPI.staticValue(field);
        writeTaggedValue(field.getType(), value);
    }
    sendReply();
    JDWPLog.log("-ReferenceType_GetValues");
}
/**
 * Sends only the last path element, so src/a/B.java becomes B.java; a class with no source name
 * fails with 101.
 */
private void referenceSourceFile() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_SourceFile");
    VMType type = readReferenceType();
    if (!(type instanceof VMClassType)) {
        // this only works on class types
        throw new JDWPBadParameter(101);
    }
    VMClassType classType = (VMClassType) type;
    String fileName = classType.getSourceFileName();
    if (fileName == null || fileName.length() == 0) {
        throw new JDWPBadParameter(101);
    }
    File file = new File(fileName);
    fileName = file.getName();
    replyOutput.writeString(fileName);
    sendReply();
    JDWPLog.log("-ReferenceType_SourceFile: " + fileName);
}
/**
 * Nested types are found by name among all classes, as the name plus exactly one $ part. Example
 * for a.B: a.B$C matches, a.B$C$D has a second $, and a.BC$D has its $ in the wrong place.
 */
private void referenceNestedTypes() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_NestedTypes");
    VMClassType classType = readClassType();
    Vector nestedClasses = new Vector();
    String name = classType.getFullName();
    int nameLength = name.length();
    Vector classes = _debugAPI.getClasses();
    for (int i = 0; i < classes.size(); i++) {
        VMClassType otherClass = (VMClassType) classes.elementAt(i);
        String otherName = otherClass.getFullName();
        if (otherName.startsWith(name) &&
            otherName.length() > nameLength &&
            otherName.indexOf('$') == nameLength &&		// must follow name
            otherName.indexOf('$', nameLength+1) == -1	// must have only one $
            ) {
            nestedClasses.addElement(otherClass);
        }
    }
    replyOutput.writeInt(nestedClasses.size());
    for (int i = 0; i < nestedClasses.size(); i++) {
        replyOutput.writeByte(1);
        replyOutput.writeInt(objectMap.objectToHandle(nestedClasses.elementAt(i)));
    }
    sendReply();
    JDWPLog.log("-ReferenceType_NestedTypes");
}
/**
 * Every class reports status 4.
 */
private void referenceStatus() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Status");
    readClassType();
    replyOutput.writeInt(4);
    sendReply();
    JDWPLog.log("-ReferenceType_Status");
}
/**
 * No interfaces are reported for any class.
 */
private void referenceInterfaces() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_Interfaces");
    readClassType();
    replyOutput.writeInt(0);
    sendReply();
    JDWPLog.log("-ReferenceType_Interfaces");
}
private void referenceClassObject() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ReferenceType_ClassObject");
    VMClassType classType = readClassType();
    replyOutput.writeInt(_debugAPI.getClassObject(classType));
    sendReply();
    JDWPLog.log("-ReferenceType_ClassObject");
}
private void referenceSourceDebugExtension() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ReferenceType_SourceDebugExtension");
    rejectNotSupported();
}
/**
 * A missing superclass is sent as 0.
 */
private void classSuperclass() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ClassType_Superclass");
    VMClassType classType = readClassType();
    VMClassType superClass = _debugAPI.getSuperClass(classType);
    JDWPLog.log(classType.getName() + "=>" +
			    (superClass == null ? "null" : superClass.getName()));
    replyOutput.writeInt(superClass == null ?
		    0 : objectMap.objectToHandle(superClass));
    sendReply();
    JDWPLog.log("-ClassType_Superclass");
}
/**
 * Values arrive untagged, sized by each field's declared type.
 */
private void classSetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ClassType_SetValues");
    readClassType();
    int fields = commandInput.readInt();
    for (int i = 0; i < fields; i++) {
        VMField field = readField();
        DebugValue value = readValue(field.getType());
        JDWPLog.log(field.getName() + " = " + value.toString());
        _debugAPI.setStatic(field, value);
    }
    sendReply();
}
/**
 * Arguments are read as tag plus raw value. Class.forName with 1 or 3 arguments whose first tag
 * maps to type id 7 is passed on with only that first argument, and only when it is a
 * java.lang.String; otherwise rc stays null and the command fails with 99. Any other call passes
 * all arguments to the method's start address.
 */
private void classInvokeMethod() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ClassType_InvokeMethod");
    readClassType();
    readValidThread();
    VMMethod method = readMethod();
    int nArgs = commandInput.readInt();
    int[] tags = new int[nArgs];
    long[] values = new long[nArgs];
    for(int i = 0; i < nArgs; i++) {
        tags[i] = readVMType();
        values[i] = readRawValue(tags[i]);
    }
    commandInput.readInt(); // invocation options
    VMType type = _debugAPI.getType(method);
    BaseDebugAPI.InvokeResult rc = null;
    if ((nArgs == 1 || nArgs == 3) &&
        method.getName().equals("forName") &&
        type instanceof VMClassType &&
        ((VMClassType)type).getFullName().equals("java.lang.Class") &&
        tags[0] == 7
        ) {
        VMType t = _debugAPI.getObjectType((int) values[0]);
        if (t instanceof VMClassType && ((VMClassType) t).getFullName().equals("java.lang.String")) {
            // only the class name argument is passed on
            rc = _debugAPI.invokeMethod(_debugAPI.getClassType(method).getModuleId(),
                                        method.getScope().getStart(),
                                        7,
                                        new int[] {
                                            tags[0]
                                        },
                                        new long[] {
                                            values[0]
                                        });
        }

    } else {
        // call the method
        rc = _debugAPI.invokeMethod(_debugAPI.getClassType(method).getModuleId(),
                                    method.getScope().getStart(),
                                    type.getTypeId(),
                                    tags,
                                    values);
    }
    if (rc != null) {
        // Both branches write two tagged values: the return value and the exception, one of them
        // null.
        if (rc.isException()) {
            // exception
            writeObjectReply(0);
            writeObjectReply((int) rc.getValue());
        } else {
            // return value
            writeTaggedValue(type, new DebugValue(getDebugAPIHost(), type, rc.getValue()));
            writeObjectReply(0);
        }
        sendReply();
    } else {
        rejectCommand();
    }
}
private void classNewInstance() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ClassType_NewInstance");
    notImplementedInVM();
}
private void arrayNewInstance() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ArrayType_NewInstance");
    notImplementedInVM();
}
/**
 * Methods with flag bit 1 report start and end -1 and no lines; methods without line entries
 * report 0, 0 and none. Otherwise the method scope gives start and end, and each entry sends its
 * offset and line number.
 */
private void methodLineTable() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+Method_LineTable");
    readClassType();
    VMMethod method = readMethod();
    JDWPLog.log(method.getDisplayName());
    if ((method.getFlags() & 1) != 0) {
        JDWPLog.log("native");
        replyOutput.writeLong(-1); // start
        replyOutput.writeLong(-1); // end
        replyOutput.writeInt(0); // no lines
    } else {
        int numLines = method.getLineCount();
        JDWPLog.log("lines: " + numLines);
        if (numLines == 0) {
            replyOutput.writeLong(0); // start
            replyOutput.writeLong(0); // end
            replyOutput.writeInt(0); // no lines
        } else {
            VMScope methodScope = method.getScope();
            JDWPLog.log("scope: " + Util.rawHex(methodScope.getStart(), 4) + ":" +
                        Util.rawHex(methodScope.getEnd(), 4));
            replyOutput.writeLong(methodScope.getStart()); // start
            replyOutput.writeLong(methodScope.getEnd()); // end
            replyOutput.writeInt(numLines);
            for (int i = 0; i < numLines; i++) {
                VMLineEntry line = method.getLine(i);
                JDWPLog.log("line: " + line.getLineNumber() + " offset " +
                            Util.rawHex(line.getOffset(), 4));
                replyOutput.writeLong(line.getOffset()); // offset
                replyOutput.writeInt(line.getLineNumber()); // line
            }
        }
    }
    sendReply();
    JDWPLog.log("-Method_LineTable");
}
/**
 * argCnt counts parameter slots, long and double taking two, so parameters int, long, Object give
 * 1 + 2 + 1 = 4. Each local then sends scope start, name, signature, an optional empty generic
 * signature, scope length and slot.
 */
private void writeVariableTable(boolean withGeneric) throws IDEError, IOException, JDWPBadParameter {
    readClassType();
    VMMethod method = readMethod();
    JDWPLog.log(method.getDisplayName());
    int numParameters = method.getParameterCount();
    int parmWords = 0;
    for (int i = 0; i < numParameters; i++) {
        VMType parm = method.getParameterType(i);
        parmWords++;
        switch(parm.getTypeId()) {
        case 6: // long
        case 12: // double
            parmWords++;
            break;
        }
    }
    int numLocals = method.getLocalCount();
    JDWPLog.log("parmWords: " + parmWords);
    replyOutput.writeInt(parmWords);
    replyOutput.writeInt(numLocals);
    for (int i = 0; i < numLocals; i++) {
        VMLocalVariable local = method.getLocal(i);
        VMScope scope = local.getScope();
        int start = scope.getStart();
        int length = scope.getEnd() - start;
        String name = local.getName();
        String sig = JDWPTypeUtil.getDebugTypeSignature(local.getType());
        int slot = local.getSlot();
        JDWPLog.log(name +":" + sig + " start " + start + " length " + length + " slot " + slot);
        replyOutput.writeLong(start);
        replyOutput.writeString(name);
        replyOutput.writeString(sig);
        if (withGeneric) {
            replyOutput.writeString(""); // generic signature
        }
        replyOutput.writeInt(length);
        replyOutput.writeInt(slot);
    }
    sendReply();
}
private void methodVariableTable() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+Method_VariableTable");
    writeVariableTable(false);
    JDWPLog.log("-Method_VariableTable");
}
private void methodVariableTableWithGeneric() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+Method_VariableTableWithGeneric");
    writeVariableTable(true);
    JDWPLog.log("-Method_VariableTableWithGeneric");
}
private void methodBytecodes() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("Method_Bytecodes");
    rejectNotSupported();
}
private void methodIsObsolete() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("Method_IsObsolete");
    rejectNotSupported();
}
/**
 * Answers tag 1 for classes or 3 for arrays plus the type's handle; any other type fails with 20.
 */
private void objectReferenceType() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ObjectReference_ReferenceType");
    int ref = readValidObject();
    VMType t = _debugAPI.getObjectType(ref);
    if (t instanceof VMClassType) {
        JDWPLog.log(t.getName());
        replyOutput.writeByte(1); // class tag
    } else if (t instanceof VMArrayType) {
        JDWPLog.log("[]" + _debugAPI.getBaseType((VMArrayType) t).getName());
        replyOutput.writeByte(3); // array tag
    } else {
        JDWPLog.log("*** Invalid object type! ref: " + ref + " type: " + (t == null ? "null" : t.toString()));
        throw new JDWPBadParameter(20);
    }
    replyOutput.writeInt(objectMap.objectToHandle(t));
    sendReply();
    JDWPLog.log("-ObjectReference_ReferenceType");
}
/**
 * The requested count is written first, then each field is read and its tagged value written in
 * the same order.
 */
private void objectGetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ObjectReference_GetValues");
    int ref = readValidObject();
    int fields = commandInput.readInt();
    replyOutput.writeInt(fields);

    for (int i = 0; i < fields; i++) {
        VMField field = readField();
        JDWPLog.log(field.getName());
        DebugValue value = _debugAPI.getObjectField(ref, field);
        writeTaggedValue(field.getType(), value);
    }
    JDWPLog.log("-ObjectReference_GetValues");
    sendReply();
}
private void objectSetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ObjectReference_SetValues");
    int ref = readValidObject();
    int fields = commandInput.readInt();
    for (int i = 0; i < fields; i++) {
        VMField field = readField();
        DebugValue value = readValue(field.getType());
        JDWPLog.log(field.getName() + " = " + value.toString());
        _debugAPI.setObjectField(ref, field, value);
    }
    sendReply();
    JDWPLog.log("-ObjectReference_SetValues");
}
/**
 * Owner thread, entry count and waiting threads, all as reported by the VM.
 */
private void objectMonitorInfo() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ObjectReference_MonitorInfo");
    int ref = readValidObject();
    replyOutput.writeInt(_debugAPI.getObjectOwner(ref));
    replyOutput.writeInt(_debugAPI.getObjectOwnCount(ref));
    int[] waiters = _debugAPI.getObjectWaiters(ref);
    replyOutput.writeInt(waiters.length);
    for (int i = 0; i < waiters.length; i++) {
        replyOutput.writeInt(waiters[i]);
    }
    sendReply();
    JDWPLog.log("-ObjectReference_MonitorInfo");
}
/**
 * The receiver goes into slot 0 of the argument arrays with type id 7, and the debugger's
 * arguments fill slots 1 to nArgs.
 */
private void objectInvokeMethod() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ObjectReference_InvokeMethod");
    if (!_debugAPI.invokeMethodSupported()) {
        notImplementedInVM();
    }
    int obj = readValidObject();
    int thread = readValidThread();
    VMClassType classType = readClassType();
    VMMethod method = readMethod();
    int nArgs = commandInput.readInt();
    JDWPLog.log(classType.getFullName() + " " + method.getDisplayName() +
                " thread:" + Util.hexRef(thread) +
                " obj: " + Util.hexRef(obj));
    int[] tags = new int[nArgs + 1];
    long[] values = new long[nArgs + 1];
    for(int i = 1; i <= nArgs; i++) {
        tags[i] = readVMType();
        values[i] = readRawValue(tags[i]);
        JDWPLog.log(Long.toHexString(values[i]));
    }
    VMType type = _debugAPI.getType(method);
    VMType objType = _debugAPI.getObjectType(obj);
    VMClassType objClassType = null;
    if (objType instanceof VMClassType) {
        objClassType = (VMClassType) objType;
    }

    // isToString means a toString with no arguments whose type is java.lang.String.
    boolean isToString = method.getName().equals("toString") && nArgs==0 &&
                    type instanceof VMClassType &&
                    ((VMClassType)type).getFullName().equals("java.lang.String");
    // True when the object is a String. In that case toString is really invoked even without
    // heap cap support.
    boolean isStringObject = (objClassType!=null) && objClassType.getFullName().equals("java.lang.String");

    // invokeMethodSetHeapCap is evaluated first, so the cap is set on every invoke. The method is
    // really called when the cap is accepted, when it is not toString, or when the receiver is a
    // String; otherwise a class@hex string is returned instead.
    if (_debugAPI.invokeMethodSetHeapCap(_invokeMethodHeapCap) || !isToString || isStringObject) {
        Integer iObj = new Integer(obj);
        String errorString = (String)exceptionErrors.get(iObj);
        // A toString on an object that already threw since the last resume is answered from
        // exceptionErrors without calling it.
        if ((!isToString) || (errorString==null)) {
            tags[0] = 7;
            values[0] = obj;
            BaseDebugAPI.InvokeResult rc = _debugAPI.invokeMethod(_debugAPI.getClassType(method).getModuleId(),
                    method.getScope().getStart(),
                    type.getTypeId(),
                    tags,
                    values);
            if (rc.isException()) {
                // exception
                if (isToString) {
                    // For toString the exception becomes a string result, the exception class name
                    // plus " calling toString", which is also cached; other methods report the
                    // exception object as the second value.
                    int exception = (int) rc.getValue();
                    VMType exceptionType = _debugAPI.getObjectType(exception);

                    if (exceptionType != null && exceptionType instanceof VMClassType) {
                        errorString = ((VMClassType) exceptionType).getFullName();
                    } else {
                        errorString = "Unknown Exception";
                    }
                    errorString += " calling " + method.getName();
                    exceptionErrors.put(iObj, errorString);
                    writeObjectReply(_debugAPI.newString(errorString));
                    writeObjectReply(0);
                } else {
                    writeObjectReply(0);
                    writeObjectReply((int) rc.getValue());
                }
            } else {
                // return value
                writeTaggedValue(type, new DebugValue(getDebugAPIHost(), type, rc.getValue()));
                writeObjectReply(0);
            }
        } else {
            writeObjectReply(_debugAPI.newString(errorString));
            writeObjectReply(0);
        }
        
    } else {
        // without heap cap support, toString of a
        // non-string object returns a string containing "class@objId".

        int ref = _debugAPI.newString((objClassType != null ? objClassType.getFullName() : objType.getName()) + "@" + Integer.toHexString(obj));
        // Example: an object of class a.B with id 0x1f yields the string a.B@1f as the return
        // value, with no exception.
        writeObjectReply(ref);
        writeObjectReply(0);
        sendReply();
        JDWPLog.log("-ObjectReference_InvokeMethod");
        return;
    }
    sendReply();
}
/**
 * Collection control is acknowledged without effect, here and in EnableCollection.
 */
private void objectDisableCollection() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ObjectReference_DisableCollection");
    sendReply();
}
private void objectEnableCollection() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ObjectReference_EnableCollection");
    sendReply();
}
/**
 * The id is not validated first, since an invalid reference is exactly what answers true.
 */
private void objectIsCollected() throws IDEError, IOException {
    JDWPLog.log("+ObjectReference_IsCollected");
    int ref = commandInput.readInt();
    // could be better than this, simulator saying valid
    // does not not necessarily mean valid.
    boolean collected = !_debugAPI.isValidRef(ref);

    JDWPLog.log(Boolean.toString(collected));
    replyOutput.writeBoolean(collected);
    sendReply();
    JDWPLog.log("-ObjectReference_IsCollected");
}
/**
 * Objects whose type is not a class, or whose text the API cannot give, come back as an empty
 * string.
 */
private void stringValue() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+StringReference_Value");
    int ref = readValidObject();
    VMType t = _debugAPI.getObjectType(ref);
    String str = null;
    if (t instanceof VMClassType) {
        str = _debugAPI.stringDisplay((VMClassType)t, ref);
    }
    replyOutput.writeString(str == null ? "" : str);
    sendReply();
    JDWPLog.log("-StringReference_Value");
}
/**
 * The name is the owning process name followed by the thread reference in hex; the record lookup
 * only feeds the log and tolerates unknown threads.
 */
private void threadName() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_Name");
    int ref = readValidThread();
    int process = _debugAPI.getProcess(ref);
    replyOutput.writeString(_debugAPI.getProcessName(process) +
                            Util.hexRef(ref));
    sendReply();
    try {
        ThreadRecord record = findThreadRecord(ref);
        JDWPLog.log("-ThreadReference_Name: " + Util.hexRef(record.threadId) + ": " + record.suspendCount);
    } catch (JDWPBadParameter jbp) {
        JDWPLog.log("-ThreadReference_Name: " + Util.hexRef(ref));
    }
}
/**
 * Adds one to this thread's count and marks the VM suspended, so processCommand's finally leaves
 * it stopped.
 */
private void threadSuspend() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_Suspend");
    int ref = readValidThread();
    ThreadRecord record = findThreadRecord(ref);
    record.suspendCount++;
    sendReply();
    suspended = true;
    JDWPLog.log("-ThreadReference_Suspend: " + Util.hexRef(record.threadId) + record.suspendCount + "(" + totalSuspendCount() + ")");
}
/**
 * Example: counts 1 and 0 on two threads; resuming the first brings the total to 0, clears
 * suspended, and processCommand's finally then schedules the resume.
 */
private void threadResume() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_Resume");
    int ref = readValidThread();
    ThreadRecord record = findThreadRecord(ref);
    record.suspendCount--;
    if (totalSuspendCount() == 0) {
        suspended = false;
    }
    sendReply();
    JDWPLog.log("-ThreadReference_Resume: " + Util.hexRef(record.threadId) + ": " + record.suspendCount + "(" + totalSuspendCount() + ")");
}
/**
 * The VM statuses logged as sleeping, waiting and monitor map to 2, 4 and 3, status 147 maps to 0,
 * and every other status to 1, logged as running. The second int is 1 when the thread's suspend
 * count is nonzero.
 */
private void threadStatus() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_Status");
    int ref = readValidThread();
    switch(_debugAPI.getThreadStatus(ref)) {
    case 145:
        JDWPLog.log("sleeping");
        replyOutput.writeInt(2);
        break;
    case 146:
        JDWPLog.log("waiting");
        replyOutput.writeInt(4);
        break;
    case 147:
        JDWPLog.log("brains! must eat brains!");
        replyOutput.writeInt(0);
        break;
    case 148:
        JDWPLog.log("monitor");
        replyOutput.writeInt(3);
        break;
    default:
        JDWPLog.log("running");
        replyOutput.writeInt(1);
        break;
    }
    ThreadRecord record = findThreadRecord(ref);
    int suspendCount = record.suspendCount;
    replyOutput.writeInt(suspendCount == 0 ? 0 : 1);
    sendReply();
    JDWPLog.log("-ThreadReference_Status: " + Util.hexRef(record.threadId) + ": " + suspendCount);
}
private void threadGroup() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_ThreadGroup");
    int ref = readValidThread();
    replyOutput.writeInt(1); // thread group 1
    sendReply();
    ThreadRecord record = findThreadRecord(ref);
    JDWPLog.log("-ThreadReference_ThreadGroup: " + Util.hexRef(record.threadId) + ": " + record.suspendCount);
}
/**
 * Example with 5 qualifying frames: start 3 and length -1 give frames 3 and 4; start 7 is clamped
 * to 5 and gives none. Each frame sends its VM frame index as the frame id, then its location.
 */
private void threadFrames() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_Frames");
    int ref = readValidThread();
    int start = commandInput.readInt();
    int length = commandInput.readInt();
    JDWPLog.log("start="+start + " length=" + length);
    _debugAPI.setThread(ref);
    Vector frames = collectFrames();
    int numFrames = frames.size();
    if (start >= numFrames) {
        start = numFrames;
    }
    if (length == -1 || start + length > numFrames) {
        length = numFrames - start;
    }
    int end = start + length;
    JDWPLog.log("ThreadReference_Frames: num=" + numFrames + " start=" + start + " end=" + end);
    replyOutput.writeInt(length);
    for (int frame = start; frame < end; frame++) {
        FrameInfo frameInfo = (FrameInfo) frames.elementAt(frame);
        replyOutput.writeInt(frameInfo.frameIndex);
        JDWPLog.log(frameInfo.location);
        writeLocationReply(frameInfo.location);
    }
    sendReply();
    ThreadRecord record = findThreadRecord(ref);
    JDWPLog.log("-ThreadReference_Frames: " + Util.hexRef(record.threadId) + ": " + record.suspendCount);
}
/**
 * Counts only frames with debug info, so it agrees with Frames and readFrame.
 */
private void threadFrameCount() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_FrameCount");
    int ref = readValidThread();
    _debugAPI.setThread(ref);
    int numFrames = collectFrames().size();
    JDWPLog.log(Integer.toString(numFrames));
    replyOutput.writeInt(numFrames);
    sendReply();
    ThreadRecord record = findThreadRecord(ref);
    JDWPLog.log("-ThreadReference_FrameCount: " + Util.hexRef(record.threadId) + ": " + record.suspendCount);
}
/**
 * Each monitor the thread owns is written as a tagged object.
 */
private void threadOwnedMonitors() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_OwnedMonitors");
    int ref = readValidThread();
    int[] locks = _debugAPI.getLocks(ref);
    replyOutput.writeInt(locks.length);
    for (int i = 0; i < locks.length; i++) {
        writeObjectReply(locks[i]);
    }
    sendReply();
    JDWPLog.log("-ThreadReference_OwnedMonitors");
}
/**
 * Only threads in statuses 146 and 148, logged as waiting and monitor, report the object from
 * getThreadStatusInfo; others report null.
 */
private void threadCurrentContendedMonitor() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadReference_CurrentContendedMonitor");
    int ref = readValidThread();
    int threadStatus = _debugAPI.getThreadStatus(ref);
    int threadStatusInfo = 0;
    switch (threadStatus) {
    case 146:
    case 148:
        threadStatusInfo = _debugAPI.getThreadStatusInfo(ref);
    }
    writeObjectReply(threadStatusInfo);
    sendReply();
    JDWPLog.log("-ThreadReference_CurrentContendedMonitor");
}
private void threadStop() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ThreadReference_Stop");
    notImplementedInVM();
}
private void threadInterrupt() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("ThreadReference_Interrupt");
    notImplementedInVM();
}
private void threadSuspendCount() throws IDEError, IOException, JDWPBadParameter {
    int ref = readValidThread();
    ThreadRecord record = findThreadRecord(ref);
    int suspendCount = record.suspendCount;
    replyOutput.writeInt(suspendCount);
    JDWPLog.log("ThreadReference_SuspendCount: " + suspendCount);
    sendReply();
}
private void threadGroupName() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadGroupReference_Name");
    readThreadGroup();
    String name = "main";
    replyOutput.writeString(name);
    sendReply();
    JDWPLog.log("-ThreadGroupReference_Name");
}
private void threadGroupParent() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadGroupReference_Parent");
    readThreadGroup();
    replyOutput.writeInt(0); // no parent
    sendReply();
    JDWPLog.log("-ThreadGroupReference_Parent");
}
/**
 * Children of group 1: every thread, then zero child groups.
 */
private void threadGroupChildren() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ThreadGroupReference_Children");
    readThreadGroup();
    int[] threadIds = _debugAPI.getThreads();
    replyOutput.writeInt(threadIds.length);
    for (int i = 0; i < threadIds.length; i++) {
        replyOutput.writeInt(threadIds[i]);
    }
    replyOutput.writeInt(0);
    sendReply();
    JDWPLog.log("ThreadGroupReference_Children");
}
/**
 * Objects that are not arrays fail with 508.
 */
private void arrayLength() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ArrayReference_Length");
    int array = readValidObject();
    VMType t = _debugAPI.getObjectType(array);
    if (!(t instanceof VMArrayType)) {
        JDWPLog.log("Not Array! ref: " + array + " type: " + (t == null ? "null" : t.toString()));
        throw new JDWPBadParameter(508);
    }
    int len = ((VMArrayType)t).getLength();
    JDWPLog.log(Integer.toString(len));
    replyOutput.writeInt(len);
    sendReply();
    JDWPLog.log("-ArrayReference_Length");
}
/**
 * Reads and checks the header shared by GetValues and SetValues: array id, first index and length.
 * Example: an array of length 10 with start 8 and length 3 gives end 11, beyond 10, and fails with
 * 504; start 8 and length 2 covers indexes 8 and 9.
 */
private class ArrayRequest {
    int arrayId;
    VMArrayType arrayType;
    int arrayLength;
    int startIndex;
    int rangeLength;
    int endIndex;  // exclusive
    VMType elementType;
    boolean valid;
    ArrayRequest() throws IOException, IDEError, JDWPBadParameter {
        arrayId = readValidObject();
        VMType t = _debugAPI.getObjectType(arrayId);
        if (!(t instanceof VMArrayType)) {
            throw new JDWPBadParameter(508);
        }
        arrayType = (VMArrayType) t;
        arrayLength = arrayType.getLength();
        startIndex = commandInput.readInt();
        rangeLength = commandInput.readInt();
        endIndex = startIndex + rangeLength;
        if (startIndex >= 0 && rangeLength >= 0 && endIndex <= arrayLength) {
            elementType = BaseDebugAPI.arrayElementType(arrayType);
            valid = true;
            JDWPLog.log(Util.hexRef(arrayId) + "[" + startIndex + ":" + (endIndex-1) + "]");
        } else {
            throw new JDWPBadParameter(504);
        }
    }
}
/**
 * Region reply: one tag for the element type and the count, then object elements as tagged objects
 * and primitive elements as untagged values.
 */
private void arrayGetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ArrayReference_GetValues");
    ArrayRequest request = new ArrayRequest();
    if (!request.valid) {
        return;
    }
    int vmType = request.elementType.getTypeId();
    int tag = JDWPTypeUtil.vmTypeToTag(vmType);
    replyOutput.writeByte(tag);
    replyOutput.writeInt(request.rangeLength);
    switch (vmType) {
    case 7: // class
    case 8: // array
        for (int i = request.startIndex; i < request.endIndex; i++) {
            DebugValue value = _debugAPI.getArrayElement(request.arrayId, i);
            writeObjectReply(value.getRef());
        }
        break;
    default:
        for (int i = request.startIndex; i < request.endIndex; i++) {
            DebugValue value = _debugAPI.getArrayElement(request.arrayId, i);
            writeValue(vmType, value);
        }
    }
    sendReply();
    JDWPLog.log("-ArrayReference_GetValues");
}
/**
 * Values arrive untagged, one per index, read with the element type.
 */
private void arraySetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ArrayReference_SetValues");
    ArrayRequest request = new ArrayRequest();
    if (!request.valid) {
        return;
    }
    for (int i = request.startIndex; i < request.endIndex; i++) {
        DebugValue value = readValue(request.elementType);
        _debugAPI.setArrayElement(request.arrayId, i, value);
    }
    sendReply();
    JDWPLog.log("-ArrayReference_SetValues");
}
private void classLoaderVisibleClasses() throws IDEError, IOException {
    // reports no visible classes
    JDWPLog.log("+ClassLoaderReference_VisibleClasses");
    replyOutput.writeInt(0);
    sendReply();
    JDWPLog.log("-ClassLoaderReference_VisibleClasses");
}
/**
 * Only the listed kinds are accepted; others fail with 99. The request takes the next sequence id
 * and joins the list before its modifiers are read, and each modifier byte decides how many bytes
 * follow.
 */
private void eventRequestSet() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+EventRequest_Set");
    byte eventKind = commandInput.readByte();
    switch(eventKind) {
    case 1: // SingleStep
    case 2: // Breakpoint
    case 4: // Exception
    case 6: // ThreadStart
    case 7: // ThreadDeath
    case 8: // ClassPrepare
    case 9: // ClassUnload
    case 10: // ClassLoad
    case 20: // FieldAccess
    case 21: // FieldModification
    case 40: // MethodEntry
    case 41: // MethodExit
    case 90: // VMStart
    case 99: // VMDeath
        byte suspendPolicy = commandInput.readByte();
        int modifiers = commandInput.readInt();
        JDWPEventRequest event = new JDWPEventRequest(this, eventKind, ++eventSequence, suspendPolicy);
        addEvent(event);
        boolean classSpecified = false;
        for (int i = 0; i < modifiers; i++) {
            switch(commandInput.readByte()) {
            case 1:
            {
                int count = commandInput.readInt();
                JDWPLog.log("count " + count);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierCount(count));
            }
            break;
            case 2:
            {
                // The condition id is read to keep the stream aligned and then dropped.
                commandInput.readInt();
                JDWPLog.log("condition ignored");

            }
            break;
            case 3:
            {
                // The thread filter must be a thread the VM calls valid.
                int thread = readValidThread();
                JDWPLog.log("thread " + thread);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierThread(thread, _debugAPI));
            }
            break;
            case 4:
            {
                // Class, ClassMatch and ClassExclude modifiers all count as naming a class for the
                // ClassPrepare check below.
                classSpecified = true;
                VMClassType classType = readClassType();
                JDWPLog.log("class " + classType.getName());
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierClass(classType, _debugAPI));
            }
            break;
            case 5:
            {
                classSpecified = true;
                String classMatch = commandInput.readString();
                JDWPLog.log("classMatch " + classMatch);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierClassMatch(classMatch, _debugAPI));
            }
            break;
            case 6:
            {
                classSpecified = true;
                String classExclude = commandInput.readString();
                JDWPLog.log("classExclude " + classExclude);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierClassExclude(classExclude, _debugAPI));
            }
            break;
            case 7:
            {
                JDWPLocation location = readLocation();
                JDWPLog.log("location " + location);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierLocation(location, _debugAPI));
            }
            break;
            case 8:
            {
                VMClassType classType = null;
                // Peeks at the class id: 0 means all exceptions and leaves classType null;
                // otherwise the stream is reset so readClassType reads the same 4 bytes and checks
                // the handle.
                commandInput.mark(6);
                int exception = commandInput.readInt();
                if (exception != 0) {
                    commandInput.reset();
                    classType = readClassType();
                    JDWPLog.log("exception " + classType.getName());
                } else {
                    JDWPLog.log("all exceptions");
                }
                boolean caught = commandInput.readBoolean();
                JDWPLog.log("caught " + caught);
                boolean uncaught = commandInput.readBoolean();
                JDWPLog.log("uncaught " + uncaught);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierException(classType, caught, uncaught, _debugAPI));
            }
            break;
            case 9:
            {
                // The declaring class id is read and checked, but only the field is kept.
                readClassType(); // ignore class
                    VMField field = readField();
                    JDWPLog.log("field" + field.getDisplayName());
                    event.addJDWPEventRequestModifier(new JDWPEventRequestModifierField(field, _debugAPI));
            }
            break;
            case 10:
            {
                // The step thread is read without validation, unlike the thread filter.
                int thread = commandInput.readInt();
                JDWPLog.log("thread " + thread);
                int size = commandInput.readInt();
                JDWPLog.log("size " + size);
                int depth = commandInput.readInt();
                JDWPLog.log("depth " + depth);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierStep(thread, size, depth, _debugAPI));
            }
            break;
            case 11:
            {
                // The instance filter must be an object the VM calls valid.
                int instance = readValidObject();
                JDWPLog.log("instance " + instance);
                event.addJDWPEventRequestModifier(new JDWPEventRequestModifierInstance(instance, _debugAPI));
            }
            break;
            }
        }
        replyOutput.writeInt(event.getId());
        sendReply();
        // a class prepare request without any class filter
        // is dropped again after the reply
        if (eventKind == 8) {
            if (!classSpecified) {
                JDWPLog.log("ignoring request");
                removeEvent(event);
            }
        }
        JDWPLog.log("-EventRequest_Set: " + event);
        break;
    default:
        JDWPLog.log("*** unsupported event " + JDWPLog.eventKindString(eventKind));
        rejectNotSupported();
    }
}
/**
 * The kind byte is ignored and the request is found by id alone; the reply is sent even when
 * nothing matched.
 */
private void eventRequestClear() throws IDEError, IOException {
    JDWPLog.log("+EventRequest_Clear");
    byte kind = commandInput.readByte();
    int id = commandInput.readInt();
    JDWPEventRequest event = findEventById(id);
    boolean found = false;
    if (event != null) {
        JDWPLog.log("clearing: " + event);
        removeEvent(event);
        found = true;
    }
    sendReply();
    JDWPLog.log("-EventRequest_Clear: kind=" + kind + " id=" + id + " found=" + found);
}
/**
 * Removes every Breakpoint request, collecting them first so the scan's indexes stay valid.
 */
private void clearAllBreakpoints() throws IDEError, IOException {
    JDWPLog.log("+EventRequest_ClearAllBreakpoints");
    Vector toRemove = new Vector();
    for (int i = eventRequests.size()-1; i >= 0; i--) {
        JDWPEventRequest event = (JDWPEventRequest) eventRequests.elementAt(i);
        if (event.getKind() == 2) { // Breakpoint
            toRemove.addElement(event);
        }
    }
    for (int i = toRemove.size()-1; i >= 0; i--) {
        eventRequests.remove(toRemove.elementAt(i));
    }
    sendReply();
    JDWPLog.log("-EventRequest_ClearAllBreakpoints");
}
/**
 * The debugger names a tag per slot; object-like tags are replaced by the tag of the object
 * actually in the slot, ints and floats send 4 raw bytes, longs and doubles come from
 * getLongLocal, and smaller types are narrowed from the int slot. Unknown tags get a 4-byte zero.
 */
private void stackFrameGetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+StackFrame_GetValues");
    readThreadAndFrame();
    int slots = commandInput.readInt();
    JDWPLog.log("slots " + slots);
    replyOutput.writeInt(slots);
    for (int i = 0; i < slots; i++) {
        int slot = commandInput.readInt();
        byte tag = commandInput.readByte();
        switch (tag) {
        case 91: // array
        case 99: // class object
        case 76: // object
        case 116: // thread
        case 115: // string
        case 103: // thread group
        case 108: // class loader
        {
            int ref = _debugAPI.getLocal(slot);
            replyOutput.writeByte(getObjectTag(ref));
            replyOutput.writeInt(ref);
        }
        break;
        case 73: // int
        case 70: // float
            replyOutput.writeByte(tag);
            replyOutput.writeInt(_debugAPI.getLocal(slot));
            break;
        case 74: // long
        case 68: // double
            replyOutput.writeByte(tag);
            replyOutput.writeLong(_debugAPI.getLongLocal(slot));
            break;
        case 83: // short
            replyOutput.writeByte(tag);
            replyOutput.writeShort((short) _debugAPI.getLocal(slot));
            break;
        case 67: // char
            replyOutput.writeByte(tag);
            replyOutput.writeChar((char) _debugAPI.getLocal(slot));
            break;
        case 66: // byte
            replyOutput.writeByte(tag);
            replyOutput.writeByte((byte) _debugAPI.getLocal(slot));
            break;
        case 90: // boolean
            replyOutput.writeByte(tag);
            replyOutput.writeBoolean(_debugAPI.getLocal(slot) != 0);
            break;
        default:
            replyOutput.writeByte(tag);
            replyOutput.writeInt(0);
        }
        JDWPLog.log("slot " + slot + " tag " + tag + " value " + _debugAPI.getLocal(slot));
    }
    sendReply();
    JDWPLog.log("-StackFrame_GetValues");
}
/**
 * Values are read per tag and stored whole: references, ints and floats as ints, longs and doubles
 * as longs, and shorter types widened into the int slot. Only the listed tags read a value.
 */
private void stackFrameSetValues() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+StackFrame_SetValues");
    readThreadAndFrame();
    int slots = commandInput.readInt();
    JDWPLog.log("slots " + slots);
    for (int i = 0; i < slots; i++) {
        int slot = commandInput.readInt();
        byte tag = commandInput.readByte();
        switch (tag) {
        case 91: // array
        case 99: // class object
        case 76: // object
        case 116: // thread
        case 115: // string
        case 103: // thread group
        case 108: // class loader
        case 73: // int
        case 70: // float
            _debugAPI.setLocal(slot, commandInput.readInt());
            break;
        case 74: // long
        case 68: // double
            _debugAPI.setLongLocal(slot, commandInput.readLong());
            break;
        case 83: // short
            _debugAPI.setLocal(slot, commandInput.readShort());
            break;
        case 67: // char
            _debugAPI.setLocal(slot, commandInput.readChar());
            break;
        case 66: // byte
            _debugAPI.setLocal(slot, commandInput.readByte());
            break;
        case 90: // boolean
            _debugAPI.setLocal(slot, commandInput.readBoolean() ? 1 : 0);
            break;
        }
    }
    sendReply();
    JDWPLog.log("-StackFrame_SetValues");
}
/**
 * With no this local, or no value for it, the reply is a null object.
 */
private void stackFrameThisObject() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+StackFrame_ThisObject");
    readThreadAndFrame();
    DebugValue thizValue = null;
    VMLocalVariable thiz = _debugAPI.getThis();
    if (thiz != null) {
        thizValue = _debugAPI.localValue(thiz);
    }
    if (thizValue == null) {
        JDWPLog.log("null");
        replyOutput.writeByte(76);
        replyOutput.writeInt(0);
    } else {
        writeTaggedValue(thiz.getType(), thizValue);
    }
    sendReply();
    JDWPLog.log("-StackFrame_ThisObject");
}
private void stackFramePopFrames() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("StackFrame_PopFrames");
    rejectNotSupported();
}
/**
 * Maps a class object to its type handle; a reference with no type fails with 20.
 */
private void classObjectReflectedType() throws IDEError, IOException, JDWPBadParameter {
    JDWPLog.log("+ClassObjectReference_ReflectedType");
    int ref = readValidObject();
    VMType type = _debugAPI.getClassObjectType(ref);
    if (type == null) {
        throw new JDWPBadParameter(20);
    } else {
        JDWPLog.log(type);
        replyOutput.writeByte(defaultLocationTag);
        replyOutput.writeInt(objectMap.objectToHandle(type));
        sendReply();
        JDWPLog.log("-ClassObjectReference_ReflectedType");
    }
}
/**
 * Fills an array sized by getChildCount from the child keys and sorts it with the source's
 * comparator; a null key enumeration gives an empty array.
 */
protected ProfileItem[] sortedElements(ProfileItemSource source) {
    Enumeration keys = source.getChildrenKeys();
    if (keys == null) {
        return new ProfileItem[0];
    }
    ProfileItem[] items = new ProfileItem[source.getChildCount()];	
                
    int index = 0;					
    boolean isMethods = false;		
        while(keys.hasMoreElements()) {        	
            ProfileItem item = source.getChild(keys.nextElement());
            
            items[index++] = item;
        }
        
    Arrays.sort(items, source.getComparator());
    
    return items;
}
/**
 * Does nothing without a session or while the VM is not paused; getProfileData and
 * refreshProfileData follow the same rule, getProfileData returning null then.
 */
protected void clearProfileData() throws IDEError{
    if(_debugAPI==null) {
        return;
    }
    if(!_debugAPI.isPaused()) {
        return;
    }
    _debugAPI.clearProfile();
}
protected ProfileData getProfileData() throws IDEError{
    if(_debugAPI==null) {
        return null;
    }
    if(!_debugAPI.isPaused()) {
        return null;
    }
    return _debugAPI.getProfileData();
}
protected void refreshProfileData() throws IDEError {
    if(_debugAPI!=null && _debugAPI.isPaused()){
        _debugAPI.refreshProfileData();
    }
}
/**
 * Null without a session or when the VM neither runs nor is paused. The cached helper is replaced
 * when it wraps a different debug API object, as after a reconnect.
 */
protected ObjectsContentsHelper getObjectsContentsHelper() {
    if(_debugAPI==null) {
        return null;
    }
    if(!_debugAPI.isRunning() && !_debugAPI.isPaused()) {
        return null;
    }
    if(objectsHelper==null || _debugAPI!=objectsHelper.getDebugAPI()) {
        objectsHelper = new ObjectsContentsHelper(getDebugAPIHost(), _debugAPI);
    }
    
    return objectsHelper;
}

protected ObjectStatsContentsHelper getObjectStatsHelper() {
    if(_debugAPI==null) {
        return null;
    }
    if(!_debugAPI.isRunning() && !_debugAPI.isPaused()) {
        return null;
    }
    if(objectStatsHelper==null || _debugAPI!=objectStatsHelper.getDebugAPI()) {
        objectStatsHelper = new ObjectStatsContentsHelper(getDebugAPIHost(), _debugAPI);
    }
    
    return objectStatsHelper;

}
/**
 * cleanUp runs before the helper is dropped, and the next get builds a new one; clearObjectStats
 * does the same for the stats helper.
 */
protected void clearObjectsContents(){
    if (objectsHelper!=null){
        objectsHelper.cleanUp();
        objectsHelper = null;
    }
}
protected void clearObjectStats(){
    if (objectStatsHelper!=null){
        objectStatsHelper.cleanUp();
        objectStatsHelper = null;
    }
}
public int getProfileWhat(){
    return _profileWhat;
}
/**
 * Resolves the class and method handles and moves the execution point to ip in the class's module,
 * truncated to int; the method only has to resolve. Returns 0 on success, 21 for a bad class
 * handle and 23 for a bad method handle, the codes readReferenceType and readMethod throw.
 */
protected int setNextStatement(int cls, int mid, long ip) throws IDEError {
    Object obj = objectMap.handleToObject(cls);
        
    if (obj != null && obj instanceof VMClassType) {
        VMClassType classType = (VMClassType)obj;
            
        obj = objectMap.handleToObject(mid);
        if (obj != null && obj instanceof VMMethod) {
            VMMethod method = (VMMethod)obj;				
            
            _debugAPI.setWhereAndSkipNextRun(new DebugAddress(classType.getModuleId(), (int)ip));

            return 0;
        }
        return 23;
    }
    return 21;
 }

    /**
     * Reports through result instead of throwing: 112 without a session, 13 when not paused, 10
     * for a bad thread, 30 for a frame without debug info, and 113 with the Throwable for any
     * failure. On success the display text is set, plus the tag and the value field that matches
     * the type.
     */
    protected void evalExpression( Vector imports, int thread, int frame, String expr, JDWPExpressionResult result)
    {
        try {
            result.error = 0;
            result.th = null;

            if( _debugAPI == null )
                { result.error = 112; return; }
            if( !_debugAPI.isPaused() )
                { result.error = 13; return; }
            if( !_debugAPI.getThreadValid( thread ) )
                { result.error = 10; return; }

            // Thread first, then frame, because selectFrame walks the current thread.
            _debugAPI.setThread(thread);
            if( selectFrame(frame) == -1 )
                { result.error = 30; return; }

            DebugExpression expression = new DebugExpression( imports, getDebugAPIHost(), expr, null );
            DebugValue value = expression.getValue();
            result.displayValue = value.toString();
            int typeId = value.getTypeId();
            // References get their tag from the runtime object as in getObjectTag, a null
            // reference getting 76.
            if (typeId == 7) {
                result.refValue = value.getRef();
                result.tag = result.refValue==0 ? 76 : getObjectTag(result.refValue);
            }
            else {
                result.tag = JDWPTypeUtil.vmTypeToTag(typeId);
                switch (typeId) {
                case 1: // boolean
                    result.boolValue = value.getBool();
                    break;
                case 2: // byte
                    result.intValue = (byte) value.getRawInt();
                    break;
                case 3: // char
                    result.intValue = (char) value.getRawInt();
                    break;
                case 4: // short
                    result.intValue = (short) value.getRawInt();
                    break;
                case 5: // int
                    result.intValue = value.getRawInt();
                    break;
                case 6: // long
                    // The long value is stored in intValue.
                    result.intValue = value.getRawLong();
                    break;
                case 8: // array
                    result.refValue = value.getRef();
                    break;
                case 11: // float
                    result.floatValue = value.getFloat();
                    break;
                case 12: // double
                    result.doubleValue = value.getDouble();
                    break;
                default:
                    break;
                }
            }
        }
        catch( Throwable th )
        {
            result.error = 113;
            result.th = th;
            }
        }


}
