/*
 * Compiles ECMAScript source with CompilerEnvironment and runs it in a fresh ScriptGlobal whose
 * globals expose the IDE to the script. execute either loads the file on the calling thread or
 * hands it to a ScriptRunnable run by a Progress task. Both paths go through loadFile, runSource
 * and runScript, and parse or run errors go to reportError on the Swing event thread. The global
 * in use is kept in context so stop can release it, and the running Progress sits in the static
 * progress field for updateProgress.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

import net.rim.codegen.nodes.CompilerEnvironment;
import net.rim.codegen.nodes.ParserException;
import net.rim.interpreter.Conversions;
import net.rim.interpreter.CompiledScript;
import net.rim.interpreter.FunctionObject;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ScriptGlobal;
import net.rim.interpreter.ValueOps;

class ECMAScript
{
    IDE ide;

    /**
     * The global created to run an ECMAScript. 
     */
    ScriptGlobal context;

    /**
     * Marker that precedes the line number in script error messages.
     */
    final static String runningLinePrefix = "Running  at line ";

    // progress of the running script, if any
    static Progress progress = null;

    ECMAScript(IDE inIDE)
    {
        ide = inIDE;
    }

    /**
     * create a ScriptGlobal and run a CompiledScript within that global.
     * the current thread's ScriptGlobal is stored in the member context.
     * @param filename the name of the file from which the Source was derived
     */
    private void runScript(String Source, PrintStream out, int verbose, String filename, boolean execute, int version)
    {
        filename = filename.trim();
        CompiledScript script = null;
        try {           
            // Compilation happens before any global is created, so a parse error returns here
            // without touching context.
            script = new CompilerEnvironment(Source, version, out, verbose).compile();
        } catch (ParserException pe) {
            // A parse error is reported, and there is nothing to run.
            reportError(pe.toString(), filename);
            return;
        }
        // With execute false the source is only compiled, which reports parse errors without
        // running anything.
        if (execute) {
            try {
                // A new global is made for every run and replaces any earlier one in the field;
                // registerGlobals must come before runScript so the script can see ide, print and
                // the other host functions.
                context = ScriptGlobal.create();
                registerGlobals(context);
                context.runScript(System.out, verbose, System.out, script);
            } catch (ScriptException se) {
                reportError(se.toString(), filename);
            } finally {
                context.releaseThread();
            }
        }
    }

    /**
     * Reads a file and runs its contents.
     * @param file the script file
     * @throws IOException
     */
    private void loadFile(File file) throws IOException
    {
        if (file == null) {
            throw new IOException("No file given");
        }
        StringBuffer src = new StringBuffer();
        final FileInputStream in = new FileInputStream(file);
        try {
            final InputStreamReader r = new InputStreamReader(in);
            // Reads the contents in a loop until the end of the file.
            final char[] chunk = new char[4096];
            int n;
            // read returns -1 at end of file; each pass appends only the n characters actually
            // read, so a short final chunk adds no stale characters.
            while ((n = r.read(chunk, 0, chunk.length)) != -1) {
                src.append(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        runSource(src.toString(), file.getPath(), true);
    }

    /**
     * process a String
     */
    private void runSource(String Source, String filename, boolean execute)
    {
        // Every source runs with System.out, verbose level 0 and version 0.
        final PrintStream out = System.out;
        final int verbose = 0;
        runScript(Source, out, verbose, filename, execute, 0);
    }

    private void reportError(final Object o, final String path)
    {
        // The output widgets are updated later on the Swing event thread, so this returns at once
        // and can be called from the script thread.
        javax.swing.SwingUtilities.invokeLater(new Runnable() {
            public void run() 
            {
                ide.getOutput(0).resetOutput();
                String s = o.toString();
                int running = s.indexOf(runningLinePrefix);
                if (running != -1) {
                    // replace the marker and its four-character line number with path:line
                    StringBuffer buf = new StringBuffer(s);
                    // Example: with path "src/a.js" and the prefix followed by "  12", the four
                    // characters trim to 12, the prefix and those four characters are deleted, and
                    // "src/a.js:12" is inserted where the prefix began.
                    int start = 
                        running + runningLinePrefix.length();
                    String st = buf.substring(start, start + 4);
                    int number = Integer.parseInt(st.trim());
                    buf.delete(running, start+4);
                    buf.insert(running, path + ":" + number);
                    s = buf.toString();
                }
                // Each line is appended separately; StringTokenizer skips empty tokens, so blank
                // lines and \r\n pairs add no empty entries.
                StringTokenizer tokens = new StringTokenizer(s, "\n\r");
                while (tokens.hasMoreElements()) {
                    Object line = tokens.nextToken();
                    ide.getBuildOutput().append(line); 
                }
                ide.getBuildOutput().flush(); 
            }
        });
    }

    void executeQuietly(File script)
    {
        try {
            // Runs through a Progress task; an IOException reaching here is dropped without a
            // report.
            execute(script, true);
        } catch (IOException e) {
        }
    }

    void execute(File script, boolean useProgress) throws IOException
    {
        // With useProgress the file is loaded later by ScriptRunnable.run, and an IDEError from
        // creating or starting the Progress is shown to the user; without it loadFile runs on this
        // thread and its IOException reaches the caller.
        if (useProgress) {
            try {
                new Progress(ide, Util.format(ide.getResourceString("ECMAScriptProgressTitle"), (Object) script.getName()), new ScriptRunnable(script), true).start();
            } catch (IDEError e) { ide.showError(e); }
        } else {
            loadFile(script);
        }
    }

    /**
     * Reports k of n to the running script's Progress; until a ScriptRunnable has run with a
     * non-null Progress, the call does nothing.
     */
    static void updateProgress(int k, int n) 
    {
        if (progress == null) {
            return;
        }
        progress.setProgress(k, n);
    }

    static void resetProgress()
    {
         updateProgress(1, -1);
    }    

    /**
     * Task body handed to Progress: it loads the script on the thread that calls run, and stop
     * releases the global the script runs in.
     */
    class ScriptRunnable implements ProgressRunnable
    {
        File script;

        ScriptRunnable(File s)
        {
            script = s;
        }

        public void run(Progress p)
        {
            try
            {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                if (p != null) {
                // Stored in the static field so updateProgress calls made while the script runs
                // reach this Progress; it is not cleared afterwards.
                progress = p;
                    p.setProgress(0, -1);
                }
                loadFile(script);
            } catch(Throwable t) { 
                // Any failure, such as an IOException from loadFile, sets progress to 1 of 1 and
                // prints the stack trace; nothing is rethrown.
                if (p != null) {
                    p.setProgress(1, 1);
                }
                t.printStackTrace();
            }
        }

        public void stop()
        {
            // context stays null until a run creates a global, so an early stop does nothing;
            // later it releases the most recent global.
            if (context != null) {
                context.releaseThread();
            }
        }
    }

    private void registerGlobals(ScriptGlobal context) throws ScriptException
    {
        // The wrapper is registered as the global property ide, with attribute value 5.
        ES_IDE es_ide = new ES_IDE(ide);
        context.addProperty("ide", 5, ValueOps.valueOf(es_ide));
        context.defineFunction(new HostFunction("Global", "square") {
            public long call() throws ScriptException {
                final double x = Conversions.toNumber(argument(0));
                return ValueOps.valueOf(x*x);
            }
        });
        context.defineFunction(new HostFunction("Global", "user_pref") {
            public long call() throws ScriptException {
                long arg0 = argument(0);
                final String pref = Conversions.toJavaString(arg0);
                long arg1 = argument(1);
                final String value = Conversions.toJavaString(arg1);
                // If either argument converts to a null Java string the preference is left
                // unchanged and false is returned; otherwise pref is set to value and true
                // returned.
                if (pref == null || value == null) {
                    return ValueOps.FALSE;
                }
                ide.getPreferences().set(pref, value);
                return ValueOps.TRUE;
            }
        });
        context.defineFunction(new HostFunction("Global", "print") {
            public long call() throws ScriptException {
                // print, printBuild, printOut and printErr share one pattern: a message that
                // converts to null returns false, otherwise it is written, flushed where it goes
                // to an IDE pane, and true is returned.
                final String msg = Conversions.toJavaString(argument(0));
                if (msg == null) {
                    return ValueOps.FALSE;
                }
                ide.getOutput().append((Object) msg);
                ide.getOutput().flush();
                return ValueOps.TRUE;
            }
        });
        context.defineFunction(new HostFunction("Global", "printBuild") {
            public long call() throws ScriptException {
                final String msg = Conversions.toJavaString(argument(0));
                if (msg == null) {
                    return ValueOps.FALSE;
                }
                ide.getBuildOutput().append((Object) msg);
                ide.getBuildOutput().flush();
                return ValueOps.TRUE;
            }
        });        
        context.defineFunction(new HostFunction("Global", "printOut") {
            public long call() throws ScriptException {
                final String msg = Conversions.toJavaString(argument(0));
                if (msg == null) {
                    return ValueOps.FALSE;
                }
                System.out.println(msg);
                return ValueOps.TRUE;
            }
        });
        context.defineFunction(new HostFunction("Global", "printErr") {
            public long call() throws ScriptException {
                final String msg = Conversions.toJavaString(argument(0));
                if (msg == null) {
                    return ValueOps.FALSE;
                }
                System.err.println(msg);
                return ValueOps.TRUE;
            }
        });
        context.defineFunction(new HostFunction("Global", "typeOf") {
            public long call() throws ScriptException {
                long v = argument(0);
                // Each listed tag picks a label with the value in brackets, for instance a tag-0
                // value of 3 gives "number(3)"; an unlisted tag keeps this text.
                String ret = "can't happen";
                switch (ValueOps.getTag(v)) {
                case 2: 
                    ret = "undefined";
                    break;
                case 3: 
                    ret = "null";
                    break;                  
                case 4: 
                    ret = "boolean(" + ValueOps.getBoolean(v) + ")"; 
                    break;
                case 0: 
                    ret = "number(" + ValueOps.getInt(v) + ")"; 
                    break;
                case 7: 
                    ret = "number(" + Double.toString(ValueOps.getDouble(v))+ ")"; 
                    break;
                case 5: 
                    ret = "string(" + ValueOps.getString(v) + ")"; 
                    break;
                case 6:
                    ret = "object(" + ValueOps.asObject(v).getClassName() + ")";
                    break;
                }
                return ValueOps.valueOf(ret);
            }
        });
        context.defineFunction(new HostFunction("Global", "tossException") {
            public long call() throws ScriptException {
                // Throws with the message "this is a test"; unless the script catches it, it
                // reaches reportError through runScript.
                throw ScriptException.create("this is a test");
            }
        });
        context.defineFunction(new HostFunction("Global", "callBack") {
            public long call() throws ScriptException {
                // With x above 0 the global calledBack is called with x-1; callBack(3) calls
                // calledBack(2), and if calledBack calls callBack again the chain stops when the
                // argument reaches 0.
                final int x = Conversions.toInt32(argument(0));
                if (x > 0) {
                    final long fv = ScriptGlobal.current().get("calledBack");
                    FunctionObject fn = ValueOps.asFunction(fv);
                    if (fn == null) {
                        final String fname = Conversions.toJavaString(fv);
                        throw ScriptException.create(fname + " is not a function");
                    }
                    final long arg = ValueOps.valueOf(x-1);
                    ScriptGlobal.current().callFunction(fn, 
                        new long[] { arg });
                }
                return ValueOps.UNDEFINED;
            }
        });
    }
}
