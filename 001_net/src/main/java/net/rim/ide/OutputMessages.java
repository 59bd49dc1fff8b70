package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Holds the Output text lines and the clickable entries (outputs) that point back into them. The
 * lines vector is the lock for lines, outputs, dirty and cleared.
 */
class OutputMessages {
    private Vector lines = new Vector();
    /**
     * Set whenever lines change. isDirty reads and resets it, so only one caller sees each change.
     */
    private boolean dirty;
    /**
     * Set by resetOutput. wasCleared reads and resets it in the same way as dirty.
     */
    private boolean cleared;
    private IDE ide;
    private PaneOutput currentOutput;
    /**
     * Only logMessage checks this flag. The other log methods always add their line.
     */
    private boolean enabled;

    /**
     * Base Class for output messages.  A PaneOutput represents an output line, along
     * with the text pane corresponding to that output and the location
     * within that text pane (represented by the line).
     */
    private class PaneOutput {
        private int paneIndex;
        private int outputIndex;

        /**
         * Construct a new PaneOutput.
         * @param paneIndex The index of the pane
         * @param outputIndex The index of the output line
         */
        protected PaneOutput(int paneIndex, int outputIndex) {
            this.paneIndex = paneIndex;
            this.outputIndex = outputIndex;
        }

        /**
         * Does nothing by default. SourceErrorOutput overrides it to bind a file that was loaded
         * after the error was recorded.
         */
        void onFileLoaded(File f, FileSource source) {
        }

        /**
         * Switches to this output pane.
         */
        void show(boolean moveOutput) throws IDEError {
            // Get the output window
            if (moveOutput) {
                OutputContents outputContents;
                outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
                // Without an Output window the pane is not moved. Subclasses still go on to their
                // own navigation after this returns.
                if (outputContents == null) return;
                // get the content corresponding to this output
                OutputContentsPane pane = (OutputContentsPane) outputContents.getOutput(paneIndex);
                // move to the output contents
                outputContents.setSelectedContents(pane);
                // outputIndex is the row in lines that this entry was created for.
                pane.selectLine(outputIndex);          
            }
        }

        /**
         * Returns the Output Index corresponding to this PaneOutput
         */
        final int getOutputIndex() {
            return outputIndex;
        }
    }

    private class AddressOutput extends PaneOutput {
        private DebugAddress address;

        AddressOutput(int paneIndex, DebugAddress addr, int outputIndex) {
            super(paneIndex, outputIndex);
            address = addr;
        }

        void show(boolean moveOutput) throws IDEError {
            super.show(moveOutput);
            // navigate to the address
            ide.getDebugger().openSourceAt(address);
        }
    }

    /**
     * Adds an address that can be clicked in the output window.
     * Clicking on such an address navigates into the debugger (disassembly contents).
     * @param addr The address to be clicked on
     * @param text The text displayed to the user.
     */
    void addDebugAddress(DebugAddress addr, String text) 
    {
        synchronized (lines) {
            // The size is read before addLine, so it is the index of the line about to be added.
            // The lock is reentrant, so addLine can take it again.
            int outputnum = lines.size();
            addLine("    " + text);
            // get the output window
            OutputContents outputContents;
            outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
            // With no Output window the text is still added, but it gets no clickable entry.
            if (outputContents == null) return;
            // Address and value entries always use pane 1. Parsed errors use pane 0.
            AddressOutput message = new AddressOutput(1, addr, outputnum);
            outputs.addElement(message);
        }
    }

    private class ValueOutput extends PaneOutput {
        private int value;

        ValueOutput(int paneIndex, int value, int outputIndex) {
            super(paneIndex, outputIndex);
            this.value = value;
        }

        void show(boolean moveOutput) throws IDEError {
            super.show(moveOutput);
            ide.getDebugger().inspectValue(Util.identityString(value));
        }
    }

