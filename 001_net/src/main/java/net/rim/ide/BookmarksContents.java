/*
 * Shows the bookmarks as a four-column table (name, line, column, file), one row per bookmark in
 * list order. refresh fetches the Bookmarks list from the IDE and unload drops it, which makes the
 * table report 0 rows. Only the name cell can be edited: a rename builds a new bookmark with the
 * same file, line and column and replaces the old one, or deletes it if the build yields null. A
 * row popup offers delete, rename and show-source actions, and activating a row navigates to its
 * bookmark.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;
import java.io.File;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;

class BookmarksContents extends TableContents
{
    private Bookmarks bookmarks;
    private ImageIcon icon = ide.loadImage( "bookmark.gif" );

    private static final int COL_NAME = 0;
    private static final int COL_LINE = 1;
    private static final int COL_COLUMN = 2;
    private static final int COL_FILE = 3;
    private static final int COL_COUNT = 4;

    /**
     * Returns null for negative rows or rows past the end, so callers can pass unselected or stale
     * row indexes.
     */
    Bookmark getBookmarkAt( int row )
    {
        if ( row < 0 ) return null;
        if ( row >= bookmarks.getNumBookmarks() ) return null;
        return bookmarks.getBookmark( row );
    }

    public void finalize()
      throws Throwable
    {
        super.finalize();
    }

    public BookmarksContents( Container frame, IDE ide )
    {
        super( frame, ide, true, true );
    }

    JPopupMenu createPopupMenu( int row, int col )
      throws IDEError
    {
        Bookmark mark = getBookmarkAt( row );
        // No popup is shown when the click is not on a bookmark row.
        if ( mark == null ) return null;

        Hashtable popupMap = new Hashtable();
        popupMap.put( "PopupBookmarksDelete", new WindowContents.PopupAction()
        {
            void execute()
              throws IDEError
            {
                deleteSelected();
            }
        } );

        popupMap.put( "PopupBookmarksRename", new WindowContents.PopupAction()
        {
            void execute()
              throws IDEError
            {
                renameBookmark();
            }
        } );

        popupMap.put( "PopupBookmarksShowSource", new WindowContents.PopupAction()
        {
            void execute()
              throws IDEError
            {
                onPopupSelect();
            }
        } );

        // The map keys name the menu items in the "Bookmarks" popup definition and bind each one
        // to its action.
        return ide.getMenu().createPopupMenu( "Bookmarks", popupMap );
    }

    void renameBookmark() throws IDEError
    {
        // Column 0 is COL_NAME, the only editable column; setValueAt applies the edited text.
        editCell( getSelectedRow(), 0 );
        refreshRows();
    }

    void onRowActivated( int row )
      throws IDEError
    {
        gotoBookmark( row );
    }

    void gotoBookmark( int row )
      throws IDEError
    {
        Bookmark mark = getBookmarkAt( row );
        if ( mark == null ) return;

        // The window is hidden before the bookmark navigates.
        hideWindow();
        mark.navigate();
    }

    void deleteRow( int row )
      throws IDEError
    {
        Bookmark mark = getBookmarkAt( row );
        if ( mark == null ) return;

        bookmarks.deleteBookmark( mark );
    }

    int getColumnCount()
    {
        return COL_COUNT;
    }

    int getRowCount()
    {
        return bookmarks == null ? 0 : bookmarks.getNumBookmarks();
    }

    String getColumnName( int col )
    {
        switch ( col )
        {
            case COL_NAME:
                return ide.getResourceString( "BookmarksName" );
            case COL_LINE:
                return ide.getResourceString( "BookmarksLine" );
            case COL_COLUMN:
                return ide.getResourceString( "BookmarksColumn" );
            case COL_FILE:
                return ide.getResourceString( "BookmarksFile" );
            default:
                return "";
        }
    }

    ImageIcon getRowIcon( int i )
    {
        return icon;
    }

    Object getValueAt( int row, int col )
    {
        // Assumes a valid row; an out-of-range row gives a null mark here.
        Bookmark mark = getBookmarkAt( row );
        switch ( col )
        {
            case COL_NAME:
                return mark.getName();
            case COL_LINE:
                // Lines are stored zero-based and shown one-based, so stored 41 displays as "42".
                // Columns are shown as stored.
                return Integer.toString( mark.getLine() + 1 );
            case COL_COLUMN:
                return Integer.toString( mark.getColumn() );
            case COL_FILE:
                return mark.getFile();
            default:
                return "";
        }
    }

    boolean isCellEditable( int row, int col )
    {
        return col == COL_NAME;
    }

    void setValueAt( Object value, int row, int col )
    {
        Bookmark mark = getBookmarkAt( row );

        String name = value.toString();
        File file = mark.getFile();

        int lineNum = mark.getLine();
        int column = mark.getColumn();

        // Renaming goes through the same encode/decode route as creation. replaceBookmark keeps
        // the list position until the re-sort.
        Bookmark newMark = Bookmarks.createBookmark( ide, name, file.getPath(), lineNum, column );

        if ( newMark == null )
        {
            bookmarks.deleteBookmark( mark );
        }
        else
        {
            bookmarks.replaceBookmark( mark, newMark );
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    void unload()
      throws IDEError
    {
        // With bookmarks null, getRowCount returns 0, so the refreshed table is empty.
        bookmarks = null;
        super.refresh();
    }

    void refresh()
      throws IDEError
    {
        bookmarks = ide.getBookmarks();
        super.refresh();
    }
}
