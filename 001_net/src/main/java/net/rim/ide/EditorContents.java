/*
 * Wraps a Swing JTextArea as the content of an IDE window and converts between screen points,
 * document offsets, line numbers and words. Subclasses supply the popup menu, the reaction to a
 * selected line and a switch for mouse handling. The listener installed by setEditor moves the
 * caret on a press, and on release it either shows the popup or calls onPopupSelect. Word lookups
 * take a line's text without its trailing newline and turn absolute offsets into line columns
 * before calling Util. Scrolling and caret visibility changes are posted with invokeLater, and
 * most methods turn BadLocationException into a sentinel such as -1, 0, null or an empty string.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

abstract class EditorContents extends WindowContents {
    /**
     * Stays null until setEditor gets a non-null area; setFont is the only method here that checks
     * it, so the other helpers need an editor installed first.
     */
    protected JTextArea editor;

    /**
     * getPopupMenu calls this with the left edge of the caret's line box, at half its height.
     */
    abstract JPopupMenu createPopupMenu(Point point) throws IDEError;

    /**
     * Called with the click point when the right button is released, and with the point below the
     * caret from onFocusLost.
     */
    abstract void showPopupAt(Point point) throws IDEError;

    // Do something when a line is selected.
    abstract void onLineSelected();

    // Is the mouse enabled or not?
    abstract boolean isMouseEnabled();

    /**
     * Goes through setEditor, so a null area leaves the field unset and attaches no listener.
     */
    EditorContents(JTextArea editor, Container frame, IDE ide) {
        super(frame, ide);
        setEditor(editor);
    }

    /**
     * A null argument is ignored and keeps the previous editor; each non-null call attaches a new
     * mouse listener and drag-and-drop to the given area.
     */
    void setEditor(JTextArea editor) {
        if (editor == null) {
            return;
        }
        this.editor = editor;
        this.editor.addMouseListener(new EditorMouseListener(this));
        enableDragAndDrop((Component)this.editor);
    }

    /**
     * A null font is ignored; otherwise the window gets it through super, and the editor gets it
     * too once one is set.
     */
    void setFont(Font f) {
        if (f == null) {
            return;
        }
        super.setFont(f);
        if (editor != null) {
            editor.setFont(f);
        }
    }

    String getLineText(int line) {
        try {
            int startPos = editor.getLineStartOffset(line);
            int endPos = editor.getLineEndOffset(line);
            int len = endPos - startPos;

            String text = editor.getText(startPos, len);

            // The len > 0 test keeps charAt from being called on an empty last line.
            if (len > 0 && text.length() >= len && text.charAt(len - 1) == '\n') {
                text = text.substring(0, len - 1);
            }
            return text;
        } catch (BadLocationException x) {
            return "";
        }
    }

    void beforeGoto() {
    }

    /**
     * Returns the selection only when the point maps into the closed range from selection start to
     * selection end, so a point just after the last selected character still counts; with no
     * selection it returns null.
     */
    String getSelectedTextAt(Point point) {
        String selection = editor.getSelectedText();
        if (selection == null) {
            return null;
        }
        int where = editor.viewToModel(point);
        if (where < editor.getSelectionStart()) {
            return null;
        }
        if (where > editor.getSelectionEnd()) {
            return null;
        }
        return selection;
    }

    // This function returns the String at the specific line and offset
    String getWordAt(int line, int offset) {
        try {
            String str = getLineText(line);
            return Util.wordAt(str, offset - editor.getLineStartOffset(line));
        } catch (BadLocationException x) {
            return null;
        }
    }

    // This function returns the String at offset
    String getWordAtOffset(int offset) {
        try {
            int line = editor.getLineOfOffset(offset);
            return getWordAt(line, offset);
        } catch (BadLocationException x) {
            return null;
        }
    }

    // This function returns the offset for the word end
    int findWordEnd(int line, int offset) {
        try {
            String str = getLineText(line);
            int lineStart = editor.getLineStartOffset(line);
            int endWord = Util.wordEnd(str, offset - lineStart);
            if (endWord == -1) {
                return -1;
            }
            return lineStart + endWord;
        } catch (BadLocationException x) {
            return -1;
        }
    }

    int findWordEndAt(int offset) {
        try {
            int line = editor.getLineOfOffset(offset);
            return findWordEnd(line, offset);
        } catch (BadLocationException x) {
            return -1;
        }
    }

    /**
     * Mirrors findWordEnd: a column from Util.wordStart becomes a document offset, and a missing
     * word gives -1.
     */
    int findWordStart(int line, int offset) {
        try {
            String str = getLineText(line);
            int lineStart = editor.getLineStartOffset(line);
            int startWord = Util.wordStart(str, offset - lineStart);
            if (startWord == -1) {
                return -1;
            }
            return lineStart + startWord;
        } catch (BadLocationException x) {
            return -1;
        }
    }

    int findWordStartAt(int offset) {
        try {
            int line = editor.getLineOfOffset(offset);
            return findWordStart(line, offset);
        } catch (BadLocationException x) {
            return -1;
        }
    }

    // Return the offset under the specified point if the point is inside
    // the rectangle returned by modelToView(). Return -1 otherwise.
    int viewToOffset(Point p) {
        try {
            int offset = editor.viewToModel(p);
            if (offset == -1) {
                return -1;
            }
            Rectangle r1 = editor.modelToView(Math.max(offset - 1, 0));
            Rectangle r2 = editor.modelToView(Math.min(offset + 1, editor.getDocument().getLength()));
            Rectangle r = r1.union(r2);
            if (!r.contains(p)) {
                return -1;
            }
            return offset;
        } catch (BadLocationException ble) {
            return -1;
        }
    }

    //Return the line number under the specified point.
    int viewToLine(Point p) {
        try {
            int offset = viewToOffset(p);
            if (offset == -1) {
                return 0;
            }
            return editor.getLineOfOffset(offset);
        } catch (BadLocationException ble) {
            return -1;
        }
    }

    // Return a String under the specified location.
    String getWordAtPoint(Point p) {
        int offset = viewToOffset(p);
        if (offset == -1) {
            return "";
        }
        return getWordAtOffset(offset);
    }

    /**
     * A selection under the point takes precedence over the single word at that point.
     */
    String getTextAtPoint(Point p) {
        String selection = getSelectedTextAt(p);
        if (selection != null) {
            return selection;
        }
        return getWordAtPoint(p);
    }

    // Select a word at the given point in the line.
    void selectWordAt(Point point) {
        try {
            int offset = viewToOffset(point);
            if (offset == -1) {
                return;
            }
            int line = editor.getLineOfOffset(offset);
            String str = getLineText(line);
            int lineStart = editor.getLineStartOffset(line);
            Util.Range range = Util.findWordBounds(str, offset - lineStart);
            if (range == null) {
                return;
            }
            editor.setCaretPosition(lineStart + range.start);
            editor.moveCaretPosition(lineStart + range.end);
        } catch (BadLocationException ble) {
        }

    }

    /**
     * If the caret cannot be mapped, through either a null box or an exception, the empty
     * rectangle puts the menu at the origin 0,0.
     */
    JPopupMenu getPopupMenu() throws IDEError {
        Rectangle r = null;

        try {
            r = editor.modelToView(editor.getCaretPosition());
        } catch (BadLocationException ble) {
        }
        if (r == null) {
            r = new Rectangle();
        }
        return createPopupMenu(new Point(r.x, r.y + r.height / 2));
    }

    /**
     * Same caret mapping as getPopupMenu, but the point is the bottom of the caret's line box
     * instead of its middle.
     */
    void onFocusLost() throws IDEError {
        Rectangle r = null;

        try {
            r = editor.modelToView(editor.getCaretPosition());
        } catch (BadLocationException ble) {
        }
        if (r == null) {
            r = new Rectangle();
        }
        showPopupAt(new Point(r.x, r.y + r.height));
    }

    /**
     * Both handlers do nothing while owner.isMouseEnabled() is false.
     */
    static class EditorMouseListener extends MouseAdapter {
        private final EditorContents owner;

        EditorMouseListener(EditorContents owner) {
            this.owner = owner;
        }

        public void mousePressed(MouseEvent e) {

            if (!owner.isMouseEnabled()) {
                return;
            }
            // Move caret to mouse click location unless user already selected text.
            Point p = e.getPoint();
            int offset = owner.editor.viewToModel(p);
            // viewToModel gives -1 when the point cannot be mapped, for example before the text is
            // laid out.
            if (offset == -1) { // not in the view.
                return;
            }

            // A press inside the current selection leaves it intact; a press anywhere else moves
            // the caret and clears it.
            if (owner.getSelectedTextAt(e.getPoint()) == null) {
                owner.editor.setCaretPosition(offset);
            }
        }

        public void mouseReleased(MouseEvent e) {

            if (!owner.isMouseEnabled()) {
                return;
            }
            try {
                e.getPoint();
                int modifiers = e.getModifiers();

                // The right button is tested first, so a release that carries both masks shows the
                // popup. A left release calls onPopupSelect only on the second or a later click.
                if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
                    owner.showPopupAt(e.getPoint());
                } else if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
                    if (e.getClickCount() >= 2) {
                        owner.onPopupSelect();
                    }
                }
            } catch (IDEError idee) {
                // IDEError from either branch is logged through the IDE and does not leave the
                // Swing listener.
                owner.ide.logError(idee);
            }
        }
    }

    /**
     * Turns on the selection highlight as well as the caret itself.
     */
    void showCaret() {
        editor.getCaret().setVisible(true);
        editor.getCaret().setSelectionVisible(true);
    }

    // Put the keyboard focus on the editor.
    void onActivate() {
        // As the other windows do: no request while the focus is in this window already (an
        // activation of the window in front while this one is refreshed must keep the focus).
        ide.getWindowManager().focusLater(this, editor);
        // Deferred to the event queue, so caret visibility is applied after the events already
        // pending.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                showCaret();
            }
        });
    }

    /**
     * On failure this returns the line count, which is one past the last valid line index.
     */
    int getCaretLine() {
        try {
            return editor.getLineOfOffset(editor.getCaretPosition());
        } catch (BadLocationException ble) {
            return editor.getLineCount();
        }
    }

    /**
     * The column is the caret offset minus its line start, so caret 15 on a line that starts at 10
     * gives 5.
     */
    int getCaretColumn() {
        try {
            int pos = editor.getCaretPosition();
            int line = editor.getLineOfOffset(pos);
            return pos - editor.getLineStartOffset(line);
        } catch (BadLocationException x) {
            return 0;
        }
    }

    /**
     * A line index outside the document returns false and leaves the caret where it was.
     */
    boolean setCaretLine(int index) {
        try {
            editor.setCaretPosition(editor.getLineStartOffset(index));
            return true;
        } catch (BadLocationException x) {
            return false;
        }
    }

    /**
     * Run through invokeLater, so the scroll happens on the event thread after the events already
     * queued.
     */
    class RectangleScroller implements Runnable {
        private Rectangle rectangle;

        RectangleScroller(Rectangle r) {
            rectangle = r;
        }
        public void run() {
            editor.scrollRectToVisible(rectangle);
        }
    }

    /**
     * An invalid line is ignored; an empty range at the line start is scrolled into view with its
     * context lines.
     */
    void scrollToLine(int line) {
        try {
            int lineStartOffset = editor.getLineStartOffset(line);
            scrollToRange(line, lineStartOffset, lineStartOffset);
        } catch (BadLocationException e) {
        }
    }

    void scrollToRange(int line, int startOffset, int endOffset) {
        try {
            Rectangle r;

            r = editor.modelToView(startOffset);
            if (r == null) {
                return;
            }
            // The union with the box at endOffset makes both ends of the range part of the target.
            r = r.union(editor.modelToView(endOffset));

            int topMargin = line - 4;
            if (topMargin < 0) {
                topMargin = 0;
            }
            int bottomMargin = line + 4;
            if ( bottomMargin >= editor.getLineCount()) {
                bottomMargin = editor.getLineCount() - 1;
            }
            Rectangle topRect    = editor.modelToView(editor.getLineStartOffset(topMargin));
            Rectangle bottomRect = editor.modelToView(editor.getLineStartOffset(bottomMargin));

            // The span from the top of the first context line to the bottom of the last one
            // replaces the range's own vertical extent.
            r.height = bottomRect.y + bottomRect.height - topRect.y;
            r.y = topRect.y;

            // Widen the rectangle to at least the visible width.
            int widthDiff = editor.getVisibleRect().width - r.width;
            if (widthDiff > 0 ) {
                r.x -= widthDiff;
                r.width += widthDiff;
            }
            SwingUtilities.invokeLater(new RectangleScroller(r));
        } catch (BadLocationException e) {
        }
    }

    /**
     * Shifts the visible rectangle by amount pixels, so a positive value scrolls down; the scroll
     * is deferred like the others.
     */
    void scrollBy(int amount) {
        Rectangle r = editor.getVisibleRect();

        r.y += amount;
        SwingUtilities.invokeLater(new RectangleScroller(r));
    }

    /**
     * The beforeGoto hook and refresh run before the caret is placed, so the line index is applied
     * to the text as it stands afterwards. onLineSelected then lets subclasses react before the
     * scroll is queued.
     */
    void gotoLine(int line) throws IDEError {
        beforeGoto();
        super.refresh();
        setCaretLine(line);
        onLineSelected();
        scrollToLine(line);
    }

    /**
     * column is a relative shift in characters, and a negative value moves left. A target outside
     * the document makes setCaretPosition throw IllegalArgumentException, which is caught and
     * leaves the caret unchanged.
     */
    void moveCaret(int column) throws IDEError {
        try {
            editor.setCaretPosition(editor.getCaretPosition() + column);
        } catch (IllegalArgumentException x) {
        }
    }

    boolean canRename() {
        return editor.getSelectedText() != null;
    }

    void onFocusGained() {
        editor.copy();
    }

    void onOpen() {
        editor.cut();
    }

    boolean isDirty() {
        return editor.isEditable() && editor.getSelectedText() != null;
    }

    /**
     * Clipboard text has its tabs expanded to the IDE's tab size before it is pasted; a read-only
     * editor ignores this.
     */
    void onEdit() {
        if (!editor.isEditable()) {
            return;
        }

        String detabbedText = Util.expandTabs(ide.getClipboardText(), ide.getTabSize());

        paste(detabbedText);
    }

    /**
     * Replaces the selection when there is one and otherwise inserts at the caret; null text or a
     * read-only editor does nothing.
     */
    void paste(String text) {
        String selected;
        int pos;
        if (!editor.isEditable() || text == null) {
            return;
        }
        selected = editor.getSelectedText();
        if (selected != null) {
            editor.replaceSelection(text);
        } else {
            pos = editor.getCaretPosition();
            editor.insert(text, pos);
        }
    }

    boolean canClose() {
        return editor.isEditable();
    }

    /**
     * Direction 1 gives the text from the caret to the line's end offset. Any other value gives
     * the text from the line start up to the caret.
     */
    String getDirectionLabel(int direction) {
        try {
            int line = getCaretLine();
            int pos = editor.getCaretPosition();
            Document d = editor.getDocument();
            if (direction == 1) {
                return d.getText(pos, editor.getLineEndOffset(line) - pos);
            } else {
                return d.getText(editor.getLineStartOffset(line),
                                 pos - editor.getLineStartOffset(line));
            }
        } catch (BadLocationException x) {
            return "";
        }
    }

    /**
     * Returns the end offset of the last line, or 0 if that lookup fails.
     */
    int getEndOffset() {
        try {
            return editor.getLineEndOffset(editor.getLineCount() - 1);
        } catch (BadLocationException x) {
            return 0;
        }
    }

    boolean canMove(int direction) {
        return true;
    }

    /**
     * Besides returning true, this moves the caret. A positive direction puts it at offset 0.
     * Otherwise it goes one before the last line's end offset, clamped to 0 for an empty document.
     */
    boolean canSearch(int direction) {
        try {
            if (direction > 0) {
                editor.setCaretPosition(0);
            } else {
                int lastLine = editor.getLineCount() - 1;
                if (lastLine < 0) {
                    lastLine = 0;
                }
                int lineEnd = editor.getLineEndOffset(lastLine) - 1;
                if (lineEnd < 0) {
                    lineEnd = 0;
                }
                editor.setCaretPosition(lineEnd);
            }
            return true;
        } catch (BadLocationException e) {
            return false;
        }
    }

    boolean canAdvance(int direction) {
        try {
            int start = editor.getSelectionStart();
            int end = editor.getSelectionEnd();
            if (start != end) {  // not at the same place?
                if (direction > 0) {
                    editor.setCaretPosition(end);
                }
                else {
                    editor.setCaretPosition(start);
                }
            } else {    // At the same place - move to the next position
                int line = getCaretLine();
                int pos;
                if (direction == 1) {  // moving right ?
                    pos = editor.getLineStartOffset(line + 1);
                } else {    // moving left ?
                    pos = editor.getLineStartOffset(line) - 1;
                }
                if (pos >= getEndOffset() || pos < 0 ) {
                    return false;
                }
                editor.setCaretPosition(pos);
            }
            return true;
        } catch (BadLocationException x) {
            return false;
        }
    }

    // The caret should already be on the matched string.
    void onSelectRange(int direction, int index, int length) {
        try {
            int pos;
            if (direction == 1) {
                pos = editor.getCaretPosition() + index;
            } else {
                pos = editor.getLineStartOffset(getCaretLine()) + index + length;
            }
            int line = getCaretLine();
            // pos is computed before this moves the caret to the line start, so the move does not
            // change the offsets used below.
            setCaretLine(line);
            if (direction == 1) {
                scrollToRange(line, pos, pos + length);
                editor.setCaretPosition(pos);
                editor.moveCaretPosition(pos + length);
            } else {
                editor.setCaretPosition(pos);
                editor.moveCaretPosition(pos - length);
                scrollToRange(line, pos - length, pos);
            }
        } catch (BadLocationException x) {
        }
    }

    /**
     * An empty word is reported as null, so callers have a single value meaning no word at the
     * caret.
     */
    String getHighlightedWord() {
        String hilite = getWordAtOffset(editor.getCaretPosition());
        if (hilite != null && hilite.length() != 0) {
            return hilite;
        }
        return null;
    }

    String getSelectedText() {
        return editor.getSelectedText();
    }

    /**
     * Collapses any selection by moving the caret to its end for a positive direction or to its
     * start otherwise, then returns true.
     */
    boolean canScroll(int direction) {
        int selStart = editor.getSelectionStart();
        int selEnd = editor.getSelectionEnd();

        if (selStart == -1) {
            return true;
        }

        if (direction > 0) {
            editor.setCaretPosition(selEnd);
        } else {
            editor.setCaretPosition(selStart);
        }
        return true;
    }

    /**
     * A change is handled like an activation: focus is requested for the editor and the caret is
     * shown again.
     */
    void onChanged() {
        onActivate();
    }

    void activateWindow() {
        // A blink rate of 0 keeps the caret steadily drawn; it is set before the window's own
        // activation runs.
        editor.getCaret().setBlinkRate(0);
        super.activateWindow();
    }
}
