package net.rim.ide;

import java.awt.Container;
import java.util.Hashtable;

import javax.swing.JPopupMenu;

import net.rim.ide.core.IDEError;

/**
 * Watch pane whose rows are user expressions. Adding, deleting and editing all go through
 * _watchHelper, and disallowAddDelete can switch them off.
 */
class WatchPaneContents extends VarContents {

	WatchContentsHelper _watchHelper;
	private String settingsSuffix;

	/**
	 * clear the helper for the pane
	 * 
	 * @throws IDEError
	 */
	void clear() throws IDEError {
		// saveSettings checks for this null, so saving after clear skips the expression list but
		// still saves the base settings.
		_watchHelper = null;
		super.clear();
	}

	/**
	 * create Watch view pane object
	 * 
	 * @param frame
	 * @param ide
	 * @param suffix
	 */
	WatchPaneContents(Container frame, IDE ide, String suffix) {
		super(frame, ide, new WatchContentsHelper(ide, ide.getBaseDebugAPI()));
		// The helper is built inline in the super call and read back from _helper, because no
		// field can be set before super runs.
		_watchHelper = (WatchContentsHelper) _helper;
		settingsSuffix = suffix;
	}

	/**
	 * watch helper add\delete expressions off
	 */
	void disallowAddDelete() {
		_watchHelper.setAllowAddDelete(false);
	}

	/**
	 * popup menu for watch window
	 * 
	 * @param tableRow
	 * @param tableCol
	 * @return
	 * @throws IDEError
	 */
	JPopupMenu popupMenu(int tableRow, int tableCol) throws IDEError {
		_ide.getDebugger().mustBePaused();
		JPopupMenu popup = super.popupMenu(tableRow, tableCol);
		if (popup == null)
			return null;
		// With add/delete disallowed, the base popup is returned without the Watch items or the
		// separator.
		if (!_watchHelper.getAllowAddDelete())
			return popup;
		Hashtable popupMap = new Hashtable();
		popupMap.put("PopupWatchAdd", new ActionCommand() {
			void execute() throws IDEError {
				addWatch();
			}
		});
		popupMap.put("PopupWatchDelete", new ActionCommand() {
			void execute() throws IDEError {
				deleteItem(getSelectedRow());
			}
		});
		popupMap.put("PopupWatchDeleteAll", new ActionCommand() {
			void execute() throws IDEError {
				deleteAll();
			}
		});
		popup.addSeparator();
		return _ide.getMenu().fillPopupMenu(popup, "Watch", popupMap);
	}

	/**
	 * add a watch in watch view pane
	 * 
	 * @return
	 * @throws IDEError
	 */
	boolean addWatch() throws IDEError {
		if (!_watchHelper.getAllowAddDelete())
			return true;
		_ide.getDebugger().mustBePaused();
		String expr = _ide.askStringResource("TitleEvalDialog");
		// A null answer means the dialog was cancelled; nothing is added, but true is still
		// returned.
		if (expr == null)
			return true;
		addExpression(expr);
		update();
		activated();
		return true;

	}

	/**
	 * delete a item in watch view pane
	 * 
	 * @param row
	 * @throws IDEError
	 */
	void deleteItem(int row) throws IDEError {
		if (!_watchHelper.getAllowAddDelete())
			return;
		_ide.getDebugger().mustBePaused();
		int index = _watchHelper.getRootIndex(row);
		// An index of -1, or one at or past the expression count, names no stored expression, so
		// nothing is removed.
		if (index == -1)
			return;
		if (index >= _watchHelper.getNumExpressions())
			return;
		_watchHelper.removeExpression(index);
		update();
	}

	/**
	 * delete all watches in watch view pane
	 * 
	 * @return
	 * @throws IDEError
	 */
	boolean deleteAll() throws IDEError {
		if (!_watchHelper.getAllowAddDelete())
			return true;
		_watchHelper.clearAllExpressions();
		update();
		return true;
	}

	/**
	 * is cell editable
	 */
	boolean isCellEditable(int row, int col) {
		if (col == 0 && isRootLine(row))
			return true;
		return super.isCellEditable(row, col);
	}

	/**
	 * Set the value of a item
	 */
	void setValueAt(Object newValue, int row, int col) {
		try {
			_ide.getDebugger().mustBePaused();
			if (col == 0) {
				int index = _watchHelper.getRootIndex(row);
				// Input is trimmed. An index at or past the count is a new-entry row, where blank
				// text is ignored; blank text on an existing row removes that expression.
				String newExpr = newValue.toString().trim();
				if (index >= _watchHelper.getNumExpressions()) {
					if (newExpr.length() != 0)
						_watchHelper.addExpression(newExpr);
				} else {
					if (newExpr.length() == 0)
						_watchHelper.removeExpression(index);
					else
						_watchHelper.setExpression(newExpr, index);
				}
			} else
				super.setValueAt(newValue, row, col);
			update();
			_ide.getWindowManager().refreshDebugWindows();
		} catch (IDEError e) {
			// Errors are reported here because setValueAt declares no checked exceptions.
			_ide.error(e);
		}
	}

	/**
	 * add an expression to the watch helper
	 * 
	 * @param expr
	 */
	void addExpression(String expr) {
		_watchHelper.addExpression(expr);
	}

	/**
	 * save the settings for watch view pane
	 */
	void saveSettings(String prefix) {
		// The suffix keeps panes apart: prefix "Debug" with suffix "2" stores under
		// "Debug2Expressions". The base settings use the same suffixed prefix.
		prefix += settingsSuffix;
		if (_watchHelper != null)
			_ide.getProperties().putStringVectorProperty(prefix + "Expressions", _watchHelper.getExpressions());
		super.saveSettings(prefix);
	}

	/**
	 * restore the settings for watch view pane
	 */
	void restoreSettings(String prefix) {
		prefix += settingsSuffix;
		super.restoreSettings(prefix);
		_watchHelper.setExpressions(_ide.getProperties().getStringVectorProperty(prefix + "Expressions"));
	}

	/**
	 * watch view pane allowed to paste
	 */
	boolean canPaste() {
		return true;
	}

	/**
	 * paste data to watch view pane
	 */
	void paste() throws IDEError {
		String str = _ide.getClipboardText();
		// An empty clipboard only sounds the error tone and adds nothing.
		if (str.length() == 0) {
			Util.beep();
			return;
		}
		addExpression(str);
		update();
		activated();
	}

	/**
	 * item dropped in watch window
	 */
	void onInsert(String txt) {
		addExpression(txt);
		update();
	}

	/**
	 * watch view pane accepts drops
	 */
	boolean acceptsDrop() {
		return true;
	}

}
