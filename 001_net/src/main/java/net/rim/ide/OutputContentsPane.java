package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

/** Shared component of build, debug, find_in_files window.
  * It reuses the code of EditorContents.
*/

class OutputContentsPane extends EditorContents {


    /** How many OutputContentsPanes exist.
      */
    private static ObjectCounter instanceCounter = new ObjectCounter("OutputContentsPane");
    public void finalize () throws Throwable
    {
        // Paired with add(1) in the constructor, so the counter tracks panes not yet finalized.
        instanceCounter.add(-1);
        super.finalize();
    }

    /** Number of message lines already shown in the editor.
      */
    private int printedCount = 0;
    private OutputMessages messages;
    private OutputContents owner;
    public OutputContentsPane(OutputContents contents, OutputMessages messages_, Container top, IDE ide)
    {
        super(new JTextArea(), top, ide);
        instanceCounter.add(1);
        owner = contents;
        messages = messages_;

        // Embed our editor in a scroll panel and pack into
        // owner's panel.

        scrollPane = new JScrollPane(editor);
        scrollPane.setVisible(true);
        panel.setLayout(new CardLayout());
        panel.add(scrollPane, "Centre");

        editor.setText("");
        editor.setEditable(false);

        showCaret();
    }

    /** Mouse events are enabled only while the output window is active.
     */
    boolean isMouseEnabled() {
        return ide.getWindowManager().getActiveContents() == owner;
    }

    /** Selecting a line does nothing here.
    */
    void onLineSelected() {
    }

    /** Builds the popup menu, which offers clearing the output.
    */
    JPopupMenu createPopupMenu() throws IDEError
    {
        Hashtable popupMap = new Hashtable();

        popupMap.put("PopupOutputClear",  new WindowContents.PopupAction() {
            void execute() throws IDEError { messages.resetOutput(); }
        });
        return ide.getMenu().createPopup("Output", popupMap);
    }

    /** Selects the message at the caret line.
    */
    void onPopupSelect() throws IDEError {
        revealRow(getCaretLine());
    }
    /** Selects the message at the given row.
    */
    void revealRow(int row) throws IDEError
    {
        messages.selectErrorAt(row);
    }
    /** Returns the popup menu; the point is not used.
    */
    JPopupMenu createPopupMenu(Point where) throws IDEError
    {
        return createPopupMenu();
    }
    /** Shows the popup menu at the given point of the editor.
      */
    void showPopupAt(Point where) throws IDEError
    {
        JPopupMenu popupMenu = createPopupMenu();
        ide.getWindowManager().showPopup(popupMenu, this, editor, where.x, where.y);
    }

    /** Refreshes from the messages, bypassing the inherited refresh.
    * We are populated solely with text in the messages.
    */
    void refresh() {
        updateMessages();
    }

    boolean updateMessages() {
        // Returns false without touching the editor when the messages are not dirty, and true
        // after a refresh.
        if (!messages.isDirty()) {
            return false;
        }
        refresh6();
        return true;
    }

    void refresh6() {
        /*
         * Lines made of blanks and a trailing ^ hint are realigned so that
         * the ^ appears under the column of the previous line it points to.
         */
        final String CHAR = "^";
        FontMetrics metrics = null;

        try {
            super.refresh();
        } catch (IDEError ex) {}

        Vector vector = messages.getLines();

        int count = vector.size();
        // Fewer lines than already printed, or a clear, means the editor text no longer matches,
        // so it is emptied and every line is appended again.
        if ((count < printedCount) || messages.wasCleared()) {
            printedCount = 0;
            editor.setText("");
        }
        if (count > printedCount) {
            // Only lines not yet printed are appended, so a refresh costs the new lines rather
            // than the whole output.
            for (int i = printedCount; i < count; i++) {
                String str = vector.elementAt(i).toString();

                // len is the number of blanks before the ^. The i > 0 test guarantees a previous
                // line to align with.
                int len = str.length() - 1;

                if (str.endsWith(CHAR) && (str.startsWith(Util.spaces(len))) &&
                    (i > 0)) {
                    // Font metrics are fetched at most once per refresh, and only when a ^ line
                    // occurs.
                    if (metrics == null) {
                        metrics = editor.getFontMetrics(editor.getFont());
                    }
                    String prevString = vector.elementAt(i - 1).toString();
                    // Capped so substring cannot run past the end of a shorter previous line.
                    if (len > prevString.length()) {
                        len = prevString.length();
                    }
                    int needed = SwingUtilities.computeStringWidth(metrics,
                        prevString.substring(0, len));
                    int c = 0;

                    // Adds blanks until their width reaches the width of the previous line's
                    // prefix; in a fixed-width font a 3-character prefix gives c = 3.
                    while (SwingUtilities.computeStringWidth(metrics,Util.spaces(c)) < needed) {
                        c++;
                    }
                    str = Util.spaces(c) + CHAR;
                }
                editor.append(str + "\n");
            }
        }

        // Lets see if we should scroll this down.  Only
        // if at previous bottom line.  If the user scrolled up
        // via mouse or keyboard, we leave him alone.
        if( getCaretLine() >= (printedCount-1) ) {
            try {
                int pos = editor.getLineStartOffset(editor.getLineCount() - 1);
                editor.setCaretPosition(pos);

                Rectangle visibleRect = editor.modelToView(pos);
                editor.scrollRectToVisible( visibleRect );

                gotoLine(count-1);

            } catch( Throwable thrown ) {
                // do nothing
            }
        }

        // Updated only after the scroll check, which compares the caret against the previous
        // count.
        printedCount = count;
        try {
            repaintPanel();
        } catch (IDEError ex1) {
            ide.showIdeError(ex1);
        }
        showCaret();
    }

    /** Move to and select a line.
      */
    boolean selectLine(int lineNo)
    {
        try {
            gotoLine(lineNo);
            // Selects from the start to the end of the line. A line number out of range makes this
            // return false.
            editor.setCaretPosition(editor.getLineStartOffset(lineNo));
            editor.moveCaretPosition(editor.getLineEndOffset(lineNo));

            // Show the caret once the line has been scrolled to.
            SwingUtilities.invokeLater ( new Runnable () {
                public void run()
                {
                    showCaret();
                }
            });

            return true;
        } catch (IDEError idee){
            return false;
        } catch(BadLocationException x) {
            return false;
        }

    }
    private JScrollPane scrollPane;


}
