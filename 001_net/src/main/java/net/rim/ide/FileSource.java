package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.LineNumber;

// A source file being debugged.
class FileSource extends IDEFile {
	private boolean loaded;
	private DebugAddress firstAddress;
	private IDE ide;

	/**
	 * A null file gives an unregistered source with no file name set.
	 */
	FileSource(IDE ide, Vector lines, File file) {
		super(ide, lines, file);
		this.ide = ide;
		loaded = false;
		if (file == null)
			return;
		initLines(file.getPath());
		this.ide.registerFileSource(file, this);
	}

	// Reapply breakpoints after the lines are reloaded.
	// Breakpoints whose line text changed are flagged.
	boolean checkIfStale() {
		// When the base class declines, nothing is reloaded.
		if (!super.checkIfStale())
			return false;

		// Breakpoints are detached before the reload and reattached by location after it; their
		// old line text is kept to spot edits.
		Vector breaks = new Vector();
		Vector breakLines = new Vector();
		for (int i = 0; i < countLines(); i++) {
			SourceLine line = getLine(i);
			if (line.hasBreakpoint()) {
				SourceBreak sb = line.getSourceBreak();
				ide.getDebugAPI().removeBreakpoint(line);
				sb.detach();
				breaks.addElement(sb);
				breakLines.addElement(line.getText());
			}
		}
		reloadSourceLines();
		for (int i = 0; i < breaks.size(); i++) {
			SourceBreak sb = (SourceBreak) breaks.elementAt(i);
			sb.reattach();
			if (sb.getLocation() != null) {
				SourceBreak nb = ide.getDebugAPI().restoreBreakpoint(sb.getLocation());
				if (nb != null)
					nb.copyFrom(sb);
			}
		}

		// Breakpoints are matched to saved texts in order; a text mismatch or a missing entry
		// marks the breakpoint changed.
		int lineIndex = 0;
		for (int i = 0; i < countLines(); i++) {
			SourceLine line = getLine(i);
			if (line.hasBreakpoint()) {
				try {
					if (line.getText().equals(breakLines.elementAt(lineIndex++))) {
						continue;
					}
				} catch (Throwable t) {}
				line.getSourceBreak().setChanged(true);
			}
		}
		notifyChangeListeners();
		try {
			ide.getWindowManager().refreshDebugWindows();
		} catch (IDEError idee) {}
		return true;
	}

	// Point all lines at this file and set the file name.
	void initLines(String fileName) {
		for (int i = 0; i < getLines().size(); i++)
			getLine(i).setFile(this);
		setFilePath(fileName);
	}

	// Return SourceLine i, or null if i is out of range.
	SourceLine getLine(int i) {
		// Out-of-range indexes give null rather than an exception.
		if (i >= getLines().size())
			return null;
		if (i < 0)
			return null;
		return (SourceLine) getLines().elementAt(i);
	}

	// Return the text of line i.
	String getLineText(int i) {
		SourceLine line = getLine(i);
		if (line == null)
			return null;
		return line.getText();
	}

	Vector getLineTexts() {
		Vector allLines = new Vector();
		for (int i = 0; i < countLines(); i++)
			allLines.add(getLineText(i));
		return allLines;
	}

	// Modify one line in this source file.
	void setLine(int i, String line) {
		// A bad index throws, because getLine returns null.
		getLine(i).setText(line);
		markModified();
	}

	// Insert a new line into this source file.
	void insertLine(int i, String line) {
		getLines().insertElementAt(new SourceLine(this, line), i);
		markModified();
	}

	// Append an empty line to this source file.
	void appendLine() {
		getLines().addElement(new SourceLine(this, ""));
	}

	// Delete a line from this source file.
	void removeLine(int i) {
		// The breakpoint is removed from the debugger before its line goes away.
		SourceLine line = getLine(i);
		SourceBreak brk = line.getSourceBreak();
		if (brk != null)
			ide.getDebugAPI().removeBreakpoint(line);
		getLines().removeElementAt(i);
		markModified();
	}

	// Update the breakpoints in this file.
	void updateBreakpoints() {
		// A breakpoint on a line with no code moves to the next line that has addresses; breakNext
		// carries it forward.
		boolean breakNext = false;
		SourceBreak brk = null;
		for (int i = 0; i < getLines().size(); i++) {
			SourceLine line = getLine(i);
			DebugAddress where = line.addressAt(0);
			if (line.hasBreakpoint()) {
				brk = ide.getDebugAPI().findBreakpoint(line);
				ide.getDebugAPI().removeBreakpoint(line);
				breakNext = true;
				if (where == null)
				{
					ide.getDebugAPI().markBreakpointPending();
				}
			}
			if ((where != null) && breakNext) {
				try {
					for (int j = 0; j < line.getAddressCount(); j++) {
						ide.getDebugAPI().setBreakpointAt
							(line.addressAt(j));
						// Each address's new breakpoint is linked to the original so they act as
						// one.
						ide.getDebugAPI().linkBreakpoints(ide.getDebugAPI().findBreakpoint(line), brk);
					}
				}
				catch(Throwable t)
				{
					ide.getDebugAPI().reportBreakpointFailure();
				}
				breakNext = false;
			}
		}
		// A breakpoint after the last code line cannot be placed.
		if (breakNext)
			ide.getDebugAPI().reportBreakpointFailure();
	}

