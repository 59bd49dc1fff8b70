/*
 * Shows a modal dialog of class names with a checkbox each, either throwable classes for
 * break-on-throw or classes for break-on-new. Names come from the Java browser, the debug API and
 * the IDE's current break-on set, then pass through Util.sortVectorWithUnique. A package combo
 * filters the checkboxes by name prefix, both when an entry is chosen and 500 ms after typing
 * through a TimedEditField. On OK, every listed name, visible or not, is added to or removed from
 * the IDE's matching set according to its checkbox.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

class BreakOnDialog implements TimedEditListener
{
    private JDialog dialog;
    /**
     * Set only by the OK button; closing the dialog any other way leaves it false and nothing is
     * applied.
     */
    private boolean confirmed;

    private IDE ide;

    private Box checkBoxPanel;

    private JCheckBox[] checkBoxes;
    private JComboBox packageCombo;
    private String[] classNames;
    private String allPackagesText;

    private boolean throwOnly;

    TimedEditField timedEditField;
    ComboBoxEditor comboEditor;

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    public void timedEditFired()
    {
        filterCheckBoxes();
    }

    BreakOnDialog(IDE ide, boolean justThrowable)
    {
        this.ide = ide;
        allPackagesText = this.ide.getResourceString( "BreakOnAllPackages" );
        throwOnly = justThrowable;
    }

    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////

    void confirm()
    {
        confirmed = true;
        dialog.dispose();
        // The timed field is stopped after the dialog closes, so no filter fires afterwards.
        timedEditField.stop();
    }

    void cancel()
    {
        confirmed = false;
        dialog.dispose();
        timedEditField.stop();
    }

    void setAllChecked( boolean on )
    {
        // The panel is hidden during the bulk change. Only checkboxes visible under the current
        // filter are changed.
        checkBoxPanel.setVisible( false );
        for ( int i = 0; i < checkBoxes.length; i++ )
        {
            if ( checkBoxes[ i ].isVisible() ) checkBoxes[ i ].setSelected( on );
        }
        checkBoxPanel.setVisible( true );
        checkBoxPanel.repaint();
    }

    void filterCheckBoxes()
    {
        checkBoxPanel.setVisible( false );
        String name = timedEditField.getText();
        // The "all packages" entry shows every name. Otherwise names are matched by prefix, so
        // "java.io" shows "java.io.IOException", and empty text matches every name.
        boolean all = name.equals( allPackagesText );
        for ( int i = 0; i < classNames.length; i++ )
        {
            checkBoxes[ i ].setVisible( all || classNames[ i ].startsWith( name ) );
        }
        checkBoxPanel.setVisible( true );
        checkBoxPanel.repaint();
    }

    void showDialog()
    {
        // Delay of 500 passed to TimedEditField; this dialog is its listener through
        // timedEditFired.
        timedEditField = new TimedEditField( ide, this, 500 );

        // Editor for the package combo backed by the timed field. Its action listeners are
        // ignored, so typed text filters only through timedEditFired.
        comboEditor = new ComboBoxEditor()
        {
            public void addActionListener( ActionListener l )
            {
            }

            public void removeActionListener( ActionListener l )
            {
            }

            public Component getEditorComponent()
            {
                return timedEditField;
            }

            public Object getItem()
            {
                return timedEditField.getText();
            }

            public void setItem( Object o )
            {
                timedEditField.setText( o.toString() );
            }

            public void selectAll()
            {
                timedEditField.selectAll();
            }
        };

        Vector v = new Vector();
        ide.getJavaBrowser().getClassNames( throwOnly, v );
        ide.getDebugAPI().addClassNames( throwOnly, v );

        if ( throwOnly )
        {
            // Current entries are included so names already set appear even if no other source
            // lists them.
            ide.getBreakOnThrowNames( v );

        }
        else
        {
            ide.getBreakOnNewNames( v );
        }

        Util.sortVectorWithUnique( v, true );

        int len = v.size();
        checkBoxes = new JCheckBox[ len ];
        classNames = new String[ len ];

        checkBoxPanel = Box.createVerticalBox();

        Vector packages = new Vector();

        for ( int i = 0; i < len; i++ )
        {
            String name = classNames[ i ] = v.elementAt( i ).toString();

            // Each checkbox starts checked if the IDE already breaks on that name.
            checkBoxes[ i ] = new JCheckBox( name,
                                             throwOnly ? ide.isBreakOnThrow( name ) : ide.isBreakOnNew( name ) );

            // The package is the text before the last dot; names without a dot add no package.
            int lastDot = name.lastIndexOf( "." );

            if ( lastDot != -1 )
            {
                packages.addElement( name.substring( 0, lastDot ) );
            }

            checkBoxPanel.add( checkBoxes[ i ] );
        }

        Util.sortVectorWithUnique( packages, true );
        // The all-packages entry goes first, after the sort, so it heads the list.
        packages.insertElementAt( allPackagesText, 0 );

        JButton ok = ide.createButton( "OK" );

        ok.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                confirm();
            }
        } );

        JButton cancel = ide.createButton( "Cancel" );
        cancel.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                cancel();
            }
        } );

        JButton checkAll = ide.createButton( "BreakOnCheckAll" );
        checkAll.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                setAllChecked( true );
            }
        } );

        JButton clearAll = ide.createButton( "BreakOnClearAll" );
        clearAll.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                setAllChecked( false );
            }
        } );

        packageCombo = new JComboBox( packages );
        packageCombo.setEditable( true );
        packageCombo.setEditor( comboEditor );
        packageCombo.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                filterCheckBoxes();
            }
        } );

        JScrollPane scroll = new JScrollPane( checkBoxPanel );
        scroll.setPreferredSize( new Dimension( 400, 400 ) );

        Object[] fields =
        { packageCombo, scroll };

        JOptionPane pane = new JOptionPane( fields, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                                            null,
                                            new Object[] { checkAll, clearAll, ok, cancel }, ok );

        dialog = pane.createDialog( ide.getMainFrame(), ide.getResourceString( throwOnly ? "TitleBreakOnException"
                                                                                        : "TitleBreakOnNew" ) );

        ide.getWindowManager().registerDialog( "BreakOnDialog", dialog );
        // The dialog from JOptionPane.createDialog is modal, so this blocks until confirm, cancel
        // or close, and the registration spans exactly its time on screen.
        dialog.show();
        ide.getWindowManager().unregisterDialog( "BreakOnDialog", dialog );

        if ( !confirmed ) return;

        if ( throwOnly )
        {
            // Applies the state of every checkbox, including those hidden by the filter.
            for ( int i = 0; i < checkBoxes.length; i++ )
            {
                if ( checkBoxes[ i ].isSelected() )
                {
                    ide.addBreakOnThrow( classNames[ i ] );
                }
                else
                {
                    ide.removeBreakOnThrow( classNames[ i ] );
                }
            }
        }
        else
        {
            for ( int i = 0; i < checkBoxes.length; i++ )
            {
                if ( checkBoxes[ i ].isSelected() )
                {
                    ide.addBreakOnNew( classNames[ i ] );
                }
                else
                {
                    ide.removeBreakOnNew( classNames[ i ] );
                }
            }
        }
    }
}
