package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class ResourceContents extends TableContents implements ChangeListener {
 IDE ide;
 /** The ResourceFile we are editing. */
 private ResourceFile resFile;
 /** The new line edittable that appears at the bottom of the table. */
 private ResourceLine newLine = null;
 /** The containing editor for this content. */
 ResourceEditorContents editor;
 /** The list of lines currently in the editor. */
 ResourceLine[][] rows = new ResourceLine[0][0];
 /** The first column: keys. */
 static final int KEY_COLUMN = 0;
 /** The second column: values. */
 static final int VALUE_COLUMN = 1;
 String settingsPrefix = null;
 /** True while updating the widths; kills a listener. */
 boolean updatingWidths = false;
 /** <code>true</code> if typing in this table starts editing. */
 boolean typingStarts = true;
 /** Set when the table or a field in the tabel has been modified. */
 boolean modified = false;
 /** Reserved Java words that cannot be used as a key. */
 private static final String[] reservedWords =
  {
   "boolean",
   "byte",
   "char",
   "class",
   "double",
   "false",
   "final",
   "float",
   "int",
   "long",
   "new",
   "null",
   "short",
   "true",
   "void"
  };
 /** When <code>true</code>, stops normal onSelectionChanged() processing. */
 boolean syncingSelection = false;
 /** The last row selected. */
 int lastRow;
 /** The last column selected. */
 int lastCol;
 
 public void finalize ()
  throws Throwable
 {
 super.finalize ();
 }
 
 /**
  * Constructs a new <tt>ResourceContents</tt> from a given
  * <tt>ResourceFile</tt>.
  * @param resourceFile The content's underlying <tt>ResourceFile</tt>.
  * @param resEd The <tt>ResourceEditorContents</tt> which contains this
  * table.
  * @see ResourceFile
  */
 ResourceContents (Container frame, IDE ide, ResourceFile resourceFile, ResourceEditorContents resEd)
  {
   super (frame, ide, true, true);
   this.ide = ide;
   
   // Global properties.
   editor = resEd;
   resFile = resourceFile;
   
   // Table properties.
   getTable ().setBackground (ide.getBackgroundColor ());
   getTable ().setForeground (ide.getPlainColor ());
   
   // Make sure the table is ready to.
   if (! isReady ())
    return;
   
   // Install cell editors onto the table.
   installCellEditors ();
   
   // Add change listener to the viewport - need to watch scrolling.
   getScrollPane ().getViewport ().addChangeListener (this);
   
   // Add selection listener.
   getTable ().getSelectionModel ().addListSelectionListener (
    new ListSelectionListener () { public void valueChanged (
     ListSelectionEvent e)
    
    {
     if (e.getValueIsAdjusting ())
      return;
     notifySelection ();
     getTable ().repaint ();
    }
   });
   
   // Make sure our column's are updated and rememebred properly.
   getTable ().getColumnModel ().addColumnModelListener (
    new TableColumnModelListener () { public void columnMoved (TableColumnModelEvent e)
    
    {
      ;
    }
    public void columnAdded (TableColumnModelEvent e)
    
    {
     restoreColumnWidths ();
    }
    public void columnSelectionChanged (ListSelectionEvent e)
    
    {
     notifySelection ();
    }
    public void columnRemoved (TableColumnModelEvent e)
    
    {
      ;
    }
    public void columnMarginChanged (ChangeEvent e)
    
    {
      ;
    }
   });
   getTable ().getSelectionModel ().setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
   // Marks the selection as adjusting, so the selection listener ignores events until adjusting is
   // cleared.
   getTable ().getSelectionModel ().setValueIsAdjusting (true);
   getTable ().setRowSelectionAllowed (true);
   getTable ().setColumnSelectionAllowed (true);
   getTable ().setSelectionBackground (ide.getResourceSelectionColor ());
   // Addition of the new line edittable to the data model is done in
   // the model against which the JTable is created!
   
   // Force the JTable to repaint and rearrange.
   rebuild ();
   
   // Need to set up properties prefix last so will not
   // accidently restore state during construction.
   settingsPrefix = ide.getWindowManager ().getFrameName (this);
  }
 
 // Set.
 void setSortColumn (int col)
  {
   // Only the key and value columns can be sorted; other values are ignored.
   if (col < 0 || col > VALUE_COLUMN)
    return;
   super.sortTable (col);
   editor.setModified (true);
   ide.getSettings ().setInt (settingsPrefix + "ResourceEditorSortColumn", col);
   tableModel.fireTableStructureChanged ();
   tableModel.fireTableDataChanged ();
  }
 
 // The table model of TableContents reads and writes the rows through these.
 int getRowCount ()
  { return (getLineCount ()); }

 int getColumnCount ()
  { return (getLineCount () == 0 ? 0 : getValueColumnCount ()); }

 String getColumnName (int col)
  { return (getColumnTitle (col)); }

 Object getValueAt (int row, int col)
  { return (getCellValue (row, col)); }

 void setValueAt (Object value, int row, int col)
  { setCellValue (value, row, col); }

 /** True if this tab's file can be written. */
 boolean canWrite ()
  { return (isWritable (resFile)); }

 /** The selected row of the view, or -1. */
 int selectedRow ()
  { return (getTable ().getSelectedRow ()); }

 /** Builds the columns and rows of the table again. */
 void rebuild ()
  {
   columnHeadersChanged ();
   update ();
  }

 void addBlankRow ()
  {
   // Each call replaces newLine with a fresh object, so any earlier reference no longer matches
   // isNewLine.
   newLine = new ResourceLine (ide, resFile, "", "");
   // Row index of the reserved new-line slot; with only one or two rows nothing is written or
   // fired, and reload still fills that slot itself.
   int row = (rows.length - 1);
   if (row > 0)
    {
      rows[rows.length - 1][KEY_COLUMN] = newLine;
      rows[rows.length - 1][VALUE_COLUMN] = newLine;
      getTable ().tableChanged (new TableModelEvent (tableModel, row));
    }
  }
 
 /**
  * Stops whatever cell is being edited.
  */
 void stopEditing ()
  {
   if (! getTable ().isEditing ())
    // Nothing currently being edited.
    return;
   int row = selectedRow ();
   int col = getTable ().getSelectedColumn ();
   if (row < 0 ||
       col < 0)
    // Table not properly selected.
    return;
   // A failed stopCellEditing leaves the editor open; its result is not used.
   TableCellEditor tce = getTable ().getCellEditor (row, col);
   boolean stop = false;
   if (tce != null)
    stop = tce.stopCellEditing ();
  }
 
 /**
  * Determines whether values can be edited.
  * @return Whether values can be edited.
  * @see #canEditColumn
  */
 boolean canEditValue ()
  {
   return canEditColumn (VALUE_COLUMN);
  }
 
 /**
  * Checks if a column of this table is editable, and prompts user to check
  * out if its not.
  * @param col The column to check.
  * @return Whether the column is editable.
  */
 boolean canEditColumn (int col)
  {
   // Make sure we can edit the given column.
   // Basically the column can only be edited if its underlying file
   // is writable.
   if (! isReady ())
    return false;
   switch (col)
    {
    // Keys live in the header file, so editing keys needs the header to be writable, and values
    // need this file.
    case KEY_COLUMN:
      // Need to make sure header file is writable.
      if (getHeaderFile ().isWritable ())
       return true;
      ensureWritable (getHeaderFile ());
      return getHeaderFile ().isWritable ();
    
    case VALUE_COLUMN:
      if (resFile.isWritable ())
       return true;
      ensureWritable (resFile);
      return resFile.isWritable ();
    
    default:
      return false;
    }
  }
 
 /**
  * Returns the ResourceBundle for which this table is the editor.
  * @return The ResourceBundle of this table.
  */
 IDEResourceBundle getBundle ()
  { return editor.getBundle (); }
 
 void addColumnWidthListeners ()
  {
   // Listeners are only added when at least two columns exist; each call adds a new set.
   int cols = getColumnCount2 ();
   if (cols < 2)
    return;
   for (int i = 0; i < cols; i++)
    getTable ().getColumnModel ().getColumn (i).addPropertyChangeListener (
     new ColumnWidthListener (i, this));
  }
 
 class ColumnWidthListener implements PropertyChangeListener {
  int columnIndex; // Our index.
  ResourceContents contents;
  
  ColumnWidthListener (int index, ResourceContents rc)
   {
    columnIndex = index;
    contents = rc;
   }
  
  public void propertyChange (PropertyChangeEvent evt)
   {
    if (! getTable ().isVisible ())
     return;
    // Changes made while widths are being restored are not saved back.
    if (updatingWidths)
     return;
    if (! evt.getPropertyName ().equals ("preferredWidth"))
     return;
    // Determine if the property actually changed.
    int oldVal = ((Integer) evt.getOldValue ()).intValue ();
    int newVal = ((Integer) evt.getNewValue ()).intValue ();
    if (oldVal == newVal)
     return;
    // Something actually changed - update all columns!
    int cols = getTable ().getColumnModel ().getColumnCount ();
    // A change in one column saves the width of every column, keyed by column name under this
    // table's prefix.
    for (int i = 0; i < cols; i++)
     {
      TableColumn column = getTable ().getColumnModel ().getColumn (i);
      String columnName = getTable ().getColumnName (i);
      ide.getSettings ().setInt (settingsPrefix + "Column" + columnName,
                                   column.getWidth ());
     }
   }
 }
 
 /**
  * Determines whether this table may be written to.
  * @param promptUser Whether to prompt the user about us not being able to be
  * edited if we cannot.
  * @return Whether this table may be edited.
  */
 boolean canEdit (boolean promptUser)
  {
   if (! isReady ())
    return false;
   
   if (resFile.isOverride ())
    return true;
  
   ensureWritable (resFile);
   boolean canEdit = isWritable (resFile);
   
   if (! canEdit)
    return false;
   
   return true;
  }
 
 /**
  * Re-initializes the view and restores its column widths, scroll position
  * and selection.
  * @see #reload
  * @see #rebuild
  */
 void refresh ()
  {
   update ();
   restoreColumnWidths ();
   restoreScrollPosition ();
   restoreSelection ();
  }
 
 void onModelChanged ()
  {
   super.update ();
   notifySelection ();
  }
 
 // Misc.
 /**
  * Restores the column widths of the header.
  */
 void restoreColumnWidths ()
  {
   // Make sure we track resizing.
   addColumnWidthListeners ();
   int size = getColumnCount2 ();
   TableColumn column;
   // The flag stops ColumnWidthListener from saving widths while they are being set from settings.
   updatingWidths = true;
   for (int i = 0; i < size; i++)
    {
     column = getTableColumn (i);
     if (column != null)
      {
       String columnName = getTable ().getColumnName (i);
       int width = ide.getSettings ().getInt (
                              settingsPrefix + "Column" + columnName);
       column.setPreferredWidth (width);
       getTable ().doLayout ();
       getTable ().repaint ();
      }
    }
   updatingWidths = false;
  }
 
 /**
  * Sets the font used in the table.
  * @param font The font to set.
  * @see #restoreColumnWidths
  */
 void setFont (Font font)
  {
   if (font == null)
    return;
   super.setFont (font);
  }
 
 void notifyEditing (String prefix)
  {
  }
 
 /**
  * Restores the view state for this table.
  * @param prefix The prefix used to restore table attributes.
  * @see #restoreSelection
  * @see #restoreScrollPosition
  * @see #notifyEditing
  */
 void restoreViewState (String prefix)
  {
   restoreSelection ();
   restoreScrollPosition ();
  }
 
 /**
  * Helper method that gets a TableColumn at the given index.
  * @param i The column to get, counting from 0.
  * @return The TableColumn represneted by i, or null if i was not found.
  * @see TableColumn
  */
 TableColumn getTableColumn (int i)
  {
   int count = getColumnCount2 ();
   if (i < 0 ||
       i > count - 1)
    return null;
   return getTable ().getColumnModel ().getColumn (i);
  }
 
 /**
  * Returns the number of columns in the table model.
  * @return The number of columns in the table model.
  * @see javax.swing.table.TableColumnModel#getColumnCount
  */
 int getColumnCount2 ()
  { return getTable ().getColumnModel ().getColumnCount (); }
 
 /**
  * Selects the row and column cursor for this table.
  * @see #notifySelection
  */
 void restoreSelection ()
  {
   int row = editor.getCursorRow ();
   int col = editor.getCursorColumn ();
   // Make sure the row is still in range.
   if (row < 0 || col < 0 ||
       row > getTable ().getRowCount () - 1 ||
       col > getTable ().getColumnCount () - 1)
    return;
   if (col < 0)
    col = KEY_COLUMN;
   // The flag makes notifySelection ignore the selection events raised here, so restoring does not
   // overwrite the saved cursor.
   syncingSelection = true;
   getTable ().clearSelection ();
   getTable ().setRowSelectionInterval (row, row);
   // The column interval starts at the key column, so a value-column cursor selects both cells of
   // the row.
   getTable ().setColumnSelectionInterval (KEY_COLUMN, col);
   syncingSelection = false;
  }
 
 /**
  * Tells the editor about the cursor location.
  * @see #restoreSelection
  * @see #notifyEditing
  */
 void notifySelection ()
  {
   if (syncingSelection)
    return;
   int col = getTable ().getSelectedColumn ();
   int row = getTable ().getSelectedRow ();
   if (row < 0 || col < 0)
    return;
   editor.rememberCursor (this, row, col);
  }
 
 /**
  * Gets the header file this table resources from.
  * @return The header file this table resources from.
  * @see #getBundle
  */
 ResourceFile getHeaderFile ()
  { return (getBundle ().getHeaderFile ()); }
 
 /**
  * Gets the ResourceEditor container of this table.
  * @return The container.
  */
 ResourceEditorContents getEditor ()
  { return editor; }
 
 /**
  * Returns the Resource file this table represents.
  * @return The Resource file this table represents.
  * @see ResourceFile
  */
 ResourceFile getResourceFile ()
  { return resFile; }
 
 /**
  * Called when our scroll position is changing.
  * @param e The current event state.
  * @see #restoreScrollPosition
  */
 public void stateChanged (ChangeEvent e)
  {
   if (! (e.getSource () instanceof JViewport))
    // Only restore JViewport.
    return;
   JViewport vp = ((JViewport) e.getSource ());
   editor.setLocation (vp.getViewPosition ());
  }
 
 /** Restores the scroll position from the ResourceEditor. */
 void restoreScrollPosition ()
  {
   // Make sure to re-establing our scroll position.
   if (editor.getScrollLocation () == null)
    return;
   getScrollPane ().getViewport ().setViewPosition (editor.getScrollLocation ());
  }
 
 /**
  * Determines whether the given row is the newline editor table.
  * @param row The row to check.
  * @return Whether this is the new line editor table.
  */
 boolean isNewLine (int row)
  { return (newLine == rows[row][KEY_COLUMN]); }
 
 boolean isNewLine (ResourceLine rLine)
  { return (newLine == rLine); }
 
 /**
  * Returns the ResourceLine representing the newline editor table.
  * @return The ResourceLine representing the newline editor table.
  */
 ResourceLine getNewLine ()
  { return newLine; }
 
 /**
  * Converts a view row index to a data model row index.
  * @param row The row in the view model.
  * @return The row in the data model.
  */
 int toModelRow (int row)
  { return (convertViewToModelRow (row)); }
 
 // Cells.
 /**
  * Installs cell editors on the table.
  * @see DefaultCellEditor
  * @see JTextField
  */
 private void installCellEditors ()
  {
   if (! isReady ())
    // Table not ready.
    return;
   JTextField textField = new JTextField ();
   DefaultCellEditor charEditor =
    new ResourceContentsClosure3 (this, textField, textField);
   getTable ().setDefaultEditor (Object.class, charEditor);
   DefaultTableCellRenderer cellRenderer =
    new ResourceContentsClosure4 (this);
   getTable ().setDefaultRenderer (Object.class, cellRenderer);
  }
 
 /**
  * Captures keys for editing inline.
  * @param e The keyboard event.
  */
 void commonKeyEvent (KeyEvent e)
  {
   // Capture editing to type into cell.
   typingStarts = true;
   super.commonKeyEvent (e);
   if (e.isConsumed ())
    return;
   int keyCode = e.getKeyCode ();
   int modifiers = e.getModifiers ();
   // Action keys other than arrows mean typing will not start editing.
   if (e.isActionKey ())
    switch (keyCode)
     {
     case KeyEvent.VK_LEFT:
     case KeyEvent.VK_UP:
     case KeyEvent.VK_RIGHT:
     case KeyEvent.VK_DOWN:
     case KeyEvent.VK_KP_UP:
     case KeyEvent.VK_KP_DOWN:
     case KeyEvent.VK_KP_LEFT:
     case KeyEvent.VK_KP_RIGHT:
       break;
     
     default:
       typingStarts = false;
       break;
     }
   else
    {
     // Ok, didn't start editing.  Make sure CTRL is not pressed or other navigational
     // keys.
     if ((modifiers & KeyEvent.CTRL_MASK) != 0)
      typingStarts = false;
     else if ((modifiers & KeyEvent.ALT_MASK) != 0)
      typingStarts = false;
     // Make sure it wasn't a locking key.
     switch (keyCode)
      {
      case KeyEvent.VK_UNDEFINED:
      case KeyEvent.VK_SHIFT:
      case KeyEvent.VK_CONTROL:
      case KeyEvent.VK_ALT:
      case KeyEvent.VK_ESCAPE:
        typingStarts = false;
        break;
      }
    }
  }
 
 /**
  * Convenience method that warns the user the following file is locked.
  * @param rFile The locked file.
  * @return Whether the file is writable afterwards.
  * @see #isWritable
  */
 boolean ensureWritable (ResourceFile rFile)
  {
   ResourceEditorContents.ensureWritable (rFile);
   // In case we changed state, make sure to update title bar.
   editor.updateTitle ();
   return (rFile.isWritable ());
  }
 
 /**
  * Determines if a resource file can be edited.
  * @param rFile The file to check.
  * @return Whether the rFile can be edited.
  * @see #ensureWritable
  */
 static boolean isWritable (ResourceFile rFile)
  {
   if (rFile == null)
    return false;
   return (rFile.isWritable ());
  }
 
 /**
  * Builds the popup menu based on the row and column selected.
  * @param row The row selected within the current table.
  * @param column The column selected within the current table.
  * @return The constructed popup menu.
  */
 JPopupMenu createPopupMenu (int row, int column)
  throws IDEError
  {
   if (! isReady ())
    return null;
   // Find out some details about what we are selecting.
   final ResourceLine headerLine = rows[row][0];
   final ResourceLine myLine = rows[row][1];
   final boolean isEmptyLine = (myLine == null);
   final ResourceLine rLine =
    isEmptyLine? headerLine.copy (): myLine;
   Hashtable popupMap = new Hashtable ();
   popupMap.put ("PopupResourceDeleteRowFromAll", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      deleteRow (headerLine, true);
     }
   });
   popupMap.put ("PopupResourceSearchForKey", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      editor.findResources (headerLine.getKey ());
     }
   });
   popupMap.put ("PopupResourceProperties", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      AlterResourcePanel panel =
       new AlterResourcePanel (ide, ResourceContents.this, rLine, row);
      panel.applyFont (getTable ().getFont ());
      panel.open ();
     }
   });
   popupMap.put ("PopupResourceDeleteRow", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      deleteRow (headerLine, false);
     }
   });
   popupMap.put ("PopupResourceSingleToMultiple", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      if (isEmptyLine)
       storeLine (rLine);
      if (isNewLine (row))
       {
        rLine.makeMultiple ();
        openEditor (row);
       }
      else
       {
        convertToMultiple (rLine);
        openEditor (row);
       }
     }
   });
   popupMap.put ("PopupResourceCopy", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      copySelected ();
     }
   });
   popupMap.put ("PopupResourcePaste", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      pasteSelected ();
     }
   });
   popupMap.put ("PopupResourceCopyAll", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      copyAll ();
     }
   });
   popupMap.put ("PopupResourcePasteAll", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      pasteAll ();
     }
   });
   popupMap.put ("PopupResourceMultipleToSingle", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      if (isNewLine (row))
       rLine.makeSingle ();
      else
       convertToSingle (rLine);
     }
   });
   popupMap.put ("PopupResourceUpdateVersion", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      updateVersion (headerLine, row, false);
     }
   });
   popupMap.put ("PopupResourceDeleteVersion", new WindowContents.PopupAction () {
    void execute () throws IDEError
     {
      updateVersion (headerLine, row, true);
     }
   });
   Hashtable menuParms = new Hashtable ();
   // Each entry put into menuParms names a popup item to leave out; the value is unused.
   if (isNewLine (row))
    {
      menuParms.put ("PopupResourceDeleteRowFromAll", "");
      menuParms.put ("PopupResourceDeleteRow", "");
      menuParms.put ("PopupResourceDeleteVersion", "");
      menuParms.put ("PopupResourceUpdateVersion", "");
    }
   if (isEmptyLine)
    {
      menuParms.put ("PopupResourceMultipleToSingle", "");
      menuParms.put ("PopupResourceDeleteRow", "");
      menuParms.put ("PopupResourceUpdateVersion", "");
      menuParms.put ("PopupResourceDeleteVersion", "");
    }
   // A Hashtable saved object means the last copy was a copy-all, so single paste is hidden and
   // paste-all is offered instead.
   boolean isCopyAll = (editor.getSavedObject () instanceof Hashtable);
   if (! isCopyAll)
    // Need structure to do this now.
    menuParms.put ("PopupResourcePasteAll", "");
   if (isCopyAll ||
       ide.getClipboardText ().length () == 0)
    menuParms.put ("PopupResourcePaste", "");
   if (! editor.isVersioningEnabled ())
    {
      menuParms.put ("PopupResourceUpdateVersion", "");
      menuParms.put ("PopupResourceDeleteVersion", "");
    }
   else if (resFile != null &&
            resFile.isOverride ())
    {
      // Overridden file - cannot update versions.
      menuParms.put ("PopupResourceUpdateVersion", "");
      menuParms.put ("PopupResourceDeleteVersion", "");
    }
   else
    {
      // Check version.
      ResourceFile olFile = getBundle ().getOriginalFile ();
      ResourceLine olLine =
       IDEResourceBundle.findLine (headerLine, olFile);
      // When versions already match only the delete-version entry stays, otherwise only the
      // update-version entry.
      if (sameVersion (olLine, rLine))
       menuParms.put ("PopupResourceUpdateVersion", "");
      else
       menuParms.put ("PopupResourceDeleteVersion", "");
    }
   if (rLine != null &&
       rLine.isSingle ())
    menuParms.put ("PopupResourceMultipleToSingle", "");
   else
    // Setup popup window for multiple.
    menuParms.put ("PopupResourceSingleToMultiple", "");
   if (resFile != null &&
       resFile.isErrorFile ())
    {
      // No deletion on error files.
      menuParms.put ("PopupResourceDeleteRow", "");
      menuParms.put ("PopupResourceMultipleToSingle", "");
      menuParms.put ("PopupResourceSingleToMultiple", "");
    }
   return (ide.getMenu ().createPopupMenu ("Resource", popupMap, menuParms));
  }
 
 /** Updates all versions of the table, after making it writable. */
 void updateAllVersions ()
  {
   if (! ensureWritable (resFile))
    return;
   // Rows are walked from last to first; the last row is the new line, which updateVersion skips.
   for (int row = rows.length - 1; row >= 0; row--)
    {
     // Find out some details about what we are selecting.
     ResourceLine headerLine = rows[row][0];
     updateVersion (headerLine, row, false);
    }
  }
 
 /**
  * Converts a resource line from single to multiple mode. If the specified line
  * is already in multiple mode, nothing happens.
  * @param rLine The line to convert.
  */
 void convertToMultiple (ResourceLine rLine)
  {
   // Convert to multiple - but make sure to account for all files.
   if (rLine == null ||
       ! rLine.isSingle ())
    return;
   if (! ide.confirm ("ResourceEditorPopupConfirmSingleToMultiple",
                        rLine.getKey ()))
    return;
   getBundle ().resetKey (rLine.getKey ());
  }
 
 /**
  * Converts a resource line from multiple to single mode. If the specified line
  * is already in single mode, nothing happens.
  * @param rLine The line to convert.
  */
 void convertToSingle (ResourceLine rLine)
  {
   if (rLine == null ||
       rLine.isSingle ())
    return;
   if (! ide.confirm ("ResourceEditorPopupConfirmMultipleToSingle",
                        rLine.getKey ()))
    return;
   getBundle ().flagKey (rLine.getKey ());
  }
 
 /**
  * Updates the version for the given row. Used to modify the version hash
  * of rLine
  * to match the default version.
  * @param headerLine The line to use as a versionable struction.
  * @param row The row to modify
  */
 void updateVersion (ResourceLine headerLine, int row, boolean setToZero)
  {
   if (! isReady ())
    return;
   if (isNewLine (row))
    return;
   // Column 1 holds this file's line for the key, null when the file lacks it.
   ResourceLine rLine = rows[row][1];
   if (rLine == null)
    return;
   if (rLine.getFile ().isErrorFile ())
    return; // cannot update error records.
   ensureWritable (resFile);
   if (! isWritable (resFile))
    return;
   if (setToZero)
    rLine.setVersion (0L);
   else
    rLine.setVersion (resFile.computeVersion (headerLine));
   resFile.setDirty (true);
   refreshView ();
  }
 
 /**
  * Deletes the line at the given row; from all files when the key column
  * is selected, otherwise only from this file.
  * @param row The row to delete.
  */
 void deleteRowAt (int row)
  {
   // The test allows row == rows.length, which the rows index below does not accept.
   if (row < 0 || row > rows.length)
    return;
   int col = getTable ().getSelectedColumn ();
   ResourceLine headerLine = rows[row][0];
   // The selected column decides scope: the key column deletes from every file, the value column
   // only from this one.
   switch (col)
    {
    case KEY_COLUMN:
      deleteRow (headerLine, true);
      break;
    
    case VALUE_COLUMN:
      deleteRow (headerLine, false);
      break;
    
    default:
      return;
    }
  }

 void deleteRow (ResourceLine rLine, boolean deleteFromAll)
  {
   if (! isReady ())
    return;
   if (rLine == null)
    return;
   if (rLine.getError () != null)
    ide.showErrorResource ("ResourceEditorPopupNoDeleteErrorLines");
   else if (isNewLine (rLine))
    return; // do nothing; should never happen.
   else
    {
     // Confirm the deletion.
     if (deleteFromAll)
      {
       if (ide.confirm ("ResourceEditorPopupConfirmDeleteAll", rLine.getKey ()))
        {
         // Delete from all - get rid of it from the header file.
         int idx = indexOfRow (rLine);
         getBundle ().removeKeyLines (rLine.getKey ());
         removeRowButDoNotSort (idx);
         try
          { editor.refreshAll (); }
         catch (IDEError e)
          { ide.reportError (e); }
        }
      }
     else if (resFile.containsKey (rLine.getKey ()))
      {
       if (ide.confirm ("ResourceEditorPopupConfirmDelete", rLine.getKey ()))
        {
         // Sigh.. get rid of it the normal way.
         ensureWritable (resFile);
         if (! isWritable (resFile))
          return;
         resFile.getLines ().remove (rLine);
         // Update file status.
         resFile.setDirty (true);
         rebuild ();
        }
      }
    }
  }
 
 int indexOfRow (ResourceLine rLine)
  {
   if (rLine == null)
    return (-1);
   for (int i = 0; i < rows.length; i++)
    if (rows[i][0] == rLine)
     return (i);
   return (-1);
  }
 
 /**
  * Gets the text that should go into the renderer for the current row and
  * column.
  * @param row The row of the renderer.
  * @param col The column of the renderer.
  * @return The text that the column should display.
  */
 String getCellText (int row, int col)
  {
   if (row < 0 || row > getLineCount () - 1)
    return "";
   if (isNewLine (row))
    return "";
   ResourceLine headerLine = rows[row][0];
   if (headerLine.getDescription (true) != null)
    return headerLine.getDescription (true);
   
   return "";
  }
 
 /** Decides whether a given row can be edited. */
 boolean isRowEditable (int i)
  { return false; }
 
 /**
  * Opens the properties panel for a multiple-valued line at the given row.
  * @param row The row to open.
  */
 void openEditor (int row)
  throws IDEError
  {
   if (row < 0 || row > getLineCount () - 1)
    return;
   ResourceLine rLine = rows[row][1];
   if (rLine == null)
    return;
   // The new line opens the panel only when it is in the final row.
   if (isNewLine (row) && row < getLineCount () - 1)
    return;
   if (! rLine.isSingle ())
    {
     AlterResourcePanel panel = new AlterResourcePanel (ide, this, rLine, row);
     panel.applyFont (getTable ().getFont ());
     panel.open ();
     // The inline edit is cancelled, since the value is edited in the panel instead.
     getTable ().editingCanceled (new ChangeEvent (getTable ()));
    }
  }
 
 // Properties.
 /**
  * Returns the number of value columns in the table model.
  * @return The number of value columns in the table model.
  */
 int getValueColumnCount ()
  {
   if (! isReady ())
    return 0;
   
   // Error files show one column, so getLineAt returns null for their value column.
   if (resFile.isErrorFile ())
    return 1;
   // Every row has the same width, so the first row stands for all; reload always makes at least
   // one row.
   return (rows[0].length);
  }
 
 /**
  * Gets the number of lines in this table.
  * @return The number of lines in this table.
  */
 int getLineCount ()
  {
   if (! isReady ())
    return 0;
   
   return rows.length;
  }
 
 /**
  * Returns the title string given a column.
  * @param col The column to check.
  * @return The title of the given column.
  */
 String getColumnTitle (int col)
  {
   if (col == KEY_COLUMN)
    return ide.getString ("ResourceContentsTitleHeader");
   else
    return ide.getString ("ResourceContentsTitleValues");
  }
 
 /**
  * Returns the value of a cell.
  * @param row The row to find the value from.
  * @param col The column to find the value from.
  * @return The value of the cell found by (row, col).
  */
 Object getCellValue (int row, int col)
  {
   if (! isReady ())
    return null;
   
   ResourceLine rLine = getLineAt (row, col);
   if (rLine == null)
    return "";
   
   if (col == KEY_COLUMN)
    return rLine.getKey ();
   else
    return rLine.getValue ();
  }
 
 // ActionProvider methods.
 /**
  * Returns the line at the given point.
  * @param row
  * @param col
  * @return The ResourceLine at row, col.
  */
 ResourceLine getLineAt (int row, int col)
  {
   if (row < 0 || row > getLineCount () - 1)
    return null;
   if (col < 0 || col > getValueColumnCount () - 1)
    return null;
   return rows[row][col];
  }
 
 /** Same as getLineAt. */
 ResourceLine findLineAt (int row, int col)
  {
   if (row < 0 || row > getLineCount () - 1)
    return null;
   if (col < 0 || col > getValueColumnCount () - 1)
    return null;
   return rows[row][col];
  }
 
 /**
  * Determines whether this component's contents can be sorted.
  * @return Whether this component's contents can be sorted.
  */
 boolean isSortable ()
  { return false; }
 
 /**
  * Reloads the rows from the header file and this table's resource file.
  */
 void reload ()
  {
   if (! isReady ())
    // Table not ready.
    return;
   editor.updateTitle ();
   // A clone is taken so the row build sees a fixed set of header lines even if the header's own
   // list changes meanwhile.
   Vector lines = (Vector) getHeaderFile ().getLines ().clone ();
   int lineCount = lines.size ();
   int cols = 2;
   // The table always holds one row more than the header file has lines; the extra last row is
   // reserved for the new-line entry, so rows is reallocated only when that count no longer
   // matches.
   if (rows.length != lineCount + 1)
    rows = new ResourceLine[lineCount + 1][cols];
   // Key cells come straight from the header copy; value cells are looked up by that key in this
   // file and stay null when the file lacks the key.
   for (int atCol = 0; atCol < cols; atCol++)
    for (int atRow = 0; atRow < lineCount; atRow++)
     {
      if (atCol == KEY_COLUMN)
       rows[atRow][atCol] = (ResourceLine) lines.elementAt (atRow);
      else
       rows[atRow][atCol] =
        IDEResourceBundle.findLine (rows[atRow][KEY_COLUMN], resFile);
     }
   // The blank line is created once and reused; addBlankRow only places it in rows when there are
   // at least three rows, so it is written here unconditionally as well.
   if (newLine == null)
    addBlankRow ();
   // Check to make sure the size of the Vector did not change.
   if (getRowCount () > 0 || getRowCount () < rows.length)
    ensureRowCount (rows.length);
   if (hasPendingChanges ())
    {
     tableModel.fireTableStructureChanged();
     setSortColumn (KEY_COLUMN);
    }
   // The last row is set again after the structure change and sort above, so the new-line entry
   // always sits in the final row and isNewLine finds it there.
   rows[rows.length - 1][KEY_COLUMN] = newLine;
   rows[rows.length - 1][VALUE_COLUMN] = newLine;
   tableModel.fireTableDataChanged();
   tableModel.fireTableStructureChanged();
   Font font = ide.getSettings ().getFont ("ResourceEditor");
   if (font == null)
    font = ide.getWindowFont ("ResourceEditor");
   setFont (font);
   // Finally refresh the view.
   refreshView ();
  }
 
 /**
  * Makes sure the table has the correct rows, and updates its state.
  */
 boolean ensureRowCount (int rows)
  {
   if (super.resizeSortableTableButDoNotSort (rows))
    {
     // Reset the modified flag.
     setModified (false);
     return true;
    }
   else
    return false;
  }
 
 /**
  * Indicates whether there are any pending changes.
  * @return True if there are any changes, otherwise false.
  */
 boolean hasPendingChanges ()
  { return editor.hasPendingChanges (); }
 
 /**
  * Sets the modified mark of this table.
  * @param state The state to set.
  */
 void setModified (boolean state)
  { editor.setModified (state); }
 
 /**
  * Determines whether a cell is editable.
  * @param row The row to check.
  * @param col The column to check.
  * @return Whether the cell is editable.
  */
 boolean isCellEditable (int row, int col)
  { return true; }
 
 private void editCellLater (final int row, final int col)
  {
   if (row < 0 || col < 0)
    return;
   SwingUtilities.invokeLater (new Runnable ()
   {
    public void run ()
     {
      // The cell editor asks about the selected row, so the row is selected before editing starts.
      getTable ().setRowSelectionInterval (row, row);
      getTable ().editCellAt (row, VALUE_COLUMN);
      getTable ().getEditingRow ();
      getTable ().getEditingColumn ();
      // The order here matters: view state is restored after editing starts, then the row is
      // selected again so it stays on the edited line.
      notifyEditing (settingsPrefix);
      restoreScrollPosition ();
      restoreSelection ();
      getTable ().setRowSelectionInterval (row, row);
     }
   });
  }
 
 /**
  * Sets the value of a cell to the given object.
  * @param passedInValue The object to set.
  * @param row The row to set the object in.
  * @param col The column to set the object in.
  */
 void setCellValue (Object passedInValue, int row, int col)
  {
   if (! isReady ())
    return;
   
   if (passedInValue == null)
    return;
   // A Vector pasted into the key column is turned into its string form, since keys are plain
   // strings.
   if (passedInValue instanceof Vector &&
    col == KEY_COLUMN)
    passedInValue = passedInValue.toString ();
   // Find the line so we can determine if the user is trying to bypass
   // the check to make sure that there are no duplicate key names.
   ResourceLine headerLine = rows[row][KEY_COLUMN];
   ResourceLine rLine = rows[row][VALUE_COLUMN];
   if (rLine == null)
    rLine = new ResourceLine (ide, resFile, headerLine.getKey (), "");
   // Validate entered data before putting it in the cell.
   Object val = getCellValue (row, col);
   // The new-line row is never skipped as unchanged, because its cells show blank text while its
   // line may already hold typed data.
   if (! isNewLine (row))
    {
     if (passedInValue.equals (val))
      return;
    }
   // See if the new entry is a valid keyname.
   if (col == KEY_COLUMN)
    {
     String sValue = passedInValue.toString ();
     if (getHeaderFile ().containsKey (sValue))
      {
       ide.showErrorResource ("ResourceEditorKeyAlreadyExistsError");
       return;
      }
     if (isInvalidKey (sValue))
      {
       ide.showErrorResource ("ResourceEditorKeyContainsForbiddenError");
       return;
      }
     if (isReservedWord (sValue))
      {
       ide.showErrorResource ("ResourceEditorKeyContainsReservedError");
       return;
      }
     // For an existing row a blank key means delete and any other key renames it in every file;
     // both paths return before the blank row and syncing below.
     if (! isNewLine (row))
      {
       // Renaming existing key.
       if ("".equals (sValue))
        {
         if (ide.confirm ("ResourceEditorPopupConfirmDelete",
                              headerLine.getKey ()))
          deleteRowAt (row);
         return;
        }
       // Ask before renaming the key in every file.
       if (ide.confirmYes ("ResourceEditorConfirmRenameRowInAll"))
        getBundle ().renameKey (val.toString (), sValue);
       return;
      }
     else if ("".equals (sValue))
      {
       ide.showErrorResource ("ResourceEditorEditLineBlankError");
       return;
      }
     // The key goes only onto the pending line here; it is not stored until a value is entered,
     // except in error files where it is stored at once.
     rLine.setKey (sValue, false);
     rLine.setFile (resFile);
    // See if we need to enter a value for the new key
    // before attempting to insert into the table.
     if (! resFile.isErrorFile ())
      {
       // Need to start editing the value field here.
       editCellLater (row, VALUE_COLUMN);
       return;
      }
     else if (!resFile.containsKey (rLine.getKey ()))
      {
       storeLine (rLine);
      }
    }
   else
    {
     // Trying to modify the value.
     if (isNewLine (row))
      {
       String key = rLine.getKey ();
       if (key == null || key.length () == 0)
        return;
       // An empty value for a new key only adds the key to the header file, leaving this file
       // without a line for it.
       if (passedInValue.toString ().length () == 0)
        ensureHeaderLine (rLine);
       else
        storeValue (key, passedInValue);
      }
     else
      {
       // Save the user's changes the normal way.
       storeValue (headerLine.getKey (), passedInValue);
      }
    }
   // Now set underlying status.
   if (rLine != null &&
       rLine.getValue () != null)
    rLine.setPending (null);
   // A fresh blank line is placed after every accepted change, since the old new-line object may
   // now be stored.
   addBlankRow ();
   try
    {
     // Update every other column of the same row.
     editor.syncColumns ();
     editor.refreshAll ();
    }
   catch (IDEError e)
    { ide.reportError (e); }
  }
 
 /**
  * Validates the entered keyname given the following parameters. Informs
  * the user if key is invalid.
  * @param key The key to check.
  * @param checkInHeader Should we check that the key is not already in the header?
  * @return True if it is valid, otherwise show a status bar message and
  * return false.
  */
 boolean validateKey (String key, boolean checkInHeader)
  {
   if (key.length () == 0)
    {
     ide.showErrorResource ("ResourceEditorEditLineBlankError");
     return false;
    }
   if (isInvalidKey (key))
    {
     ide.showErrorResource ("ResourceEditorKeyContainsForbiddenError");
     return false;
    }
   if (isReservedWord (key))
    {
     ide.showErrorResource ("ResourceEditorKeyContainsReservedError");
     return false;
    }
   if (checkInHeader)
    if (getHeaderFile ().containsKey (key))
     {
      ide.showErrorResource ("ResourceEditorKeyAlreadyExistsError");
      return false;
     }
   return true;
  }
 
 private void storeValue (String key, Object value)
  {
   if (! isReady ())
    return;
   
   if (key == null ||
       value == null)
    // Impossible.
    return;
   ensureWritable (resFile);
   if (! isWritable (resFile))
    return;
   ResourceLine rLine =
    IDEResourceBundle.createLine (key, resFile);
   if (rLine != null)
    {
     rLine.setValue (value, false);
     rLine.markChanged ();
    }
   else
    rLine = new ResourceLine (ide, resFile, key, value);
   storeLine (rLine);
  }
 
 private void storeLine (ResourceLine newLine)
  {
   if (! isReady ())
    // Table not ready.
    return;
   
   if (newLine == null ||
       resFile == null)
    // Impossible.
    return;
   // A copy is stored so later edits to the caller's line, such as the shared new line, do not
   // change the stored one.
   ResourceLine rLine = newLine.copy ();
   String key = rLine.getKey ();
   if (key == null)
    throw new IllegalArgumentException ("Given resource key was null");
   ensureWritable (resFile);
   if (! isWritable (resFile))
    return;
   ensureHeaderLine (rLine);
   // The new file.  Erase whatever was there and replace with new ones.
   resFile.removeKey (key);
   rLine.setFile (resFile);
   if (rLine != null &&
       rLine.getValue () != null)
    rLine.setPending (null);
   resFile.getLines ().add (rLine);
   resFile.setDirty (true);
  }
 
 private boolean ensureHeaderLine (ResourceLine rLine)
  {
   String key = rLine.getKey ();
   ResourceFile header = getHeaderFile ();
   if (! header.containsKey (key))
    {
     ensureWritable (header);
     if (! isWritable (header))
      return false;
     // The header keeps the key with an empty value; values live only in the resource files.
     ResourceLine headerLine = rLine.copy ();
     headerLine.setFile (header);
     headerLine.setValue ("", true);
     header.getLines ().add (headerLine);
     header.setDirty (true);
     return true;
    }
   return false;
  }
 
 /**
  * Checks to see if a string contains a Java identifier.
  * @param test The string to check.
  * @return <B>True</B> if test contains a non-valid Java identifier,
  * <B>False</B> otherwise.
  */
 private static boolean isInvalidKey (String test)
  {
   // The check runs on the escaped key, so any character that escaping turns into a backslash
   // sequence fails the letter, digit or underscore test.
   String escaped = ResourceLine.escape (test);
   int len = escaped.length ();
   for (int i = 0; i < len; i++)
    {
     char c = escaped.charAt (i);
     // A leading digit is rejected, matching the rule for Java identifiers; the empty string
     // passes this check and is handled by callers.
     if (i == 0 && Character.isDigit (c))
      return true;
     if (! Character.isLetter (c)
         && !Character.isDigit (c)
         && c != '_') // catch all the rest.
      return true;
    }
   return false;
  }
 
 /**
  * Checks to see if a string is a reserved Java word.
  * @param test The string to check.
  * @return <B>True</B> if test is a reserved keyword, <B>False</B>
  * otherwise.
  */
 private static boolean isReservedWord (String test)
  {
   for (int i = 0; i < reservedWords.length; ++i)
    {
     if (test.equals (reservedWords[i]))
      return (true);
    }
   return (false);
  }
 
 /**
  * Checks wether the header file contains the given string
  * @param value The string to check.
  * @return Whether the string is in the header file.
  */
 private boolean headerContains (String value)
  { return (getHeaderFile ().containsKey (value)); }
 
 // Render.
 Color getCellColor (int row, int col)
  {
   if (! isReady ())
    return (getTable ().getBackground ());
   
   // Renders the given row color based on its version.
   ResourceLine headerLine = rows[row][0];
   if (isNewLine (row))
    // New line - doesn't matter.
    return (getTable ().getBackground ());
   if (row == toModelRow (selectedRow ()))
    // Highlight selected row.
    return (ide.getResourceSelectionColor ());
   // Lines present in this file are coloured by version; otherwise the colour depends on whether
   // this file or a parent defines the key, and falls back to the error colour.
   String key = headerLine.getKey ();
   if (containsLine (headerLine, resFile))
    // We should have an old and new version here.
    return (getVersionColor (headerLine, row));
   // Begin filtering out the details of the color information
   // based on what is in the header and localized files.
   if (resFile.definesKey (headerLine.getKey ()))
    // This is a standard case - just set the selected (new) color.
    return (getRowColor (row));
   if (resFile.hasErrors ())
    // This is an error line.
    return (ide.getErrorColor ());
   // Catch cases that are standard, but have no base file.
   Vector files = resFile.getParentFiles ();
   int pcount = files.size ();
   for (int i = 0; i < pcount; i++)
    {
     ResourceFile rFile = (ResourceFile) files.elementAt (i);
     if (rFile.definesKey (key))
      // The key exists in a prerequisite file
      // return the color of the current.
      return (getRowColor (row));
    }
   return (ide.getErrorColor ());
  }
 
 Color getRowColor (int row)
  {
   if (row < 0 || row > getLineCount () - 1)
    return (getTable ().getBackground ());
   ResourceLine rLine = rows[row][1];
   if (rLine == null)
    return (ide.getResourceShouldExistColor ());
   // Ok, line exists.  Set the default color.
   return (getTable ().getBackground ());
  }
 
 Color getVersionColor (ResourceLine headerLine, int row)
  {
   if (resFile.isOverride ())
    // The concept of versions is completely gone in override files.
    return (getTable ().getBackground ());
   ResourceFile olFile = getBundle ().getOriginalFile ();
   if (olFile == null)
    return (getTable ().getBackground ());
   ResourceLine olLine =
    IDEResourceBundle.findLine (headerLine, olFile);
   ResourceLine rLine = rows[row][1];
   if (sameVersion (olLine, rLine))
    return (getTable ().getBackground ());
   else
    // Versions are not the same.
    return (ide.getResourceNeedsTranslatingColor ());
  }
 
 boolean sameVersion (ResourceLine olLine, ResourceLine rLine)
  {
   // First check - if olLine or rLine is null, it has
   // not previously existed.
   // As such, it will have the current color.
   if (olLine == null ||
       rLine == null)
    return (true);
   long olHash = olLine.getHash ();
   long rHash = rLine.getHash ();
   // Test to see if the versions are the same.
   if (olHash == rHash)
    return (true);
   else
    return (false);
  }
 
 boolean containsLine (ResourceLine rLine, ResourceFile rFile)
  { return rFile.getLines ().contains (rLine); }
 
 /** Called when no file is present. */
 void notifyNoFile ()
  {
   if (editor != null)
    editor.showNoFile ();
  
  }
 
 /** Checks to make sure the table is in a ready state.  */
 boolean isReady ()
  {
   // Both this file and the bundle's header file must exist; otherwise the editor is told no file
   // is shown.
   if (resFile == null ||
       getHeaderFile () == null)
    {
     // No header file present!
     notifyNoFile ();
     return false;
    }
   
   return true;
  }
 
 /** Refreshes the table view. */
 void refreshView ()
  {
   if (! isReady ())
    // Table not ready.
    return;
   
   restoreScrollPosition ();
   restoreSelection ();
   addColumnWidthListeners ();
   getTable ().repaint ();
  }
 
 /**
  * Applies the colors to each of the compoents in this window.
  * @see #getCellColor
  */
 void applyColors ()
  throws IDEError
  {
   getTable ().setForeground (ide.getPlainColor ());
   getTable ().setBackground (ide.getBackgroundColor ());
   
   getTable ().repaint ();
  }
 
 /**
  * Tries to set the value for the given row and cell later - onthe
  * Swing event thread.
  * @param s The objet value to set for the row and cell.
  */
 void highlightLater (final String s)
  {
   SwingUtilities.invokeLater (new Runnable ()
   {
    public void run ()
     { setCellValue (s, lastRow, lastCol); }
   });
  }
 
 boolean canCopy ()
  { return true; }
 
 boolean canPrint ()
  { return true; }
 
 boolean canRename ()
  { return true; }
 
 /**
  * Substitutes the given value based on the destination container.
  * @param destination The destination container to copy value to.
  * @param key The key we are copying.
  */
 String substituteKey (WindowContents destination, String key)
  {
   if (destination instanceof SourceContents)
    {
     if (key == null ||
         key.length () == 0)
      return key;
     String tmp = editor.getKeyTemplate ();
     if (tmp == null ||
         tmp.length () == 0)
      return key;
     // Need to replace all instances of $key with the given resource key!
     return (Util.replaceAll (tmp, "$key", key));
    }
   else
    return key;
  }
 
 boolean setLastCell (int row, int col)
  {
   if (row == -1)
    return false;
   // The row is compared against KEY_COLUMN, which is zero, so this rejects any negative row as
   // well as columns out of range.
   if (col < KEY_COLUMN ||
       row < KEY_COLUMN ||
       col > getValueColumnCount () - 1)
    return false;
   lastCol = col;
   lastRow = row;
   return true;
  }
 
 // Misc utilties.
 void onClose ()
  throws IDEError
  { }
 
 // Copy / paste editing.
 void copySelected ()
  throws IDEError
  {
   int row = selectedRow ();
   int col = getTable ().getSelectedColumn ();
   if (row < 0 || col < 0)
    return;
   copyCell (row, col);
  }
 
 void copyAll ()
  throws IDEError
  {
   // Need to set off our own structure so we don't wipe out
   // any internal clipboard.
   ide.setClipboardText ("");
   // Since we are the clipboard source, setup our valid lines.
   getEditor ().collectLinesAtRow ();
  }
 
 boolean canCopyAll ()
  { return getEditor ().isWritable (); }
 
 private void copyCell (int row, int col)
  {
   Object value = getCellValue (row, col);
   if (value == null)
    // empty cell - ignore.
    return;
   // The line saved for pasting is taken from the last value column, whatever column was copied.
   ResourceLine rLine = getLineAt (row, getValueColumnCount () - 1);
   editor.setSavedObject (rLine);
   if (value instanceof String)
    {
     ide.setClipboardText (value.toString ());
    }
   else if (value instanceof Vector)
    {
     Vector v = (Vector) value;
     ide.setClipboardText (joinValues (v));
    }
  }
 
 void pasteAt (ResourceLine rLine, int row, int col)
  {
   String clip = ide.getClipboardText ();
   if (clip == null)
    {
     editor.setSavedObject (null);
     return;
    }
   if (rLine == null)
    setCellValue (clip, row, col);
   else
    {
     // Try to find out if the clipboard contains a valid key
     // associated with the rLine.
     boolean match = false;
     String txt = rLine.getKey ();
     // The saved line is pasted whole only when the clipboard still holds its key or value;
     // otherwise the clipboard wins and the saved line is dropped.
     if (txt.equals (clip))
      match = true;
     Object value = rLine.getValue ();
     if (! match && value instanceof String)
      {
       String s = (String) value;
       if (s.equals (clip))
        match = true;
      }
     else if (! match && value instanceof Vector)
      {
       txt = joinValues ((Vector) value);
       if (txt.equals (clip))
        match = true;
      }
     if (match)
      {
       setCellValue (rLine.getKey (), row, KEY_COLUMN);
       setCellValue (rLine.getValue (), row, VALUE_COLUMN);
      }
     else
      {
       // Perhaps trying to cheese us into the
       // wrong column?  Kick it in the proper column.
       setCellValue (clip, row, col);
       editor.setSavedObject (null);
      }
    }
  }
 
 void pasteSelected ()
  throws IDEError
  { pasteFromClipboard (); }
 
 void pasteAll ()
  throws IDEError
  { getEditor ().saveModified (); }
 
 void pasteFromClipboard ()
  throws IDEError
  {
   SwingUtilities.invokeLater (new Runnable ()
   {
    public void run ()
     {
      Object obj = editor.getSavedObject ();
      if (obj instanceof Hashtable)
       {
        // We are pasting all:
        // we need to find and update the line with the key associated.
        Hashtable ht = (Hashtable) obj;
        // Copy-all lines are kept per tab name, so each table pastes only the line stored for its
        // own file.
        String key =
         ResourceEditorContents.tabNameFor (ide, getResourceFile ());
        ResourceLine rLine = (ResourceLine) ht.get (key);
        if (rLine == null)
         return;
        storeLine (rLine);
        try
         {
          editor.syncColumns ();
          editor.refreshAll ();
         }
        catch (IDEError e)
         { ide.reportError (e); }
       }
      else if (obj instanceof ResourceLine)
       {
        int row = selectedRow ();
        int col = getTable ().getSelectedColumn ();
        if (row < 0 || col < 0)
         return;
        pasteAt ((ResourceLine) obj, row, col);
       }
      // Rebuilt after either kind of paste so the table shows the stored lines.
      rebuild ();
     }
   });
  }
 
 String joinValues (Vector values)
  {
   StringBuffer sb = new StringBuffer ();
   int count = values.size ();
   // Null elements are skipped and values join with no separator; for example ["a", null, "b"]
   // gives "ab".
   for (int i = 0; i < count; i++)
    {
     Object o = values.elementAt (i);
     if (o == null)
      continue;
     sb.append (o.toString ());
    }
   return (sb.toString ());
  }
 
 boolean canExport ()
  { return true; }
 
 boolean canImport ()
  { return true; }
}
