package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A WindowContents which shows its rows in a JList.
 * The list model calls are forwarded to the row methods of the ListContents.
 */
abstract class ListContents extends WindowContents implements Runnable
{
    // Methods inherited from WindowContents.
    
    void onActivate()
    {
        // Registers the JList itself, not the scroll pane, with the window manager each time this
        // contents is activated.
        ide.getWindowManager().focusLater( this, list );
    }

    /** Changes the font that the list uses. */
    void setFont( Font f )
    {
        // A null font is ignored, so neither this contents nor its list loses its current font.
        if ( f == null )
        {
            return;
        }
        
        super.setFont( f );

        // Field initializers run after the WindowContents constructor, so list is still null if
        // setFont is reached from there.
        if ( list != null )
        {
            list.setFont( f );
        }
    }

    // List-specific requirements for subclasses.
    
    /** Return a string to use as the tooltip text for the given row and character index */
    String getCellToolTip( int row, int col )
    {
        return null;
    }

    /** Returns the number of rows; subclasses override this */
    int getRowCount()
    {
    	return 0;
    }

    /** Returns the value shown for a row; subclasses override this */
    Object getRowValue( int row )
    {
    	return null;
    }
    
    /** Returns the icon shown for a row; subclasses override this */
    ImageIcon getRowIcon( int row )
    {
    	return null;
    }
    
    /** Activates the given item; such action depends on the ListContents subclass */
    void activateRow( int row ) throws IDEError {}

    /** Called when the row has been clicked */
    void onRowClick( int row ) throws IDEError {}

    /** Called when the icon for a row has been clicked */
    void onIconClick( int row ) throws IDEError {}

    /** Called when the row to be removed has been selected */
    void onRowRemoving( int row ) throws IDEError {}
    
	/** Called when the selection is changed. */
	void onSelectionChanged() throws IDEError {}

    // Subclass-overrided WindowContents methods
    
	void saveState( String file )
	{
		super.saveState( file );
	}
    
	void restoreState( String file )
	{
		super.restoreState( file );
	}

    // Internals.

	// Model that forwards to the row methods of this contents.
    protected ListContents.ContentsModel listModel = new ContentsModel( this );

    /**
     * Must stay declared after listModel, since field initializers run in textual order and the
     * list is built on that model. Its constructor also calls enableDragAndDrop on this contents
     * before the ListContents constructor body runs.
     */
    protected ListContents.ContentsList list = new ContentsList( this, listModel );
    
    // The scrollPane that displays the list, attached to the panel of our parent.
    
    private JScrollPane scrollPane;

    // Whether rows show an icon that can be clicked.
    boolean hasIcon;

    
    // Adapter which bridges javax.swing.JList and our Contents model.
    static class ContentsModel extends AbstractListModel
    {
        private final ListContents owner;
        
        ContentsModel( ListContents owner )
        {
            this.owner = owner;
        }
        
        public int getSize()
        {
            // A failing subclass yields an empty list after the failure is reported, rather than
            // letting the exception escape into Swing layout or painting.
            try
            {
                return owner.getRowCount();
            }
            catch( Throwable e )
            {
                Util.reportException( e );
                return 0;
            }
        }
        
        public Object getElementAt( int index )
        {
            // Same rule per row: a failure is reported and the row shows null.
            try
            {
                return owner.getRowValue( index );
            }
            catch( Throwable e )
            {
                Util.reportException( e );
                return null;
            }
        }

        /** Gets the icon to display for an item; returns null if it has none */
        ImageIcon iconAt( int index )
        {
            try
            {
                return owner.getRowIcon( index );
            }
            catch( Throwable e )
            {
                Util.reportException( e );
                return null;
            }
        }

        /** Causes the list to notify anything tracking us that all items have changed. */
        void refresh()
        {
            // Covers every current row; with no rows the range is 0 to -1.
            fireContentsChanged( this, 0, this.getSize() - 1 );
        }
    }
    
    // Custom JList that supplies tooltips and forwards key events to the contents.
    static class ContentsList extends JList
    {
        private final ListContents owner;
        