    /**
     * Adds a clickable value line in the output window.
     * Clicking on such a value navigates into the debugger (variables contents).
     * @param value The value to be clicked on
     * @param text The text displayed to the user.
     */
    void addValueLine(int value, String text) 
    {
        synchronized (lines) {
            int outputnum = lines.size();
            addLine("    " + text);
            OutputContents outputContents;
            outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
            if (outputContents == null) return;
            ValueOutput message = new ValueOutput(1, value, outputnum);
            outputs.addElement(message);
        }
    }

    private class SourceErrorOutput extends PaneOutput {
        private FileSource fileSource;
        private File file;
        private SourceLine sourceLine;
        private int lineNum;
        private int column;

        SourceErrorOutput(int paneIndex, File file, int lineNum, int column, int outputIndex) {
            super(paneIndex, outputIndex);
            this.file = file;
            fileSource = ide.findFileSource2(file);
            this.lineNum = lineNum;
            if (fileSource != null) {
                // A line number equal to the line count is moved back to the last line for this
                // lookup. Only the parameter is changed; the field keeps the value as given.
                if (lineNum == fileSource.getLineCount()) lineNum--;
                sourceLine = fileSource.getLine(lineNum);
            }
            this.column = column;
        }

        void onFileLoaded(File f, FileSource source) {
            // Binds only when no source was found yet and the loaded file equals this one.
            // File.equals compares the pathnames.
            if (fileSource == null && f.equals(file)) {
                fileSource = source;
                resolveLine();
            }
        }

        /**
         * Returns a pointer to the file which contains the line
         * reported by this error.
         */
        private FileSource resolveSource() {
            if (fileSource != null) return fileSource;
            // If loading fails, fileSource stays null and callers treat the error as unresolved.
            try {
                fileSource = ide.getFileSource(file);
            } catch (IDEError idee) {
            }
            return fileSource;
        }

        /**
         * Returns a pointer to the line reported by this error.
         */
        private SourceLine resolveLine() {
            // Once found, the line is cached and reused even if lineNum would now point elsewhere.
            if (sourceLine != null) return sourceLine;
            resolveSource();
            if (fileSource == null) return null;
            sourceLine = fileSource.getLine(lineNum);
            return sourceLine;
        }

        void setColumn(int column) {
            this.column = column;
        }

        SourceContents showSource(boolean moveOutput) throws IDEError {
            // Get the source source line for this error
            if (resolveSource() == null || resolveLine() == null || !resolveSource().getLines().contains(resolveLine()))
                ide.throwError("ErrorErrorLineGone");
            super.show(moveOutput);
            // open a source contents
            SourceContents source = ide.openSourceLine(resolveLine());
            // set the column in the error
            source.setCaretColumn(column);
            return source;
        }

        void show(boolean moveOutput) throws IDEError {
            showSource(moveOutput).activate();
        }

        public String toString() {
            // Uses the cached fields and does not resolve, so an unresolved error prints as an
            // empty string.
            if (fileSource == null || sourceLine == null) return "";
            // Shows the line's current index in the file, which can differ from lineNum after
            // edits. For example: "( 12, 4 )" followed by the line text.
            return "( " + resolveSource().getLines().indexOf(resolveLine()) + ", " + column + " )" + resolveLine().toString();
        }
    }

    private class SourceRangeErrorOutput extends SourceErrorOutput {
        private int length;

        SourceRangeErrorOutput(int paneIndex, File f, int line, int column, int length, int outputIndex) {
            super(paneIndex, f, line, column, outputIndex);
            this.length = length;
        }

        void show(boolean moveOutput) throws IDEError {
            SourceContents src = super.showSource(moveOutput);
            if (src == null) return;

            // Any failure while selecting is ignored. If select throws, activate is skipped.
            try {
                // select the error
                src.select(1, 0, length);
                src.activate();
            } catch (Throwable th) {
            }
        }
    }

    /**
     * Adds an error message to be showed on the Output window.
     * Clicking on such a message shows the source of that error.
     */
    void addSourceError(int paneIndex, File file, int line, int column, int length, String text) 
    {
        synchronized (lines) {
            int outputnum = lines.size();
            // line is 0-based but shown 1-based, so line 9 appears as "(10)".
            addLine(file.getPath() + " (" + (line + 1) + "):" + text);
            // get the output window
            OutputContents outputContents;
            outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
            if (outputContents == null) return;
            SourceRangeErrorOutput message = new SourceRangeErrorOutput(paneIndex, file, line, column, length, outputnum);
            outputs.addElement(message);
        }
    }

