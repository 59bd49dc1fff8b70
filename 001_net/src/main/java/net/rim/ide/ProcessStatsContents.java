/*
 * Draws a stacked bar chart of each process's recent CPU share or heap size, with one sample taken
 * per debugger stop. updateContents runs when the target is paused under a new state counter. It
 * re-reads the process list, sorts it by pid, builds names and colors, then calls sampleHistory.
 * sampleHistory writes one slot of a fixed-length circular history per process, plus a totals
 * entry, and repaints. paintComponent stacks every process's value for each slot, marks the next
 * slot in red and draws scale lines. When the mouse rests over a bar, the one-shot timer sets
 * overlayIndex, and that slot's per-process values are listed in boxes.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.Timer;

import net.rim.ide.core.BaseDebugAPI;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

class ProcessStatsContents extends WindowContents
{
    JComboBox _stats;
    /**
     * Slot whose per-process values the overlay lists, or -1 for no overlay; only setOverlayBar
     * changes it.
     */
    private int overlayIndex = -1;
    /**
     * processIds, processColors, processKeys, processObjects and processNames are parallel arrays
     * in ascending pid order, all rebuilt together by updateContents, so one index means the same
     * process in each.
     */
    private int[] processIds;
    private Color[] processColors;
    private Integer[] processKeys;
    private int[] processObjects;
    private String[] processNames;
    BaseDebugAPI _debugAPI;
    Vector _processes;
    /**
     * One-shot timer whose action shows the overlay at _lastMousePoint, so the overlay appears
     * only after the mouse has rested for the timer's delay.
     */
    Timer _mouseTimer;
    /**
     * State counter seen at the last sample; updateContents samples again only when the live
     * counter differs from this.
     */
    private int lastGeneration;
    Point _lastMousePoint = new Point(0,0);

    /**
     * Percent formatting multiplies by 100, so painting divides the 0..100 CPU values by 100
     * first: a stored 37 becomes 0.37 and prints as "37%".
     */
    private static DecimalFormat PERCENT_FORMAT = new DecimalFormat( "####0%");
    private static DecimalFormat MB_FORMAT = new DecimalFormat( "####0.0MB");
    /**
     * The order must match CPU_STAT and HEAP_STAT, because the combo box's selected index is
     * compared with those constants.
     */
    private String[] statNames = {Resources.get( "VarRecentCPU"),Resources.get( "VarHeapSize")};
    private static final String ALL_PROCESSES_LABEL = Resources.get( "VarAllProcesses");
    private static final int CPU_STAT = 0;
    private static final int HEAP_STAT = 1;

    /**
     * Pixels reserved at the left for scale labels and overlay boxes; bar columns start at this x.
     */
    private static final int GRAPH_LEFT = 75;
    private static final int HISTORY_LENGTH = 50;
    /**
     * Key under which the totals across all processes are stored in both history tables.
     */
    Integer _allProcesses = new Integer(0);

    /**
     * Both tables map an Integer key to a long[HISTORY_LENGTH] ring; _historyIndex is the slot
     * written most recently. _maxHeap is kept at 1 or more because painting divides by it.
     */
    Hashtable _cpuByProcess;
    Hashtable _heapByProcess;
    int _historyIndex;
    long _maxHeap = 1;

    private GraphPanel graphPanel;

    /**
     * The index starts at the last slot, so the first sampleHistory increment wraps it to slot 0.
     */
    void resetHistory()
    {
        _cpuByProcess = new Hashtable();
        _heapByProcess = new Hashtable();
        _historyIndex = HISTORY_LENGTH -1;
    }

    /**
     * Creates a zero-filled history on first use, so a process first seen now reads as 0 in every
     * earlier slot.
     */
    long[] getHistory( Integer process, Hashtable hash)
    {
        long[] history = (long[]) hash.get( process);
        if (history == null)
        {
            history = new long[HISTORY_LENGTH];
            hash.put( process, history);
        }
        return history;
    }

    long[] getCPUHistory( Integer process)
    {
        return getHistory( process, _cpuByProcess);
    }

    long[] getHeapHistory( Integer process)
    {
        return getHistory( process, _heapByProcess);
    }

    /**
     * Pairs an index into the parallel process arrays with one sampled value, so the overlay can
     * sort values and still find each process's name and color.
     */
    class ProcessStat
    {
        long stat;
        int index;

        ProcessStat( int index, long stat)
        {
            this.stat = stat;
            this.index = index;
        }

        /**
         * Orders by descending value: this stat 5 against another stat 9 gives 1, so sorting
         * places the larger value first.
         */
        public int compareStat( Object other)
        {
            long otherStat = ((ProcessStat) other).stat;
            if (otherStat > stat)
            {
                return 1;
            }
            else if (otherStat < stat)
            {
                return -1;
            }
            else
            {
                return 0;
            }
        }

        public long getStat()
        {
            return stat;
        }

        public int getIndex()
        {
            return index;
        }

        public String toString()
        {
            // Reads processNames, so the index must be valid for the current parallel arrays.
            return processNames[index]+"="+Long.toString( stat);
        }
    }

    class ProcessStatComparator implements Comparator
    {
        public int compare( Object o1, Object o2)
        {
            return ((ProcessStat) o1).compareStat( (ProcessStat) o2);
        }
    }

    /**
     * Splits the width right of GRAPH_LEFT into one column per slot: a 575-pixel panel gives
     * (575-75)/50 = 10. The result never drops below 8, so on narrow panels the later columns run
     * past the right edge.
     */
    int getBarWidth()
    {
        Rectangle bounds = graphPanel.getBounds();
        int width = (bounds.width - GRAPH_LEFT) / HISTORY_LENGTH;
        if (width < 8) width = 8;
        return width;
    }

    /**
     * A null point clears the overlay. A point left of GRAPH_LEFT or past the last column returns
     * early, leaving overlayIndex as it was and skipping the repaint.
     */
    void setOverlayBar( Point p)
    {
        if (p == null)
        {
            overlayIndex = -1;
        }
        else
        {
            // figure out which bar is closest to the mouse
            int width = getBarWidth();
            
            // avoid the bars - way too easy to select one when we want to
            // point somewhere else on the graph
            if (p.x < GRAPH_LEFT) return;
            
            // figure out which index  is under the mouse
            int i = (p.x - GRAPH_LEFT) / width;
            
            if (i >= HISTORY_LENGTH) return;
            
            overlayIndex = i; 
        }
        
        graphPanel.repaint();
    }

    /**
     * A press shows the overlay at once; a release or exit hides it; entering records the point
     * and arms the timer.
     */
    class OverlayMouseListener extends MouseAdapter
    {
        public void mousePressed( MouseEvent e)
        {
            _mouseTimer.stop();
            setOverlayBar( e.getPoint());
        }
        public void mouseReleased( MouseEvent e)
        {
            _mouseTimer.stop();
            setOverlayBar( null);
        }
        public void mouseEntered( MouseEvent e)
        {
            _lastMousePoint = e.getPoint();
            _mouseTimer.restart();
            setOverlayBar( null);
        }
        public void mouseExited( MouseEvent e)
        {
            _mouseTimer.stop();
            setOverlayBar( null);
        }
    }

    /**
     * Each move hides the overlay and restarts the timer, so the overlay reappears only once the
     * mouse stops; dragging cancels the pending timer.
     */
    class OverlayMouseMotionListener extends MouseMotionAdapter
    {
        public void mouseDragged( MouseEvent e)
        {
            _mouseTimer.stop();
        }

        public void mouseMoved( MouseEvent e)
        {
            _lastMousePoint = e.getPoint();
            setOverlayBar( null);
            _mouseTimer.restart();
        }
    }

    class GraphPanel extends JPanel
    {
        public GraphPanel()
        {
            addMouseListener( new OverlayMouseListener());
            addMouseMotionListener( new OverlayMouseMotionListener());
        }
        public void paintComponent( Graphics g)
        {
            super.paintComponent( g);

            // Nothing is drawn until updateContents has built the process arrays.
            if (processKeys == null) return;

            g.setFont( g.getFont().deriveFont( Font.BOLD));
            FontMetrics fm = g.getFontMetrics();
            int textHeight = fm.getHeight();
            int halfTextHeight = textHeight / 2;
            
            int stat = _stats.getSelectedIndex();
            
            Hashtable historyHash;
            long[] allProcessHistory;
            long max;
            int divisor;
            DecimalFormat format;
            
            // Heap bars scale to the largest total heap in the history and are labelled in MB; CPU
            // bars scale to 100, since each CPU value is a percentage.
            switch (stat)
            {
                case HEAP_STAT:
                    historyHash = _heapByProcess;
                    allProcessHistory = getHeapHistory( _allProcesses);
                    max = _maxHeap;
                    divisor = 1024*1024;
                    format = MB_FORMAT;
                    break;
                default:
                    historyHash = _cpuByProcess;
                    allProcessHistory = getCPUHistory( _allProcesses);
                    max = 100;
                    divisor = 100;
                    format = PERCENT_FORMAT;
            }
            
            Rectangle bounds = graphPanel.getBounds();
            // One scale line per three text heights of panel height; fewer than two skips the
            // scale entirely.
            int numScaleLines = bounds.height / ( 3 * textHeight);
            
            int topReserved = textHeight;
           
            int width = getBarWidth();
            int x = GRAPH_LEFT;
            
            // Columns are drawn in slot order, not in time order; the red marker drawn afterwards
            // shows where the ring wraps.
            for (int i=0; i<HISTORY_LENGTH; i++)
            {
                // iterate over processes
                int y = bounds.height;
                
                for (int j=0; j<processIds.length; j++)
                {
                    g.setColor( processColors[j]);
                    // The multiplication comes before the division in long arithmetic: a value of
                    // 25 with a max of 100 and 200 drawable pixels gives 50 pixels. Subtracting
                    // each height from y stacks the processes upward from the bottom.
                    int height = (int) (
                        getHistory( processKeys[j], historyHash)[i]
                        * ( bounds.height - topReserved) / max);

                    y -= height;

                    // Segments of 1 pixel or less are not drawn. Bevel lines are added only when
                    // the segment is tall enough to hold them, and their light and dark colors
                    // swap in the overlay slot, so that column looks pressed.
                    if (height > 1)
                    {
                        g.fillRect( x+1, y, width - 2, height - 1);    
                        if (height > 2)
                        {
                            g.setColor( (i==overlayIndex) ? Color.white : Color.darkGray);
                            g.drawRect( x+1, y, width - 2, height - 1);    
                            g.setColor( (i==overlayIndex) ? Color.darkGray : Color.white);
                            g.drawLine( x+1, y, x + 1, y + height - 2);
                            g.drawLine( x+1, y, x + width - 2, y);
                            if (height > 4)
                            {
                                g.setColor( (i==overlayIndex) ? Color.white : Color.darkGray);
                                g.drawRect( x+2, y+1, width - 4, height - 3);    
                                g.setColor( (i==overlayIndex) ? Color.darkGray : Color.white);
                                g.drawLine( x+2, y+1, x + 2, y + height - 3);
                                g.drawLine( x+2, y+1, x + width - 2, y+1);
                            }
                        }
                    }
                }
                x += width;
            }

            // mark the slot for the next entry
            x = GRAPH_LEFT + width * (_historyIndex + 1);
            g.setColor( Color.red);
            g.drawLine( x,topReserved,x,bounds.height);
            g.setColor( Color.black);
            
            // draw scale lines
            int inset = 5;
            
            g.setColor( Color.black);
            
            if (numScaleLines >= 2)
            {
                for (int i=1; i<=numScaleLines; i++)
                {
                    int y = bounds.height - ( (bounds.height - topReserved) *i) / numScaleLines ;
                    
                    g.drawString( format.format( ((double)max / divisor) * i / numScaleLines), inset, y);
                    g.drawLine( GRAPH_LEFT, y, bounds.width, y);
                }
            }
            
            // The overlay lists the hovered slot's value for each process, largest first, in boxes
            // stacked down from the top.
            if (overlayIndex != -1)
            {
                // run the stats indicated by the overlay
                ProcessStat[] values = new ProcessStat[processIds.length];
                long total = 0;
                for (int j=0; j<processIds.length; j++)
                {
                    long value = getHistory( processKeys[j], historyHash)[ overlayIndex];
                    values[j] = new ProcessStat( j, value);
                    total += value;
                }
                Arrays.sort( values, new ProcessStatComparator());

                int y = textHeight;
                int maxWidth = 0;
                int padding = 6;
                int halfPadding = padding/2;
                int x1 = GRAPH_LEFT - (3 * padding);
                for (int j=0; j<values.length; j++)
                {
                    ProcessStat pas = values[j];
                    long value = pas.getStat();
                    
                    // skip values that are too small to really matter
                    if (value * 100 <= total) continue;

                    // The sort has reordered the values, so the stored index, not j, selects the
                    // process's name and color.
                    int pix = pas.getIndex();

                    if (value == 0) continue;

                    String msg = format.format(((double)value / divisor)) + " " + processNames[pix];
                    int width1 = fm.stringWidth( msg);
                    
                    // clear the area to provide contrast
                    g.setColor( getBackground());
                    // Three layers: a background margin for contrast, the process-colored box,
                    // then a black outline.
                    g.fillRect( 
                        x1 - padding - halfPadding,
                        y - padding - halfPadding,
                        width1 + (3 * padding),
                        textHeight + (3 * padding));                    

                    // fill the overlay box
                    g.setColor( processColors[pix]);
                    g.fillRect( 
                        x1 - padding, 
                        y - padding, 
                        width1 + (2*padding),
                        textHeight + (2*padding));

                    // outline the overlay box
                    g.setColor( Color.black);
                    g.drawRect( 
                        x1 - padding, 
                        y - padding, 
                        width1 + (2*padding),
                        textHeight + (2*padding));

                    // draw the text
                    g.drawString( msg, x1+halfPadding , y + halfTextHeight + halfPadding);
                    
                    // keep track of the widest text
                    if (width1 > maxWidth)
                    {
                        maxWidth = width1;
                    }
                    
                    // Each entry advances by its box height plus a gap.
                    y += textHeight + (4 * padding);
                    
                    // check for overflow
                    if (y >= (bounds.height - (textHeight )))
                    {
                        // use another column
                        y = textHeight;
                        x1 += maxWidth + (3 * padding);
                        maxWidth = 0;
                    }
                }
            }
        }

        /**
         * Samples only when live updates are enabled and the target is paused, but it always
         * repaints. The index advances before writing, wrapping from 49 back to 0.
         */
        void sampleHistory()
        {
            if ( _ide.wantLiveProcessStatsUpdate() && _debugAPI.isPaused())
            {
                _historyIndex++;
                if (_historyIndex == HISTORY_LENGTH)
                {
                    _historyIndex = 0;
                }

                int stat = _stats.getSelectedIndex();

                long cpu = 0;
                long heap = 0;
                long totalCPU = 0;
                long totalHeap = 0;

                try
                {
                    // Each process's CPU value is its percentage of the overall recent CPU: 30 out
                    // of 120 stores 25. A zero overall figure stores 0 for every process.
                    long recentCPU = _debugAPI.getRecentCPU();

                    for (int i=0; i < processKeys.length; i++)
                    {
                        cpu = (recentCPU == 0) ? 0 : (_debugAPI.getProcessRecentCPU( processIds[i]) * 100) / recentCPU;
                        getCPUHistory( processKeys[i])[_historyIndex] = cpu;

                        heap = _debugAPI.getProcessHeapSize( processIds[i]);
                        getHeapHistory( processKeys[i])[_historyIndex] = heap;

                        totalCPU += cpu;
                        totalHeap += heap;
                    }
                }
                catch (IDEError idee)
                {
                    // this should not happen, so no way to handle it
                }
                long[] allProcessHistory = getCPUHistory( _allProcesses);
                allProcessHistory[_historyIndex] = totalCPU;

                allProcessHistory = getHeapHistory( _allProcesses);
                allProcessHistory[_historyIndex] = totalHeap;

                // make sure there's a max for the most recent value
                _maxHeap = 0;
                for (int i=0; i<HISTORY_LENGTH; i++)
                {
                    if (allProcessHistory[i] >= _maxHeap)
                    {
                        _maxHeap = allProcessHistory[i];
                    }
                }
                if (_maxHeap == 0) _maxHeap = 1;
            }
            repaint();
        }

    }

    public ProcessStatsContents( Container frame, IDE ide)
    {
        super( frame, ide);
        // The history tables must exist before any sampling or painting reads them.
        resetHistory();

        _debugAPI = ide.getBaseDebugAPI();

        createPanel();
        _panel.setLayout( new BorderLayout());

        _stats = new JComboBox( statNames);

        // add listeners        
        ActionListener mouseTimerListener = new ActionListener()
        {   
            public void actionPerformed(ActionEvent e)
            {
                setOverlayBar( _lastMousePoint);
            }
        };
        
        // A non-repeating one-second delay that starts stopped; only mouse entry or movement arms
        // it.
        _mouseTimer = new Timer( 1000,mouseTimerListener);
        _mouseTimer.setRepeats( false);
        _mouseTimer.stop();

        // The check box stores the IDE-wide setting that sampleHistory checks, and starts in the
        // IDE's current state.
        final JCheckBox liveMonitor = new JCheckBox( Resources.get( "VarLiveMonitor"));
        
        liveMonitor.addActionListener( new java.awt.event.ActionListener()
        {
            public void actionPerformed( ActionEvent e)
            {
                _ide.setLiveProcessStatsUpdate( liveMonitor.isSelected());                
            }
        });
        liveMonitor.setSelected( _ide.getLiveProcessStatsUpdate());

         JToolBar dropdowns2 = new JToolBar();
            dropdowns2.setFloatable( false);
            dropdowns2.add( liveMonitor);
            dropdowns2.addSeparator();
            dropdowns2.add( _stats);
            dropdowns2.addSeparator();
            dropdowns2.add( new JLabel( Resources.get( "ProcessStatsPointForDetail")));
            
            _panel.add( dropdowns2 , BorderLayout.NORTH);

        // Created last; getBarWidth and the painting code both read graphPanel.
        graphPanel = new GraphPanel();
        _panel.add( graphPanel, BorderLayout.CENTER);
    }

    /**
     * Reads the process name once, at construction. If the debug API throws, it uses the
     * unnamed-process resource text with the pid substituted in.
     */
    class ProcessInfo
    {
        int pid;
        String processName;

        ProcessInfo( int pid)
        {
            this.pid = pid;
            try
            {
                processName = _debugAPI.getProcessName( pid);
            }
            catch (IDEError idee)
            {
                processName = Util.subst(Resources.get("ProcessUnnamed"), Integer.toString( pid));
            }
        }

        /**
         * Negative, zero or positive as this pid is below, equal to or above the other, giving
         * ascending pid order.
         */
        public int compareByPid( ProcessInfo other)
        {
            return pid - other.pid;
        }

        public int getPid()
        {
            return pid;
        }
    }

    class ProcessInfoComparator implements Comparator
    {
        public int compare( Object o1, Object o2)
        {
            return ((ProcessInfo) o1).compareByPid( (ProcessInfo) o2);
        }
    }


    /** A refresh (a stop, once the window is painted) takes the next sample. */
    void refresh() throws IDEError
    {
        updateContents();
    }

    void updateContents() throws IDEError
    {
        // The state counter comes from the IDE's debug API; a paused target whose counter matches
        // lastGeneration has already been sampled, so it is not sampled twice.
        int liveGeneration = _ide.getDebugAPI().getStateCounter();
        if (_debugAPI.isPaused() && lastGeneration != liveGeneration)
        {
            lastGeneration = liveGeneration;
            // Reordered in place below, so afterwards processIds is in ascending pid order to
            // match the sorted ProcessInfo array.
            processIds = _debugAPI.getProcesses();
            ProcessInfo[] sortable = new ProcessInfo [processIds.length];
            for (int i=0; i<processIds.length; i++)
            {
                sortable[i] = new ProcessInfo( processIds[i]);
            }


            Arrays.sort( sortable, new ProcessInfoComparator());

            for (int i=0; i<processIds.length; i++)
            {
                processIds[i] = sortable[i].getPid();
            }

            // Every parallel array is replaced at once, so processes that have gone no longer
            // appear, although their history arrays remain in the tables.
            processKeys = new Integer[ processIds.length];
            processObjects = new int[ processIds.length ];
            processNames = new String[ processIds.length ];
            processColors = new Color[ processIds.length];
            for (int i=0; i<processIds.length; i++)
            {
                processKeys[i] = new Integer( processIds[i]);
                processObjects[i] = _debugAPI.getProcessObject( processIds[i]);
                String name = sortable[i].processName;
                processNames[i] = name;

                // we're just using the stem of the name because otherwise, 2 process
                // runs of a program will have different colors
                int paren = name.lastIndexOf( '(');
                if (paren != -1)
                {
                    name = name.substring( 0, paren);
                }
                // The low three bytes of the string hash give red, green and blue: a hash of
                // 0x00123456 yields red 0x56, green 0x34, blue 0x12.
                int hash = name.hashCode();
                int red = (hash >> 0) & 0xff;
                int green = (hash >> 8) & 0xff;
                int b = (hash >> 16) & 0xff;
                processColors[i] = new Color (red, green, b);
            }
            
            Vector newProcesses = new Vector();
            for (int i=0; i<processKeys.length; i++)
            {
                newProcesses.addElement( processNames[i]);
            }

            // Must follow the array rebuild, because sampleHistory indexes processKeys and
            // processIds.
            graphPanel.sampleHistory();
        }
    }
}
