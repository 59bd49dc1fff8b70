/*
 * Shows several WindowContents as the tabs of a bottom-placed JTabbedPane, with a parallel Vector
 * holding each tab's contents in tab order so that a tab index also picks its contents. Editing,
 * cursor, search, clipboard, popup and focus calls go only to the selected tab's contents.
 * Lifecycle calls such as clear, closing, update, redraw, settings, help ID and refresh go to
 * every tab as well as the base class. stateChanged remembers the previous selection so the old
 * tab is told it is losing focus before the new one gains it. Tabs must be added through addTab so
 * the pane and the Vector stay in step.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Font;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedContents extends WindowContents implements ChangeListener
{
    protected JTabbedPane _tabbedPane;
    
    /**
     * Holds the WindowContents in the same order as the pane's tabs, so element i belongs to tab
     * i; elements are cast back to WindowContents on every read.
     */
    protected Vector _contents = new Vector();
    
    /**
     * Index of the tab that last got gainingFocus, or -1 after removeAll; it starts at 0, so a
     * first selection of tab 0 calls no losingFocus.
     */
    private int _lastIndex;
    
    TabbedContents( Container frame, IDE ide )
    {
        super( frame, ide );
        
        // Must run before any addTab, since _tabbedPane is null until setupTabPane creates it.
        setupTabPane( _panel, frame );
    }

    void setFont( Font f )
    {
        // A null font is ignored: neither the base nor any tab changes.
        if ( f == null )
            return;
        super.setFont( f );
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt(i) ).setFont( f );
        }
    }

    int getTabCount()
    {
        return _contents.size();
    }

    private void setupTabPane( Container c, Container frame )
    {
        c.setLayout( new BorderLayout() );
        _tabbedPane = new JTabbedPane();
        _tabbedPane.setTabPlacement( JTabbedPane.BOTTOM );
        // Registering here means every selection change reaches stateChanged, including the
        // automatic selection of index 0 when the first tab is added.
        _tabbedPane.addChangeListener( this );
        c.add( _tabbedPane );
    }
    
    /**
     * Hook run after the focus bookkeeping in stateChanged, with the newly selected index; it does
     * nothing here.
     */
    void tabSelected( int index )
    {
    }
    
    void removeAll()
    {
        _tabbedPane.removeAll();
        _contents.clear();
        // With -1, the next stateChanged calls no losingFocus on an index that no longer exists in
        // the now-empty Vector.
        _lastIndex = -1;
    }
    
    public void stateChanged(ChangeEvent e)
    {
        int index = _tabbedPane.getSelectedIndex();
        // The index is -1 when the pane has no selected tab, for example once every tab is
        // removed, so _contents is not read.
        if ( index == -1 )
            return;
        // Example: moving from tab 0 to tab 2 calls losingFocus on 0, then gainingFocus on 2, and
        // stores 2. A repeat event for the same index skips losingFocus but calls gainingFocus
        // again.
        if ( ( _lastIndex != -1 ) && ( _lastIndex != index ) )
            ( (WindowContents)_contents.elementAt(_lastIndex) ).losingFocus();
        ( (WindowContents)_contents.elementAt(index) ).gainingFocus();
        _lastIndex = index;
        
        tabSelected( index );
    }
    
    protected void addTab( String resource, WindowContents contents )
    {
        // The contents go into the Vector before the pane gets the panel: adding the first tab
        // selects it and fires stateChanged, which reads _contents at that index.
        _contents.add( contents );
        // The tab title is the resource looked up by the given key, not the key itself.
        _tabbedPane.add( _ide.getResource( resource ), contents.getPanel() );
    }
    
    // The names some tabbed windows use for the members above.
    protected void addPane( String resource, WindowContents contents )
    {
        addTab( resource, contents );
    }

    WindowContents getActivePane()
    {
        return getSelectedContents();
    }

    void selectTab( WindowContents contents )
    {
        setSelectedContents( contents );
    }

    /**
     * Selects the tab whose title is the name or the resource string it names; subclasses hook in
     * here to restore a tab's state.
     */
    void selectTab( String name )
    {
        // The name is first matched as a literal title and then as a resource key; if neither
        // matches, the selection stays as it was.
        int index = _tabbedPane.indexOfTab( name );
        if ( index == -1 )
            index = _tabbedPane.indexOfTab( _ide.getResourceString( name ) );
        if ( index != -1 )
            _tabbedPane.setSelectedIndex( index );
    }

    void unselectTab( String name )
    {
    }

    void grabFocus()
    {
        getSelectedContents().grabFocus();
    }
    
    protected int getSelectedIndex()
    {
        return _tabbedPane.getSelectedIndex();
    }    
    
    protected WindowContents getSelectedContents()
    {
        // Every forwarding method below relies on this and needs a tab selected: with none, the
        // index is -1 and elementAt throws.
        return (WindowContents)_contents.elementAt( _tabbedPane.getSelectedIndex() );
    }
    
    WindowContents getContentsAt( int index )
    {
        // Out-of-range indexes give null here instead of an exception.
        if ((index < 0) || (index >= _contents.size())) {
            return null;
        }
        return (WindowContents)_contents.elementAt( index );
    }
    
    void setSelectedContents( WindowContents contents )
    {
        // The tab is found by its panel, so the contents must be one added through addTab;
        // JTabbedPane rejects a component it does not hold.
        _tabbedPane.setSelectedComponent(contents.getPanel());
    }

    void activated()
    {
        getSelectedContents().activated();
    }    
    
    boolean prepareCursor( int direction )
    {
        return getSelectedContents().prepareCursor( direction );
    }
    
    void destroyCursor()
    {
        getSelectedContents().destroyCursor();
    }
    
    WindowContents.a_2 getString( int count )
    {
        return getSelectedContents().getString( count );
    }
    
    boolean top( int count )
    {
        return getSelectedContents().top( count );
    }
    
    boolean supportsReplace()
    {
        return getSelectedContents().supportsReplace();
    }
    
    boolean prepareForReplace()
    {
        return getSelectedContents().prepareForReplace();
    }
    
    void replaceHilite( String what )
    {
        getSelectedContents().replaceHilite( what );
    }
    
    void beginReplacementGroup( String with, boolean max )
    {
        getSelectedContents().beginReplacementGroup( with, max );
    }
    
    void endReplacementGroup()
    {
        getSelectedContents().endReplacementGroup();
    }
    
    void undoReplace() throws IDEError
    {
        getSelectedContents().undoReplace();
    }
    
    boolean move( int ch )
    {
        return getSelectedContents().move( ch );
    }
    
    boolean getEOL( int change )
    {
        return getSelectedContents().getEOL( change );
    }

    String getHilite()
    {
        return getSelectedContents().getHilite();
    }

    void hilite( int line, int start, int end )
    {
        getSelectedContents().hilite( line, start, end );
    }
    
    boolean canScroll( int direction )
    {
        return getSelectedContents().canScroll( direction );
    }

    boolean canSearch( int direction )
    {
        return getSelectedContents().canSearch( direction );
    }

    boolean canAdvance( int direction )
    {
        return getSelectedContents().canAdvance( direction );
    }

    String getDirectionLabel( int direction )
    {
        return getSelectedContents().getDirectionLabel( direction );
    }

    boolean hasLineEnd( int direction )
    {
        return getSelectedContents().hasLineEnd( direction );
    }

    int getSelectionIndex()
    {
        return getSelectedContents().getSelectionIndex();
    }

    void onCaretMove( int pos )
    {
        getSelectedContents().onCaretMove( pos );
    }

    void onDeselect()
    {
        getSelectedContents().onDeselect();
    }

    void onSelectRange( int direction, int index, int length )
    {
        getSelectedContents().onSelectRange( direction, index, length );
    }

    int savePosition()
    {
        return getSelectedContents().savePosition();
    }    
    
    void restorePosition( int basePosition )
    {
        getSelectedContents().restorePosition( basePosition );
    }    

    void clear() throws IDEError
    {
        // Each tab is cleared first and the base last; an IDEError from any tab stops the loop and
        // skips the base.
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).clear();
        }
        
        super.clear();
    }
    
    boolean prepareForClosing( boolean canCancel )
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            // The first tab that refuses ends the check: with three tabs and the second returning
            // false, the third and the base are not asked, and the result is false.
            if ( ! ( (WindowContents)_contents.elementAt( i ) ).prepareForClosing( canCancel ) )
                return false;
        }
        
        return super.prepareForClosing( canCancel );
    }
    
    void closing()
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).closing();
        }
        
        super.closing();        
    }    
    
    void update()
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).update();
        }
        
        super.update();        
    }    
    
    void resetPopupAccelerators()
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).resetPopupAccelerators();
        }
        
        super.resetPopupAccelerators();        
    }    
    
    void updateImmediately() throws IDEError
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).updateImmediately();
        }
        
        super.updateImmediately();        
    }    
    
    void redraw() throws IDEError
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).redraw();
        }
        
        super.redraw();        
    }
    
    void restoreSettings( String prefix )
    {
        // The base restores first, then each tab with the same prefix, and the selection comes
        // last, once all tabs hold their settings.
        super.restoreSettings( prefix );
        
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).restoreSettings( prefix );
        }
        
        // The key prefix + "Selection" is the one saveSettings writes.
        int index = _ide.getProperties().getIntProperty( prefix + "Selection" );
        
        // keep the stored index within the current tab count
        if ( index >= _tabbedPane.getTabCount() )
        {
            // Example: a stored index of 4 with three tabs falls back to the first tab.
            index = 0;
        }

        // Changing the selection fires stateChanged, so focus moves to the restored tab.
        _tabbedPane.setSelectedIndex( index );
    }
    
    void saveSettings( String prefix )
    {
        super.saveSettings( prefix );
        
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).saveSettings( prefix );
        }
        
        // Stores -1 when no tab is selected.
        _ide.getProperties().putIntProperty( prefix + "Selection", 
                                             _tabbedPane.getSelectedIndex() );
    }    
    
    JPopupMenu makePopup() throws IDEError
    {
        return getSelectedContents().makePopup();
    }
    
    void showPopup() throws IDEError
    {
        getSelectedContents().showPopup();
    }
    
    //- actions
    
    void cut() throws IDEError
    {
        getSelectedContents().cut();
    }

    void copy() throws IDEError
    {
        getSelectedContents().copy();
    }
    
    void paste() throws IDEError
    {
        getSelectedContents().paste();
    }

    boolean canPaste()
    {
        return getSelectedContents().canPaste();
    }

    boolean canCut()
    {
        return getSelectedContents().canCut();
    }

    boolean canCopy()
    {
        return getSelectedContents().canCopy();
    }

    boolean canUndo()
    {
        return getSelectedContents().canUndo();
    }

    boolean canRedo()
    {
        return getSelectedContents().canRedo();
    }
    
    void losingFocus()
    {
        // Only the selected tab is told; the other tabs are left as they are.
        getSelectedContents().losingFocus();
    }

    void gainingFocus()
    {
        getSelectedContents().gainingFocus();
    }
    
    void setHelpID( String id )
    {
        // The base takes the ID first, then every tab gets the same ID.
        super.setHelpID( id );
        
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).setHelpID( id );
        }
    }

    /** A refresh of the tabbed window reaches every tab; each tab refreshes when it is next painted. */
    void refresh() throws IDEError
    {
        for ( int i=0; i < _contents.size(); i++ )
        {
            ( (WindowContents)_contents.elementAt( i ) ).requestRefresh();
        }
        super.refresh();
    }
}
