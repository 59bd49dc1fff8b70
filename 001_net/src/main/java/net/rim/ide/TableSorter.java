package net.rim.ide;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Sorts and maintains a list of model indexes.
 */
public class TableSorter extends TableMap
{
    IDE                         _ide;
    // Each element is a model row #, whereas the array index is the view row.
    int[]                       _viewIndexes;
    RowComparator               _comparator;
    /**
     * Model column sorted on; column 0 ascending by default.
     */
    int                         _sortBy = 0;
    boolean                     _sortAscending = true;

    public TableSorter( TableModel model, IDE ide )
    {
        _ide = ide;
        setModel( model );
    }
    
    public void setModel(TableModel model)
    {
        super.setModel( model );
        reallocateIndexes();
    }
    
    /**
     * Returns 0 if the column is not the sort column, 1 if it is sorted
     * ascending and -1 if it is sorted descending.
     */
    int getSort( int column )
    {
        if ( _sortBy != column )
            return 0;
        return _sortAscending ? 1 : -1;
    }
    
    /**
     * Sets the comparator to be used when comparing rows.
     * 
     * @param c The new value for the comparator.
     */
    public void setComparator( RowComparator c )
    {
        _comparator = c;
    }
    
    /**
     * Retreives this TableSorter's RowComparator
     * 
     * @return RowComparator
     */
    public RowComparator getComparator()
    {
        if( _comparator == null )
            _comparator = new DefaultRowComparator();
        
        return _comparator;
    }
    
    class DefaultRowComparator implements RowComparator
    {        
        public int compareValues( Object o1, Object o2, boolean ascending )
        {
            // Null and empty values count as equal and sort after every other value, ascending or
            // descending.
            if ( (o1 == null) || ("".equals( o1 )) )
              return ( (o2 == null) || ("".equals( o2 )) ) ? 0 : 1;
            
            if ( (o2 == null) || ("".equals( o2 )) )
              return -1;
            
            String s1 = o1.toString();
            String s2 = o2.toString();
            
            int result;
            try
            {   // Treat as numbers.
                // Two values sort as numbers only if both parse as ints; if one does not, both
                // compare as text, so "10" and "9" order as numbers but "10" and "a" as text.
                int i1 = Integer.parseInt( s1 );
                int i2 = Integer.parseInt( s2 );
                // The order matches the text branch: 2 against 5 gives -1, which with ascending
                // true returns -1.
                result = ( i1 < i2 ) ? -1 : ( ( i1 == i2 ) ? 0 : 1 );
            }
            catch ( NumberFormatException nfe )
            {   // Treat as strings.
                result = s1.compareToIgnoreCase(s2) ;
            }
   
            if ( result == 0 )
                return 0;
            else if ( result < 0 )
                return ascending ? -1 : 1;
            else
                return ascending ? 1 : -1;
        }
        public boolean equals( Object o)
        {
          return this == o;
        }
    }
    
    public static interface RowComparator
    {
        /**
         *
         * @param o1 The first Object
         * @param o2 The second Object
         * @param _ascending true if ascending sort; false if descending
         * @return -1 if o1 goes below o2; 0 if they are equal; 1 if o1 goes above o2
         */
        public int compareValues(Object o1, Object o2, boolean _ascending);
    }
    
    
    /**
     * This is where comparison is actually performed.
     *
     * @param aRow The model row #.
     * @param bRow The model row #.
     * @return int
     */
    public int compare( int aRow, int bRow )
    {
        int column = _sortBy;
        // The result is discarded.
        model.getColumnClass( column );
             
        TableModel data = model;
        Object o1 = data.getValueAt( aRow, column );
        Object o2 = data.getValueAt( bRow, column );
        
        return getComparator().compareValues( o1, o2, _sortAscending );
    }
    
    /**
     * Allocate indexes for each row of data.
     */
    public void reallocateIndexes()
    {
        int rowCount = model.getRowCount();
        
        // Set up a new array of indexes with the right number of elements
        // for the new data model.
        if ( _viewIndexes == null || rowCount != _viewIndexes.length )
        {
            _viewIndexes = new int[ rowCount ];
        
        // Initialise with the identity mapping.
            for (int row = 0; row < rowCount; row++)
            _viewIndexes[row] = row;
        }
    }
    