	// Clear all addresses from this source file's lines.
	void clearAddresses() {
		firstAddress = null;
		loaded = false;
		for (int i = 0; i < getLines().size(); i++)
			getLine(i).resetAddresses();
	}

	// Associate addresses with the source lines for a class.
	private FileSource resolveClass(DebugClass cls) {
		// Lines are bound once per load; clearAddresses resets this.
		if (loaded)
			return this;
		Vector otherClasses = ide.getDebugAPI().classesInFile(cls);
		if (otherClasses == null)
			return this;
		for (int i = 0; i < otherClasses.size(); i++) {
			DebugClass otherCls = (DebugClass) otherClasses.elementAt(i);
			// Only classes compiled from the same source file contribute addresses.
			if (otherCls.getSourceName().equals(cls.getSourceName())) {
				for (int j1 = 0; j1 < otherCls.getMethodCount(); j1++) {
					DebugMethod method = otherCls.getMethod(j1);
					for (int k1 = 0; k1 < method.getLineEntryCount(); k1++) {
						try {
							LineNumber line =
								method.getLineEntry(k1);
							SourceLine sourceLine = getLine(line.getLineNumber() - 1);
							// A line number past the file's end stops binding, but the file is
							// still marked loaded.
							if (sourceLine == null)
								return this;
							DebugAddress where = new DebugAddress(otherCls.getModule(), line.getOffset());
							if (firstAddress == null)
								firstAddress = where;
							sourceLine.addAddress(method, where);
						} catch (ArrayIndexOutOfBoundsException e) {}
					}
				}
			}
		}
		loaded = true;
		return this;
	}

	// Attach given class to this source file and update its breakpoints.
	FileSource attachClass(DebugClass cls) {
		if (loaded)
			return this;
		resolveClass(cls);
		if (loaded)
			updateBreakpoints();
		return this;
	}

	// Bind the addresses of given class without marking the file loaded.
	FileSource bindClass(DebugClass cls) {
		if (loaded)
			return this;
		resolveClass(cls);
		// The addresses stay bound, but the file is left unloaded, so a later attachClass binds
		// again.
		loaded = false;
		return this;
	}

	// Mark this file loaded and update its breakpoints.
	void forceLoaded() {
		loaded = true;
		updateBreakpoints();
	}

	DebugAddress getFirstAddress() {
		return firstAddress;
	}

	boolean isLoaded() {
		return loaded;
	}

	public String toString() {
		return getFileName();
	}

	void load(FileInputStream in, Vector lines) throws
		IDEError {
		readLines(ide, this, in, lines);
		setLines(lines);
	}

	static void readLines(IDE ide,
											FileSource source,
											FileInputStream in,
											Vector lines)
			throws IDEError {
		IDEFile.readLines(ide,source,in,lines);
		int tabSize = ide.getTabSize();
		for (int i = 0; i < lines.size(); i++) {
			// Tabs are expanded when the file is read, so columns match the display.
			String line = Util.expandTabs((String) lines.elementAt(i), tabSize);
			lines.setElementAt(new SourceLine(source, line), i);
		}
	}

	private Vector markers = new Vector();

	String getPath() {
		return getFilePath();
	}

	String getLineString(int i) {
		return getLineText(i);
	}

	void addMarker(IDEFile.Marker marker) {
		if (!markers.contains(marker))
			markers.addElement(marker);
	}

	void removeMarker(IDEFile.Marker marker) {
		markers.removeElement(marker);
	}

	// Let the markers follow their lines after an edit.
	void markersChanged() {
		for (int i = 0; i < markers.size(); i++)
			((IDEFile.Marker) markers.elementAt(i)).changed();
	}

	// What the base class and the IDE call this source by.

	// Reads the file into SourceLines of this source.
	void readSourceLines(FileInputStream in, Vector lines) throws IDEError {
		readLines(ide, this, in, lines);
	}

	Vector getAllLines() {
		return getLineTexts();
	}

	int getLineCount() {
		return countLines();
	}

	String getName() {
		return getFileName();
	}

	String getDisplayName() {
		return getFileName();
	}

	// The text of the whole file, lines ended by newlines.
	String getContents() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < countLines(); i++)
			sb.append(getLineText(i)).append('\n');
		return sb.toString();
	}

	// A file on this machine, as opposed to source the debugger was handed from a jar.
	boolean isLocal() {
		return getIsRealFile() && exists();
	}

	void checkForChanges() {
		checkIfStale();
	}

	void saveIfChanged(boolean explicit) throws IDEError {
		save(explicit);
	}

	// Redraws the lines' breakpoint and execution marks.
	void refreshLines() {
		notifyChangeListeners();
	}
}