        ContentsList( ListContents owner, ListModel dataModel )
		{
			super( dataModel );
            this.owner = owner;
            owner.enableDragAndDrop( this );
		}

        protected void processKeyEvent( KeyEvent event )
        {
            // The contents sees each key first. If it consumes the event, the JList's own key
            // handling, such as arrow navigation, is skipped.
            owner.handleKeyEvent( event );
            
            if( !event.isConsumed() )
            {
                super.processKeyEvent( event );
            }
        }        

        /** Returns the index of the character under the mouse, or -1 if there is none */
        public int getCharIndexAt( MouseEvent event )
        {
            Point htmlPoint = event.getPoint();
            
        	int index = locationToIndex( htmlPoint );
            if ( index == -1 )
            {
                return -1;
            }

            // Renders the row unselected and unfocused to measure the same text and icon that the
            // row displays.
            Object textCell = owner.listModel.getElementAt( index );
            Component component = 
                owner.list.getCellRenderer().getListCellRendererComponent( owner.list, 
                                                                           textCell, 
                                                                           index, 
                                                                           false, false );
                                                                      
            // Requires a renderer whose component is a JLabel; any other component makes this cast
            // throw ClassCastException.
            JLabel label = (JLabel)component;

            FontMetrics fm = label.getFontMetrics( label.getFont() );
            
            int xStart;
            
            // Text begins after the icon and the gap. A 16 pixel icon with a 4 pixel gap puts the
            // text at x = 20.
            if ( label.getIcon() == null )
            {
                xStart = 0;
            }
            else
            {
                xStart = label.getIconTextGap() + label.getIcon().getIconWidth();
            }
            
            String s = label.getText();
            // Points left of the text or past its end give -1.
            if ( htmlPoint.x >= xStart && htmlPoint.x < xStart + fm.stringWidth( s ) )
            {
                int x;
                // Returns the first character whose right edge is at or beyond the pointer. With
                // "ab" at 6 pixels per character and xStart 0, x = 7 gives 1 and x = 6 gives 0, so
                // a boundary belongs to the left character.
                for ( x = 1; x <= s.length(); x++ )
                {
                    if ( htmlPoint.x <= xStart + fm.stringWidth( s.substring( 0, x ) ) )
                    {
                        return x - 1;
                    }
                }
                return x - 1;
            }
            return -1;
        }

        public String getToolTipText( MouseEvent event )
        {
            // Both row and col can be -1 when the pointer is off the rows or off the text, so
            // getCellToolTip must accept -1 for either.
            Point point = event.getPoint();
            int row = locationToIndex( point );
            int col = getCharIndexAt( event );
            return owner.getCellToolTip( row, col );
        }
    }
    
    /**
     * Copies the text of the selected rows, one per line, to the ide clipboard.
     */
    void onFocusGained() 
    {
        // Rows are joined by newlines with none after the last one. An empty selection copies an
        // empty buffer.
        int[] tocopy = list.getSelectedIndices();
        StringBuffer buffer = new StringBuffer();
        boolean first = true;
        for( int i = 0; i < tocopy.length; i++ )
        {
            if( !first )
            {
                buffer.append( "\n" );
            }
            first = false;
            // getRowValue must not return null for a selected row, or toString throws
            // NullPointerException.
            buffer.append( getRowValue(tocopy[i]).toString() );
        }
        ide.copyToClipboard( buffer );
    }

    boolean canRename()
    {
    	return list.getSelectedIndices().length != 0;
    }
    
    /** Deletes the currently selected entry. */
    boolean removeSelectedRow() throws IDEError
    {
		// getSelectedIndex returns the lowest selected row, or -1, and onRowRemoving receives that
		// value unchanged.
		int index = list.getSelectedIndex();

		onRowRemoving( index );

		// The subclass removes the row in onRowRemoving, so the size read here already reflects
		// the removal. Removing the last of 5 rows (index 4) leaves 4 rows and selects index 3.
		if ( index >= listModel.getSize() )
		{
			index = listModel.getSize() - 1;
		}

		// An emptied list returns here without selecting a row or calling onChanged.
		if ( index == -1 )
		{
			return true;
		}

		selectAndScroll( index );
		onChanged();
		return true;
    }
        