    public void tableChanged(TableModelEvent e )
    {
        super.tableChanged( e );
        reallocateIndexes(); 
    }
    
    /**
     * Check whether the model and the sorter have the same number of rows
     *  - make sure the sorter knows.
     */
    public void checkModel()
    {
        // Only reports a mismatch; the stale array is still used afterwards.
        if ( _viewIndexes.length != model.getRowCount() )
        {
            System.err.println( "Sorter not informed of a change in model. " + 
                               "_viewIndexes:" + _viewIndexes.length +
                               ", model:" + model.getRowCount() );
        }
    }
    
    public void sort(Object sender)
    {
        checkModel();
 
        // The clone is the source and _viewIndexes gets the sorted result; the two arrays swap
        // roles at each level of recursion.
        shuttlesort( (int[])_viewIndexes.clone(), _viewIndexes, 0, _viewIndexes.length );
    }
 
    public void n2sort() 
    {
        for ( int i = 0; i < getRowCount(); i++ )
        {
            for ( int j = i+1; j < getRowCount(); j++ )
            {
                // Swaps only when compare gives exactly -1, so a comparator giving other negative
                // values leaves those rows as they are.
                if ( compare(_viewIndexes[i], _viewIndexes[j]) == -1 )
                {
                	swap( i, j );
                }
            }
        } 
    }
 
 // A stable merge sort that shuttles the values between the two arrays.
    public void shuttlesort(int from[], int to[], int low, int high) 
    {
        // Ranges of zero or one element are already sorted; high is exclusive.
        if ( high - low < 2 )
            return;
        
        // For low 0 and high 5, middle is 2: the halves are [0,2) and [2,5).
        int middle = ( low + high ) / 2;
        
        // The halves are sorted into from, so the merge below reads from from and writes to to.
        shuttlesort(to, from, low, middle);
        shuttlesort(to, from, middle, high);
       
        int p = low;
        int q = middle;
       
       /* Short-cut: if the elements in this subset are already ordered,
            the sub-array is copied without further comparisons. Skipped
            when there are three elements or less. */
        if ( high - low >= 4 && compare(from[middle-1], from[middle]) <= 0 ) 
        {
            for ( int i = low; i < high; i++ )
            {
                to[i] = from[i];
            }
            return;
        }

     // A normal merge. 
        for ( int i = low; i < high; i++ )
        {
            // On a tie the left element goes first, which keeps the sort stable.
            if (q >= high || (p < middle && compare( from[p], from[q] ) <= 0) )
            {
                to[i] = from[p++];
            }
            else
            {
                to[i] = from[q++];
            }
        }
    }
    
    public void swap( int i, int j )
    {
        int tmp = _viewIndexes[i];
        _viewIndexes[i] = _viewIndexes[j];
        _viewIndexes[j] = tmp;
    }    
    
//////////////////////////////////////////////////////////////////////////////////

    // TableModel interface methods 
    
    public Object getValueAt(int aRow, int aColumn)
    {
        checkModel();
        return model.getValueAt( _viewIndexes[ aRow ], aColumn );
    }
    
    int convertViewToModelRow( int viewRow )
    {
        checkModel();
        // Out-of-range view rows come back unchanged, not mapped.
        if ( (viewRow < 0) || (viewRow > _viewIndexes.length-1) )
            return viewRow;
        return _viewIndexes[ viewRow ];
    }
    
    int convertModelToViewRow( int modelRow )
    {
        // Linear scan; -1 if the model row is not indexed.
        for( int i=0; i < _viewIndexes.length; i++ )
            if( _viewIndexes[i] == modelRow )
                return i;
        return -1;
    }
    