    /**
     * Constructs a new OutputMessages container with no text.
     * @param ide The IDE object
     */
    OutputMessages(IDE ide) {
        this.ide = ide;
    }

    /**
     * Notifies us that a file has been loaded.
     * @param f The file that was loaded
     * @param source The FileSource for that file
     */
    void onFileLoaded(File f, FileSource source) {
        synchronized (lines) {
            // Every entry is told about the file, but only SourceErrorOutput reacts to it.
            for (int i = 0; i < outputs.size(); i++) {
                PaneOutput output = (PaneOutput) outputs.elementAt(i);
                output.onFileLoaded(f, source);
            }
        }
    }

    /**
     * Enables or disables the messages logged through logMessage.
     * @param on Whether logging is enabled
     */
    void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * If this Output is currently showing a specific line, and the line is
     * the same as new line passed in, return true.  So we can skip updating
     * an output that is already correct.  Normally we update the output
     * even if it's the same because the text has changed, but if it is for the
     * same line, we can keep existing text.
     */
    boolean isCurrentLine(SourceLine line) {
        // Compares by reference, so the same SourceLine object is needed, not an equal one.
        return currentOutput instanceof SourceErrorOutput && ((SourceErrorOutput) currentOutput).resolveLine() == line;
    }

    /**
     * Return true if this Output has any PaneOutput objects.
     */
    boolean hasOutputs() {
        return outputs.size() != 0;
    }

