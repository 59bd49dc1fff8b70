package net.rim.ide;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/** The output window, holding the build, debug and
  * find-in-files output panes.
*/

class OutputContents extends TabbedContents {
    /** Indexes into panes array.
    */
    public final static int PANE_BUILD = 0;
    public final static int PANE_DEBUG = 1;
    private final static int PANE_FIND_IN_FILES_1 = 2;
    private final static int PANE_FIND_IN_FILES_2 = 3;
    private final static int PANE_FIND_IN_FILES_3 = 4;
    // The number of output panes.
    public final static int NUM_PANES = 5;

    public final static int PANE_FIND_IN_FILES_FIRST = PANE_FIND_IN_FILES_1;
    public final static int PANE_FIND_IN_FILES_LAST = PANE_FIND_IN_FILES_3;
    /**
     * 4 - 2 + 1 = 3 find-in-files panes.
     */
    public final static int NUM_FIND_IN_FILES_PANES = PANE_FIND_IN_FILES_LAST - PANE_FIND_IN_FILES_FIRST + 1;

    private OutputContentsPane panes[] = new OutputContentsPane[NUM_PANES];

    // Timer that periodically refreshes the output panes
    private Timer refreshTimer;
    private ActionListener refreshListener;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /** Create and populate a new output window. Note that there is no title.
    **/
    public OutputContents(Container frame, IDE ide)
    {
        super(frame, ide);
        addTab("OutputBuild", panes[0] = new OutputContentsPane(this, ide.getInfoOutput(), frame, ide));
        addTab("OutputDebug", panes[1] = new OutputContentsPane(this, ide.getErrorOutput(), frame, ide));
        // Indexes 2 to 4 match the PANE_FIND_IN_FILES constants, so getOutput(i) and the IDE's
        // outputs share the same numbering.
        addTab("OutputFindInFiles1", panes[2] = new OutputContentsPane(this, ide.getOutput(2), frame, ide));
        addTab("OutputFindInFiles2", panes[3] = new OutputContentsPane(this, ide.getOutput(3), frame, ide));
        addTab("OutputFindInFiles3", panes[4] = new OutputContentsPane(this, ide.getOutput(4), frame, ide));

        for (int i = 0; i < panes.length; ++i)
        {
            // Each pane shows the text already in its messages before the timer starts.
            panes[i].refresh6();
        }

        // Instead of notifying the source of our desire to update,
        // instantiate a timer on our behalf.

        refreshListener = new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                SwingUtilities.invokeLater ( new Runnable () {
                    public void run()
                    {
                        refreshPanes();
                    }
                });
            }
        };

        // The panes are checked every 200 ms. Coalescing merges ticks that pile up while the event
        // thread is busy, and updateMessages does nothing when the messages are not dirty.
        refreshTimer = new Timer(200, refreshListener);
        refreshTimer.setRepeats(true);
        refreshTimer.setCoalesce(true);
        refreshTimer.start();
    }

    void refreshPanes()
    {
        for (int i = 0; i < panes.length; ++i)
        {
            panes[i].updateMessages();
        }
    }

    void dispose()
    {
        // The timer is stopped before the panes are disposed, so no refresh runs on a disposed
        // window.
        refreshTimer.removeActionListener(refreshListener);
        refreshTimer.stop();

        super.dispose();
    }

    /** Return the build output pane.
    */
    public OutputContentsPane getBuild()
    {
        return panes[PANE_BUILD];
    }

    /** Return the debug output pane.
    */
    public OutputContentsPane getDebug()
    {
        return panes[PANE_DEBUG];
    }

    /** Return the output pane at the given index.
    */
    public OutputContentsPane getOutput(int path)
    {
        return panes[path];
    }

    public int getOutputIndex()
    {
        int results = getSelectedIndex();

        // If nothing is currently selected, return the First output pane.
        // Otherwise select the currently selected pane.
        if (results < 0)
        {
            // With no pane selected, the build pane (index 0) is returned.
            results = 0;
        }
        return results;
    }

    public void setOutputIndex(int outputIndex)
    {
        // Ensure that the output index is valid.
        if (outputIndex >= NUM_PANES)
        {
            return;
        }

        // Set the currently selected pane.
        setSelectedContents(panes[outputIndex]);
    }

    void selectOutput(int path)
    {
        setOutputIndex(path);
    }
}