    // Implementation of list cell renderer.
    
	static class IconCellRenderer extends DefaultListCellRenderer
	{
		// The contents we are servicing.
        private final ListContents owner;
		
		IconCellRenderer( ListContents owner )
		{
			this.owner = owner;
		}
		
		public Component getListCellRendererComponent(
			JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
		{
			Component c;
			// Keeps iconAt from being asked for an index at or past getRowCount.
			if( ( index >= owner.getRowCount() ) )
			{
				// Rows beyond the current row count get no icon.
				c = super.getListCellRendererComponent(
					list, value, index, isSelected, cellHasFocus );
				return c;
			}
	
			c = super.getListCellRendererComponent(
				list, value, index, isSelected, cellHasFocus );
			if( !( c instanceof JLabel ) )
			{
				return c;
			}
			JLabel l = (JLabel)c;

			// Replaces whatever icon the default renderer set; a null from iconAt clears it.
			l.setIcon( owner.listModel.iconAt(index) );
	
			return c;
		}
	}

    // Implementation of list mouse listener.
	
    static class ContentsMouseListener extends MouseAdapter
    {
        private final ListContents owner;
        
        ContentsMouseListener( ListContents owner )
        {
            this.owner = owner;
        }
        
        public void mousePressed( MouseEvent event )
        {
            // The window is activated on every press, even one below the last row.
            owner.ide.getWindowManager().activate( owner );
            Point point = event.getPoint();
            int row = owner.list.locationToIndex( point );
            // A press outside the rows leaves the current selection unchanged.
            if ( owner.selectRowIfValid( row ) == false )
            {
                return;
            }
        }
        
        public void mouseReleased( MouseEvent event )
        {
	        try
	        {
	            Point point = event.getPoint();
	            int row = owner.list.locationToIndex( point );

	            int modifiers = event.getModifiers();
	            if ( ( modifiers & InputEvent.BUTTON3_MASK ) != 0 )
	            {			
	                // The row under the pointer is selected first, so the menu is built for it.
	                // Off the rows, the menu is built for the existing selection, or for row -1 if
	                // nothing is selected.
	                owner.selectRowIfValid( row );
	                
	                JPopupMenu menu = 
                        owner.createPopupMenu( owner.list.getSelectedIndex(),
                                               owner.list.getCharIndexAt( event ) );
	                owner.ide.getWindowManager().showPopup( 
	                    menu, owner, owner.list, event.getX(), event.getY() );
	            }
	            else if ( ( modifiers & InputEvent.BUTTON1_MASK ) != 0 )
	            {
	                if ( row == -1 )
	                {
	                	return;
	                }
	                
                    Rectangle cellBounds = owner.list.getCellBounds( row, row );
                    // The icon hit zone is a square as wide as the row is tall, so an 18 pixel row
                    // sends clicks at x 0 to 17 to onIconClick. An icon click takes precedence
                    // over a double-click.
                    if ( ( cellBounds != null ) && owner.hasIcon && point.x < cellBounds.height )
                    {
                        owner.onIconClick( row );
                    }
                    else if ( event.getClickCount() >= 2 )
					{
	               		owner.activateRow( row );
					}
					else
					{
						owner.onRowClick( row );
					}
	            }
		    }
	        catch ( IDEError x )
	        {
	            // Errors from the row handlers are logged and never propagate into the AWT event
	            // thread.
	            owner.ide.logError( x );
	        }
        }
    }

	// Methods for subclasses to override to provide action behavior.

    /** Creates the popup menu to display for the given row/column; returns null by default. */
	JPopupMenu createPopupMenu( int row, int column ) throws IDEError
	{
		return null;
	}
    
	/** Returns true if the specified row index can have a popup */
    boolean canShowPopup( int rowIndex )
    {
		return true;
    }
    
