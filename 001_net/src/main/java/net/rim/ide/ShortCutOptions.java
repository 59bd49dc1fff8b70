package net.rim.ide;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * Builds the shortcut page of the options dialog. It shows the main menu bar and the popup menus
 * as live copies, and keeps tables for detecting accelerator clashes. Main menu accelerators share
 * one table; each popup has a table of its own.
 */
class ShortCutOptions {
  private JMenuBar mainMenuBar;

  private IDE ide;

  // Maps popup menu items to the accelerator table of their popup.
  // Key=JMenuItem value=Hashtable of accelerator->JMenuItem
  private Hashtable itemAccelerators = new Hashtable();

  // Maps popup menu objects to the htable in itemAccelerators. Key=Popup menu
  // (JPopUpMenu) value: htable defined in itemAccelerators.
  private Hashtable popupAccelerators = new Hashtable();

  // Maps popup and main menu command names. Key=String name for a command
  // value=JMenuItem that will actually execute the command
  private Hashtable itemsByName = new Hashtable();

  // Contains all those menu items which we should touch for registering
  // accelerators, when the user presses OK.
  private Hashtable registeredItems = new Hashtable();

  // Maps main menu accelerator keys
  // Key=acceleratorstring value=JMenuItem
  private Hashtable itemsByAccelerator = new Hashtable();

  static class PopupButtonListener implements ActionListener {
    JButton button;

    JPopupMenu popupMenu;

    PopupButtonListener( JButton b, JPopupMenu popupMenu ) {
      button = b;
      this.popupMenu = popupMenu;
    }

    public void actionPerformed( ActionEvent e ) {
      // Opens the popup at the centre of its button.
      popupMenu.show( button, button.getWidth() / 2, button.getHeight() / 2 );
    }
  }
  class MenuItemListener implements ActionListener {
    String commandName;

    JMenuItem menuItem;

    MenuItemListener( JMenuItem item, String name ) {
      commandName = name;
      menuItem = item;
    }

    /**
     * Clicking a menu item in the dialog runs no command. It opens a key-capture dialog for that
     * item instead.
     */
    public void actionPerformed( ActionEvent e ) {
      // A menu item in the dialog has been activated. We want to
      // bring up the TypeKeyDialog so the user can define a
      // definition for this menu item
      new TypeKeyDialog( ide, menuItem, commandName, ShortCutOptions.this ).showDialog();
    }
  }

  // Stores the accelerators of all registered items into the menu definitions
  void applyAccelerators() {
    try {
      Enumeration e = itemsByName.keys();
      while ( e.hasMoreElements() ) {
        String name = (String)e.nextElement();
        JMenuItem mi = (JMenuItem)itemsByName.get( name );
        if ( registeredItems.get( mi ) == null ) continue;
        KeyStroke k = mi.getAccelerator();
        String accLabel = null;
        if ( k != null ) {
          accLabel = TypeKeyDialog.keyName( k.getKeyCode(), k.getModifiers() );
        }
        ide.getMenu().setAccelerator( name, accLabel );
      }
      ide.getWindowManager().refreshAccelerators();
      return;
    } catch ( Throwable t ) {
      Util.reportException( t );
    }
  }

  // buttonText already translated to language
  private void addPopupButton( String popupType, String buttonText, Vector buttons,
    Menu.ItemDecorator hook )
  {
    // Get new popup
    JPopupMenu popupMenu = ide.getMenu().createPopupMenu( popupType, hook );
    // When no popup of that type is created, no button is added, so the grid can have fewer than
    // 14 entries.
    if ( popupMenu == null ) return;
    // Make a button that will activate it
    JButton b = new JButton( buttonText );
    b.addActionListener( new PopupButtonListener( b, popupMenu ) );
    buttons.addElement( b );
  }

  static class ButtonTextComparator implements Comparator {
    public int compare( Object o1, Object o2 ) {
      // Ordering is by button text, ignoring case. Identical references short-circuit.
      if ( o1 == o2 ) return 0;
      JButton b1 = (JButton)o1;
      JButton b2 = (JButton)o2;
      return b1.getText().compareToIgnoreCase( b2.getText() );
    }
  }
  // Main menu items, used by isKnownItem
  private Hashtable knownItems = new Hashtable();

  private Hashtable parentMenus = new Hashtable();