    /**
     * Causes the output contents to clear.
     */
    void resetOutput() {
        synchronized (lines) {
            // Entries are dropped together with the lines they index. The redraw is then deferred
            // to the Swing event thread.
            clearOutputs();
            lines.clear();
            dirty = true;
            cleared = true;
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        refreshOutputContents();
                    }
                });
        }
    }

    void refreshOutputContents() {
        OutputContents outputContents;
        outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
        if (outputContents == null) return;
        try {
            outputContents.refresh();
        } catch (IDEError idee) {
            ide.showIdeError(idee);
        }
    }

    /**
     * Logs a message if enabled, optionally with words for formatting.
     * @param res The resource of the message to display
     * @param word1 The first word (or null) for formatting message
     * @param word2 The second word (or null) for formatting message
     */
    void logMessage(String res, Object word1, Object word2) 
    {
        if (enabled) {
            logFormattedMessage(res, word1, word2);
        }
    }

    /**
     * Logs a message with words for formatting.
     * @param res The resource of the message to display
     * @param word1 The first word (or null) for formatting message
     * @param word2 The second word (or null) for formatting message
     */
    void logFormattedMessage(String res, Object word1, Object word2) 
    {
        // Not gated by enabled, unlike logMessage.
        addLine(Util.format2(ide.getResourceString(res), word1, word2));
    }

    /**
     * Logs a resource with one word for formatting.
     * @param res The resource of the message to display
     * @param word1 The word (or null) for formatting message
     */
    void logWithWord(String res, Object word1) 
    {
        addLine(Util.format1(ide.getResourceString(res), word1));
    }

    /**
     * Logs a resource without formatting.
     * @param res The resource of the message to display
     */
    void logResource(String res) 
    {
        addLine(ide.getResourceString(res));
    }

    /**
     * Returns a vector of lines (Strings) displayed in the Output container.
     */
    Vector getLines() {
        synchronized (lines) {
            // Returns a copy taken under the lock, so callers can iterate it without holding the
            // lock.
            Vector v = new Vector();
            for (int i = 0; i < lines.size(); i++) {
                v.addElement(lines.elementAt(i));
            }
            return v;
        }
    }

    private String partialLine = "";

    /**
     * Append some given text to the output message.
     * If there is a newline, add a line at that point.
     */
    void appendText(String line) {

        // append the new line to the unterminated line.
        partialLine = partialLine + line;

        // partialLine keeps the text after the last newline until a newline arrives. For example,
        // "ab\ncd" adds "ab" and keeps "cd"; a later "e\n" then adds "cde". A '\r' before the
        // newline stays in the line.
        while (true) {
            // find the newline, if any
            int cr = partialLine.indexOf('\n');
            if (cr == -1) return;

            // take the line
            line = partialLine.substring(0, cr);
            // save the rest
            partialLine = partialLine.substring(cr + 1);

            addLine(line);
        }
    }

    // The writer-like names other classes use: print adds a line, append adds text, flush ends
    // the unterminated line.
    void print(Object line) {
        addLine(line);
    }

    void append(Object text) {
        appendText(String.valueOf(text));
    }

    void flush() {
        if (partialLine.length() != 0) {
            addLine(partialLine);
            partialLine = "";
        }
    }

    /**
     * Adds a line to the Output contents.  Also marks the output
     * as dirty, so it will later be re-drawn.
     */
    void addLine(Object line) {
        synchronized (lines) {
            // A null line throws NullPointerException here.
            lines.addElement(line.toString());
            dirty = true;
        }
    }

    /**
     * Returns whether or not this Output is dirty.
     */
    boolean isDirty() {
        synchronized (lines) {
            // Test-and-clear under the lock, so a change made between the read and the reset
            // cannot be lost.
            boolean rc = dirty;
            dirty = false;
            return rc;
        }
    }

    /**
     * Returns whether the lines of the Output were prevously cleared.
     */
    boolean wasCleared() {
        synchronized (lines) {
            boolean rc = cleared;
            cleared = false;
            return rc;
        }
    }

    private Vector outputs = new Vector();
    private int currentIndex = 0;

    String normalizeFileName(String fileName) {
        // Strips a generated directory prefix. It applies only when "\rapc_" starts exactly 14
        // characters before ".dir\". For example, "C:\t\rapc_12345678.dir\C!\src\A.java" becomes
        // "C:\src\A.java". Every '!' in the rest of the name becomes ':'.
        int rcIndex = fileName.indexOf("\\rapc_");
        if (rcIndex == -1) return fileName;
        int dirIndex = fileName.indexOf(".dir\\");
        if (dirIndex == -1) return fileName;
        if (dirIndex - rcIndex != 14) return fileName;
        // Chop the generated directory part out
        return fileName.substring(dirIndex + 5).replace('!', ':');
    }

    /**
     * Scans all lines and appends a SourceErrorOutput for each line that matches a recognised
     * error form. outputs is not cleared first.
     */
    void parseErrors() {
        synchronized (lines) {
            OutputContents outputContents;
            outputContents = (OutputContents) ide.getWindowManager().getContents("Output");
            SourceErrorOutput lastError = null;
            if (outputContents == null) return;
            for (int outputIndex = 0; outputIndex < lines.size(); outputIndex++) {
                String line = (String) lines.elementAt(outputIndex);
                // A line that ends in '^' moves the previous error's column to the caret. For
                // example, "    ^" gives column 4.
                int caret = line.indexOf('^');

                // if end of line at ^, move column to ^
                if (caret + 1 == line.length() && lastError != null)
                    lastError.setColumn(caret);

                String strLine = (String) lines.elementAt(outputIndex);
                // The delimiters are returned as tokens, so the separators can be checked one by
                // one.
                StringTokenizer t = new StringTokenizer(strLine, ",():^", true);
                try {
                    String fileName = t.nextToken();
                    String tok = t.nextToken();
                    // A one-letter name followed by ':' is taken as a drive letter. "C", ":",
                    // "\src\A.java" is joined into "C:\src\A.java".
                    if (fileName.length() == 1 && tok.equals(":")) {
                        fileName += ":" + t.nextToken();
                        tok = t.nextToken();
                    }
                    fileName = normalizeFileName(fileName);

                    int lineNum, columnNum = 0;
                    // First form: "file(12):Error!". The token after the ':' must be exactly
                    // "Error!", so a leading space does not match.
                    if (tok.equals("(")) {
                        lineNum = Integer.parseInt(t.nextToken());
                        if (!t.nextToken().equals(")")) continue;
                        if (!t.nextToken().equals(":")) continue;
                        if (!t.nextToken().equals("Error!")) continue;
                    } else if (tok.equals(":")) {
                        lineNum = Integer.parseInt(t.nextToken());
                        tok = t.nextToken();
                        if (tok.equals(",")) {
                            // get column number
                            columnNum = Integer.parseInt(t.nextToken());
                            tok = t.nextToken();
                        }
                        if (!tok.equals(":")) continue;
                    } else continue;

                    File file = new File(fileName);
                    // Converts the 1-based line number to 0-based.
                    lineNum--;
                    lastError = new SourceErrorOutput(0, file, lineNum, columnNum, outputIndex);
                    outputs.addElement(lastError);
                } catch (NoSuchElementException nsee) {}
                catch (NumberFormatException nfe) {}
            }
            // no 'current' error
            currentIndex = -1;
        }
    }

    private PaneOutput getOutput(int i) {
        return (PaneOutput) outputs.elementAt(i);
    }

    void showOutput(PaneOutput output) {
        try {
        // Puts the raw output line in the status bar. Any failure here is ignored.
        ide.getWindowManager().setStatusText(lines.elementAt(output.getOutputIndex()).toString());
        } catch (Throwable th) {}
    }

    void nextError() throws IDEError {
        if (outputs.size() == 0) ide.throwError("ErrorNoErrors");

        // currentIndex moves before show runs. If show throws, the index has advanced but
        // currentOutput is unchanged.
        currentIndex++;
        // Moving past the last entry wraps to the first, with an info message.
        if (currentIndex >= outputs.size()) {
            // warn that we wrapped
            ide.showInfoResource("InfoErrorWrappedFirst");
            currentIndex = 0;
        }

        if (currentIndex >= outputs.size()) return;

        PaneOutput output = getOutput(currentIndex);
        output.show(true);
        showOutput(output);
        currentOutput = output;
    }

    void previousError() throws IDEError {
        if (outputs.size() == 0) ide.throwError("ErrorNoErrors");

        currentIndex--;
        // Moving before the first entry wraps to the last, with an info message.
        if (currentIndex < 0) {
            // warn that we wrapped
            currentIndex = outputs.size() - 1;
            ide.showInfoResource("InfoErrorWrappedLast");
        }

        PaneOutput output = getOutput(currentIndex);
        output.show(true);
        showOutput(output);
        currentOutput = output;
    }

    /**
     * Picks the entry whose line index is the largest one not above row. For example, with entries
     * at rows 3 and 7, row 5 selects the row-3 entry. Rows above the first entry select nothing.
     */
    void selectErrorAt(int row) throws IDEError {
        int closestIndex = -1, errorIndex = -1;
        PaneOutput closestOutput = null;
        for (int i = 0; i < outputs.size(); i++) {
            PaneOutput error = getOutput(i);
            int index = error.getOutputIndex();
            if (index <= row && index > closestIndex) {
                closestOutput = error;
                closestIndex = index;
                errorIndex = i;
            }
        }
        if (closestOutput != null) {
            // false keeps the Output pane where it is, since the user is already on that row.
            closestOutput.show(false);
            // make this the current output
            currentOutput = closestOutput;
            currentIndex = errorIndex;
        }
    }

    /**
     * Not synchronized itself. resetOutput calls it while holding the lines lock.
     */
    void clearOutputs() {
        outputs = new Vector();
        currentIndex = -1;
        currentOutput = null;
    }

    /**
     * True if a build error of this output points at the line (debugcore: the Debugger marks such
     * lines with the error icon).
     */
    boolean hasError(SourceLine line) {
        synchronized (lines) {
            for (int i = 0; i < outputs.size(); i++) {
                Object o = outputs.elementAt(i);
                if (o instanceof SourceErrorOutput && ((SourceErrorOutput) o).resolveLine() == line) {
                    return true;
                }
            }
        }
        return false;
    }
}