	/** Returns true if a drop of data at the location will be accepted */
	boolean acceptsDropAt( Point point )
	{
		// locationToIndex returns the nearest row, so a drop below the last row is judged by that
		// row; an empty list passes -1.
		return canShowPopup( list.locationToIndex( point ) );
	}

    JPopupMenu getPopupMenu()
    	throws IDEError
    {
        int row = list.getSelectedIndex();
        if ( row == -1 )
        {
            return null;
        }        

        // No pointer position is known here, so column 0 is passed.
        return createPopupMenu( row, 0 );
    }

    /** Shows the popup menu for the selected row just below that row. */
    void onFocusLost()
    	throws IDEError
    {
        int row = list.getSelectedIndex();
        if ( row == -1 )
        {
            return;
        }

        JPopupMenu menu = createPopupMenu( row, 0 );

		// The menu opens just below the row: a row at y 36 that is 18 pixels tall puts it at y 54.
		// Without cell bounds, the zero rectangle puts it at the list origin.
		Rectangle cellBounds = list.getCellBounds( row, row );
		if ( cellBounds == null )
		{
			cellBounds = new Rectangle();
		}
        ide.getWindowManager().showPopup( menu, this, list, cellBounds.x, cellBounds.y + cellBounds.height );
    }

    ListContents( Container frame, IDE ide )
    {
        // Rows show icons unless a subclass passes false.
        this( frame, ide, true );
    }
    
	ListContents( Container frame, IDE ide, boolean hasIcon )
	{
	    super( frame, ide );
            
        list.addListSelectionListener( new ListSelectionListener()
        {
        	public void valueChanged( ListSelectionEvent e )
        	{
        		try
        		{
					// An IDEError from the subclass handler is logged rather than thrown out of
					// the listener.
					onSelectionChanged();
        		}
        		catch ( IDEError ie )
        		{
					ListContents.this.ide.logError( ie );
        		}
        	}
        } );
        this.hasIcon = hasIcon;
        if( hasIcon )
        {
            // Without hasIcon the default renderer is kept, and the icon hit zone in mouseReleased
            // is disabled.
            list.setCellRenderer( new IconCellRenderer( this ) );
        }
        list.setVisible( true );

        scrollPane = new JScrollPane( list );
		scrollPane.setVisible( true );
		
		// A CardLayout holding one card makes the scroll pane fill the panel.
		panel.setLayout( new CardLayout() );
		panel.add( scrollPane, "Centre" );
		
		mouseListener = new ContentsMouseListener( this );
		list.addMouseListener( mouseListener );
		// Several rows can be selected. onFocusGained copies all of them, while most other methods
		// use only the lowest selected row.
		list.setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
		// A non-null tooltip text registers the list with the ToolTipManager, so
		// getToolTipText(MouseEvent) is consulted at each position.
		list.setToolTipText( "" );
	}
	
	/**
	 * Return the selected row, or -1 if there is no valid selection
	 */
	 private int getValidSelectedIndex()
	 {
	 	int pos = list.getSelectedIndex();
	 	if ( pos == -1 )
	 	{
	 		return -1;
	 	}
	 	if ( pos >= listModel.getSize() )
	 	{
	 		return -1;
	 	}
	 	return pos;
	 }
	 
	/**
	 * Select the specified row, returning true if the row is within range (does not scroll)
	 */
	private boolean selectRowIfValid( int pos )
	{
		if ( pos < 0 )
		{
			return false;
		}
		if ( pos >= listModel.getSize() )
		{
			return false;
		}
		// Replaces any multi-row selection with this single row.
		list.setSelectedIndex( pos );
		return true;
	}
	 
	/**
	 * The scrolled rectangle is three rows tall, so the target row comes into view with up to two
	 * rows below it. With 18 pixel rows, a 54 pixel rectangle is scrolled.
	 */
	static final int SCROLL_ROW_FACTOR = 3;

    // Implementation of the scroll behavior

    private int pendingScrollRow;
    
