/*
 * Keeps the IDE's list of source bookmarks, re-sorting it and refreshing the IDE's views after
 * every add, delete or replace. Every bookmark is built by encoding a name, path, line and column
 * into a semicolon string and parsing it with Bookmark, so new, renamed and loaded bookmarks take
 * the same route. saveBookmarks writes each bookmark's save string to the settings, and
 * loadBookmarks decodes them back. A combo box shows a header entry followed by the bookmarks and
 * navigates only when its popup closes after a selection. Separate state tracks a cycling index
 * for selectNextBookmark and a single "Last Location" bookmark.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

class Bookmarks
{
    private IDE ide;
    /**
     * Index of the bookmark last reached by selectNextBookmark. It starts at 0, so the first call
     * goes to index 1 when there are at least two bookmarks. It is a plain position, so sorting or
     * deletions can make it point at a different bookmark.
     */
    private int currentIndex;
    private Bookmark lastLocation;
    private Vector bookmarks = new Vector();
    private JComboBox comboBox;
    private ComboBoxModel comboModel;

    /**
     * Shared count of live instances, raised in the constructor and lowered in finalize.
     */
    private static ObjectCounter counter = new ObjectCounter( "BookMarks" );

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void finalize()
      throws Throwable
    {
        counter.add( -1 );
        super.finalize();
    }

    Bookmarks( IDE ide )
    {
        this.ide = ide;

        counter.add( 1 );
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void addBookmark( Bookmark b )
    {
        bookmarks.addElement( b );
        // refreshViews re-sorts the list, so the position a bookmark is appended at is not kept.
        refreshViews();
    }

    public void deleteBookmark( Bookmark b )
    {
        // The bookmark is released before it leaves the list; Vector.remove matches it by equals.
        b.release();
        bookmarks.remove( b );
        refreshViews();
    }

    public void replaceBookmark( Bookmark oldMark, Bookmark newMark )
    {
        // If oldMark is absent, nothing changes and the views are not refreshed.
        int index = bookmarks.indexOf( oldMark );
        if ( index == -1 ) return;
        // The new mark is inserted first, which shifts the old one up by one, so it is then
        // removed at index + 1. Example: [a,b,c] with b replaced by x gives [a,x,b,c], then
        // removing index 2 leaves [a,x,c].
        bookmarks.insertElementAt( newMark, index );
        bookmarks.removeElementAt( index + 1 );
        refreshViews();
    }

    public int getNumBookmarks()
    {
        return bookmarks.size();
    }

    Bookmark getBookmark( int i )
    {
        return (Bookmark) bookmarks.elementAt( i );
    }

    private void refreshViews()
    {
        // The list is sorted before the IDE refreshes, so the views read the sorted order.
        Util.sortVector( bookmarks );
        ide.refreshBookmarks();
        if ( comboBox != null )
        {
            // Clears the selection and then selects index 0, which is the header or "no bookmarks"
            // entry of BookmarkListModel.
            comboBox.setSelectedItem( null );
            comboBox.setSelectedIndex( 0 );
        }
    }

    boolean hasBookmarks()
    {
        return getNumBookmarks() != 0;
    }

    void selectNextBookmark()
      throws IDEError
    {
        currentIndex++;
        // Wraps past the end back to 0. The second check catches an empty list (0 >= 0), which
        // returns without navigating.
        if ( currentIndex >= getNumBookmarks() ) currentIndex = 0;
        if ( currentIndex >= getNumBookmarks() ) return;
        getBookmark( currentIndex ).navigate();
    }

    void rememberLastLocation()
    {
        // The result is null when no source is active, and hasLastLocation then reports false.
        lastLocation = createNamedBookmark( "Last Location" );
    }

    boolean hasLastLocation()
    {
        return lastLocation != null;
    }

    /**
     * Call only when hasLastLocation() is true, because lastLocation is dereferenced directly.
     */
    void goToLastLocation()
      throws IDEError
    {
        lastLocation.navigate();
    }

    void saveBookmarks()
    {
        Vector newV = new Vector();
        for ( int i = 0; i < getNumBookmarks(); i++ )
        {
            newV.addElement( getBookmark( i ).toSaveString() );
        }
        // Stored as a Vector of strings under "Bookmarks", the key that loadBookmarks reads.
        ide.getSettings().put( "Bookmarks", newV );
    }

    void loadBookmarks()
    {
        Vector marks = ide.getSettings().getVector( "Bookmarks" );

        for ( int i = 0; i < marks.size(); i++ )
        {
            // Entries that decode to null are skipped. Each addBookmark re-sorts and refreshes, so
            // loading n marks refreshes n times.
            Bookmark mark = decodeBookmark( ide, marks.elementAt( i ).toString() );

            if ( mark != null )
            {
                addBookmark( mark );
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Bookmark creation and encoding methods
    //

    static String encodeBookmark( String name, String path, int lineNum, int column )
    {
        // Example: ("main", "/src/A.java", 9, 4) gives "main;/src/A.java;9;4". Callers pass the
        // zero-based caret line, which the table shows as line + 1.
        return name + ";" + path + ";" + lineNum + ";" + column;
    }

    static Bookmark decodeBookmark( IDE ide, String name )
    {
        return new Bookmark( ide ).parse( name );
    }

    static Bookmark createBookmark( IDE ide, String name, String path, int lineNum, int column )
    {
        // The result may be null; BookmarksContents.setValueAt deletes the old mark in that case.
        return decodeBookmark( ide, encodeBookmark( name, path, lineNum, column ) );
    }

    void initialize()
      throws IDEError
    {
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // Toggling Bookmarks
    //
    void toggleBookmark()
    {
        SourceContents source = ide.getWindowManager().getActiveSource();
        if ( source == null ) return;

        File file = source.getFileSource().getFile();
        int currentLine = source.getCurrentLine();
        SourceLine line = source.getSourceLine( currentLine );

        // An existing bookmark on the caret line means the toggle removes it; otherwise a new one
        // is created.
        Bookmark mark = findBookmark( line );

        if ( mark == null )
        {
            String name = null;
            try
            {
                // Any failure while describing the line is swallowed, and the file-and-line name
                // below is used instead.
                name = ide.getJavaBrowser().describeLine( source.getFileSource(), currentLine );

            }
            catch ( Throwable th )
            {
            }
            if ( name == null )
            {
                // Fallback name. Example: Foo.java with caret line index 41 passes "Foo.java" and
                // "42" to the resource format.
                name = Util.format2( ide.getResourceString( "BookmarkNameFileLine" ),
                                     file.getName(),
                                     Integer.toString( currentLine + 1 ) );
            }

            mark = decodeBookmark( ide, encodeBookmark( name,
                                                        file.getPath(),
                                                        source.getCurrentLine(),
                                                        source.getCurrentColumn() ) );
            addBookmark( mark );
        }
        else
        {
            deleteBookmark( mark );
        }
    }

    boolean hasSourceAtCaret()
    {
        SourceContents source = ide.getWindowManager().getActiveSource();
        return source != null;
    }

    boolean isBookmarkedAtCaret()
    {
        SourceContents source = ide.getWindowManager().getActiveSource();
        if ( source == null ) return false;
        return isBookmarked( source.getSourceLine( source.getCurrentLine() ) );
    }

    Bookmark createNamedBookmark( String name )
    {
        SourceContents source = ide.getWindowManager().getActiveSource();
        if ( source == null ) return null;

        return decodeBookmark( ide, encodeBookmark( name,
                                                    source.getFileSource().getPath(),
                                                    source.getCurrentLine(),
                                                    source.getCurrentColumn() ) );
    }

    /**
     * Presents n bookmarks as n + 1 entries: entry 0 is a header string, and entry i is bookmark i
     * - 1. Example: with 2 bookmarks the size is 3 and the entries are header, b0, b1. With none,
     * the size is 1 and the single entry is the "no bookmarks" string.
     */
    static class BookmarkListModel extends DefaultComboBoxModel implements ComboBoxModel
    {
        private final Bookmarks owner;
        /**
         * createComboBox passes the same Bookmarks object as both owner and bookmarks.
         */
        Bookmarks bookmarks;

        BookmarkListModel( Bookmarks owner, Bookmarks bookmarks )
        {
            this.owner = owner;
            this.bookmarks = bookmarks;
        }

        public Object getElementAt( int i )
        {
            if ( bookmarks.getNumBookmarks() == 0 )
            {
                return owner.ide.getResourceString( "BookmarkNoBookmarks" );
            }
            else if ( i == 0 )
            {
                return owner.ide.getResourceString( "BookmarkBookmarks" );
            }
            else
            {
                return bookmarks.getBookmark( i - 1 );
            }
        }

        public int getSize()
        {
            int size = bookmarks.getNumBookmarks() + 1;
            return size;
        }
    }

    /**
     * Defers navigation until the popup closes. Action events set selectionChanged, opening the
     * popup clears it, and closing the popup navigates only if a selection was made while it was
     * open.
     */
    static class BookmarkComboBox extends JComboBox
    {
        private final Bookmarks owner;
        boolean selectionChanged;

        final void applySelection()
        {
            // The constructor calls setSelectedIndex before createComboBox assigns owner.comboBox,
            // so selections made during construction are ignored here.
            if ( owner.comboBox == null ) return;

            Object o = getSelectedItem();
            // The header strings are not Bookmarks and cause no navigation.
            if ( !( o instanceof Bookmark ) ) return;

            try
            {
                ( (Bookmark) o ).navigate();
            }
            catch ( IDEError idee )
            {
                // Navigation errors are shown to the user, because this runs from a listener that
                // cannot throw IDEError.
                owner.ide.showIdeError( idee );
            }
        }

        BookmarkComboBox( Bookmarks owner, ComboBoxModel model )
        {
            super( model );
            this.owner = owner;

            addActionListener( new ActionListener()
            {
                public void actionPerformed( ActionEvent e )
                {
                    selectionChanged = true;
                }
            } );

            addPopupMenuListener( new PopupMenuListener()
            {
                public void popupMenuCanceled( PopupMenuEvent e )
                {
                }

                public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                {
                    if ( selectionChanged ) applySelection();
                }

                public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                {
                    selectionChanged = false;
                }
            } );

            setSelectedIndex( 0 );
        }
    }

    JComboBox createComboBox()
    {
        comboModel = new BookmarkListModel( this, this );
        comboBox = new BookmarkComboBox( this, comboModel );
        return comboBox;
    }

    /**
     * Requires createComboBox to have run; comboBox is otherwise null.
     */
    void showBookmarkMenu()
    {
        comboBox.requestFocus();
        comboBox.showPopup();
    }

    void selectBookmark( Bookmark mark )
    {
        comboBox.setSelectedItem( mark );
    }

    void selectBookmarkForLine( SourceLine line )
    {
        Bookmark mark = findBookmark( line );
        if ( mark == null )
        {
            // A caret line with no bookmark resets the combo to its header entry.
            comboBox.setSelectedItem( null );
            comboBox.setSelectedIndex( 0 );
        }
        else
        {
            selectBookmark( mark );
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    //
    // Utility methods
    //

    Bookmark findBookmark( SourceLine line )
    {
        // Searches from the end, so when several bookmarks match, the last one in sorted order is
        // returned.
        for ( int i = getNumBookmarks() - 1; i >= 0; i-- )
        {
            Bookmark mark = getBookmark( i );
            if ( mark.matches( line ) )
            {
                return mark;
            }
        }

        return null;
    }

    boolean isBookmarked( SourceLine line )
    {
        return findBookmark( line ) != null;
    }

}