    int sortedRows()
    {
        return _viewIndexes.length;
    }
    
    
    /**
     * Updates the length of the viewIndex array with the passed value, and
     * fills in the new elements.  The new elements are numbered according to
     * their position in the index.
     * 
     * @param totalEntries - The new number of entries to be present in the index.
     * @return boolean - true if added new elements; else false.
     */
    boolean addNewEntriesToIndex( int totalEntries )
    {
      // The new slots get identity numbers: growing from 3 to 5 sets elements 3 and 4 to 3 and 4.
      int iLength = _viewIndexes.length;
      int diff = totalEntries - iLength;
      
      if( diff > 0 )
      {
          // Make room.
          int[] tmp = new int[ totalEntries ];
          copyArrayInto( tmp, _viewIndexes );
          
          for( int i=iLength; i<totalEntries; ++i )
              tmp[ i ] = i;
          _viewIndexes = tmp;
          return true;
      }
      return false;
    }
    
        
    /**
     * Removes the passed model row from the ViewIndex array. 
     * 
     * @param modelRemoved - the model row removed, which needs to be removed
     *                       from the ViewIndex array.
     */
    void removeEntryFromIndex( int modelRemoved )
    {
        // Make sure the removed model row is in range.
        if( (modelRemoved < 0) || (modelRemoved >= _viewIndexes.length) )
            return;
        
        // The result is discarded.
        convertModelToViewRow( modelRemoved );
                
        // Create a new array to hold the ViewIndex list.
        int[] tmp = new int[_viewIndexes.length-1];
        
        // Copy values from current viewindex list to the new one.
        int count = 0;
        for( int i=0; i<_viewIndexes.length; ++i )
        {
            int modelRow = _viewIndexes[i];
            if( modelRow != modelRemoved )
            {
                // Rows below the removed one keep their number.
                if( modelRow < modelRemoved )
                    tmp[count++] = modelRow;
                else // Rows above the removed one move down by 1.
                    tmp[count++] = modelRow - 1;
            }
        }
                
        _viewIndexes = tmp;
    }
    
    
    void printArray( int[] out )
    {
        int contentVal = 0;
        System.out.println( "--- Array ---" );
        for( int i=0; i<out.length; ++i )
        {
            System.out.println( i + " - " + out[i] );
            contentVal += out[i];
        }
        
        System.out.println( "--- Verifying array ---" );        
        // A permutation of 0..n-1 sums to n(n-1)/2, so twice the sum equals n squared minus n: for
        // n 4, 2*6 = 16-4 = 12.
        contentVal *= 2;
        int testVal = (int)Math.pow( out.length, 2.0 );
        testVal -= out.length;
        
        if( contentVal == testVal )
            System.out.println( "--- PASSED! ---" );

        System.out.println( "content: " + contentVal + " , val:" + testVal );
    }
    
    
    void copyArrayInto( int[] larger, int[] smaller )
    {
        if( larger.length >= smaller.length )
        {
            // Copies _viewIndexes.length elements, not smaller.length, so this is right only when
            // smaller is _viewIndexes.
            for( int i=0; i<_viewIndexes.length; ++i )
            {
                larger[i] = smaller[i];
            }
        }
    }
    
    
    public void setValueAt( Object aValue, int aRow, int aColumn )
    {
        checkModel();
        model.setValueAt( aValue, _viewIndexes[aRow], aColumn );
    }
    
    public void sortByColumn( int column )
    {
        // A new column starts ascending; for the same column the direction is left as set by the
        // caller.
        if ( column != _sortBy )
        {   //New column so always sort ascending
            _sortBy = column; 
            _sortAscending = true;
        }
        sort( this );
        super.tableChanged(new TableModelEvent( this ) );
    }
    
    public void addMouseListenerToHeaderInTable( final TableContents tc )
    { 
        final TableSorter sorter = this;
        final JTable tableView = tc.getTable();
        tableView.setColumnSelectionAllowed( false );
        
        MouseAdapter listMouseListener = new MouseAdapter() 
        {
            public void mouseClicked( MouseEvent e ) 
            {
                TableColumnModel columnModel = tableView.getColumnModel();
                // Get view column #.
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                // Translate to model column #.
                int column = tableView.convertColumnIndexToModel( viewColumn );
                if(e.getClickCount() == 1 && column != -1)
                {
                    // The result is discarded.
                    int shiftPressed = e.getModifiers()&InputEvent.SHIFT_MASK;
                    
                    // Clicking the sorted column flips direction; a new column starts ascending.
                    if ( _sortBy == column )
                        _sortAscending = !_sortAscending;
                    else
                    {   //New column so always sort ascending
                        _sortBy = column; 
                        _sortAscending = true;
                    }
                    tc.sortTable( column );
                }
            }
        };
        JTableHeader th = tableView.getTableHeader();
        th.addMouseListener( listMouseListener );
    }    
}