    public void run()
    {
    	// A row outside the list gives null bounds and no scroll.
    	Rectangle cellBounds = list.getCellBounds( pendingScrollRow, pendingScrollRow );
    	if ( cellBounds == null )
    	{
    		return;
    	}
    	cellBounds.height *= SCROLL_ROW_FACTOR;
        list.scrollRectToVisible( cellBounds );
    }
    
    private void scrollToRow( int row )
    {
    	pendingScrollRow = row;
    	// Scrolls now and again after already-queued events, such as layout following a model
    	// change. Both passes read pendingScrollRow, so a later call made before the deferred pass
    	// redirects it.
    	run();
    	SwingUtilities.invokeLater( this );
    }
    

	/** Find and select the given row, returning true if successful */
	 boolean selectAndScroll( int row )
	 {
	 	// Any failure, not only an invalid row, returns false.
	 	try
	 	{
		 	if ( !selectRowIfValid( row ) )
		 	{
		 		return false;
		 	}
	    	scrollToRow( row );
		 	return true;
	 	}
	 	catch ( Throwable t )
	 	{
	 		return false;
	 	}
	 }

   ////////////////////////////////////////////////////////////////
   // Methods from WindowContents
   ////////////////////////////////////////////////////////////////

	/**
	 * Refreshes the view.
	 */
	void refresh()
		throws IDEError
	{
		listModel.refresh();
	}

	/*
	WindowContents:	String getDirectionLabel( int sign )
	List Contents:	Return a label (or "")
	*/
	String getDirectionLabel( int sign )
	{
		int pos = getValidSelectedIndex();
		if ( pos == -1 )
		{
			return "";
		}
		
		return listModel.getElementAt( pos ).toString();
	}
	
	/*
	WindowContents: boolean canMove( int sign )
	List Contents:  always true
	*/
	boolean canMove( int sign )
	{
		return true;
	}

	/*
	WindowContents:	boolean canSearch( int sign )
	List Contents:	Select the first row (sign > 0) or the last row
	*/
	boolean canSearch( int sign )
	{
		if ( getRowCount() == 0 )
		{
			return false;
		}
		
		// A positive sign starts at the first row; zero or a negative sign starts at the last.
		if ( sign > 0 )
		{
			return selectRowIfValid( 0 );
		}
		return selectRowIfValid( getRowCount() - 1 );
	}
	
	/*
	WindowContents:	boolean canAdvance( sign )
	List Contents:	Move the selection within range
	*/
	boolean canAdvance( int sign )
	{
		// With no selection the current index is -1, so sign 1 selects row 0. A move past either
		// end returns false and leaves the selection as it is; there is no wraparound.
		return selectRowIfValid( getValidSelectedIndex() + sign );
	}

	/*
	WindowContents: String getSelectedText()
	List Contents:  None.
	*/
	String getSelectedText()
	{
		return null;
	}
	
	/*
	WindowContents: int getSelectionIndex()
	List Contents:  Currently selected row
	*/
	int getSelectionIndex()
	{
		return getValidSelectedIndex();
	}

	/*
	WindowContents: void onSelectRange( int sign, int pos, int len )
	List Contents:  Scroll to currently selected row
	*/
	void onSelectRange( int sign, int pos, int len )
	{
		// pos and len are ignored; with no selection, -1 is passed on.
		scrollToRow( getValidSelectedIndex() );
	}
	
	/**
	 * Performs the default popup action; this may throw exceptions
	 */
	void onPopupSelect() throws IDEError
	{
		// Activates the lowest selected row, or -1 when none is selected, so activateRow must
		// accept -1.
		activateRow( list.getSelectedIndex() );
	}
	
	void onCaretMove( int row )
	{
		selectRowIfValid( row );
	}
	
	/**
	 * Return the text to be dragged when a drag originates on this panel,
	 * or null to disable dragging.
	 */
	String getDragText()
	{
		int pos = getValidSelectedIndex();
		if ( pos == -1 )
		{
			return null;
		}
		// Only the lowest selected row is dragged, even when several are selected.
		return listModel.getElementAt( pos ).toString();
	}
}
