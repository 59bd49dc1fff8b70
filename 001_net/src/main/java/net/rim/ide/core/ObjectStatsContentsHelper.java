/*
 * Counts and sizes the paused VM's objects for a table, grouped per type or per owning process.
 * reload takes a reference list from the API in batches, then asks for each object's type, size
 * and process and keeps them in parallel arrays. updateContents turns those arrays into rows using
 * the FilterCallback's current settings. The table reads those rows through getRowCount,
 * getValueAt and getPidAt. setCallBack must come before filterChanged, refresh, gc or
 * updateContents, and reload before updateContents, or there are no rows.
 */
package net.rim.ide.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.Type;

/**
 * The data behind the Object Statistics window: every object of the paused VM, counted and
 * sized per type (or per owning process), filtered by a type name. The window supplies the
 * filter through FilterCallback and runs reload under its progress dialog.
 */
public class ObjectStatsContentsHelper {
    public interface FilterCallback {
        String getTypeFilterText();
        boolean getIncludeInstances();
        boolean getByProcess();
        void reload();
    }

    public interface ReloadCallback {
        void reportProgress(int n, int m);
        boolean isCancelled();
        void finish();
    }

    private static final String[] COLUMNS = { "ObjectStatsClass", "ObjectStatsCount", "ObjectStatsSize" };

    private DebugAPIHost host;
    private BaseDebugAPI api;
    private FilterCallback callBack;
    /**
     * refs, types, sizes and pids are parallel: index i describes one object in all four. They are
     * replaced together only when a reload finishes, so a cancelled reload leaves the previous
     * data.
     */
    private int[] refs = new int[0];
    private Type[] types = new Type[0];
    private int[] sizes = new int[0];
    private int[] pids = new int[0];
    private Vector rows = new Vector();

    /** One row: a type or process, its number of objects and their total size. */
    private static class Row {
        Object name;
        int pid;
        int count;
        int size;
    }

    public ObjectStatsContentsHelper(DebugAPIHost host, BaseDebugAPI api) {
        this.host = host;
        this.api = api;
    }

    public void setCallBack(FilterCallback callBack) {
        this.callBack = callBack;
    }

    public static String getColumnName(int col) {
        return Resources.get(COLUMNS[col]);
    }

    public int getRowCount() {
        return rows.size();
    }

    public Object getValueAt(int row, int col) {
        Row r = (Row) rows.elementAt(row);
        switch (col) {
        case 0:
            return r.name;
        case 1:
            return new Integer(r.count);
        // Any column other than 0 and 1 gives the total size.
        default:
            return new Integer(r.size);
        }
    }

    public int getPidAt(int row) {
        return ((Row) rows.elementAt(row)).pid;
    }

    public void filterChanged() throws IDEError {
        callBack.reload();
    }

    public void refresh() throws IDEError {
        callBack.reload();
    }

    /**
     * Runs the VM's garbage collector first, so the reload counts only the objects that survived
     * it.
     */
    public void gc() throws IDEError {
        api.GC();
        callBack.reload();
    }

    /** Reads every object of the VM: reference, type, size and owning process. */
    public void reload(ReloadCallback progress) throws IDEError {
        if (!api.isPaused()) {
            progress.finish();
            return;
        }
        int[] flat = api.bulkObjectLoad(0, 0, Integer.MAX_VALUE, false);
        if (flat == null) {
            flat = new int[0];
        }
        int start = 0;
        // Each batch call continues from start and returns the next start, or -1 once all are
        // read. Progress is start out of the array length.
        while (flat.length > 0) {
            progress.reportProgress(start, flat.length);
            start = api.bulkObjectLoadBatch(flat, start);
            if (start == -1) {
                break;
            }
            if (progress.isCancelled()) {
                // The bulk load is closed before returning on cancel, as it is after the loop.
                api.bulkObjectLoadDone();
                progress.finish();
                return;
            }
        }
        api.bulkObjectLoadDone();
        int n = 0;
        // The references end at the first 0 entry or at the array's end. For example, {7, 9, 0, 0}
        // gives n = 2.
        while (n < flat.length && flat[n] != 0) {
            n++;
        }
        int[] newRefs = new int[n];
        Type[] newTypes = new Type[n];
        int[] newSizes = new int[n];
        int[] newPids = new int[n];
        for (int i = 0; i < n; i++) {
            // A cancel here returns before the arrays are swapped in, so the old data stays.
            if (progress.isCancelled()) {
                progress.finish();
                return;
            }
            progress.reportProgress(i, n);
            newRefs[i] = flat[i];
            newTypes[i] = api.getObjectType(flat[i]);
            newSizes[i] = api.getObjectSize(flat[i]);
            newPids[i] = api.getRefAllocPid(flat[i]);
        }
        refs = newRefs;
        types = newTypes;
        sizes = newSizes;
        pids = newPids;
        progress.finish();
    }

    /** Groups the loaded objects into rows by the current filter. */
    public void updateContents() throws IDEError {
        Hashtable classFilter = ObjectsContentsHelper.getClassFilter(api, callBack.getTypeFilterText(),
                callBack.getIncludeInstances());
        boolean byProcess = callBack.getByProcess();
        Hashtable groups = new Hashtable();
        Vector newRows = new Vector();
        for (int i = 0; i < refs.length; i++) {
            String typeName = types[i] == null ? Resources.get("ObjectsUnknown") : types[i].getName();
            // A null filter keeps every object. Otherwise, only type names that are keys of the
            // filter table are kept.
            if (classFilter != null && classFilter.get(typeName) == null) {
                continue;
            }
            // The key is the process id or the type name. For example, three objects of process 5
            // with sizes 10, 20 and 30 make one row with count 3 and size 60. Rows keep the order
            // in which their keys were first seen.
            Object key = byProcess ? (Object) new Integer(pids[i]) : typeName;
            Row r = (Row) groups.get(key);
            if (r == null) {
                r = new Row();
                r.pid = pids[i];
                r.name = byProcess ? api.getProcessName(pids[i]) + " (" + pids[i] + ")" : typeName;
                groups.put(key, r);
                newRows.addElement(r);
            }
            r.count++;
            r.size += sizes[i];
        }
        rows = newRows;
    }
}
