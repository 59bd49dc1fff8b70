/*
 * List cell renderer that adds an icon to the standard label by entry type. Methods and fields get
 * icons for their modifiers; classes get one for their modifiers, interface status and whether the
 * IDE allows browsing them; anything else gets the package icon.
 */
package net.rim.ide;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

class SourceContents$2 extends DefaultListCellRenderer {
    private final SourceContents sourceContents;

    SourceContents$2( SourceContents sourceContents )
    {
        this.sourceContents = sourceContents;
    }

    public Component getListCellRendererComponent( JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus )
    {
        final Component c = super.getListCellRendererComponent( list, value, index, isSelected,
                cellHasFocus );
        // A component that is not a label cannot take an icon, so it is returned unchanged.
        if( !( c instanceof JLabel ) ) {
            return c;
        }
        // With noIcons set, the label is returned as the default renderer built it, skipping the
        // icon lookups.
        if( sourceContents.noIcons ) {
            return c; // Don't compute icons
        }

        JLabel result = (JLabel)c;
        if( value instanceof BrowseMethod ) {
            result.setIcon( IDEIconFactory.getProtectedMethodIcon( ( (BrowseMethod)value )
                    .getModifiers() ) );
        } else if( value instanceof BrowseField ) {
            result.setIcon( IDEIconFactory.getProtectedIcon( ( (BrowseField)value ).getModifiers() ) );
        } else if( value instanceof BrowseClass ) {
            final BrowseClass bc = ( (BrowseClass)value );
            result.setIcon( IDEIconFactory.getClassIcon( bc.getModifiers(), bc.isInterface(),
                    sourceContents.ide.isBrowsingAllowed( bc.getKeyId() ) ) );
        } else {
            result.setIcon( IDEIconFactory.getPackageIcon() );
        }
        return c;
    }
}
