/*
 * Turns a single click in the table into a sort request on the outer VarContents. The click's x
 * position is mapped from view column to model column first, so the intended data still sorts
 * after columns are reordered.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.table.TableColumnModel;

class VarContents$1 extends MouseAdapter {
    private final JTable tableView;
    private final VarContents outer;

    VarContents$1(VarContents outer, JTable tableView) {
        this.outer = outer;
        this.tableView = tableView;
    }

    public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = this.tableView.getColumnModel();
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = this.tableView.convertColumnIndexToModel(viewColumn);
        // A column of -1 means the click missed every column; such clicks and double clicks are
        // ignored.
        if (e.getClickCount() == 1 && column != -1) {
            int shiftPressed = e.getModifiers() & 1;

            try {
                this.outer.toggleSort(column);
            } catch (IDEError ignored) {
                ;
            }
        }
    }
}
