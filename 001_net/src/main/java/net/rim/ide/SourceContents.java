/*
 * Shows the text of one FileSource for editing and keeps that FileSource in step with it. loadText
 * fills the document from the source's lines with the loading flag set, so neither listener reacts
 * to a reload. After that, each document change passes through SourceUpdater into setLine,
 * insertLine and removeLine on the source, then repaints the LineGutter, which draws the icon the
 * IDE gives each SourceLine. Undoable edits go to one UndoManager, or into a CompoundEdit while
 * beginEdit..endEdit is open. Key presses go first to the popup accelerators and then to macro
 * expansion on Enter. Auto-complete shows a JWindow list, and activateSelection replaces the
 * prefix typed since completionStart.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.undo.UndoManager;

/**
 * The source editor window. The text of one FileSource is shown in a JavaEditorContents, with Java
 * (or XML) colouring, a gutter of line icons (breakpoints, bookmarks), undo and redo, and an
 * auto-complete list fed by the JavaBrowser. Every edit is passed on to the FileSource line by
 * line, so its SourceLine objects (and the breakpoints and bookmarks kept on them) follow the text.
 */
class SourceContents extends EditorContents {

    /**
     * The text component of a source window. IDEJavaViewUI and IDEXmlViewUI only give their views
     * to this class.
     */
    static class JavaEditorContents extends JTextArea {
        /**
         * Set only by setSyntax. When both flags are true, updateUI picks the Java UI.
         */
        private boolean xml;
        private boolean java;

        JavaEditorContents() {
        }

        /**
         * The flags are stored before updateUI so that it installs the matching view UI. While
         * JTextArea's constructor runs, both flags are still false, so the default UI is installed
         * first and replaced here.
         */
        void setSyntax(boolean java, boolean xml) {
            this.java = java;
            this.xml = xml;
            updateUI();
        }

        /**
         * Swing also calls this on a look-and-feel change, so the syntax UI is installed again
         * there instead of being replaced by the default one.
         */
        public void updateUI() {
            if (java) {
                setUI(new IDEJavaViewUI());
            } else if (xml) {
                setUI(new IDEXmlViewUI());
            } else {
                super.updateUI();
            }
        }
    }

    /**
     * What a generated block (javadoc) asks of the editor beyond its text: where the caret goes and
     * a suffix to append to the following line.
     */
    static class InsertionInfo {
        int caretOffset;
        String lineSuffix;
        boolean appendSuffix;
    }

    /**
     * Null until load runs. Most methods below check for null and then do nothing or return a
     * neutral value.
     */
    private FileSource source;
    private JavaEditorContents javaEditor;
    private JScrollPane scrollPane;
    private LineGutter gutter;
    /**
     * One undo history per window. loadText empties it on every load or reload.
     */
    private UndoManager undoManager = new UndoManager();
    /**
     * True only while loadText calls setText. Both the undo listener and SourceUpdater skip events
     * while it is set, so a reload is neither written back to the FileSource nor undoable.
     */
    private boolean loading;
    /**
     * Document offsets of the last highlight made by highlight. Both are -1 until it is first
     * called.
     */
    private int highlightStart = -1;
    private int highlightEnd = -1;

    // Auto-complete list
    boolean noIcons;
    /**
     * Set to the completion list when that list is shown.
     */
    JComponent focusComponent;
    private JWindow completionWindow;
    private JList completionList;
    /**
     * Document offset where the identifier being completed begins: the caret position minus the
     * length of the prefix already typed.
     */
    private int completionStart;

    /**
     * The name's extension picks the colouring without regard to case: "Foo.JAVA" gets the Java
     * UI, "a.xml" the XML UI, and a null name or any other name plain text.
     */
    SourceContents(Container frame, IDE ide, String name) {
        super(new JavaEditorContents(), frame, ide);
        // editor is the component passed to the superclass constructor, so the cast holds.
        javaEditor = (JavaEditorContents) editor;
        String lower = name == null ? "" : name.toLowerCase();
        javaEditor.setSyntax(lower.endsWith(".java"), lower.endsWith(".xml"));
        javaEditor.setTabSize(ide.getTabSize());
        // A null caret colour leaves the caret colour as it is.
        setColors(ide.getBackgroundColor(), null);

        gutter = new LineGutter();
        scrollPane = new JScrollPane(javaEditor);
        // Putting the gutter in the row header makes it scroll vertically together with the text,
        // so icon row i stays beside text line i.
        scrollPane.setRowHeaderView(gutter);
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);

