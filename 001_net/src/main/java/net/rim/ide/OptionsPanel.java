/*
 * Builds a tabbed options dialog with OK and Cancel buttons. Subclasses supply confirm and, for
 * each tab, an array of components that are stacked vertically. initDialog and
 * initDialogWithFiller both lead to initDialogTabs, which must run before showDialog, cancel or
 * getSelectedTab, because it creates the tabbed pane and the dialog they use. One shared key
 * listener is added to every tab component, the buttons, the tabbed pane and the dialog; it maps
 * Escape to cancel and Enter to confirm. On cancel the selected tab is saved in the IDE settings,
 * and it is restored when the dialog is built.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

abstract class OptionsPanel {

    /** Gap between components, in pixels */
    private static final int GAP_SIZE = 8;

    /** Gap from component to separator, in pixels */
    private static final int SPACER_SIZE = 4;

    void cancel()
    {
        // Stores the tab under activeTabName so the next initDialogTabs reopens it; confirm is
        // abstract, so whether OK also stores it is up to the subclass.
        ide.getSettings().setInt(activeTabName, tabbedPane.getSelectedIndex());
        dialog.dispose();
    }

    int getSelectedTab() {
        return tabbedPane.getSelectedIndex();
    }

    /**
     * Runs from the OK button and from Enter typed in any component that has the shared key
     * listener.
     */
    abstract void confirm();

    /**
     * Gives the panel an empty border.
     */
    static void addPanelBorder(JPanel panel) {
        panel.setBorder(BorderFactory.createEmptyBorder(SPACER_SIZE, GAP_SIZE, SPACER_SIZE, GAP_SIZE));
    }

    /**
     * Walks the whole component tree so that fields nested inside sub-panels also get the listener
     * and report Escape and Enter.
     */
    static void addKeyListenerRecursive(Component component, KeyListener keyListener){
        if(component instanceof JComponent){
            JComponent jComponent = (JComponent) component;
            jComponent.addKeyListener(keyListener);
        }
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            for (int i = (children.length) - 1; i >= 0; i--){
                addKeyListenerRecursive(children[i], keyListener);
            }
        }
    }

    void initDialog(IDE ide, String arg_dialogName, String arg_dialogTitleId, String arg_helpID,
                    String[] titleStrings, JComponent[][] tabContents)
    {
        initDialogWithFiller(ide, arg_dialogName, arg_dialogTitleId, arg_helpID,
            titleStrings, tabContents, null);
    }

    void initDialogWithFiller(IDE ide, String arg_dialogName, String arg_dialogTitleId, String arg_helpID,
            String[] titleStrings, JComponent[][] tabContents, boolean[] addFiller)
    {
        // The tab count comes from titleStrings, so tabContents, and addFiller when it is not
        // null, need at least that many entries or the loop throws ArrayIndexOutOfBoundsException.
        int numTabs = titleStrings.length;
        initDialogTabs(ide, arg_dialogName, arg_dialogTitleId, arg_helpID,
            titleStrings, tabContents, addFiller, numTabs);
    }

    protected void initDialogTabs(IDE ide, String arg_dialogName, String arg_dialogTitleId,
            String arg_helpID, String[] titleStrings, JComponent[][] tabContents, boolean[] addFiller, int numTabs) {
        this.ide = ide;

        // create the tabbed pane

        tabbedPane = new JTabbedPane();
        // A dialog named "Options" would keep its tab under the settings key "OptionsActiveTab".
        activeTabName = arg_dialogName + "ActiveTab";

        for (int i = 0; i < numTabs; ++i) {
            JComponent panel;
            // A null addFiller gives every tab a filler, which keeps its components packed at the
            // top.
            if (addFiller == null) {
                panel = createPanel(tabContents[i], true);
            } else {
                panel = createPanel(tabContents[i], addFiller[i]);
            }
            tabbedPane.add(ide.getResourceString(titleStrings[i]), panel);
        }

        // create the dialog

        dialog = new IDEDialog(arg_dialogName, ide);

        // Create a master panel which will be the dialog's content pane.

        JPanel masterPanel = new JPanel();
        masterPanel.setLayout(new BorderLayout());

        // Add a title.

        dialog.setTitle(arg_dialogTitleId);

        // Add the content pane (tabbed pane).

        masterPanel.add(tabbedPane, BorderLayout.CENTER);
        tabbedPane.addKeyListener(keyListener);

        // Create a panel of buttons to be placed at the bottom of the dialog.

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());

        // Create an OK button to commit changes and dismiss the dialog, and a
        // Cancel button to dismiss the dialog, rolling back the changes.

        JButton okButton = ide.createButton("OK");

        okButton.addActionListener(
            new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                confirm();
            }
        }
        );

        buttonPanel.add(okButton);

        JButton cancelButton = ide.createButton("Cancel");

        cancelButton.addActionListener(
            new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancel();
            }
        }
        );
        buttonPanel.add(cancelButton);

        // Add the button panel to the master panel.

        masterPanel.add(buttonPanel, BorderLayout.SOUTH);

        // Setup the dialog, including help and contextual help.

        dialog.getContentPane().add(masterPanel);
        okButton.addKeyListener(keyListener);
        cancelButton.addKeyListener(keyListener);
        dialog.addKeyListener(keyListener);

        ide.getContextHelp().registerHelp(dialog, "dialog", arg_helpID);

        // Restore the selected tab from the settings.

        int tabIndex = ide.getSettings().getInt(activeTabName);
        // Tab 0 is selected by default, so only a positive index below the tab count is applied; a
        // stale or negative stored value leaves the first tab showing.
        if (tabIndex > 0 && tabIndex < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(tabIndex);
        }
    }

    /**
     * Lays out the given components vertically in a new panel,
     * using this dialog's key listener.
     */
    JComponent createPanel(JComponent[] components, boolean boolAddFiller)
    {
        return buildPanel(components, boolAddFiller, keyListener);
    }

    JTabbedPane tabbedPane;

    private String activeTabName;

    private IDE ide;

    /**
     * Lays out the given components vertically in a new panel, optionally
     * followed by a filler, and adds the key listener to every component.
     */

    static JComponent buildPanel(JComponent[] components, boolean boolAddFiller, KeyListener keyListener)
    {
        JPanel panel = createVerticalPanel();
        for (int i=0; i < components.length; ++i) {
            JComponent component = components[i];
            // Every component is preceded by an 8-pixel strut, the first one included, so it sits
            // below the top border plus one gap.
            panel.add(createVerticalGap());
            addKeyListenerRecursive(component, keyListener);
            // BoxLayout lines up children by their alignment values; a zero alignment on each
            // component keeps them all flush left instead of centered against one another.
            component.setAlignmentX(0.0f);
            component.setAlignmentY(0.0f);
            panel.add(component);
        }
        if (boolAddFiller) {
            // The filler has zero minimum size and 32767 preferred and maximum size, so it takes
            // up spare height and keeps the components at the top of the tab.
            panel.add(new Box.Filler(new Dimension(0,0), new Dimension(32767,32767), new Dimension(32767,32767)));
        }
        // The border is 4 pixels above and below and 8 pixels on the left and right.
        addPanelBorder(panel);
        return panel;
    }

    static JPanel createVerticalPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    static JPanel createHorizontalPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        return panel;
    }

    static Component createVerticalSpacer()
    {
        return Box.createVerticalStrut(SPACER_SIZE);
    }

    static Component createVerticalGap()
    {
        return Box.createVerticalStrut(GAP_SIZE);
    }

    static Component createHorizontalGap()
    {
        return Box.createHorizontalStrut(GAP_SIZE);
    }

    static JComponent createSeparator()
    {
        return new JSeparator();
    }

    KeyListener keyListener = new KeyAdapter () {
         public void keyPressed(KeyEvent e)
         {
            // An event that another listener has already consumed is ignored, and the events
            // handled here are consumed, so one key press triggers cancel or confirm at most once.
            if(e.isConsumed())
            {
                return;
            }
            int keyCode = e.getKeyCode();
            if (keyCode == KeyEvent.VK_ESCAPE) {
                cancel();
                e.consume();
            }
         }
         public void keyTyped(KeyEvent e)
         {
            if(e.isConsumed())
            {
                return;
            }
            char keyChar = e.getKeyChar();
            // Enter is caught in keyTyped as the character '\n', not in keyPressed as a key code.
            if (keyChar == '\n') {
                confirm();
                e.consume();
            }
         }
    };

    IDEDialog dialog;

    void showDialog() { showCentered(); }

    void showCentered()
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // On a 1920x1080 screen this gives x = (1920-500)/2 = 710 and y = (1080-400)/2 = 340, with
        // a size of 500 by 450.
        Rectangle bounds = new Rectangle((screenSize.width - 500)/2, (screenSize.height-400)/2, 500, 450);


        dialog.setBounds(bounds);

        dialog.show();
    }
}
