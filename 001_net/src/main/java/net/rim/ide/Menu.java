/*
 * Builds the IDE's menu bar, context popups and toolbar from resource strings, and dispatches
 * their commands by item name. Each menu's resource entry lists item tokens. createMenu and
 * createMenuItem turn those tokens into Swing items and record them in name-keyed tables, and
 * buildMenuBar then binds each name to a MenuAction and an Enabler. Most menu-bar and toolbar
 * clicks reach runAction through a shared listener, which checks the Enabler and runs the action
 * under a wait cursor, then queues a toolbar refresh unless the name is a plain action. Recent
 * files, workspaces, windows, build configurations and attach devices are dynamic menu tails
 * rebuilt on demand, and saveMenuState writes checks, recent lists, button visibility and
 * accelerators back to the IDE properties.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * The tables below are all keyed by the resource name of an item (for example "MenuEditCut") or by
 * the Swing object that maps back to that name, so an item, its action, its enabler and its
 * toolbar button are tied together only by that string.
 */
class Menu
{
    private IDE ide;
    /**
     * Shared by every registered menu-bar item and every dynamic list item; it resolves the source
     * item through itemNames and hands the name to runAction.
     */
    private ActionListener itemListener;
    /**
     * Shared by every toolbar button; buttonNames turns the clicked button into the same menu name
     * its menu-bar item uses, so both run one action.
     */
    private ActionListener toolButtonListener;
    private Hashtable menuItems = new Hashtable();  // Label string name -> MenuItem object
    private Hashtable itemNames = new Hashtable();  // MenuItem object -> Label string name
    private Hashtable plainActions = new Hashtable(); //  simple labelname->labelname map
    private Hashtable hooks = new Hashtable();  // Label string name -> MenuItemHook object
    private Hashtable enablers = new Hashtable(); // Label string name -> Enabler object
    private Hashtable actions = new Hashtable(); // Label string name -> Runnable object
    private Hashtable buttonNames = new Hashtable(); // JButton object -> Label string name
    private Hashtable checkItems = new Hashtable();  // Label string name -> JCheckBoxMenuItem object
    /**
     * Placeholder action that createMenuItem stores for every new item; buildMenuBar later
     * replaces it through putAction, and items it never binds keep doing nothing.
     */
    private MenuAction noOpAction;
    /**
     * Most recent first, at most maxRecent entries after each add; saved to and reloaded from the
     * "MenuRecentFileNames" property.
     */
    private Vector recentFiles = new Vector();
    private Vector recentWorkspaces = new Vector();
    /**
     * Names shown in the Window menu's dynamic tail, newest first; this list is not trimmed, so it
     * can grow past maxRecent and trigger the "MenuWindowList" overflow item.
     */
    private Vector windowNames = new Vector();
    /**
     * Count of fixed items at the top of the Window menu, recorded when the menu is built; the
     * dynamic window list is appended after this index and rebuilt from it.
     */
    private int windowMenuStart = 0;
    private int configMenuStart = 0;
    /**
     * Both the trim length of the recent lists and the number of dynamic items a rebuilt menu
     * shows.
     */
    private static final int maxRecent = 9;
    /**
     * Longest label rebuildRecentMenu shows before it cuts out the middle of a path.
     */
    private static final int maxNameLength = 80;
    /**
     * One instance serves every menu and popup item, so the status bar hint always reflects the
     * item under the mouse.
     */
    private ItemHintListener hintListener = new ItemHintListener();
    /**
     * Toolbar buttons in creation order; updateToolButtonStates and saveMenuState walk it.
     */
    private Vector toolButtons = new Vector();
    /**
     * Holds each button (as key and value) whose enabled state was last requested as true, so
     * updateToolButtonStates only queues changes; buttons start enabled, so addToolButton adds
     * each one.
     */
    private Hashtable enabledButtons = new Hashtable();
    private JToolBar toolBar;
    /**
     * Per-item accelerator overrides loaded from the "MenuAccelerators" property; an empty string
     * means the user cleared the accelerator and suppresses the resource default.
     */
    private Hashtable accelerators;
    /**
     * Created lazily by getSimulatorChoice from the IDE and reused afterwards.
     */
    private JComboBox simulatorChoice;

    /**
     * Called by MenuSelectionListener each time the owning menu opens, before the item's enabled
     * state is set, so it can change the label to match IDE state.
     */
    abstract class MenuItemHook
    {
        abstract void update(JMenuItem item);
    }

    /**
     * Menu name is logged even if the action is then skipped. Because MenuSelectionListener
     * re-enables every item when its menu closes, keyboard accelerators can fire any item; this
     * Enabler check is what keeps a disabled command from running. A name with no registered
     * Enabler always runs.
     */
    void runAction(String menuName) 
    {
        ide.logEvent(menuName);
        Enabler enable = (Enabler) enablers.get(menuName);
        MenuAction action = (MenuAction) actions.get(menuName);

        // If the control is disabled, don't do anything.
        if (enable == null || enable.isEnabled()) action.run();
    }
    

    /**
     * Base for every command: run() wraps doAction with the wait cursor and turns an IDEError into
     * an IDE error report instead of letting it escape to the event thread.
     */
    abstract class MenuAction implements Runnable
    {
        // subclasses should provide an implementation of this
        abstract void doAction() throws IDEError;

        /**
         * The outer finally restores the default cursor even when doAction throws something other
         * than IDEError, which the inner catch does not handle and which then propagates.
         */
        public void run()
        {
            try 
            {
                ide.getWindowManager().setWaitCursor();

                try
                {
                    doAction();
                }
                catch (IDEError e)
                {
                    // Only IDEError is reported here; the action simply ends.
                    ide.reportError(e);
                }
            }
            finally { ide.getWindowManager().setDefaultCursor(); }
        }
    }
    
    /**
     * Opens a named tool window; registered by buildMenuBar under "MenuView" plus the window name.
     */
    class ViewWindowAction extends MenuAction
    {
        String windowName;
        ViewWindowAction(String windowName) { this.windowName = windowName; }
        void doAction() throws IDEError 
        { 
            WindowContents contents = ide.getWindowManager().showContents(windowName);
            // No contents means nothing to bring forward, so activation is skipped.
            if (contents == null) return;
            ide.getWindowManager().activate(contents);
        }
    }
    
    /**
     * Greys out a "MenuView" item when the window manager reports that the window cannot be
     * opened.
     */
    class WindowOpenEnabler implements Enabler
    {
        String windowName;
        WindowOpenEnabler(String windowName) { this.windowName = windowName; }
        public boolean isEnabled() 
        { 
            return ide.getWindowManager().canOpen(windowName);
        }
    }

    /**
     * Serves as both action and enabler: it is enabled only while the file exists on disk when
     * checked.
     */
    class FileOpenAction extends MenuAction implements Enabler
    {
        String filePath;
        FileOpenAction(String filePath) { this.filePath = filePath; }

        public boolean isEnabled() 
        { 
            File f = new File(filePath);
            return f.exists();
        }

        public void doAction() throws IDEError
        {
            ide.getWindowManager().openFile(new File(filePath), -1);
        }
    }

    /**
     * Entry behind every numbered item in the recent files, recent workspaces and window lists;
     * the flag picks between reopening a workspace and a file by name.
     */
    class RecentItemAction extends MenuAction
    {
        String fileName;
        boolean isWorkspace;
        RecentItemAction(String fileName, boolean isWorkspace) 
        { 
            this.fileName = fileName; 
            this.isWorkspace = isWorkspace;
        }
        void doAction() throws IDEError
        { 
            try
            {
                // Sets its own wait cursor because MoreWindowsDialog calls doAction directly,
                // without the run() wrapper; when reached through run(), this finally resets the
                // cursor before run's own finally does.
                ide.getWindowManager().setWaitCursor();
                if (isWorkspace)
                {
                    ide.openWorkspaceByName(fileName);
                }
                else
                {
                    ide.openFileByName(fileName);
                }
            }
            finally
            {
                ide.getWindowManager().setDefaultCursor();
            }
        }
    }   
    
    /**
     * Bound to each numbered entry that rebuildConfigMenu creates, selecting that configuration by
     * name.
     */
    class ConfigItemAction extends MenuAction
    {
        String configName;
        ConfigItemAction(String configName) 
        { 
            this.configName = configName;
        }
        void doAction() throws IDEError
        { 
             ide.selectConfiguration(configName);
        }
    }   
    

