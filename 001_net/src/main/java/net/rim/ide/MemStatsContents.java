/*
 * Shows a six-row, five-column table of memory statistics read through
 * ide.getDebugAPI().getMemoryStats(). Refresh shows the raw numbers. Snapshot stores them as a
 * baseline, and Compare shows the current numbers minus that baseline. Every read clears the debug
 * API's stack cache first. The result is stored in values, then updateCells turns each non-name
 * cell into text through lookupValue and redraws the table. Column 0 holds the localized row
 * names, filled once in the constructor. An IDEError from any button action is passed to
 * ide.showError.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

class MemStatsContents extends TableContents {

    /**
     * Display text indexed [row][column]. Column 0 is set once in the constructor, and columns 1
     * to 4 are rewritten by each updateCells.
     */
    private String[][] cellValues;
    /**
     * Flat statistics array, raw or as differences, read by lookupValue in groups of LAST_SLOT-1
     * entries.
     */
    int[] values;
    /**
     * Stays null until Snapshot, or until the first Compare captures it.
     */
    int[] baselineValues;

    /**
     * Resource keys passed to ide.getString. Their order must match the COLUMN_ constants.
     */
    private static String[] columnNames = { "MemStatsName", "MemStatsObjectCount", "MemStatsObjectSize", "MemStatsAllocated", "MemStatsFree" };
    /**
     * Resource keys whose order must match the ROW_ constants. They also supply the column 0 text.
     */
    private String[] rowNames =           { "MemStatsObjects", "MemStatsRAM", "MemStatsFlash", "MemStatsTransient", "MemStatsPersist",
            "MemStatsCode" };

    private static final int ROW_OBJECTS = 0;
    private static final int ROW_RAM = 1;
    private static final int ROW_FLASH = 2;
    private static final int ROW_TRANSIENT = 3;
    private static final int ROW_PERSIST = 4;
    private static final int ROW_CODE = 5;

    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_OBJECT_COUNT = 1;
    private static final int COLUMN_OBJECT_SIZE = 2;
    private static final int COLUMN_ALLOCATED = 3;
    private static final int COLUMN_FREE = 4;
    private static final int COLUMN_SPARE_A = 5;
    private static final int COLUMN_SPARE_B = 6;

    /**
     * Group numbers in the flat array; lookupValue multiplies them by LAST_SLOT-1, which is 4.
     */
    private static final int SLOT_0 = 0;
    private static final int SLOT_1 = 1;
    private static final int SLOT_2 = 2;
    private static final int SLOT_3 = 3;
    private static final int SLOT_4 = 4;
    private static final int SLOT_5 = 5;

    private static final int LAST_SLOT = 5;

    /**
     * Offsets within a group of four entries.
     */
    private static final int SUB_0 = 0;
    private static final int SUB_1 = 1;
    private static final int SUB_2 = 2;
    private static final int SUB_3 = 3;
    private static final int SUB_4 = 4;

    public void finalize() throws Throwable {
        super.finalize();
    }
    
    public MemStatsContents(Container frame, IDE ide) {
        super(frame, ide, true);

        // The superclass's table panel is kept and re-added in the center after the layout change,
        // so it sits below the toolbar.
        JPanel oldPanel = getTablePanel();
        contentPanel.setLayout(new BorderLayout());

        JButton baselineButton = this.ide.createButton("Snapshot");
        this.ide.addWindowComponent(this, baselineButton);
        baselineButton.setToolTipText(this.ide.getString("ObjectsSnapshotTip"));
        baselineButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try{captureBaseline();} catch(IDEError ie){MemStatsContents.this.ide.showError(ie);}
            }
        });
        JButton compareButton = this.ide.createButton("Compare");
        this.ide.addWindowComponent(this, compareButton);
        compareButton.setToolTipText(this.ide.getString("ObjectsCompareTip"));
        compareButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try{compareToBaseline();} catch(IDEError ie){MemStatsContents.this.ide.showError(ie);}
            }
        });
        JButton refreshButton = this.ide.createButton("Refresh");
        this.ide.addWindowComponent(this, refreshButton);
        refreshButton.setToolTipText(this.ide.getString("ObjectsRefreshTip"));
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try{refreshValues();} catch(IDEError ie){MemStatsContents.this.ide.showError(ie);}
            }
        });

        JButton csvButton = createCsvButton();
        this.ide.addWindowComponent(this, csvButton);

        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.add(refreshButton);
        buttons.add(baselineButton);
        buttons.add(compareButton);
        buttons.add(csvButton);

        // The sizes must equal rowNames.length and columnNames.length, because updateCells and
        // getValueAt index this array with those bounds.
        cellValues = new String[6][5];
        for(int i = 0; i < 6; i++){
            cellValues[i][0] = this.ide.getString(rowNames[i]);
        }

        contentPanel.add(buttons, BorderLayout.NORTH);
        contentPanel.add(oldPanel, BorderLayout.CENTER);
    }

    void captureBaseline() throws IDEError {
        ide.getDebugAPI().clearStackCache();
        baselineValues = ide.getDebugAPI().getMemoryStats();
    }

    void compareToBaseline() throws IDEError {
        // A Compare with no snapshot captures the baseline first. The differences are then taken
        // against a read made moments earlier in the same call.
        if(baselineValues == null) captureBaseline();
        ide.getDebugAPI().clearStackCache();
        int[] newValues = ide.getDebugAPI().getMemoryStats();
        values = new int[newValues.length];
        // baselineValues must be at least as long as newValues, or the subtraction indexes past
        // its end.
        for(int i = 0; i < newValues.length; i++){
            values[i] = newValues[i] - baselineValues[i];
        }
        updateCells();
    }

    /**
     * Number of values in the VM's memory statistics: LAST_SLOT slots of LAST_SLOT-1 entries.
     */
    static int getStatCount() {
        // 5 × 4 = 20 entries. This covers the largest index lookupValue reaches, slot 4 × 4 +
        // offset 3 = 19.
        return LAST_SLOT * (LAST_SLOT - 1);
    }

    static int getDefaultRowHeight() {
        return 20;
    }

    int getColumnCount() {
        return columnNames.length;
    }

    int getRowCount() {
        return rowNames.length;
    }

    String getColumnName(int col) {
        return ide.getString(columnNames[col]);
    }

    Object getValueAt(int row, int col) {
        // Any cell not yet filled reads as an empty string. Columns 1 to 4 are null until the
        // first refresh or compare.
        if(cellValues == null) return "";
        Object obj = cellValues[row][col];
        return obj == null ? "" : obj;
    }

    void refreshTable() throws IDEError {
        super.updateTable();
    }

    /**
     * Maps a table cell to the flat index slot × 4 + offset. Example: ROW_RAM with COLUMN_FREE
     * gives slot 0, offset 2, so index 2. ROW_OBJECTS with COLUMN_OBJECT_COUNT gives slot 3,
     * offset 3, so index 15.
     */
    int lookupValue(int[] values, int row, int col){
        int indexRow = 0;
        switch(row){
            case ROW_OBJECTS:
                indexRow = SLOT_3;
                break;
            case ROW_RAM:
                indexRow = SLOT_0;
                break;
            case ROW_FLASH:
                // The Flash Free cell reads the same slot as Transient. Its other cells are sums.
                // For example, Allocated is values[4] + values[8] + values[16], from the
                // transient, persist and code slots at offset 0.
                if(col == COLUMN_FREE) {
                    indexRow = SLOT_1;
                } else {
                    /* Sum transient and persistent and code values for other columns */
                    return lookupValue(values, ROW_TRANSIENT, col) +
                        lookupValue(values, ROW_PERSIST, col) +
                        lookupValue(values, ROW_CODE, col);
                }
                break;
            case ROW_TRANSIENT:
                indexRow = SLOT_1;
                break;
            case ROW_PERSIST:
                indexRow = SLOT_2;
                break;
            case ROW_CODE:
                indexRow = SLOT_4;
                break;
        }
        // A column not matched below, such as COLUMN_NAME, keeps offset 0. updateCells never
        // passes column 0.
        int indexColumn = 0;
        switch(col){
            case COLUMN_OBJECT_COUNT:
                indexColumn = SUB_3;
                break;
            case COLUMN_OBJECT_SIZE:
                indexColumn = SUB_1;
                break;
            case COLUMN_ALLOCATED:
                indexColumn = SUB_0;
                break;
            case COLUMN_FREE:
                indexColumn = SUB_2;
                break;
        }
        return values[indexRow * (LAST_SLOT-1) + indexColumn];
    }

    void refreshValues() throws IDEError {
        ide.getDebugAPI().clearStackCache();
        values = ide.getDebugAPI().getMemoryStats();
        updateCells();
    }

    /**
     * values must be non-null here. Column 0 is skipped so the row names stay.
     */
    void updateCells() throws IDEError {
        for(int i = 0; i < rowNames.length; i++){
            for(int j = 1; j < columnNames.length; j++){
                // String concatenation turns the int into its decimal text, e.g. -128 becomes
                // "-128".
                cellValues[i][j] = "" + lookupValue(values, i, j);
            }
        }
        super.updateTable();
    }

}
