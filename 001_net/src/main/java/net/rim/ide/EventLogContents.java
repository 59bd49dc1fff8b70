/*
 * Shows an event log read through the debug API as rows in a list window. A Refresh button stops
 * the debugger and reloads. A Progress task walks the log's handle chain and fills the shared
 * lines vector with a title, one heading per event and detail rows. The list methods read rows
 * back from that vector. Only rows that hold an EventLogEntry stand for stack frames, and only
 * they can open source.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;

class EventLogContents extends ListContents {

    /**
     * Rows in display order: Strings for the title, headings and details, and EventLogEntry
     * objects for frames. The loader and clearLines replace the whole vector rather than emptying
     * it.
     */
    Vector lines = new Vector();

    /**
     * One stack frame of an exception event, kept as a debug address so it can be resolved to a
     * method for display and to source on demand.
     */
    class EventLogEntry {
        private DebugAddress address;

        EventLogEntry(int cs, int ip) {
            address = new DebugAddress(cs, ip);
        }

        DebugAddress getAddress() {
            return address;
        }

        public String toString() {
            // Resolves on each call, so a frame shows its method's full name once debug info knows
            // it and the raw address until then, indented four spaces under its heading.
            DebugMethod method =  ide.getDebugAPI().methodAt(address);
            if (method != null)
                return "    " + method.getFullName();
            else
                return "    " + address.toString();
        }
    }

    public void finalize() throws Throwable {
        super.finalize();
    }

    public EventLogContents(Container frame, IDE ide) {
        super(frame, ide);
        // createPanel returns the list panel built by the base class; it is moved to the centre of
        // panel so the toolbar can sit above it.
        JPanel oldPanel = createPanel();
        panel.setLayout(new BorderLayout());

        JButton refreshButton = this.ide.createButton("Refresh");
        this.ide.addWindowComponent(this, refreshButton);
        refreshButton.setToolTipText(this.ide.getString("ObjectsRefreshTip"));
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The log is read only while the debugger is stopped; a failure is reported
                    // here instead of being thrown out of the Swing listener.
                    EventLogContents.this.ide.getDebugger().ensureStopped();
                    refresh();
                } catch (IDEError ie) {
                    EventLogContents.this.ide.reportError(ie);
                }
            }
        });
        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.add(refreshButton);
        panel.add(buttons, BorderLayout.NORTH);
        panel.add(oldPanel, BorderLayout.CENTER);
    }

    void refresh() throws IDEError {
        // Rows are reloaded first so the base refresh redraws from the new vector.
        loadEvents();
        super.refresh();
    }

    JPopupMenu createPopupMenu(int x, int y) throws IDEError {
        ide.getDebugger().ensureStopped();
        // x is used as a row index; a row outside the vector gets no menu.
        if (x < 0 || x >= lines.size())
            return null;
        Object o = lines.elementAt(x);
        if (o == null)
            return null;

        Hashtable popupMap = new Hashtable();
        popupMap.put("PopupEventLogShowSource", new WindowContents.PopupAction() {
            void execute() throws IDEError {
                onPopupSelect();
            }
        });
        Hashtable menuParms = new Hashtable();
        // The show-source item is enabled only for frame rows, e.g. it is off for the title at row
        // 0 or for an event heading.
        menuParms.put("PopupEventLogShowSource", new Boolean(o instanceof EventLogEntry));
        return (ide.getMenu().createPopup("EventLog", popupMap, menuParms));
    }

    int getRowCount() {
        return lines.size();
    }

    Object getRowValue(int line) {
        // No bounds check: line must lie in 0..getRowCount()-1, or Vector throws
        // ArrayIndexOutOfBoundsException.
        return lines.elementAt(line);
    }

    void showSource(int line) throws IDEError {
        Object o = lines.elementAt(line);
        // Title, heading and detail rows carry no address, so they open nothing.
        if (!(o instanceof EventLogEntry))
            return;
        EventLogEntry item = (EventLogEntry) o;
        ide.getDebugger().openSourceAt(item.getAddress());
    }

    void clearLines() throws IDEError {
        lines = new Vector();
    }

    void loadEvents() throws IDEError {
        new Progress(ide, ide.getString("TitleEventLogLoad"), new EventLogLoader(), true).execute();
    }

    void abortLoad() throws IDEError {
        // Clearing is posted to the Swing event thread so the list data changes there; the thrown
        // error then unwinds the loader's run out of its loop.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    clearLines();
                } catch (IDEError e) {
                    Util.reportException(e);
                }
            }
        });
        throw new IDESilentError(ide.getString("ErrorEventLogUpdateStopped"));
    }

    class EventLogLoader implements ProgressRunnable {
        /**
         * Set by stop() and checked once per event in run().
         */
        boolean stopRequested;

        public void stop() {
            stopRequested = true;
        }

        public void run(Progress progress) throws IDEError {
            DebugAPI api = ide.getDebugAPI();
            // Without a reader thread nothing is loaded and lines keeps its old rows.
            if (!api.hasReaderThread())
                return;

            lines = new Vector();
            lines.addElement(ide.getString("TitleEventLog"));

            int log = 0;
            int total = api.getRefCountTotal();
            int count = 0;
            // Walks the log as a chain: starting from 0, each getHandleValue call gives the next
            // handle and a 0 handle ends the walk, so an empty log leaves only the title row.
            for (log = api.getHandleValue(log); log != 0; log = api.getHandleValue(log)) {
                progress.update(count++, total);
                if (stopRequested)
                    abortLoad();

                long guid = api.getHandleTime(log);
                long time = api.getHandleLong(log);
                // Codes 0 to 5 map to localized names; any other code is shown as its number, e.g.
                // 7 gives "7".
                int iSeverity = api.getHandleSecondInt(log);
                String severity;
                switch (iSeverity) {
                    case 0:
                        severity = ide.getString("EventLogAlwaysLog");
                        break;
                    case 1:
                        severity = ide.getString("EventLogSevereError");
                        break;
                    case 2:
                        severity = ide.getString("EventLogError");
                        break;
                    case 3:
                        severity = ide.getString("EventLogWarning");
                        break;
                    case 4:
                        severity = ide.getString("EventInformation");
                        break;
                    case 5:
                        severity = ide.getString("EventLogDebugInfo");
                        break;
                    default:
                        severity = "" + iSeverity;
                        break;
                }
                // Heading row: event text, severity in brackets, then the time formatted with the
                // default locale pattern.
                lines.addElement(api.getHandleString(log) + " (" + severity
                                 +             "): " +
                                 new SimpleDateFormat()
                                 .format(new Time(time)));
                // Exception events carry a class, a message and stack frames.
                if (guid == -7188635411275533160L) {
                    // The first value is skipped.
                    api.getHandleFirstValue(log);
                    // The second getHandleFirstValue call below is taken as the frame count, so
                    // the order of these handle reads matters.
                    DebugClass cls =
                            api.classAt(api.getHandleSecondValue(log),
                                                         api.getHandleThirdValue(log));
                    String msg = api.getHandleName(log);
                    lines.addElement(cls.getName() + ": " + msg);

                    int numFrames = api.getHandleFirstValue(log);
                    // Each frame adds one EventLogEntry row; a count of 0 or less adds none.
                    for (int frame = 0; frame < numFrames; frame++)
                        lines.addElement(new EventLogEntry(api.getFrameField(log, frame),
                                                                     api.getFieldValue(log, frame)));
                } else {
                    // Other events carry a type and raw bytes: type 2 is shown as text, and any
                    // other type as hex fields followed by the same bytes as text.
                    int type = api.getHandleInt(log);
                    byte data[] = api.getHandleBytes(log);
                    String line;

                    switch (type) {
                        case 2:
                            line = "    " + new String(data);
                            break;

                        default:
                            line = "    ";
                            for (int i = 0; i < data.length; i++)
                                line += Util.toPrefixedHex(data[i], 2) + " ";
                            line += " - " + new String(data);
                            break;
                    }

                    lines.addElement(line);
                }
            }

            // Reached only when the walk ends normally; an abort leaves through the thrown error
            // first.
            progress.finish();
        }
    }
}
