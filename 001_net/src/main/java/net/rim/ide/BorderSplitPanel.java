/*
 * A BorderLayout panel that records components per border position and, once locked by
 * setLayoutFixed, nests the side components around the center in split panes. Until it is locked,
 * add and remove only record slots. Every non-center component must be a Dockable, because its
 * docking size sets the initial divider position. West and east are wrapped first, so north and
 * south span the full width.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

class BorderSplitPanel extends JPanel
{
    /**
     * Slots: 0 north, 1 west, 2 east, 3 south, 4 center.
     */
    private Component[] panels = new Component[ 5 ];
    private Component center;
    private boolean locked;

    BorderSplitPanel()
    {
        super( new BorderLayout() );
        updateLayout();
    }

    public void setLayoutFixed()
    {
        // Only the first call builds the layout; later calls return at once.
        if ( locked ) return;
        locked = true;
        updateLayout();
    }

    private Component createSplit( boolean horizontal, Component left, Component right, int weight,
                                   int dividerLocation )
    {
        JSplitPane pane = new JSplitPane( horizontal ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT,
                                          left,
                                          right );
        // A weight of 0 gives extra space to the right or bottom component, and 1 gives it to the
        // left or top, so the center side grows in each split built below.
        pane.setResizeWeight( weight );
        pane.setDividerSize( 5 );
        pane.setBorder( null );
        // A non-positive location falls back to the pane's minimum divider location.
        if ( dividerLocation > 0 )
        {
            pane.setDividerLocation( dividerLocation );
        }
        else
        {
            pane.setDividerLocation( pane.getMinimumDividerLocation() );
        }
        return pane;
    }

    // Wraps the center component in nested split panes, one per docked side.
    void updateLayout()
    {
        if ( !locked ) return;

        // Removes the wrapper added by the previous build, using super.remove because this class's
        // remove only clears slots.
        if ( center != null ) super.remove( center );
        center = panels[ 4 ];
        // Without a center component, nothing is added and the panel stays empty.
        if ( center == null ) return;

        if ( panels[ 1 ] != null )
        {
            center = createSplit( true, panels[ 1 ], center, 0,
                                  ( (Dockable) panels[ 1 ] ).getDockingSize().width );
        }

        if ( panels[ 2 ] != null )
        {
            // Places the east divider from the right edge. Example: width 800 and east docking
            // width 200 give 800 - 200 - 9 = 591.
            center = createSplit( true, center, panels[ 2 ], 1,
                                  getWidth() - ( (Dockable) panels[ 2 ] ).getDockingSize().width
                                    - 9 );
        }

        if ( panels[ 0 ] != null )
        {
            center = createSplit( false, panels[ 0 ], center, 0,
                                  ( (Dockable) panels[ 0 ] ).getDockingSize().height );
        }

        if ( panels[ 3 ] != null )
        {
            center = createSplit( false, center, panels[ 3 ], 1,
                                  getHeight() - ( (Dockable) panels[ 3 ] ).getDockingSize().height
                                    - 9 );
        }

        // The panel is hidden while the new wrapper is added and shown again afterwards.
        setVisible( false );
        if ( center != null ) super.add( center );
        setVisible( true );
    }

    /**
     * Constraints are compared by identity, so only the BorderLayout constants select a side; any
     * other value, including null, goes to the center slot.
     */
    public void add( Component c, Object constraint )
    {
        boolean gotone = false;
        if ( constraint == BorderLayout.NORTH )
        {
            panels[ 0 ] = c;
            gotone = true;
        }
        else if ( constraint == BorderLayout.WEST )
        {
            panels[ 1 ] = c;
            gotone = true;
        }
        else if ( constraint == BorderLayout.EAST )
        {
            panels[ 2 ] = c;
            gotone = true;
        }
        else if ( constraint == BorderLayout.SOUTH )
        {
            panels[ 3 ] = c;
            gotone = true;
        }
        else
        {
            panels[ 4 ] = c;
            gotone = true;
        }
        if ( gotone ) updateLayout();
    }

    public void remove( Component c )
    {
        boolean gotone = false;
        // Clears every slot that holds c, then rebuilds if any slot changed.
        for ( int i = 0; i < 5; i++ )
        {
            if ( panels[ i ] == c )
            {
                panels[ i ] = null;
                gotone = true;
            }
        }
        if ( gotone ) updateLayout();
    }
}