        javaEditor.getDocument().addDocumentListener(new SourceUpdater());
        EditorListener listener = new EditorListener();
        javaEditor.getDocument().addUndoableEditListener(listener);
        javaEditor.addKeyListener(listener);
    }

    /**
     * Named rather than anonymous: the names SourceContents$1..$3 belong to the auto-complete
     * list's listeners.
     */
    class EditorListener extends KeyAdapter implements UndoableEditListener {
        /**
         * Edits made while loading are dropped. While a Replace All is open, edits join its
         * CompoundEdit, so one undo reverses every replacement.
         */
        public void undoableEditHappened(UndoableEditEvent e) {
            if (loading) {
                return;
            }
            if (replaceEdit != null) {
                replaceEdit.addEdit(e.getEdit());
            } else {
                undoManager.addEdit(e.getEdit());
            }
        }

        public void keyPressed(KeyEvent e) {
            onKeyPressed(e);
        }
    }

    //------------------------------------------------
    // Loading and the file
    //------------------------------------------------

    /**
     * Shows the lines of source. line is a 0-based line to put the caret on, or -1.
     */
    void load(FileSource source, int line, boolean scroll) throws IDEError {
        // The source must be set before loadText, which reads its lines.
        this.source = source;
        // The frame is made under the window type's title; it shows the file's name instead, as the
        // resource editor's does.
        ide.getWindowManager().setContentsTitle(this, source.getFileName());
        source.setIsOpen(true);
        loadText();
        // With line -1 the caret goes to the document start, and scroll is ignored.
        if (line >= 0) {
            setCaretLine(line);
            if (scroll) {
                scrollToLine(line);
            }
        } else {
            javaEditor.setCaretPosition(0);
        }
    }

    /**
     * Joins the lines with '\n' and adds no trailing newline, so document line i is source line i.
     * For example, lines "a", "b", "c" give "a\nb\nc", which has three lines. With no lines, the
     * document is empty and has one empty line.
     */
    private void loadText() {
        StringBuffer sb = new StringBuffer();
        int count = source.getLines().size();
        for (int i = 0; i < count; i++) {
            if (i != 0) {
                sb.append('\n');
            }
            sb.append(source.getLineText(i));
        }
        // The finally block clears the flag even if setText throws, so later edits still reach the
        // FileSource and the undo history.
        loading = true;
        try {
            javaEditor.setText(sb.toString());
        } finally {
            loading = false;
        }
        // Without this, undo could step back past the load into the text the window showed before.
        undoManager.discardAllEdits();
        gutter.revalidate();
    }

    FileSource getFileSource() {
        return source;
    }

    String getFilePath() {
        return source == null ? null : source.getFilePath();
    }

    String getPath() {
        return getFilePath();
    }

    String getFileName() {
        return source == null ? null : source.getFileName();
    }

    /**
     * A window with no source never counts as modified.
     */
    boolean isModified() {
        return source != null && source.isDirty();
    }

    /**
     * Passes each change of the text on to the FileSource: the lines the change touched are set,
     * and lines it added or took away are inserted or removed, so untouched SourceLines stay the
     * same objects.
     */
    class SourceUpdater implements DocumentListener, Runnable {
        /**
         * Queued by update, so ensureWritable runs after the listener call has returned and the
         * line changes below have been applied.
         */
        public void run() {
            ensureWritable();
        }

        public void insertUpdate(DocumentEvent e) {
            update(e);
        }

        public void removeUpdate(DocumentEvent e) {
            update(e);
        }

        public void changedUpdate(DocumentEvent e) {
        }

        private void update(DocumentEvent e) {
            if (loading || source == null) {
                return;
            }
            // isDirty is tested before this change is applied to the source, so only the first
            // change after a load or save queues the writability check.
            if (!source.isDirty()) {
                // The first change after a load or a save makes a read-only file writable, once
                // the document and the FileSource hold the change (run).
                SwingUtilities.invokeLater(this);
            }
            Element root = javaEditor.getDocument().getDefaultRootElement();
            DocumentEvent.ElementChange change = e.getChange(root);
            // No change to the root element means the edit stayed inside one line, so only that
            // line's text is set again.
            if (change == null) {
                int line = root.getElementIndex(e.getOffset());
                source.setLine(line, getLineText(line));
            } else {
                int index = change.getIndex();
                int removed = change.getChildrenRemoved().length;
                int added = change.getChildrenAdded().length;
                int common = Math.min(removed, added);
                for (int i = 0; i < common; i++) {
                    source.setLine(index + i, getLineText(index + i));
                }
                for (int i = common; i < removed; i++) {
                    source.removeLine(index + common);
                }
                for (int i = common; i < added; i++) {
                    source.insertLine(index + i, getLineText(index + i));
                }
            }
            // Called once, after every line operation of this event, so markers are updated
            // against the final set of lines.
            source.markersChanged();
            gutter.revalidate();
            gutter.repaint();
        }
    }

    /**
     * The title is refreshed after saving so that it shows the saved state.
     */
    void saveSource(boolean explicit) throws IDEError {
        if (source == null) {
            return;
        }
        source.save(explicit);
        ide.getWindowManager().refreshTitle(this);
    }

    void save(boolean explicit) throws IDEError {
        saveSource(explicit);
    }

    void saveAs(File f) throws IDEError {
        if (source == null) {
            return;
        }
        source.saveAs(f);
    }

    /**
     * Reloads the text when the file changed on disk (checkIfStale asks first if there are
     * unsaved edits).
     */
    void checkIfStale() {
        // A reload happens only when the source reports that it is stale, as decided by
        // checkIfStale on the FileSource.
        if (source != null && source.checkIfStale()) {
            updateSource();
        }
    }

    void reloadIfChanged() throws IDEError {
        checkIfStale();
    }

    /**
     * Shows the FileSource's lines again, keeping the caret line.
     */
    void updateSource() {
        if (source == null) {
            return;
        }
        int line = getCaretLine();
        loadText();
        setCaretLine(Math.min(line, javaEditor.getLineCount() - 1));
    }

    /**
     * Tries an automatic checkout, then reports whether the file can now be written. Returns false
     * when no file is loaded.
     */
    boolean checkout() {
        if (source == null) {
            return false;
        }
        source.autoCheckout();
        return source.canWrite();
    }

    boolean ensureWritable() {
        return checkout();
    }

    boolean isEditable() {
        return javaEditor.isEditable();
    }

    /**
     * Asked before quitting: unsaved changes are offered for saving (or restored from the backup).
     * False if the user cancelled.
     */
    boolean canSave(boolean yesToAll) {
        // With no file loaded there is nothing to save, so quitting goes ahead.
        return source == null || source.promptForSave(yesToAll);
    }

    //------------------------------------------------
    // Undo
    //------------------------------------------------

    boolean canUndo() {
        return undoManager.canUndo();
    }

    boolean canRedo() {
        return undoManager.canRedo();
    }

    void undo() throws IDEError {
        // The check keeps undo from being attempted when the history has nothing to undo.
        if (undoManager.canUndo()) {
            undoManager.undo();
        }
    }

    void redo() throws IDEError {
        if (undoManager.canRedo()) {
            undoManager.redo();
        }
    }

    /**
     * Replacements made between beginEdit and endEdit (Replace All) undo as one edit.
     */
    private javax.swing.undo.CompoundEdit replaceEdit;

    /**
     * The CompoundEdit enters the history at once and collects the following edits until endEdit
     * closes it. Calls should come in pairs, because a new beginEdit starts a new compound.
     */
    void beginEdit() {
        replaceEdit = new javax.swing.undo.CompoundEdit();
        undoManager.addEdit(replaceEdit);
    }

    /**
     * After this, edits go to the UndoManager one by one again.
     */
    void endEdit() {
        if (replaceEdit != null) {
            replaceEdit.end();
            replaceEdit = null;
        }
    }

    /**
     * A read-only editor ignores replacements.
     */
    void replaceSelection(String replacement) {
        if (javaEditor.isEditable()) {
            javaEditor.replaceSelection(replacement);
        }
    }

    // The search remembers the caret and puts it back when nothing is found.
    int getSelectionIndex() {
        return javaEditor.getCaretPosition();
    }

    /**
     * Positions outside 0..document length, both ends included, are ignored, and the caret stays
     * where it is.
     */
    void onCaretMove(int pos) {
        if (pos >= 0 && pos <= javaEditor.getDocument().getLength()) {
            javaEditor.setCaretPosition(pos);
        }
    }

    //------------------------------------------------
    // Caret and lines
    //------------------------------------------------

    int getCurrentLine() {
        return getCaretLine();
    }

    int getCurrentColumn() {
        return getCaretColumn();
    }

    SourceLine getSourceLine(int line) {
        return source == null ? null : source.getLine(line);
    }

    String getLine(int line) {
        return getLineText(line);
    }

    /**
     * Puts the caret at the given column of the caret line.
     */
    void setCaretColumn(int column) {
        // getLineEndOffset counts the newline on every line except the last, so end is pulled back
        // one to keep the caret on this line. On line "abc\n" starting at 10, end becomes 13:
        // column 7 clamps to 13 and column -2 clamps to 10. A BadLocationException leaves the
        // caret unmoved.
        try {
            int line = getCaretLine();
            int start = javaEditor.getLineStartOffset(line);
            int end = javaEditor.getLineEndOffset(line);
            if (end > start && line < javaEditor.getLineCount() - 1) {
                end--;
            }
            javaEditor.setCaretPosition(Math.max(start, Math.min(start + column, end)));
        } catch (BadLocationException x) {
        }
    }

    void setCaretPosition(int column) {
        setCaretColumn(column);
    }

    void gotoColumn(int column) throws IDEError {
        setCaretColumn(column);
    }

    /**
     * An empty range at the caret, on the caret's line.
     */
    void scrollToCaret() {
        int pos = javaEditor.getCaretPosition();
        scrollToRange(getCaretLine(), pos, pos);
    }

    void select(int direction, int index, int length) {
        onSelectRange(direction, index, length);
    }

    /**
     * Marks length characters from column start of the caret line with a background.
     */
    void highlight(short kind, int start, int length) {
        // Columns count from the caret line's start: start 4, length 3 on a line starting at
        // offset 100 marks offsets 104..107. All other highlights are removed first, so only one
        // is shown at a time. kind is not read.
        try {
            int lineStart = javaEditor.getLineStartOffset(getCaretLine());
            highlightStart = lineStart + start;
            highlightEnd = highlightStart + length;
            javaEditor.getHighlighter().removeAllHighlights();
            javaEditor.getHighlighter().addHighlight(highlightStart, highlightEnd,
                new javax.swing.text.DefaultHighlighter.DefaultHighlightPainter(ide.getBracesMatchColor()));
        } catch (BadLocationException x) {
        }
    }

    /**
     * The selection, or else the word at the caret.
     */
    String getSelectedWord() {
        // An empty selection counts as no selection.
        String s = javaEditor.getSelectedText();
        if (s != null && s.length() != 0) {
            return s;
        }
        return getHighlightedWord();
    }

    /**
     * False when there is no word at the caret. Otherwise, the IDE's answer about help for that
     * word.
     */
    boolean showHelpAtCaret() throws IDEError {
        String word = getSelectedWord();
        if (word == null) {
            return false;
        }
        return ide.showHelpFor(word);
    }

    void onLineSelected() {
        gutter.repaint();
    }

    boolean isMouseEnabled() {
        return true;
    }

    //------------------------------------------------
    // Debugging
    //------------------------------------------------

    DebugAddress[] getAddresses() {
        // Returns null, not an empty array, when the caret line has no addresses or no file is
        // loaded.
        SourceLine line = getSourceLine(getCaretLine());
        if (line == null || line.getAddressCount() == 0) {
            return null;
        }
        DebugAddress[] result = new DebugAddress[line.getAddressCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = line.addressAt(i);
        }
        return result;
    }

    /** As the margin's icon: a line with code has the break at its address, another its own. */
    SourceBreak getBreak() {
        // Only the line's first address is asked for a break.
        SourceLine line = getSourceLine(getCaretLine());
        if (line == null) {
            return null;
        }
        DebugAddress addr = line.getAddress(0);
        return addr != null ? ide.getDebugAPI().getBreakAt(addr) : line.getSourceBreak();
    }

    /**
     * Sets (on) or clears the breakpoint on the caret line.
     */
    void setBreakpoint(boolean on) throws IDEError {
        // Nothing happens when no file is loaded. The debug windows are refreshed after any change
        // so that they show it.
        SourceLine line = getSourceLine(getCaretLine());
        if (line == null) {
            return;
        }
        if (on) {
            ide.getDebugAPI().addSourceBreak(line);
        } else {
            ide.getDebugAPI().removeSourceBreak(line);
        }
        ide.getWindowManager().refreshDebugWindows();
    }

    void updateDebugState() {
        refreshDisplay();
    }

    //------------------------------------------------
    // Display
    //------------------------------------------------

    void refreshDisplay() {
        gutter.repaint();
        javaEditor.repaint();
    }

    void redraw() throws IDEError {
        refreshDisplay();
    }

    void setColors(Color background, Color caret) {
        if (background != null) {
            javaEditor.setBackground(background);
        }
        if (caret != null) {
            javaEditor.setCaretColor(caret);
        }
    }

    void setSourceFont(Font f) {
        setFont(f);
        gutter.revalidate();
    }

    void updateTabSize() {
        javaEditor.setTabSize(ide.getTabSize());
    }

    /**
     * The line icons (breakpoint, bookmark, execution point) beside the text.
     */
    class LineGutter extends JComponent {
        public Dimension getPreferredSize() {
            // A fixed 18 pixels wide and as tall as the text's lines. Math.max keeps the height to
            // at least one line when the line count is 0.
            int lineHeight = javaEditor.getFontMetrics(javaEditor.getFont()).getHeight();
            return new Dimension(18, Math.max(1, javaEditor.getLineCount()) * lineHeight);
        }

        protected void paintComponent(Graphics g) {
            if (source == null) {
                return;
            }
            Rectangle clip = g.getClipBounds();
            int lineHeight = javaEditor.getFontMetrics(javaEditor.getFont()).getHeight();
            // Only the rows that meet the clip are painted. With lineHeight 16 and a clip at y 40
            // of height 50, rows 2 through 5 are painted, or fewer if the text ends sooner.
            int first = Math.max(0, clip.y / lineHeight);
            int last = Math.min(javaEditor.getLineCount() - 1, (clip.y + clip.height) / lineHeight);
            for (int i = first; i <= last; i++) {
                Icon icon = ide.getLineIcon(source.getLine(i));
                if (icon != null) {
                    // Centres the icon in its row: y = i * lineHeight + (lineHeight - iconHeight)
                    // / 2.
                    icon.paintIcon(this, g, 1, i * lineHeight + (lineHeight - icon.getIconHeight()) / 2);
                }
            }
        }
    }

    //------------------------------------------------
    // Popup menu and keys
    //------------------------------------------------

    JPopupMenu createPopupMenu(Point point) throws IDEError {
        // The word comes from the click point. The dotted qualifier before it comes from the text
        // before the caret, and the word is appended as the last name of that expression.
        // popupClass stays null for an empty word.
        final String word = getTextAtPoint(point);
        // The items act on the word and class the popup was built for.
        popupWord = word == null ? "" : word;
        String bol = getDirectionLabel(-1);
        Vector expression = expressionBefore(bol, identifierStart(bol, bol.length()));
        expression.addElement(popupWord);
        popupClass = popupWord.length() == 0 ? null
                   : ide.getJavaBrowser().getClassOfExpression(expression, source, getCaretLine());
        String fileName = source.getFileName();
        Hashtable map = new Hashtable();
        Hashtable parms = new Hashtable();
        // Each name becomes a SourceAction under the key "PopupSourceTools" + name, the key the
        // menu builder looks up.
        String[] names = { "Cut", "Copy", "Paste", "AutoComplete", "BookmarkAtCursorSet", "BookmarkAtCursorRemove",
            "BreakAtCursor", "BreakClearAtCursor", "BreakEnableAtCursor", "BreakDisableAtCursor", "Help",
            "ShowDefinition", "ShowDefinitionOfClass", "ShowInOutline", "ShowInWorkspace", "InsertIntoProject",
            "RCSCheckOut", "RCSRevert", "RCSAddFile", "Home", "Watch", "ToCursor", "SetNext" };
        for (int i = 0; i < names.length; i++) {
            map.put("PopupSourceTools" + names[i], new SourceAction(names[i]));
        }
        // Per item, parms holds a Boolean or a String computed from the editor, debugger and RCS
        // state at the moment the popup opens.
        parms.put("PopupSourceToolsCut", new Boolean(javaEditor.isEditable() && javaEditor.getSelectedText() != null));
        parms.put("PopupSourceToolsCopy", new Boolean(javaEditor.getSelectedText() != null));
        parms.put("PopupSourceToolsPaste", new Boolean(javaEditor.isEditable()));
        parms.put("PopupSourceToolsBreakEnableAtCursor", new Boolean(ide.hasBreakpointAtCaret()));
        parms.put("PopupSourceToolsShowDefinition", popupWord);
        parms.put("PopupSourceToolsShowDefinitionOfClass", popupClass == null ? "" : popupClass);
        parms.put("PopupSourceToolsHelp", ide.hasHelpFor(popupWord) ? popupWord : "");
        parms.put("PopupSourceToolsInsertIntoProject", new Boolean(ide.hasWorkspaceFiles()));
        parms.put("PopupSourceToolsRCSCheckOut", ide.hasRcsCheckoutCommand() ? fileName : "");
        parms.put("PopupSourceToolsRCSRevert", ide.hasRcsRevertCommand() ? fileName : "");
        parms.put("PopupSourceToolsRCSAddFile", ide.hasRcsAddCommand() ? fileName : "");
        parms.put("PopupSourceToolsStringToLong", popupWord);
        parms.put("PopupSourceToolsExtraSettingsMakeEvlCode", popupWord);
        parms.put("PopupSourceToolsHome", new Boolean(ide.isDebugSessionRunning()));
        parms.put("PopupSourceToolsWatch", ide.getWindowManager().canOpen("Watch") ? popupWord : "");
        parms.put("PopupSourceToolsToCursor", new Boolean(ide.canRunToCursor()));
        parms.put("PopupSourceToolsSetNext", new Boolean(ide.canSetExecutionPoint()));
        parms.put("PopupSourceToolsCopyAsImport", "");
        // Maps an item to the item shown in its place. When the caret line is bookmarked, Set is
        // shown as Remove.
        Hashtable alternates = new Hashtable();
        if (ide.getBookmarks().isBookmarkedAtCaret()) {
            alternates.put("PopupSourceToolsBookmarkAtCursorSet", "PopupSourceToolsBookmarkAtCursorRemove");
        }
        // As the Debug menu's hooks do: 0 no breakpoint, 1 disabled, 2 enabled.
        int breakState = ide.getBreakpointState();
        // State 1 gives Clear and Enable, state 2 gives Clear and Disable, and state 0 leaves both
        // items as they are.
        if (breakState != 0) {
            alternates.put("PopupSourceToolsBreakAtCursor", "PopupSourceToolsBreakClearAtCursor");
        }
        if (breakState == 2) {
            alternates.put("PopupSourceToolsBreakEnableAtCursor", "PopupSourceToolsBreakDisableAtCursor");
        }
        return ide.getMenu().createPopupMenu("SourceTools", map, parms, alternates);
    }

    private String popupWord;
    private String popupClass;

    /** The editor's popup items ("PopupSourceTools" + name). */
    class SourceAction extends WindowContents.PopupAction {
        private String name;

        SourceAction(String name) {
            this.name = name;
        }

        /**
         * Uses popupWord and popupClass as they were when the popup was built. Both bookmark names
         * toggle, and so do both names of each breakpoint pair.
         */
        void execute() throws IDEError {
            File file = source.getFile();
            int line = getCaretLine();
            if (name.equals("Cut")) {
                javaEditor.cut();
            } else if (name.equals("Copy")) {
                javaEditor.copy();
            } else if (name.equals("Paste")) {
                onEdit();
            } else if (name.equals("AutoComplete")) {
                showAutoComplete();
            } else if (name.startsWith("BookmarkAtCursor")) {
                ide.getBookmarks().toggleBookmark();
            } else if (name.equals("BreakAtCursor") || name.equals("BreakClearAtCursor")) {
                ide.toggleBreakpoint();
            } else if (name.equals("BreakEnableAtCursor") || name.equals("BreakDisableAtCursor")) {
                ide.toggleBreakpointEnabled();
            } else if (name.equals("Help")) {
                showHelpAtCaret();
            } else if (name.equals("ShowDefinition")) {
                // ShowDefinition reports an ErrorCantResolve error naming the word when the IDE
                // cannot show its source.
                if (!ide.showSource(popupWord, source, line)) {
                    ide.throwErrorWithArg("ErrorCantResolve", popupWord);
                }
            } else if (name.equals("ShowDefinitionOfClass")) {
                TreePath path = ide.getJavaBrowser().findPath(popupClass);
                if (path == null) {
                    ide.throwErrorWithArg("ErrorCantResolve", popupClass);
                } else {
                    ide.requireWorkspace().showNode((TreeNode) path.getLastPathComponent());
                }
            } else if (name.startsWith("ShowIn")) {
                // ShowInOutline selects in the outline tree, and every other ShowIn name selects
                // in the packages tree.
                TreeContents tree = name.equals("ShowInOutline") ? (TreeContents) WorkspaceContents.getOutlineContents()
                                                                 : WorkspaceContents.getPackagesContents();
                if (!ide.selectInTree(tree, source, line, true)) {
                    ide.throwErrorWithArg("ErrorCantResolve", popupWord);
                }
            } else if (name.equals("InsertIntoProject")) {
                ide.requireWorkspaceFiles().insertFileIntoProject(file.getPath());
            } else if (name.equals("RCSCheckOut")) {
                ide.checkoutFile(file);
            } else if (name.equals("RCSRevert")) {
                ide.revertFile(file);
            } else if (name.equals("RCSAddFile")) {
                ide.addFileToRcs(file);
            } else if (name.equals("Home")) {
                ide.updateDebugView();
            } else if (name.equals("Watch")) {
                ((WatchContents) ide.getWindowManager().showContents("Watch")).addWatchExpression(popupWord);
            } else if (name.equals("ToCursor")) {
                ide.runToCursor();
            } else if (name.equals("SetNext")) {
                ide.setExecutionPoint();
            }
        }
    }

    void showPopupAt(Point point) throws IDEError {
        JPopupMenu popup = createPopupMenu(point);
        if (popup != null) {
            popup.show(javaEditor, point.x, point.y);
        }
    }

    /**
     * Popup accelerators first (auto-complete, bookmark, F12, ...); Enter after a macro key expands the
     * macro (and "/**" a javadoc block).
     */
    void onKeyPressed(KeyEvent e) {
        // Only Ctrl, Alt and Shift are kept, so the stroke matches accelerators whatever other
        // modifiers are down. Plain non-action keys skip the lookup so typing reaches the text.
        // F12 alone is still looked up because it is an action key.
        int modifiers = e.getModifiers() & (InputEvent.CTRL_MASK | InputEvent.ALT_MASK | InputEvent.SHIFT_MASK);
        KeyStroke stroke = KeyStroke.getKeyStroke(e.getKeyCode(), modifiers);
        if ((modifiers != 0 || e.isActionKey()) && handleAccelerator(stroke, true)) {
            e.consume();
            return;
        }
        // Enter expands a macro only with no modifiers, an editable text and no selection. When
        // nothing expands, the key is left unconsumed and inserts a newline.
        if (e.getKeyCode() == KeyEvent.VK_ENTER && modifiers == 0 && javaEditor.isEditable()
            && javaEditor.getSelectedText() == null) {
            if (expandMacroAtCaret()) {
                e.consume();
            }
        }
    }

    /**
     * bol is the caret line's text up to the caret, and the found key is the text just before the
     * caret. If "sop" is typed with the caret at 50, then 47..50 is replaced. A caret marker at
     * index 19 of the expansion is cut out, and the caret goes to 47 + 19 = 66. Without a marker,
     * the caret goes to the end of the inserted text.
     */
    private boolean expandMacroAtCaret() {
        int line = getCaretLine();
        String bol = getDirectionLabel(-1);
        String key = ide.findMacroKey(bol);
        if (key == null) {
            return false;
        }
        String rest = getDirectionLabel(1);
        // The expansion is told whether only whitespace follows the caret on this line.
        boolean atEOL = rest.trim().length() == 0;
        String text = ide.expandMacro(key, source, line, atEOL);
        if (text == null) {
            return false;
        }
        int caret = javaEditor.getCaretPosition();
        int start = caret - key.length();
        int marker = text.indexOf(EditorMacroDialog.caretMarker);
        if (marker != -1) {
            text = text.substring(0, marker) + text.substring(marker + EditorMacroDialog.caretMarker.length());
        }
        javaEditor.select(start, caret);
        javaEditor.replaceSelection(text);
        javaEditor.setCaretPosition(start + (marker == -1 ? text.length() : marker));
        ide.selectJavadocPlaceholder();
        return true;
    }

    //------------------------------------------------
    // Auto-complete
    //------------------------------------------------

    /**
     * Offers the members of the expression before the caret ("a.b.") or, without one, the words
     * that fit the identifier being typed, in a list under the caret.
     */
    void showAutoComplete() throws IDEError {
        // For "foo.bar.ge" before the caret, wordSoFar is "ge" and expression is [foo, bar], so
        // the members of that expression are offered. With no dotted qualifier, matching words are
        // offered. Choices are kept when they start with the prefix regardless of case, and each
        // appears once.
        if (source == null) {
            return;
        }
        String bol = getDirectionLabel(-1);
        int wordStart = identifierStart(bol, bol.length());
        String wordSoFar = bol.substring(wordStart);
        Vector expression = expressionBefore(bol, wordStart);
        int line = getCaretLine();
        JavaBrowser browser = ide.getJavaBrowser();
        Vector choices = expression.size() == 0 ? browser.getAutoCompleteWords(wordSoFar, source, line)
                                                : browser.getAutoCompleteFields(expression, source, line);
        Vector items = new Vector();
        if (choices != null) {
            String lower = wordSoFar.toLowerCase();
            // Elements 0 and 1 are the class's short and qualified names.
            for (int i = 2; i < choices.size(); i++) {
                Object o = choices.elementAt(i);
                if (o.toString().toLowerCase().startsWith(lower) && !items.contains(o)) {
                    items.addElement(o);
                }
            }
        }
        // When nothing matches, the editor beeps and no list is shown.
        if (items.size() == 0) {
            Util.beep();
            return;
        }
        completionStart = javaEditor.getCaretPosition() - wordSoFar.length();
        showCompletionList(items);
    }

    /** Where the identifier that ends at column end of text starts. */
    private static int identifierStart(String text, int end) {
        // Moves left over Java identifier characters. In "x = myVar" with end 9, the result is 4.
        // When no identifier ends at end, end is returned unchanged.
        while (end > 0 && Character.isJavaIdentifierPart(text.charAt(end - 1))) {
            end--;
        }
        return end;
    }

    /** The names of the dotted expression before column p of text: "a.b." before p gives a, b. */
    private static Vector expressionBefore(String text, int p) {
        // Walks left over "name." pairs and stops at a dot with no identifier before it. For
        // "(a).b." before column 6, the result is [b], because ")" stops the walk at the second
        // dot.
        Vector expression = new Vector();
        while (p > 0 && text.charAt(p - 1) == '.') {
            int q = identifierStart(text, p - 1);
            if (q == p - 1) {
                break;
            }
            expression.insertElementAt(text.substring(q, p - 1), 0);
            p = q;
        }
        return expression;
    }

    private void showCompletionList(Vector items) {
        // Any list already shown is closed first, so only one completion window exists.
        hideCompletionList();
        completionList = new JList(items);
        completionList.setCellRenderer(new SourceContents$2(this));
        completionList.setSelectedIndex(0);
        // At most 10 rows are visible. Longer lists scroll.
        completionList.setVisibleRowCount(Math.min(10, items.size()));
        completionList.addMouseListener(new SourceContents$1(this));
        completionList.addKeyListener(new CompletionKeys());
        focusComponent = completionList;
        Window owner = SwingUtilities.getWindowAncestor(javaEditor);
        completionWindow = new JWindow(owner);
        completionWindow.getContentPane().add(new JScrollPane(completionList));
        completionWindow.addWindowFocusListener(new SourceContents$3(this));
        completionWindow.pack();
        try {
            // Places the window just below the caret's line in screen coordinates. If anything
            // fails, the window system's placement is kept.
            Rectangle r = javaEditor.modelToView(javaEditor.getCaretPosition());
            Point at = new Point(r.x, r.y + r.height);
            SwingUtilities.convertPointToScreen(at, javaEditor);
            completionWindow.setLocation(at);
        } catch (Throwable t) {
            // shown where the window system puts it
        }
        completionWindow.setVisible(true);
        // The list takes the focus, so arrows, Enter and Escape act on it through CompletionKeys.
        completionList.requestFocus();
    }

    class CompletionKeys extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            // Enter inserts the chosen name, and Escape only closes the list. In both cases the
            // focus returns to the editor.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                activateSelection();
                refreshSelection();
                e.consume();
            } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                hideCompletionList();
                refreshSelection();
                e.consume();
            }
        }
    }

    private void hideCompletionList() {
        if (completionWindow != null) {
            completionWindow.setVisible(false);
            completionWindow.dispose();
            completionWindow = null;
        }
    }

    JList getCompletionList() {
        return completionList;
    }

    /**
     * Puts the chosen name in place of the identifier typed so far.
     */
    void activateSelection() {
        // The selected value is read before the window is hidden. For a BrowseItem its short name
        // is inserted. With completionStart 120 and the caret at 123 after "get", offsets 120..123
        // become the chosen name. Math.min keeps the range in order if the caret has moved before
        // completionStart.
        if (completionList == null) {
            return;
        }
        Object o = completionList.getSelectedValue();
        hideCompletionList();
        if (o == null) {
            return;
        }
        String name = o instanceof BrowseItem ? ((BrowseItem) o).getShortName() : o.toString();
        int caret = javaEditor.getCaretPosition();
        javaEditor.select(Math.min(completionStart, caret), caret);
        javaEditor.replaceSelection(name);
    }

    /**
     * Returns the focus and a visible caret to the text after the list closes.
     */
    void refreshSelection() {
        javaEditor.requestFocus();
        showCaret();
        javaEditor.repaint();
    }
}