  JComponent[] buildPanel() {
    // Make the actual menu bar in a hidden pane
    final ShortCutOptions optK = this;
    Menu.ItemDecorator mainHook = new Menu.ItemDecorator() {
      public void decorate( JPopupMenu popupMenu, JMenuItem right, String menuCmdName ) {
        // Submenus are not commands. Recording child-to-parent links lets getMenuPath build a
        // "File/Open" style path.
        if ( right instanceof JMenu ) {
          JMenu match = (JMenu)right;
          for ( int i = 0; i < match.getItemCount(); i++ ) {
            JMenuItem item = match.getItem( i );
            if ( item != null ) {
              optK.parentMenus.put( item, match );
            }
          }
          return;
        }
        itemsByName.put( menuCmdName, right );
        right.addActionListener( new MenuItemListener( right, menuCmdName ) );
      }
    };
    mainMenuBar = ide.getMenu().buildMenuBar( mainHook );
    mainMenuBar.setMinimumSize( new Dimension( 50, 20 ) );

    // Build the accelerator map
    Enumeration e = itemsByName.keys();
    while ( e.hasMoreElements() ) {
      String name = (String)e.nextElement();
      JMenuItem mi = (JMenuItem)itemsByName.get( name );
      knownItems.put( mi, mi );
      // If there are any accelerators, add them to the acmap
      KeyStroke k = mi.getAccelerator();
      if ( k == null ) continue;
      String accLabel = TypeKeyDialog.keyName( k.getKeyCode(), k.getModifiers() );
      if ( accLabel == null ) continue;
      // When two items share a label, the last one enumerated wins.
      itemsByAccelerator.put( accLabel, mi );
    }

    Menu.ItemDecorator popupHook = new Menu.ItemDecorator() {
      public void decorate( JPopupMenu popupMenu, JMenuItem right, String menuCmdName ) {
        // Register this item
        itemsByName.put( menuCmdName, right );
        // Register this popup and item
        Hashtable accelMap = (Hashtable)popupAccelerators.get( popupMenu );
        // All items of one popup share one accelerator table. A key can then clash only within its
        // own popup.
        if ( accelMap == null ) {
          accelMap = new Hashtable();
          popupAccelerators.put( popupMenu, accelMap );
        }
        itemAccelerators.put( right, accelMap );
        // Check for accelerator
        KeyStroke k = right.getAccelerator();
        if ( k != null ) {
          String accLabel = TypeKeyDialog.keyName( k.getKeyCode(), k.getModifiers() );
          if ( accLabel != null ) accelMap.put( accLabel, right );
        }
        // Attach the listener
        right.addActionListener( new MenuItemListener( right, menuCmdName ) );
      }
    };
    JPanel popupGrid = new JPanel();
    // 7 rows by 2 columns gives room for 14 popup buttons. A GridLayout with nonzero rows adds
    // columns when there are more.
    popupGrid.setLayout( new GridLayout( 7, 2 ) );
    Vector v = new Vector();

    addPopupButton( "SourceTools", ide
      .getString( "ShortCutSourceEdit" ), v, popupHook );
    addPopupButton( "SourceDebug", ide
      .getString( "ShortCutSourceDebug" ), v, popupHook );
    addPopupButton( "Var", ide.getString( "ShortCutVariables" ), v,
      popupHook );
    addPopupButton( "Browser", ide.getString( "ShortCutWorkspacePackages" ), v,
      popupHook );
    addPopupButton( "Resource", ide.getString( "ShortCutResourceEdit" ), v,
      popupHook );
    // One button for the popup of each window
    try {
      Vector windows = ide.getWindowManager().getWindows();
      for ( int i = 0; i < windows.size(); i++ ) {
        String s = windows.elementAt( i ).toString();
        addPopupButton( s, s, v, popupHook );
      }
    } catch ( Throwable t ) {
      Util.reportException( t );
    }
    // Sort them all, and add them to the panel
    Object[] objs = v.toArray();
    Arrays.sort( objs, new ButtonTextComparator() );
    for ( int i = 0; i < objs.length; i++ )
      popupGrid.add( (JButton)objs[i] );
    // Build the pieces into a tabbed panel
    JTabbedPane tabPane = new JTabbedPane( SwingConstants.TOP );
    tabPane.add(
      ide.getString( "ShortCutMainMenuTab" ),
      optionsDialog.createPanel( new JComponent[] { new JLabel( ide
        .getString( "ShortCutSelectMenu" ) ), mainMenuBar }, true ) );
    tabPane.add( ide.getString( "ShortCutPopupTab" ), optionsDialog.createPanel( new JComponent[] { popupGrid }, true ) );

    return new JComponent[] { tabPane };
  }

  // Gets the menu item corresponding to accName, or null if
  // there is no such item
  JMenuItem getItemByAccelerator( String accName ) {
    return (JMenuItem)itemsByAccelerator.get( accName );
  }
  // The options dialog hosting these panels
  OptionsDialog optionsDialog;

  ShortCutOptions( IDE ide, OptionsDialog dialog ) {
    this.ide = ide;

    optionsDialog = dialog;
  }

  void registerItem( JMenuItem mi ) {
    registeredItems.put( mi, mi );
  }

  // accelName is the raw name of the accelerator (not as appears on menu)
  void registerAccelerator( String accelName, JMenuItem mi ) {
    itemsByAccelerator.put( accelName, mi );
  }

  // Looks up the item of the same popup that uses the accelerator
  // accelName is the raw name of the accelerator (not as appears on menu)
  JMenuItem getAcceleratedItem( JMenuItem item, String accelName ) {
    Hashtable accelMap = (Hashtable)itemAccelerators.get( item );
    // This is a main menu item, don't care about it
    if ( accelMap == null ) return null;
    // Return previous command, if there is one
    return (JMenuItem)accelMap.get( accelName );
  }

  void registerItemAccelerator( JMenuItem item, String accelName ) {
    Hashtable accelMap = (Hashtable)itemAccelerators.get( item );
    if ( accelMap != null ) {
      // This is a popup menu...
      accelMap.put( accelName, item );
    }
  }

  // Returns true if item is in our main menu, and false otherwise
  boolean isKnownItem( Object item ) {
    return knownItems.get( item ) != null;
  }

  // Return the display path for an item, prefixed
  // with its parent menus
  String getMenuPath( JMenuItem item ) {
    String text = item.getText();
    JMenuItem pMenu = item;
    // Walks up parentMenus until an item has no recorded parent. Top-level menus are never
    // registered as children, so the walk ends there.
    while ( true ) {
      pMenu = (JMenuItem)parentMenus.get( pMenu );
      if ( pMenu == null ) break;
      String menuText = pMenu.getText();
      text = menuText + "/" + text;
    }
    return text;
  }
}