    // When this request comes in, menu actions have been finished,
    // so the toolButton state can be updated.
    void scheduleUpdate()
    {
        // Deferring the refresh to a later event ensures the action that triggered it, and any
        // events it queued, have run before enablers are asked for their new state.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run() 
            { 
                updateToolButtonStates();
            }
        });
    }

    /**
     * Every menu-bar item using itemListener comes through here; the name is the resource key for
     * fixed items or the numbered label for dynamic list items.
     */
    private void onMenuItemAction(ActionEvent e)
    {
        String menuName = (String)itemNames.get(e.getSource());
        // Repaints the frame before running the action, so the area under the closing menu is
        // redrawn before a possibly long command starts.
        ide.getFrame().repaint();
        runAction( menuName );

        // Actions in the plainActions list don't change the state of the IDE,
        // so they don't need to reschedule the update of the toolButton state.
        if (plainActions.get(menuName) == null) scheduleUpdate();
    }

    /**
     * Buttons share actions and plain-action status with their menu items, because buttonNames
     * stores the full "Menu..." name.
     */
    private void onToolButtonAction(ActionEvent e)
    {
        JButton b = (JButton) e.getSource();
        String menuName = (String)buttonNames.get(b);
        runAction( menuName );

        // Actions in the plainActions list don't change the state of the IDE,
        // so they don't need to reschedule the update of the toolButton state.
        if (plainActions.get(menuName) == null) scheduleUpdate();
    }

    /**
     * Only createMenuItem fills checkItems, and only with JCheckBoxMenuItem objects, so this is
     * true exactly for menu-bar items declared with an "IsCheck" resource; popup check items are
     * not included.
     */
    boolean isCheckItem(String name)
    {
        Object o = checkItems.get(name);
        if (o == null) return false;
        return o instanceof JCheckBoxMenuItem;
    }

    /**
     * Unknown names read as unchecked rather than failing.
     */
    boolean isChecked(String name)
    {
        Object o = checkItems.get(name);
        if (o == null) return false;
        return ((JCheckBoxMenuItem)o).getState();
    }

    /**
     * Unknown names are ignored, so callers can set state before or without the item existing.
     */
    void setChecked(String name, boolean on)
    {
        Object o = checkItems.get(name);
        if (o == null) return;
        ((JCheckBoxMenuItem)o).setState(on);
    }

    /**
     * Both keystrokes are read from the live menu items, so they reflect setAccelerator overrides;
     * the menu bar must already be built, or getMenuItem returns null.
     */
    KeyStroke getCutKeyStroke() { return getMenuItem("MenuEditCut").getAccelerator(); }
    KeyStroke getPasteKeyStroke() { return getMenuItem("MenuEditPaste").getAccelerator(); }

    /**
     * Covers top-level menus, submenus and fixed items registered by createMenuItem and
     * createMenu; dynamic list items are not in this table.
     */
    private JMenuItem getMenuItem(String name) { return (JMenuItem)menuItems.get(name); }

    /**
     * A file opened or touched becomes both a recent file and an entry in the Window menu list.
     */
    void addRecentFile(String newName) 
    { 
        addRecent(newName, false); 
        addWindow(newName);
    }

    /**
     * Drops the name from both the recent files menu and the Window menu list, mirroring
     * addRecentFile.
     */
    void removeRecentFile(String name) 
    { 
        removeRecent(name, false); 
        removeWindow(name);
    }

    /**
     * Workspaces only have a recent list; they never appear in the Window menu.
     */
    void addRecentWorkspace(String newName) 
    { 
        addRecent(newName, true); 
    }

    void removeRecentWorkspace(String name) 
    { 
        removeRecent(name, true); 
    }

    /**
     * Moves or inserts the name at the front; trim caps the list at maxRecent, which the window
     * list skips.
     */
    private static void addToRecentList(Vector recent, String newName, boolean trim)
    { 
        updateRecentList(recent, newName, trim, true); 
    }

    /**
     * Entries are matched with File.compareTo, the platform's path comparison, so a name differing
     * only in ways the platform ignores still counts as a duplicate. For example [a, b, c] with b
     * added becomes [b, a, c]; with doAdd false the result is [a, c].
     */
    private static void updateRecentList(Vector recent, String newName, boolean trim, boolean doAdd)
    {
        File f = new File(newName);
        for (int i = 0; i < recent.size(); i++)
        {
            if (f.compareTo(new File(recent.elementAt(i).toString()))==0)
            {
                recent.remove(i);
                // Step back after removing so the element that slid into slot i is also checked;
                // all duplicates are removed, not just the first.
                i--;
            }
        }
        if (!doAdd) return;

        // Inserted at index 0 so menu order is newest first and the oldest entry is the one
        // trimmed.
        recent.add(0, newName);
        if (trim)
        {
            while (recent.size() > maxRecent) recent.removeElementAt(recent.size()-1);
        }
    }

    /**
     * Updates the list and then rebuilds the whole dynamic part of the matching File submenu from
     * index 0, since those submenus contain only recent entries.
     */
    private void addRecent(String newName, boolean isWorkspace)
    {
        Vector recent = isWorkspace ? recentWorkspaces : recentFiles;
        addToRecentList(recent, newName, true);
        rebuildRecentMenu(0, newName, (isWorkspace ? "MenuFileRecentWorkspace" : "MenuFileRecent"), recent, isWorkspace);
    }

    /**
     * Same rebuild as addRecent, but the list update only removes matching entries.
     */
    private void removeRecent(String newName, boolean isWorkspace)
    {
        Vector recent = isWorkspace ? recentWorkspaces : recentFiles;
        updateRecentList(recent, newName, isWorkspace, false);
        rebuildRecentMenu(0, newName, (isWorkspace ? "MenuFileRecentWorkspace" : "MenuFileRecent"), recent, isWorkspace);
    }

    /**
     * The window list is rebuilt starting at windowMenuStart, leaving the fixed Window menu
     * commands above it untouched.
     */
    void addWindow(String newName)
    {
        addToRecentList(windowNames, newName, false);
        rebuildRecentMenu(windowMenuStart, newName, "MenuWindow", windowNames, false);
    }

    /**
     * Uses Vector.remove, which matches by String.equals rather than the path comparison used when
     * adding.
     */
    void removeWindow(String newName)
    {
        windowNames.remove(newName);
        rebuildRecentMenu(windowMenuStart, newName, "MenuWindow", windowNames, false);
    }

    /**
     * Clears every item from startAt to the end, then adds up to maxRecent numbered items from
     * list; each label doubles as its key in itemNames and actions, and its action reopens the
     * full, untruncated name. newName is not used in the rebuild.
     */
    void rebuildRecentMenu(int startAt, String newName, String menuName, Vector list, boolean isWorkspace)
    {
        JMenu menu = (JMenu)getMenuItem(menuName);
        int end = menu.getItemCount();
        for (int i = startAt; i < end; i++)
        {
             // Always takes the item at startAt: each removal shifts the rest down, so removing
             // the same index end minus startAt times empties the tail. For example, with startAt
             // 5 and 8 items, index 5 is removed three times.
             JMenuItem item = menu.getItem(startAt);
             String oldName = (String)itemNames.get(item);
             itemNames.remove(item);
             menu.remove(item);
        }

        int limit = list.size();
        // Caps display at maxRecent even when the list is longer, as the untrimmed window list can
        // be.
        if (limit > maxRecent) limit = maxRecent;
        for (int i = 0; i < limit; i++)
        {
            String fileName = (String)list.elementAt(i);
            String name = fileName;
            int excessLength = name.length() - maxNameLength;
            // Keeps the first three characters and the last maxNameLength characters. For a
            // 100-character path, excessLength is 20, giving 3 + 3 + 80 = 86 characters.
            if (excessLength > 0) name = name.substring(0, 3) + "..." + name.substring(excessLength);
            // The "1 " to "9 " prefix makes labels unique within one list and matches the digit
            // mnemonic set below.
            name = (i+1) + " " + name;
            JMenuItem item = new JMenuItem(name);
            itemNames.put(item, name);
            actions.put(name, new RecentItemAction(fileName, isWorkspace));
            item.addActionListener(itemListener);
            // Only the first nine items get a digit mnemonic, 1 to 9; with limit capped at
            // maxRecent, that is every item shown here.
            if (i<9) item.setMnemonic("123456789".charAt(i));
            menu.add(item);
        }

        // When the list holds more than maxRecent names, a trailing "MenuWindowList" item opens
        // MoreWindowsDialog with the full list, created through createMenuItem so it is registered
        // like a fixed item.
        if (limit < list.size()) // do we have more items not shown in recent window menu list
        {
            JMenuItem item = createMenuItem("MenuWindowList", null);
            menu.add( item );
            actions.put("MenuWindowList", new MenuAction() 
            {
                void doAction() throws IDEError            
                {
                    new MoreWindowsDialog(Menu.this).show();
                }
            });
        }
    }

    /**
     * Modal list of every open window name, used when the Window menu cannot show them all.
     */
    static class MoreWindowsDialog extends IDEDialog
    {
        private JList list;
        Vector windowNames;
        private final Menu menu;

        /**
         * The selected index refers to the dialog's own sorted copy, not menu.windowNames. The
         * chosen name is opened as a file, and an IDEError from that is swallowed without a
         * report.
         */
        final void openSelected() 
        {
            try
            {
                int index = list.getSelectedIndex();
                if (index != -1)
                {
                    String name = (String)windowNames.elementAt(index);
                    // Calls doAction directly, so this bypasses runAction and MenuAction.run, with
                    // no logging, Enabler check or error report.
                    menu.new RecentItemAction(name, false).doAction();
                }
            }
            catch(IDEError e)
            {
            }
        }

        /**
         * Copies the names so sorting does not reorder the Window menu list, then preselects the
         * first row so an immediate key press has a target.
         */
        MoreWindowsDialog(Menu menu)
        {
            super("MoreWindowsDialog", menu.ide, menu.ide.getFrame(), "TitleWindowList", true);

            this.menu = menu; 
            windowNames = new Vector();
            for (int i = 0; i < menu.windowNames.size(); i++)
                windowNames.addElement(menu.windowNames.elementAt(i));
            Util.sortVectorWithUnique(windowNames, true);
            list = new JList(windowNames);
            getContentPane().add(new JScrollPane(list));

            KeyAdapter adapter = new MenuClosure3(this);
            list.setSelectedIndex(0);
            list.addKeyListener(adapter);
            list.addMouseListener(new MenuClosure4(this));

            pack();
            setLocationRelativeTo(menu.ide.getFrame());
            menu.ide.getHelp().register(this, "dialog", "MoreWindows");
        }
    }

    /**
     * Same clear-and-refill pattern as rebuildRecentMenu, from configMenuStart. Every
     * configuration gets a numbered check item and the one equal to checked is ticked. There is no
     * maxRecent cap, so entries past the ninth get no mnemonic.
     */
    void rebuildConfigMenu(Vector list,String checked)
    {
        JMenu menu = (JMenu)getMenuItem("MenuBuildConfiguration");
        int end = menu.getItemCount();
        for (int i = configMenuStart; i < end; i++)
        {
             // The index stays at configMenuStart because removals shift later items down; see
             // rebuildRecentMenu.
             JMenuItem item = menu.getItem(configMenuStart);
             String oldName = (String)itemNames.get(item);
             itemNames.remove(item);
             menu.remove(item);
        }    

        for (int i = 0;i < list.size();i++)
        {
            String config = (String)list.elementAt(i);
            // For example "Debug" at index 0 becomes "1 Debug", which is also its key in itemNames
            // and actions.
            String name = (i+1) + " " + config;
            JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);
            itemNames.put(item, name);
            actions.put(name, new ConfigItemAction(config));
            item.addActionListener(itemListener);
            // Only the label matching checked is ticked; the others keep the unticked default of a
            // new JCheckBoxMenuItem.
            if (config.equals(checked)) item.setState(true);
            if (i<9) item.setMnemonic("123456789".charAt(i));
            menu.add(item);
        }
    }

    /**
     * Records the override so later-built items and popups pick it up, and updates the live menu
     * item if it exists. The resource name + "Alternate" can list more item names separated by
     * spaces, and each one receives the same accelerator through a recursive call.
     */
    public void setAccelerator(String name, String accel)
    {
        JMenuItem item = getMenuItem(name);
        if (accel == null)
        {
            // An empty string, not a removal, so createMenuItem sees an explicit "none" instead of
            // falling back to the resource default.
            accelerators.put(name, "");
            if (item != null) item.setAccelerator(null);
        }
        else
        {
            accelerators.put(name, accel);
            if (item != null) item.setAccelerator(KeyStroke.getKeyStroke(accel));
        }
        String alternate = ide.getResourceString(name + "Alternate");
        if (alternate == null) return;
        StringTokenizer t = new StringTokenizer(alternate);
        while(t.hasMoreTokens()) setAccelerator(t.nextToken(), accel);
    }

    /**
     * With a non-null decorator, the item is built but registered nowhere (no tables, listeners or
     * saved check state) and is handed to the decorator instead. Otherwise it is fully registered
     * under name. Returns null when the item's text resource or a submenu's item list is absent.
     */
    private JMenuItem createMenuItem(String name, ItemDecorator dummy)
    {
        String text = getString(name);
        char mnemonic;
        // A NullPointerException from Util.getMnemonic is taken to mean the item has no text
        // resource; the item is skipped with a console message instead of aborting the whole menu.
        try
        {
            mnemonic = Util.getMnemonic(text);
        }
        catch (NullPointerException x)
        {
            Util.printlnObject("can't find menu item " + name);
            return null;
        }
        text = Util.stripMnemonic(text);

        JMenuItem item;
        // The presence of name + "IsCheck" makes a check item, and name + "IsMenu" a nested
        // submenu; the value itself is not read.
        if (getString(name + "IsCheck") != null)
        {
            JCheckBoxMenuItem check = new JCheckBoxMenuItem(text);
            if (dummy == null)
            {
                // Only non-decorated check items get their persisted state and a checkItems entry,
                // which saveMenuState later writes back under name + "Check".
                check.setState(ide.getProperties().getBoolean(name + "Check"));
                checkItems.put(name, check);
            }
            item = check;
        }
        else if (getString(name + "IsMenu")!= null)
        {
            // The "Menu" prefix is removed because createMenu adds it back. For example
            // "MenuDebugAttachDevice" builds submenu "DebugAttachDevice", whose items come from
            // "MenuDebugAttachDeviceItems".
            item = createMenu(name.substring("Menu".length()), dummy);
        }
        else
        {
            item = new JMenuItem(text);
        }

        // Only a submenu with no item list can be null at this point.
        if (item == null) return null;

        if (mnemonic != 0) item.setMnemonic(mnemonic);
        String prop = name + "Accelerator";
        // Precedence is the user override in accelerators, then the resource default; an override
        // of "" wins and leaves the item without an accelerator.
        String accel = (String)accelerators.get(name);
        if (accel == null)
        {
            accel = getString(prop);
            if (accel == null) accel = "";
        }
        if (accel != null && accel.length() > 0)
        {
            try
            {
                item.setAccelerator(KeyStroke.getKeyStroke(accel));
            }
            catch (NoSuchElementException e)
            {
                // A bad accelerator string is reported but the item is still returned and
                // registered, just without a shortcut.
                ide.reportError(new IDEError(e));
            }
        }

        // Decorator builds stop here, so nothing below (hints, tables, listeners) applies to them.
        if (dummy != null)
        {
            dummy.decorate(null, item, name);
            return item;
        }


        item.addMouseListener(hintListener);
        item.addMouseMotionListener(hintListener);
        String hint = getString(name + "Hint");
        if (hint != null && hint.length() != 0) item.setToolTipText(hint);

        // Registers the item under its name and gives it the no-op action until buildMenuBar binds
        // a real one; a name listed twice is overwritten by the later item.
        menuItems.put(name, item);
        actions.put(name, noOpAction);
        // Context help is the only item wired to the help system's listener instead of
        // itemListener, so it never goes through runAction or its Enabler.
        if (name.equals("MenuHelpContext"))
            item.addActionListener(ide.getHelp().getContextHelpListener());
        else
            item.addActionListener(itemListener);
        itemNames.put(item, name);
        return item;
    }

    /**
     * Thin wrapper so menu code reads resources through one call; null means the key is absent.
     */
    String getString(String text)
    {
        return ide.getResourceString(text);
    }


    /**
     * Registered on every non-decorated JMenu, including submenus, which are themselves items of
     * their parent menu. That is how a submenu entry such as "MenuBuildConfiguration" is greyed
     * out by its Enabler.
     */
    class MenuSelectionListener implements MenuListener
    {
        
        /**
         * When opening (enabled false), each named item runs its hook and then takes its Enabler's
         * answer, or stays enabled if it has none. When closing (enabled true), every named item
         * is re-enabled so accelerators are not blocked by stale state.
         */
        private void updateItems(MenuEvent e, boolean enabled)
        {
            Object o = e.getSource();
            if (o instanceof JMenu)
            { 
                JMenu menu = (JMenu)o;
                int count = menu.getItemCount();
                for (int i = 0; i < count; i++)
                {
                    JMenuItem item = menu.getItem(i);
                    // JMenu.getItem returns null for separators and other non-item components, so
                    // those are skipped.
                    if (item == null) continue;

                    String name = (String)itemNames.get(item);
                    // Items not in itemNames, such as the "MenuWindowList" overflow entry's peers
                    // in a decorated build, have no name to look up and are left as they are.
                    if (name == null) continue;

                    Enabler enable = (Enabler)enablers.get(name);
                    MenuItemHook hook = (MenuItemHook) hooks.get(name);
                    // The hook runs even when closing, so label text is refreshed both on open and
                    // on close.
                    if (hook != null) hook.update(item);

                    item.setEnabled(enabled || enable == null || enable.isEnabled());
                }
            }
        }

        public void menuCanceled(MenuEvent e)
        {
            updateItems(e, true);
        }

        /**
         * Deselect and cancel both lead to the same "enable all" pass.
         */
        public void menuDeselected(MenuEvent e)
        {
            updateItems(e, true);
        }

        public void menuSelected(MenuEvent e)
        {
            updateItems(e, false);
        }
    }

    /**
     * Mirrors an item's tooltip text into the IDE status bar while the mouse is over it and clears
     * it on exit; clicks are ignored.
     */
    class ItemHintListener implements MouseListener, MouseMotionListener
    {
        public void mouseClicked(MouseEvent e) {}

        public void mouseEntered(MouseEvent e) { showHint(e); }

        public void mouseExited(MouseEvent e) { ide.getWindowManager().setStatusText(""); }

        public void mousePressed(MouseEvent e) {}

        public void mouseReleased(MouseEvent e) {}

        public void mouseDragged(MouseEvent e) { showHint(e); }

        public void mouseMoved(MouseEvent e) { showHint(e); }

        /**
         * The status is cleared first so an item without a tooltip does not leave the previous
         * item's hint showing.
         */
        private void showHint(MouseEvent e)
        {
            Object o = e.getSource();
            if (!(o instanceof JMenuItem)) return;
            ide.getWindowManager().setStatusText("");

            String hint = ((JMenuItem)o).getToolTipText();
            if (hint == null) return;
            ide.getWindowManager().setStatusText( hint );
        }
    }

    /**
     * Builds the menu "Menu" + name from two resources: its label and a space-separated item list.
     * Each token becomes "Menu" + name + token (for example "Edit" and "Cut" give "MenuEditCut")
     * and "-" becomes a separator. Non-decorated menus are registered and get a
     * MenuSelectionListener.
     */
    private JMenu createMenu(String name, ItemDecorator dummy)
    {
        String text = ide.getResourceString("Menu" + name);
        char mnemonic;
        try
        {
            mnemonic = Util.getMnemonic(text);
        }
        catch (NullPointerException x)
        {
            Util.printlnObject("can't find menu " + name);
            return null;
        }
        text = Util.stripMnemonic(text);
        JMenu menu = new JMenu(text);
        // An empty label hides the menu but still builds and registers its items, so their
        // accelerators and actions remain reachable.
        if (text.length() == 0) menu.setVisible(false);
        if (mnemonic != 0) menu.setMnemonic(mnemonic);
        String items = getString("Menu" + name + "Items");
        // A menu with a label but no item list is treated as absent and null is returned; the
        // label and mnemonic work above is discarded.
        if (items == null) return null;
        StringTokenizer t = new StringTokenizer(items);
        // see if extra settings are enabled
        // if not, don't let extra settings menu items appear :
        boolean extraSettings = ide.getExtraSettings();
        while(t.hasMoreTokens())
        {
            String itemName = t.nextToken();
            // Any token containing "ExtraSettings" is dropped unless the IDE's extra settings are
            // on, so such items exist only in that mode.
            if (!extraSettings && itemName.indexOf("ExtraSettings") != -1) 
            {
              continue;
            }

            if (itemName.equals("-"))
            {
                menu.addSeparator();
            }
            else
            {
                // Nested menus recurse through createMenuItem, so a submenu token with "IsMenu"
                // set produces a fully registered JMenu inside this one.
                JMenuItem item = createMenuItem("Menu"+name+itemName, dummy);
                menu.add(item);
            }
        }

        // Decorated builds end here without registration or listeners.
        if (dummy != null)
        {
            dummy.decorate(null, menu, name);
            return menu;
        }

        menuItems.put("Menu"+name, menu);
        menu.addMenuListener(new MenuSelectionListener());
        // The count is taken after the fixed items are added, so the dynamic window and
        // configuration lists start just below them.
        if (name.equals("Window")) windowMenuStart = menu.getItemCount();
        if (name.equals("BuildConfiguration")) configMenuStart = menu.getItemCount();
        return menu;
    }

    /**
     * Binds the command and its enable test to one name; a later call for the same name replaces
     * both.
     */
    void putAction(String name, MenuAction action, Enabler enable)
    {
        actions.put(name, action);
        enablers.put(name, enable);
    }

    /**
     * Same as putAction, but also marks the name as plain, so running it does not schedule a
     * toolbar state refresh.
     */
    void registerAction(String name, MenuAction action, Enabler enable)
    {
        putAction(name, action, enable);
        plainActions.put(name, name);
    }

    /**
     * Action for one entry of the dynamic attach list: selects that device for debugging.
     */
    class DebugAttachAction extends MenuAction
    {
        String deviceName;
        DebugAttachAction(String deviceName) { this.deviceName = deviceName; }

        void doAction() throws IDEError { ide.setDebugDevice(deviceName); }
    }

    /**
     * Enables an attach entry only while the IDE says the device can be selected.
     */
    class DebugAttachEnabler implements Enabler
    {
        String deviceName;
        DebugAttachEnabler(String deviceName) { this.deviceName = deviceName; }
        public boolean isEnabled() { return ide.canSetDebugDevice(deviceName); }
    }

    /**
     * Replaces the Attach Device submenu with the current serial ports followed by the attached
     * USB devices, each with its own action and enabler. Returns the device name only when exactly
     * one device was listed; with none or several, it returns null.
     */
    String rebuildAttachMenu()
    {
        String deviceName = null;
        boolean multipleDevices = false;
        JMenu menu = (JMenu)getMenuItem("MenuDebugAttachDevice");
        int end = menu.getItemCount();
        // Every existing item is removed by repeatedly taking index 0, since this submenu has no
        // fixed head.
        for (int i = 0; i < end; i++)
        {
            JMenuItem item = menu.getItem(0);
            String oldName = (String)itemNames.get(item);
            itemNames.remove(item);
            menu.remove(item);
        }

        // Serial port names are used directly as labels and as keys in itemNames, actions and
        // enablers.
        Vector list = TransportSerial.listPortNames();
        for (int i = 0;i < list.size();i++)
        {
            String name = (String) list.elementAt(i);
            JMenuItem item = new JMenuItem(name);
            itemNames.put(item, name);
            // The second device found, from either source, marks the result as ambiguous.
            if (deviceName != null) multipleDevices = true;
            deviceName = name;
            actions.put(name, new DebugAttachAction(name));
            enablers.put(name, new DebugAttachEnabler(name));
            item.addActionListener(itemListener);
            // Four-character names get their fourth character as mnemonic and a Ctrl+Shift
            // accelerator; for example "COM3" gives '3' and "control shift 3".
            if (name.length() == 4)
            {
                char ch = name.charAt(3);
                item.setMnemonic(ch);
                item.setAccelerator(KeyStroke.getKeyStroke("control shift " + ch));
            }
            menu.add(item);
        }

        // Here adds the attached USB devices
        boolean hasSetUSB = false;
        // USB devices are appended after the serial ports.
        Vector aList = TransportUSB.getAttachedDevices(ide);
        for (int i = 0, len = aList.size() ; i < len; i++)
        {
            String name = (String) aList.elementAt(i);
            if (deviceName != null) multipleDevices = true;
            deviceName = name;
            JMenuItem item = new JMenuItem(name);
            itemNames.put(item, name);
            actions.put(name, new DebugAttachAction(name));
            enablers.put(name, new DebugAttachEnabler(name));
            item.addActionListener(itemListener);
            // Only the first USB device gets the hotkey, taken from the mnemonic in the
            // "MenuDebugAttachDeviceUSB" resource, so its shortcut does not depend on the device's
            // name.
            if (!hasSetUSB)
            {
                char hk = Util.getMnemonic(ide.getResourceString("MenuDebugAttachDeviceUSB"));
                item.setMnemonic(hk);
                item.setAccelerator(KeyStroke.getKeyStroke("control shift " + hk));
                hasSetUSB = true;
            }
            menu.add(item);
        }

        return multipleDevices ? (String)null : deviceName;
    }

    /**
     * Rebuilds the device list each time the submenu opens, so ports and USB devices plugged in
     * since the last look appear; the returned device name is not used here.
     */
    class AttachMenuListener implements MenuListener
    {
        public void menuCanceled(MenuEvent e)
        {
        }

        public void menuDeselected(MenuEvent e)
        {
        }

        public void menuSelected(MenuEvent e)
        {
            // Refresh the list of attachable devices each time the menu opens.
            rebuildAttachMenu();
        }
    }

    /**
     * Requires the "MenuDebugAttachDevice" submenu to be registered already, so buildMenuBar calls
     * it after the menus are created.
     */
    void addAttachMenuListener()
    {
        JMenu menu = (JMenu)getMenuItem("MenuDebugAttachDevice");
        menu.addMenuListener(new AttachMenuListener());
    }
    
    /**
     * The normal, fully registered menu bar; passing a decorator instead builds an unregistered
     * copy for inspection.
     */
    JMenuBar createMenuBar() 
    {
    	return buildMenuBar((ItemDecorator) null);
    }

    /**
     * Builds every top-level menu named in the "Menu" resource, then, only when undecorated, binds
     * all commands, enablers and label hooks, configures the View items, and reloads the recent
     * lists. The action bindings must follow menu creation because createMenuItem stores
     * noOpAction for each name and these calls replace it.
     */
    JMenuBar buildMenuBar(ItemDecorator dummy)
    {
        StringTokenizer t = new StringTokenizer(ide.getResourceString("Menu"));
        JMenuBar menuBar = new JMenuBar();

        while (t.hasMoreTokens())
        {
            String name = t.nextToken();
            JMenu menu = createMenu(name, dummy);
            // Help registration uses the short menu name, such as "Edit", not the "Menu" prefixed
            // key.
            if (dummy == null) ide.getHelp().register(menu, "menu", name);
            menuBar.add(menu);
        }
        // Masks the menu bar's default F10 binding (Swing's "takeFocus"), so F10 reaches its menu
        // item; JFrame.setJMenuBar reinstalls the UI's maps, so only the bar's own map keeps this.
        menuBar.getInputMap(JMenuBar.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke("F10"), "none");

        // Decorated builds skip all action wiring and recent-list loading, so they do not touch
        // the shared tables.
        if (dummy != null) return menuBar;

        // Names passed to putAction must match "Menu" + menu + token from the resources; a binding
        // for a name with no built item is harmless but unreachable from the menu bar.
        putAction("MenuEditCut", new MenuAction()
            { void doAction() throws IDEError { ide.cut(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCut(); } });

        putAction("MenuEditCopy", new MenuAction()
            { void doAction() throws IDEError { ide.copy(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCopy(); } });

        putAction("MenuEditPaste", new MenuAction()
            { void doAction() throws IDEError { ide.paste(); } },
        new Enabler() {public boolean isEnabled() { return ide.canPaste(); } });

        putAction("MenuEditUndo", new MenuAction()
            { void doAction() throws IDEError { ide.undo(); } },
        new Enabler() {public boolean isEnabled() { return ide.canUndo(); } });

        putAction("MenuEditRedo", new MenuAction()
            { void doAction() throws IDEError { ide.redo(); } },
        new Enabler() {public boolean isEnabled() { return ide.canRedo(); } });

        putAction("MenuBuildStopBuild", new MenuAction()
            { void doAction() throws IDEError { ide.stopBuild(); } },
        new Enabler() {public boolean isEnabled() { return ide.isBuilding(); } });

        // Enabler without an action, used only by MenuSelectionListener to grey out the
        // Configuration submenu entry in the Build menu.
        enablers.put("MenuBuildConfiguration", new Enabler() {public boolean isEnabled() { return ide.canEditConfigurations(); } });

        putAction("MenuBuildConfigurationEdit", new MenuAction()
            { void doAction() throws IDEError { ide.editConfigurations(); } },
        new Enabler() {public boolean isEnabled() { return ide.canEditConfigurations(); } });

        putAction("MenuBuildGenerate", new MenuAction()
            { void doAction() throws IDEError { ide.generateMakefile(); } },
        new Enabler() {public boolean isEnabled() { return ide.canGenerateMakefile(); } });

        putAction("MenuBuildSigTool", new MenuAction()
            { void doAction() throws IDEError { ide.runSignatureTool(false, false); } },
        new Enabler() {public boolean isEnabled() { return ide.canSign(false, false); } });

        putAction("MenuBuildSigToolAll", new MenuAction()
            { void doAction() throws IDEError { ide.runSignatureTool(true, false); } },
        new Enabler() {public boolean isEnabled() { return ide.canSign(true, false); } });

        putAction("MenuBuildSigToolSelected", new MenuAction()
            { void doAction() throws IDEError { ide.runSignatureTool(false, true); } },
        new Enabler() {public boolean isEnabled() { return ide.canSign(false, true); } });

        putAction("MenuBuildExtraSettingsBuildIgnore", new MenuAction()
            { void doAction() throws IDEError { ide.buildAllIgnoringDependencies(); } },
        new Enabler() {public boolean isEnabled() { return ide.canBuild(); } });

        putAction("MenuBuildBuild", new MenuAction()
            { void doAction() throws IDEError { ide.buildSelected(); } },
        new Enabler() {public boolean isEnabled() { return ide.canBuild(); } });

        putAction("MenuBuildClean", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().cleanActiveProjects(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCleanAll(); } });

        putAction("MenuBuildBuildAll", new MenuAction()
            { void doAction() throws IDEError { ide.buildAll(); } },
        new Enabler() {public boolean isEnabled() { return ide.canBuildAll(); } });

        putAction("MenuBuildCleanAll", new MenuAction()
            { void doAction() throws IDEError { ide.cleanAll(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCleanAll(); } });

        putAction("MenuBuildBuildSelected", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().buildProject(); } },
        new Enabler() {public boolean isEnabled() { return ide.canBuildSelected(); } });

        putAction("MenuBuildCleanSelected", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().cleanProject(); } },
        new Enabler() {public boolean isEnabled() { return ide.canBuildSelected(); } });

        putAction("MenuProjectSetActive", new MenuAction()
            { void doAction() throws IDEError { ide.setActiveProjects(); } },
        new Enabler() {public boolean isEnabled() { return ide.canSetActiveProjects(); } });

        putAction("MenuProjectAddFile", new MenuAction()
            { void doAction() throws IDEError { ide.addFile(); } },
        new Enabler() {public boolean isEnabled() { return ide.canAddFile(); } });

        putAction("MenuProjectNewFile", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().newItem(); } },
        new Enabler() {public boolean isEnabled() { return ide.hasWorkspaceFiles(); } });

        putAction("MenuProjectDependencies", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().dependencies(); } },
        new Enabler() {public boolean isEnabled() { return ide.hasWorkspaceFiles(); } });

        putAction("MenuProjectAddProject", new MenuAction()
            { void doAction() throws IDEError { ide.addExistingProject(); } },
        new Enabler() {public boolean isEnabled() { return ide.canAddExistingProject(); } });

        putAction("MenuProjectNewProject", new MenuAction()
            { void doAction() throws IDEError { ide.addNewProject(); } },
        new Enabler() {public boolean isEnabled() { return ide.canAddNewProject(); } });

        putAction("MenuProjectGenerateALX", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().generateAlx(); } },
        new Enabler() {public boolean isEnabled() { return ide.hasWorkspaceFiles(); } });
        putAction("MenuProjectPackageClassProtection", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().properties(); } },
        new Enabler() {public boolean isEnabled() { return ide.hasWorkspaceFiles() && ide.getWorkspaceFilesContents().isKeyFileSelected(); } });

        putAction("MenuWindowNextFile", new MenuAction()
            { void doAction() throws IDEError { ide.nextWindow(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canSwitchWindows(); } }); 
        putAction("MenuWindowPreviousFile", new MenuAction()
            { void doAction() throws IDEError { ide.previousWindow(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canSwitchWindows(); } }); 
        putAction("MenuWindowToFile", new MenuAction()
            { void doAction() throws IDEError { ide.dumpWindow(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canDumpWindow(); } });
        putAction("MenuWindowToClipboard", new MenuAction()
            { void doAction() throws IDEError { ide.copyWindowToClipboard(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canCopyWindow(); } });
        putAction("MenuWindowClose", new MenuAction()
            { void doAction() throws IDEError { ide.closeActiveWindow(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCloseWindow(); } });
        putAction("MenuWindowCloseOutput", new MenuAction()
            { void doAction() throws IDEError { ide.closeOutputWindow(); } },
        new Enabler() {public boolean isEnabled() { return ide.hasOutputWindow(); } });
        putAction("MenuWindowShowPopup", new MenuAction()
            { void doAction() throws IDEError { ide.getWindowManager().getActiveContents().showPopup(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCloseWindow(); } });
        putAction("MenuWindowTile", new MenuAction()
            { void doAction() throws IDEError { ide.tileWindows(); } },
        new Enabler() {public boolean isEnabled() { return ide.canTileWindows(); } });
        putAction("MenuWindowTileVertical", new MenuAction()
            { void doAction() throws IDEError { ide.getWindowManager().tileVertical(); } },
        new Enabler() {public boolean isEnabled() { return ide.canTileWindows(); } });
        putAction("MenuWindowTileHorizontal", new MenuAction()
            { void doAction() throws IDEError { ide.getWindowManager().tileHorizontal(); } },
        new Enabler() {public boolean isEnabled() { return ide.canTileWindows(); } });
        putAction("MenuWindowCascade", new MenuAction()
            { void doAction() throws IDEError { ide.cascadeWindows(); } },
        new Enabler() {public boolean isEnabled() { return ide.canCascadeWindows(); } });
        putAction("MenuFileNew", new MenuAction()
            { void doAction() throws IDEError { ide.runWizard(); } },
        new Enabler() {public boolean isEnabled() { return ide.canRunWizard(); } });
        putAction("MenuFileSave", new MenuAction()
            { void doAction() throws IDEError { ide.saveActiveFile(); } },
        new Enabler() {public boolean isEnabled() { return ide.canSave(); } });
        putAction("MenuFileSaveAs", new MenuAction()
            { void doAction() throws IDEError { ide.saveAs(); } },
        new Enabler() {public boolean isEnabled() { return ide.canSaveAs(); } });
        // An Enabler that always returns true behaves like no Enabler in runAction, but keeps the
        // name in enablers for callers such as updateToolButtonStates that look it up
        // unconditionally.
        putAction("MenuFileSaveAll", new MenuAction()
            { void doAction() throws IDEError { ide.saveAll(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuFileOpen", new MenuAction()
            { void doAction() throws IDEError { ide.openFileDialog(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuFileClose", new MenuAction()
            { void doAction() throws IDEError { ide.closeActive(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canClose(); } }); 
        putAction("MenuFileCloseAll", new MenuAction()
            { void doAction() throws IDEError { ide.closeAll(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canCloseAll(); } });
        putAction("MenuFileOpenWorkspace", new MenuAction()
            { void doAction() throws IDEError { ide.openWorkspaceDialog(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuFileCloseWorkspace", new MenuAction()
            { void doAction() throws IDEError { ide.closeWorkspace(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canCloseWorkspace(); } });
        putAction("MenuFileSaveWorkspace", new MenuAction()
            { void doAction() throws IDEError { ide.saveWorkspace(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canSaveWorkspaceChanges(); } });
        putAction("MenuFileEraseFilesystem", new MenuAction()
            { void doAction() throws IDEError { ide.eraseFileSystem(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canEraseFileSystem(); } });
        putAction("MenuFileEraseNvStore", new MenuAction()
            { void doAction() throws IDEError { ide.eraseNonVolatile(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canEraseNonVolatile(); } });
        putAction("MenuFileEraseSDCard", new MenuAction()
            { void doAction() throws IDEError { ide.eraseSDCard(); } },
        new Enabler() {public boolean isEnabled() { return ide.canEraseFileSystem(); } });
        putAction("MenuFileNewWorkspace", new MenuAction()
            { void doAction() throws IDEError { ide.newWorkspace(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuFileExit", new MenuAction()
            { void doAction() throws IDEError { ide.quitIDE(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuHelpAbout", new MenuAction()
            { void doAction() throws IDEError { ide.showAbout(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } }); 
        putAction("MenuHelpIDE", new MenuAction()
            { void doAction() throws IDEError { ide.showContextHelp(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuHelpAPI", new MenuAction()
            { void doAction() throws IDEError { ide.showApiHelp(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } });	    	
        putAction("MenuDebugBreakNow", new MenuAction()
            { void doAction() throws IDEError { ide.pause(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canPause(); } });    	
        // Debug stepping commands and the build-and-run commands use registerAction, so after them
        // no toolbar refresh is queued by the click itself.
        registerAction("MenuDebugGo", new MenuAction()
            { void doAction() throws IDEError { ide.go(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canGo(); } });
        registerAction("MenuDebugExtraSettingsGoIgnore", new MenuAction()
            { void doAction() throws IDEError { ide.goIgnoringDependencies(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canGo(); } });
        registerAction("MenuBuildBuildAllAndRun", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().buildAndLaunch(true); } }, 
        new Enabler () {public boolean isEnabled() { return ide.canGo(); } });
        registerAction("MenuBuildBuildAndRun", new MenuAction()
            { void doAction() throws IDEError { ide.requireWorkspaceFiles().buildAndLaunch(false); } },
        new Enabler () {public boolean isEnabled() { return ide.canGo(); } });
        putAction("MenuDebugStop", new MenuAction() 
            { void doAction() throws IDEError { ide.stopDebugging(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canStop(); } });
        putAction("MenuDebugGetDebugInfo", new MenuAction()
            { void doAction() throws IDEError { ide.loadDebugInfo(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canLoadDebugInfo(); } });
        registerAction("MenuDebugContinue", new MenuAction()
            { void doAction() throws IDEError { ide.runOrContinue(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canRun(); } });
        registerAction("MenuDebugOver", new MenuAction()
            { void doAction() throws IDEError { ide.stepOver(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canStepOver(); } });
        registerAction("MenuDebugInto", new MenuAction() 
            { void doAction() throws IDEError { ide.stepInto(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canStepInto(); } });
        registerAction("MenuDebugOut", new MenuAction()
            { void doAction() throws IDEError { ide.stepOut(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canStepOut(); } });
        registerAction("MenuDebugRunToCursor", new MenuAction()
            { void doAction() throws IDEError { ide.runToCursor(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canRunToCursor(); } });
        putAction("MenuDebugSetNext", new MenuAction()
            { void doAction() throws IDEError { ide.setExecutionPoint(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canSetExecutionPoint(); } });
        putAction("MenuEditOptions", new MenuAction()
            { void doAction() throws IDEError { ide.showOptions(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } }); 
        putAction("MenuEditToggleView", new MenuAction()
            { void doAction() throws IDEError { ide.openActiveItem(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.hasActiveContent(); } }); 
        putAction("MenuEditBookmarks", new MenuAction()
            { void doAction() throws IDEError { ide.getBookmarks().showBookmarkMenu(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } }); 
        putAction("MenuEditAddBookmark", new MenuAction() 
            { void doAction() throws IDEError { ide.toggleBookmark(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canAddBookmark(); } });
        // Relabels the bookmark item each time the Edit menu opens, based on whether the caret
        // line is bookmarked; the action stays the same toggle.
        hooks.put("MenuEditAddBookmark", new MenuItemHook() {
            public void update(JMenuItem item)
            {
                String text = ide.getBookmarks().isBookmarkedAtCaret() ? "MenuEditRemoveBookmark" : "MenuEditAddBookmark";
                item.setText(Util.stripMnemonic(ide.getResourceString(text)));
            }
        });    	
        putAction("MenuEditNextBookmark", new MenuAction()
            { void doAction() throws IDEError { ide.gotoNextBookmark(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canGotoNextBookmark(); } }); 
        putAction("MenuEditReturnToLastLocation", new MenuAction()
            { void doAction() throws IDEError { ide.getBookmarks().goToLastLocation(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.getBookmarks().hasLastLocation(); } }); 
        putAction("MenuDebugUp", new MenuAction()
            { void doAction() throws IDEError { ide.moveUpStack(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canMoveUpStack(); } }); 
        putAction("MenuDebugDown", new MenuAction()
            { void doAction() throws IDEError { ide.moveDownStack(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canMoveDownStack(); } }); 
        putAction("MenuDebugHeapDump", new MenuAction()
            { void doAction() throws IDEError { HeapDumpProgress.dump(ide); } }, 
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } }); 
        putAction("MenuDebugGC", new MenuAction()
            { void doAction() throws IDEError { ide.getDebugAPI().requestGC(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } }); 
        putAction("MenuDebugProcessClearHighWater", new MenuAction()
            { void doAction() throws IDEError { ide.getDebugAPI().clearHeapHighWater(); } },
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } });
        putAction("MenuDebugProcessClearTotalAllocations", new MenuAction()
            { void doAction() throws IDEError { ide.getDebugAPI().clearTotalAllocations(); } },
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } });
        putAction("MenuDebugProcessClearTotalCPU", new MenuAction()
            { void doAction() throws IDEError { ide.getDebugAPI().clearTotalCPU(); } },
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } });
        putAction("MenuDebugHome", new MenuAction()
            { void doAction() throws IDEError { ide.updateDebugView(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.isDebugSessionRunning(); } }); 
        putAction("MenuEditGoto", new MenuAction()
            { void doAction() throws IDEError { ide.gotoLine(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.isEditorActive(); } }); 
        putAction("MenuEditFind", new MenuAction() 
            { void doAction() throws IDEError { ide.showFindDialog(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canFind(); } }); 
        putAction("MenuEditNext", new MenuAction()
            { void doAction() throws IDEError { ide.searchNext(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canFindNext(); } }); 
        putAction("MenuEditPrevious", new MenuAction()
            { void doAction() throws IDEError { ide.searchPrevious(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canSearchPrevious(); } }); 
        putAction("MenuEditFindInFiles", new MenuAction()
            { void doAction() throws IDEError { ide.searchWorkspace(); } }, 
        new Enabler() {public boolean isEnabled() { return true; } }); 
        // While a find-in-files search runs, the same item is relabelled from the
        // "MenuEditStopFindInFiles" resource; the bound action is still searchWorkspace.
        hooks.put("MenuEditFindInFiles", new MenuItemHook() {
            public void update(JMenuItem item)
            {
                String text = ide.isFindInFilesRunning() ? "MenuEditStopFindInFiles" : "MenuEditFindInFiles";
                item.setText(Util.stripMnemonic(ide.getResourceString(text)));
            }
        });
        putAction("MenuEditReplace", new MenuAction()
            { void doAction() throws IDEError { ide.showReplaceDialog(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.canReplace(); } }); 
        putAction("MenuEditNextMessage", new MenuAction()
            { void doAction() throws IDEError { ide.getOutputFromActive().nextError(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.hasOutputWindow(); } }); 
        putAction("MenuEditPreviousMessage", new MenuAction()
            { void doAction() throws IDEError { ide.getOutputFromActive().previousError(); } }, 
        new Enabler() {public boolean isEnabled() { return ide.hasOutputWindow(); } }); 
        putAction("MenuDebugAttachSimulator", new MenuAction()
            { void doAction() throws IDEError { ide.setDebugDevice("tcp/ip"); } },
        new Enabler() {public boolean isEnabled() { return ide.canSetDebugDevice("tcp/ip"); } });
        // Must follow createMenu for the Debug menu, which registers "MenuDebugAttachDevice".
        addAttachMenuListener();
        putAction("MenuDebugBreakAtCursor", new MenuAction()
            { void doAction() throws IDEError { ide.toggleBreakpoint(); } },
        new Enabler() {public boolean isEnabled() { return ide.canToggleBreakpoint(); } });
        // Breakpoint state 0 shows the set label and states 1 and 2 show the clear label; any
        // other value leaves the text unchanged.
        hooks.put("MenuDebugBreakAtCursor", new MenuItemHook() {
            public void update(JMenuItem item)
            {
                try 
                {
                    switch (ide.getBreakpointState())
                    {
                        case 0:
                            item.setText(Util.stripMnemonic(ide.getResourceString("MenuDebugBreakSetAtCursor")));
                            break;
                        case 1:
                        case 2:
                            item.setText(Util.stripMnemonic(ide.getResourceString("MenuDebugBreakClearAtCursor")));
                            break;
                    }
                } catch (IDEError idee) {}
            }
        });
        putAction("MenuDebugBreakEnableAtCursor", new MenuAction()
            { void doAction() throws IDEError { ide.toggleBreakpointEnabled(); } },
        new Enabler() {public boolean isEnabled() { return ide.canToggleBreakpoint(); } });
        // Here states 0 and 1 show the enable label and only state 2 shows the disable label;
        // other values and errors leave the text as it was.
        hooks.put("MenuDebugBreakEnableAtCursor", new MenuItemHook() {
            public void update(JMenuItem item)
            {
                try { 
                    switch (ide.getBreakpointState())
                    {
                        case 0: 
                            item.setText(Util.stripMnemonic(ide.getResourceString("MenuDebugBreakEnableAtCursor"))); 
                            break;
                        case 1: 
                            item.setText(Util.stripMnemonic(ide.getResourceString("MenuDebugBreakEnableAtCursor"))); 
                            break;
                        case 2: 
                            item.setText(Util.stripMnemonic(ide.getResourceString("MenuDebugBreakDisableAtCursor"))); 
                            break;
                    }
                } 
                catch (IDEError idee)
                {
                }
            }
        });
        putAction("MenuDebugBreakDeleteAll", new MenuAction()
            { void doAction() throws IDEError {ide.deleteAllBreakpoints();} },
        new Enabler() {public boolean isEnabled() { return ide.canDeleteAllBreakpoints(); } });
        putAction("MenuDebugBreakEnableAll", new MenuAction()
            { void doAction() throws IDEError { ide.enableAllBreakpoints(); } },
        new Enabler() {public boolean isEnabled() { return ide.canEnableAllBreakpoints(); } });
        putAction("MenuDebugBreakDisableAll", new MenuAction()
            { void doAction() throws IDEError { ide.disableAllBreakpoints(); } },
        new Enabler() {public boolean isEnabled() { return ide.canDisableAllBreakpoints(); } });
        // The break option items in this group that call updateBreakOptions share that single
        // handler, so any per-item difference must come from state the IDE reads, not from the
        // action.
        putAction("MenuDebugBreakOnStartup", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuDebugBreakOnException", new MenuAction()
            { void doAction() throws IDEError { ide.editBreakOnException(); } },
        new Enabler() {public boolean isEnabled() { return ide.canEditBreakOnException(); } });
        putAction("MenuDebugBreakOnAnyException", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuDebugBreakOnAnyNew", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuDebugBreakOnNew", new MenuAction()
            { void doAction() throws IDEError { ide.editBreakOnNew(); } },
        new Enabler() {public boolean isEnabled() { return ide.canEditBreakOnNew(); } });
        putAction("MenuDebugBreakExtraSettingsOnModuleLoad", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuDebugBreakBeforeGC", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });
        putAction("MenuDebugBreakAfterGC", new MenuAction()
            { void doAction() throws IDEError { ide.updateBreakOptions(); } },
        new Enabler() {public boolean isEnabled() { return true; } });

        // Each tool window gets a "MenuView" + name action and enabler whether or not such a menu
        // item exists; the item is only dressed when the resources created it.
        Vector windows = ide.getWindowManager().getWindowNames();
        Vector hideWindows = ide.getWindowManager().getHiddenWindowNames();
        for (int i = 0; i < windows.size(); i++)
        {
            String windowName = windows.elementAt(i).toString();
            String name = "MenuView" + windowName;
            actions.put(name, new ViewWindowAction(windowName));
            enablers.put(name, new WindowOpenEnabler(windowName));
            // Opening a view is a plain action, so it does not trigger a toolbar refresh.
            plainActions.put(name, name);

            JMenuItem item = (JMenuItem) menuItems.get(name);
            
            if(item != null)
            {
                ImageIcon icon = null;
                // Any Throwable while loading the window's own icon is ignored, and the generic
                // "menuOpen.gif" is used instead.
                try
                {
                    icon = ide.getIcon("w" + windowName + ".gif");
                }
                catch(Throwable trh){}
                if(icon==null) icon = ide.getIcon("menuOpen.gif");
                item.setIcon(icon);
                
                // Windows the window manager hides get an invisible, disabled menu item rather
                // than being removed.
                if (hideWindows.contains(windowName))
                {
                    item.setVisible(false);
                    item.setEnabled(false);
                }
            }
        }

        Vector recent = ide.getProperties().getVector("MenuRecentFileNames");
        // Saved lists are newest first and addRecent prepends, so they are replayed from the end
        // to keep order: [a, b, c] is added as c, b, a and ends as [a, b, c]. Each add also
        // rebuilds the submenu.
        for (int i = recent.size()-1; i >= 0; i--) addRecent((String)recent.elementAt(i), false);

        recent = ide.getProperties().getVector("MenuRecentWorkspaceNames");
        for (int i = recent.size()-1; i >= 0; i--) addRecent((String)recent.elementAt(i), true);

        return menuBar;
    }

    /**
     * Short aliases for createPopupMenu with the same argument lists.
     */
    JPopupMenu createPopup(String name, Hashtable menuMap) { return createPopupMenu(name, menuMap); }
    JPopupMenu createPopup(String name, Hashtable menuMap, Hashtable menuParms) { return createPopupMenu(name, menuMap, menuParms); }
    JPopupMenu createPopup(String name, Hashtable menuMap, Hashtable menuParms, Hashtable alternateMenuItems) { return createPopupMenu(name, menuMap, menuParms, alternateMenuItems); }

    /**
     * The overloads fill missing arguments in one chain: an empty parameter table, then no
     * alternate item names, then no decorator.
     */
    JPopupMenu createPopupMenu(String name, Hashtable menuMap)
    {
        return createPopupMenu(name, menuMap, new Hashtable());
    }

    JPopupMenu createPopupMenu(String name, Hashtable menuMap, Hashtable menuParms)
    {
        return createPopupMenu(name, menuMap, menuParms, null);
    }

    JPopupMenu createPopupMenu(String name, Hashtable menuMap, Hashtable menuParms, Hashtable alternateMenuItems)
    {
        return createPopupMenu(name, menuMap, menuParms, alternateMenuItems, null);
    }

    /**
     * Decorated popups pass no tables at all; fillPopupMenu's decorator branch does not read them.
     */
    JPopupMenu createPopupMenu(String name, ItemDecorator dummy)
    {
        return createPopupMenu(name, null, null, null, dummy);
    }

    /**
     * Help is registered on the popup before it is filled, so a null result from fillPopupMenu
     * leaves this popup registered but never returned.
     */
    JPopupMenu createPopupMenu(String name, Hashtable menuMap, Hashtable menuParms, Hashtable alternateMenuItems, ItemDecorator dummy)
    {
        JPopupMenu popup = new JPopupMenu();
        ide.getHelp().register(popup, "popup", name);
        return fillPopupMenu(popup, name, menuMap, menuParms, alternateMenuItems, dummy);
    }

    /**
     * Same defaulting chain as createPopupMenu, for callers that reuse an existing popup; items
     * are appended to whatever it already holds.
     */
    JPopupMenu fillPopupMenu(JPopupMenu popup, String name, Hashtable menuMap)
    {
        return fillPopupMenu(popup, name, menuMap, new Hashtable());
    }

    JPopupMenu fillPopupMenu(JPopupMenu popup, String name, Hashtable menuMap, Hashtable menuParms)
    {
        return fillPopupMenu(popup, name, menuMap, menuParms, null);
    }

    JPopupMenu fillPopupMenu(JPopupMenu popup, String name, Hashtable menuMap, Hashtable menuParms, Hashtable alternateMenuItems)
    {
        return fillPopupMenu(popup, name, menuMap, menuParms, alternateMenuItems, null);
    }

    /**
     * Wraps a popup item's listener so every popup command is logged under its item name before it
     * runs, as runAction does for menu-bar items.
     */
    class NamedActionListener implements ActionListener
    {
        private ActionListener delegate;
        private String itemName;

        public NamedActionListener(String itemName, ActionListener delegate)
        {
            this.delegate = delegate;
            this.itemName = itemName;
        }

        public void actionPerformed(ActionEvent e)
        {
            ide.logEvent(itemName);
            delegate.actionPerformed(e);
        }
    }


    /**
     * Reads the token list from "Popup" + name, where "-" is a separator and any other token gives
     * the item "Popup" + name + token. Labels may be formatted with arguments from menuParms, and
     * listeners come from menuMap. Returns null when the popup has no resource entry.
     */
    JPopupMenu fillPopupMenu(JPopupMenu popup, String name, Hashtable menuMap, Hashtable menuParms, Hashtable alternateMenuItems, ItemDecorator dummy)
    {
        String itemString = ide.getResourceString("Popup" + name);
        if (itemString == null) return null;

        StringTokenizer items = new StringTokenizer(itemString);
        // see if extra settings are enabled
        // if not, don't let extra settings menu items appear :
        boolean extraSettings = ide.getExtraSettings();
        while (items.hasMoreTokens())
        {
            String token = items.nextToken();
            if (token.equals("-"))
            {
                popup.addSeparator();
            }
            else
            {
                String itemName = "Popup" + name + token;
                // The ExtraSettings filter uses the name before alternate substitution, so an
                // alternate cannot bring back a filtered item.
                if (!extraSettings && itemName.indexOf("ExtraSettings") != -1) 
                {
                  continue;
                }

                // An alternate name replaces the item's key entirely: text, hint, accelerator,
                // parameters and listener are all looked up under the new name.
                if (alternateMenuItems != null)
                {
                    String newName = (String)alternateMenuItems.get(itemName);
                    if (newName != null) itemName = newName;
                }

                String itemText = ide.getResourceString(itemName);
                char mnemonic = Util.getMnemonic(itemText);
                itemText = Util.stripMnemonic(itemText);

                String extra = null;
                String extra2 = null;
                boolean enable = true;
                Object o1;
                // Decorated builds supply a fixed two-string argument array, so every label goes
                // through the two-argument formatter and shows placeholder values.
                if (dummy == null)
                {
                    o1 = menuParms.get(itemName);
                }
                else
                {
                    String[] defArray ={"foo", "bar"};
                    o1 = defArray;
                }

                // A Boolean parameter only sets enablement. A String[] supplies two format
                // arguments, enabled only if the first is non-empty. Any other object supplies one
                // argument, its toString, with the same non-empty rule. No parameter leaves the
                // label unformatted and enabled.
                if (o1 != null)
                {
                    if (o1 instanceof Boolean)
                    {
                        enable = ((Boolean)o1).booleanValue();
                    }
                    else if (o1 instanceof String[])
                    {
                        String []s = (String[])o1;
                        extra = s[0];
                        enable = extra.length() != 0;
                        extra2 = s[1];
                    }
                    else
                    {
                        extra = o1.toString();
                        enable = extra.length() != 0;
                    }
                }

                // Two arguments use Util.format2 and one uses Util.format1; without parameters the
                // resource text is used as is.
                if (extra2 != null)
                    itemText = Util.format2(itemText, extra, extra2);
                else if (extra != null)
                    itemText = Util.format1(itemText, extra);

                JMenuItem item;
                if (ide.getResourceString(itemName + "IsCheck") != null)
                {
                    JCheckBoxMenuItem check = new JCheckBoxMenuItem(itemText);
                    // Popup check items take their state from the same property key form as
                    // menu-bar items but are not added to checkItems, so saveMenuState does not
                    // write their state back.
                    check.setState(ide.getProperties().getBoolean(itemName + "Check"));
                    item = check;
                }
                else
                {
                    item = new JMenuItem(itemText);
                    item.setToolTipText(" ");                 
                }

                item.addMouseListener(hintListener);
                item.addMouseMotionListener(hintListener);
                String hint = ide.getResourceString(itemName + "Hint");
                if (hint != null && hint.length() != 0) item.setToolTipText(hint);

                if (mnemonic != 0) item.setMnemonic(mnemonic);
                // Accelerator precedence matches menu-bar items: the override table, then the
                // resource default. Here, unlike createMenuItem, the keystroke string is parsed
                // without catching errors.
                String accel = (String)accelerators.get(itemName);
                if (accel == null) accel = ide.getResourceString(itemName + "Accelerator");
                if (accel != null) item.setAccelerator(KeyStroke.getKeyStroke(accel));


                if ( dummy == null )
                {
                    // The popup item's listener comes from menuMap under the item name; an item
                    // that nothing handles shows disabled. The reverse item-to-name mapping is then
                    // stored in that same table.
                    ActionListener listener = (ActionListener)menuMap.get(itemName);
                    item.addActionListener(new NamedActionListener(itemName, listener));
                    item.setEnabled(enable && listener != null);
                    menuMap.put(item, itemName);
                }
                else
                {
                    // Decorated popup items are forced enabled and get no listener.
                    item.setEnabled(true);
                    dummy.decorate(popup, item, itemName );
                }

                popup.add(item);

            }
        }
        return popup;
    }
    
    /**
     * Callback used for decorated builds: receives each finished item with its resource name, with
     * popup set to null for menu-bar items and menus.
     */
    public interface ItemDecorator
    {
        public void decorate(JPopupMenu popup, JMenuItem item, String menuName) ;
    }

    /**
     * Adds one toolbar button bound to the menu name "Menu" + menu + name, so it shares that
     * item's action and Enabler; the tooltip is the item's label plus its resource accelerator.
     */
    private void addToolButton(JToolBar bar, String menu, String name, String image)
    {
        // The hidden-window check uses the bare name, such as "Locals", before the menu prefix is
        // added.
        if (ide.getWindowManager().getHiddenWindowNames().contains(name)) return;

        // For example "Edit" and "Cut" give "EditCut"; "Menu" is prepended wherever the resource
        // or action key is needed.
        name = menu + name;
        JButton b = new JButton();
        b.addActionListener(toolButtonListener);
        b.setIcon(ide.getIcon(image));

        String tip = Util.stripMnemonic(ide.getResourceString("Menu" + name));
        String accel = ide.getResourceString("Menu" + name + "Accelerator");
        // For "control X" the tip becomes the label plus " (Ctrl + X)", using the AWT key and
        // modifier names. It reads the resource accelerator only, so a user override in
        // accelerators is not shown.
        if (accel != null)
        {
            KeyStroke key = KeyStroke.getKeyStroke(accel);
            tip += " (";
            String modifiers = KeyEvent.getKeyModifiersText(key.getModifiers());
            if (modifiers != null && modifiers.length() != 0) tip += modifiers + " + ";
            tip += KeyEvent.getKeyText(key.getKeyCode()) + ")";
        }
        b.setToolTipText(tip);

        bar.add(b);
        // The key matches the actions and enablers entries, for example "MenuEditCut".
        buttonNames.put(b, "Menu" + name);
        toolButtons.add(b);
        // New buttons start enabled, and this entry records that, so the first state update only
        // queues buttons that must change.
        enabledButtons.put(b,b);

        // The key is "ToolButtonMenu" + name + "Hidden", for example
        // "ToolButtonMenuEditCutHidden", the same key saveMenuState writes for the button.
        b.setVisible( ! ide.getProperties().getBoolean("ToolButtonMenu"+ name + "Hidden"));
    }

    /**
     * Returns the live vector, not a copy, so callers see buttons in toolbar order.
     */
    Vector getToolButtons() { return toolButtons; }
    Vector getToolbarButtons() { return getToolButtons(); }
    void updateToolbarButtons() { updateSeparators(); }
    void updateSimulatorChoice() { refreshSimulatorChoice(); }

    /**
     * Buttons appear in a fixed order in six groups separated by separators, followed by the
     * bookmark and simulator combo boxes. toolBar must be set before updateSeparators, which reads
     * it.
     */
    JToolBar createToolBar()
    {
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        addToolButton(bar, "File",    "New",             "newfile.gif");
        addToolButton(bar, "File",    "Open",            "openfile.gif");
        addToolButton(bar, "File",    "Save",            "savefile.gif");
        addToolButton(bar, "File",    "SaveAll",         "saveall.gif");
        addToolButton(bar, "File",    "EraseFilesystem", "fserase.gif");
        addToolButton(bar, "File",    "EraseNvStore",    "nverase.gif");

        bar.addSeparator();
        addToolButton(bar, "View",    "Breakpoints",     "wBreakpoints.gif");
        addToolButton(bar, "View",    "Output",          "wOutput.gif");
        addToolButton(bar, "View",    "Workspace",       "wWorkspace.gif");

        bar.addSeparator();
        addToolButton(bar, "Edit",    "Cut",             "cut.gif");
        addToolButton(bar, "Edit",    "Copy",            "copy.gif");
        addToolButton(bar, "Edit",    "Paste",           "paste.gif");
        addToolButton(bar, "Edit",    "Undo",            "undo.gif");
        addToolButton(bar, "Edit",    "Redo",            "redo.gif");

        bar.addSeparator();
        addToolButton(bar, "Debug",   "Go",              "go.gif");
        addToolButton(bar, "Debug",   "BreakNow",        "stop.gif");
        addToolButton(bar, "Debug",   "Over",            "over.gif");
        addToolButton(bar, "Debug",   "Into",            "into.gif");
        addToolButton(bar, "Debug",   "Out",             "out.gif");
        addToolButton(bar, "Debug",   "RunToCursor",     "tocursor.gif");

        bar.addSeparator();
        addToolButton(bar, "Debug",   "Up",              "up.gif");
        addToolButton(bar, "Debug",   "Down",            "down.gif");
        addToolButton(bar, "Debug",   "Home",            "home.gif");

        bar.addSeparator();
        addToolButton(bar, "View",    "Locals",          "wLocals.gif");
        addToolButton(bar, "View",    "Watch",           "wWatch.gif");
        addToolButton(bar, "View",    "Statics",         "wStatics.gif");
        addToolButton(bar, "View",    "Calls",           "wCalls.gif");
        addToolButton(bar, "View",    "Coverage",        "wCoverage.gif");
        addToolButton(bar, "View",    "EventLog",        "wEventLog.gif");
        addToolButton(bar, "View",    "Objects",         "wObjects.gif");
        addToolButton(bar, "View",    "Profile",         "wProfile.gif");
        addToolButton(bar, "View",    "Threads",         "wThreads.gif");
        addToolButton(bar, "View",    "Locks",           "wLocks.gif");
        addToolButton(bar, "View",    "Processes",       "wProcesses.gif");
        addToolButton(bar, "View",    "MemStats",        "wMemStats.gif");

        // The combo boxes are not JButtons, so updateSeparators does not count them as visible
        // group members.
        bar.add(ide.getBookmarkComboBox());
        bar.add(getSimulatorChoice());

        toolBar = bar;
        updateSeparators();

        return bar;
    }

    /**
     * The combo box is created once. Its visibility is re-read from
     * "ToolDropDownMenuSimulatorChoiceShow" on every call, so any caller refreshes it.
     */
    JComboBox getSimulatorChoice()
    {
        if (simulatorChoice == null) simulatorChoice = ide.getSimulatorOptionsCombo();
        simulatorChoice.setVisible(ide.getProperties().getBoolean("ToolDropDownMenuSimulatorChoiceShow"));
        return simulatorChoice;
    }

    /**
     * Replaces the combo contents with the current profile names and then selects the
     * "ActiveSimulatorProfile" property value.
     */
    void refreshSimulatorChoice()
    {
        Vector v = SimulatorOptions.getProfileNames();
        // Removing and adding items runs with SimulatorOptions actions suppressed; the flag is
        // cleared before setSelectedItem, so only the final selection runs with it off.
        SimulatorOptions.setSuppressActions(true);

        JComboBox cb = getSimulatorChoice();
        cb.removeAllItems();
        for (int i = 0; i < v.size(); i++) cb.addItem(v.elementAt(i));
        SimulatorOptions.setSuppressActions(false);

        cb.setSelectedItem(ide.getProperties().getString("ActiveSimulatorProfile"));
        cb.setVisible(ide.getProperties().getBoolean("ToolDropDownMenuSimulatorChoiceShow"));
    }

    /**
     * Shows a separator only if a visible button came before it since the previous separator, so
     * groups whose buttons are all hidden do not leave doubled separators. For example, A visible,
     * separator, B hidden, separator, C visible: the first separator shows, the second is hidden.
     */
    void updateSeparators()
    {
        boolean visible = true;
        int i = 0;
        for (;;)
        {
            Component component = toolBar.getComponentAtIndex(i);
            // JToolBar.getComponentAtIndex returns null past the last component, which ends the
            // walk.
            if (component == null) return;

            // visible starts true, so a separator at the very start would be shown; each separator
            // resets the flag until a visible button is seen.
            if (component instanceof JSeparator)
            {
                component.setVisible(visible);
                visible = false;
            }
            else if (component instanceof JButton && component.isVisible())
            {
                visible = true;
            }
            i++;
        }
    }

    /**
     * Carries one button and its target state into SwingUtilities.invokeLater.
     */
    class ButtonEnabler implements Runnable
    {
        JButton button;
        boolean enabled;

        ButtonEnabler(JButton button, boolean enabled)
        {
            this.button = button;
            this.enabled = enabled;
        }

        public void run()
        {
            button.setEnabled(enabled);
        }
    }

    /**
     * Asks each button's Enabler for its state and queues a change only when it differs from the
     * last requested state in enabledButtons. Synchronized so overlapping calls do not both queue
     * the same change. Every button's menu name must have an Enabler, since the result is used
     * without a null check.
     */
    synchronized void updateToolButtonStates()
    {
        for (int i = 0; i < toolButtons.size(); i++)
        {
            JButton b = (JButton)toolButtons.elementAt(i);
            String menuName = (String)buttonNames.get(b);
            Enabler enabler = (Enabler)enablers.get(menuName);
            boolean wantEnabled = enabler.isEnabled();
            // enabledButtons tracks requested state, not the button's current state, since queued
            // ButtonEnabler updates may not have run yet.
            boolean isEnabled = enabledButtons.get(b) != null;
            if (wantEnabled && !isEnabled)
            {
                enabledButtons.put(b, b);
                // The button itself is changed later on the event thread.
                SwingUtilities.invokeLater(new ButtonEnabler(b, true));
            }
            else if (!wantEnabled && isEnabled)
            {
                enabledButtons.remove(b);
                SwingUtilities.invokeLater(new ButtonEnabler(b, false));
            }
        }
    }

    /**
     * Only sets up the shared listeners, the no-op action and the accelerator table; menus and the
     * toolbar are built later by createMenuBar and createToolBar, which both depend on these
     * fields.
     */
    Menu(IDE ide)
    {
        this.ide = ide;
        noOpAction = new MenuAction() { void doAction() {}};

        itemListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) { onMenuItemAction(e); }
        };
        toolButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) { onToolButtonAction(e); }
        };

        // The same table object is later written back by saveMenuState, so setAccelerator changes
        // persist through it.
        accelerators = ide.getProperties().getHashtable("MenuAccelerators");
    }


    /**
     * Writes back every menu-bar check item under its name + "Check", both recent lists, each
     * toolbar button's hidden flag and the accelerator overrides. Popup check items and the window
     * list are not saved here.
     */
    void saveMenuState()
    {
        IDEProperties properties = ide.getProperties();

        for (Enumeration e = checkItems.keys(); e.hasMoreElements(); )
        {
            String key = (String)e.nextElement();
            JCheckBoxMenuItem item = (JCheckBoxMenuItem)checkItems.get(key);
            properties.setBoolean(key + "Check", item.getState());
        }

        properties.setVector( "MenuRecentWorkspaceNames", recentWorkspaces);
        properties.setVector( "MenuRecentFileNames", recentFiles);

        for (int i = 0; i < toolButtons.size(); i++)
        {
              JButton b = (JButton)toolButtons.elementAt(i);
              String menuName = (String)buttonNames.get(b);
              // Writes "ToolButton" + "MenuEditCut" + "Hidden", matching the key addToolButton
              // reads.
              properties.setBoolean( "ToolButton"+menuName+"Hidden", ! b.isVisible());
        }

        ide.getProperties().setHashtable( "MenuAccelerators", accelerators);
    }

    /**
     * Decides whether a named command may run; runAction, MenuSelectionListener and
     * updateToolButtonStates consult it at different times, so it must give a current answer every
     * time it is called.
     */
    interface Enabler
    {
        boolean isEnabled();
    }
}
