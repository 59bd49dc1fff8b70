/*
 * Shows a dialog where the user picks a signing key and ticks packages and classes in a tree, with
 * all choices kept in a CodeSigningState. show first calls parsePackages, which runs the state's
 * parse on a worker thread behind a cancellable progress dialog. During that parse the state calls
 * back into the thread to build SigningTreeNode and SigningCheckBox objects, so the tree and
 * checkboxes it holds are the Swing components displayed later. Only after a parse that was not
 * cancelled does show build the tree, buttons and key combo around that state. It calls ok() only
 * when the options dialog returns true.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

import net.rim.ide.core.IDEProperties;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

class WorkspaceCodeSigningDialog
{
    IDE _ide;
    private JComboBox keyCombo;
    private JTree tree;
    /**
     * Created once per dialog object, so it outlives a single show call and is shared by every
     * listener created below.
     */
    private CodeSigningState signingState;

    /**
     * Pairs with the ObjectCounter.add in the constructor, so each instance is counted from
     * construction until collection.
     */
    public void finalize() throws Throwable
    {
        ObjectCounter.remove(this);
        super.finalize();
    }

    WorkspaceCodeSigningDialog(IDE ide)
    {
        ObjectCounter.add(this);
        _ide = ide;
        signingState = new CodeSigningState();
    }
    /**
     * A plain Swing checkbox typed as a CheckItem, so CodeSigningState can hold and update it
     * while the tree displays it directly.
     */
    private class SigningCheckBox extends JCheckBox implements CodeSigningState.CheckItem {}

    /**
     * Tree node that CodeSigningState builds through the TreeItem interface; the user object is
     * either a String label or a SigningCheckBox.
     */
    private class SigningTreeNode extends DefaultMutableTreeNode implements CodeSigningState.TreeItem
    {
        SigningTreeNode(Object o)
        {
            super(o);
        }
        public void setLabel(Object o)
        {
            setUserObject(o);
        }
        public void addChild(CodeSigningState.TreeItem child)
        {
            // Every child must be a SigningTreeNode; any other TreeItem fails this cast with a
            // ClassCastException.
            add((SigningTreeNode)child);
        }
    }

    void show(Project project, WorkspaceFile node)
    {
        // A null result means the user cancelled parsing, and no dialog is built.
        Vector packages = parsePackages(project, node);
        if (packages == null)
            return;

        keyCombo = new JComboBox(signingState.getKeys());
        keyCombo.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                signingState.setKey(keyCombo.getSelectedItem().toString());
            }
        });

        final JPanel verticalPanel = OptionsPanel.verticalPanel();

        // The root is the node that createNode produced for a null parent, so this cast to
        // DefaultMutableTreeNode holds.
        tree = new JTree((DefaultMutableTreeNode)signingState.getTree());
        tree.setEditable(true);
        tree.setCellRenderer(new TreeCellRenderer()
        {
            public Component getTreeCellRendererComponent
            (
                JTree tree,
                Object value,
                boolean selected,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus
            )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
                Object o = node.getUserObject();

                // String user objects, such as the root's empty label, render as plain labels with
                // no checkbox.
                if (o instanceof String)
                    return new JLabel((String)o);

                // The same checkbox instance is reused on every paint, so its checked state shows
                // straight from the component the state updates.
                JCheckBox check = (JCheckBox)node.getUserObject();
                // Without this the checkbox paints in its own default background, which can differ
                // from the tree's.
                check.setBackground(UIManager.getColor("Tree.textBackground"));
                return check;
            }
        });
        // The editor hands back the real checkbox, so a click on a row goes to that component and
        // toggles it, and its action listener then calls updateCheck.
        tree.setCellEditor(new TreeCellEditor()
        {
            public void addCellEditorListener(CellEditorListener l)
            {
            }
            public void cancelCellEditing()
            {
            }
            public Object getCellEditorValue()
            {
                return this;
            }
            public boolean isCellEditable(EventObject evt)
            {
                // Keyboard and programmatic edit requests are refused; only a single mouse click
                // starts editing, while double clicks stay with the tree.
                if (!(evt instanceof MouseEvent))
                    return false;
                return ((MouseEvent)evt).getClickCount() == 1;
            }
            public void removeCellEditorListener(CellEditorListener l)
            {
            }
            public boolean shouldSelectCell(EventObject anEvent)
            {
                return true;
            }
            public boolean stopCellEditing()
            {
                return false;
            }
            public Component getTreeCellEditorComponent
            (
                JTree tree,
                Object value,
                boolean isSelected,
                boolean expanded,
                boolean leaf,
                int row
            )
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;

                Object o = node.getUserObject();
                if (o instanceof String)
                    return new JLabel((String)o);

                return (JCheckBox)o;
            }
        });

        JPanel selector = new JPanel();
        selector.setLayout(new BorderLayout());
        JButton selectAllPackages = _ide.makeButton("ProtectAllPackages");
        JButton selectAllClasses = _ide.makeButton("ProtectAllClasses");
        JButton clear = _ide.makeButton("ProtectClear");
        JButton clearAll = _ide.makeButton("ProtectClearAll");

        JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.add(selectAllPackages);
        buttons.add(selectAllClasses);
        buttons.add(clear);
        buttons.add(clearAll);

        selectAllClasses.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                signingState.checkEnabledClasses();
            }
        });
        selectAllPackages.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                signingState.checkEnabledPackages();
            }
        });
        clear.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                signingState.clearEnabledPackagesAndClasses();
            }
        });
        clearAll.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // If the user answers no, nothing is cleared.
                if (!_ide.askYesNo("QuestionProtectWarningClearAll"))
                    return;
                signingState.clearAllPackagesAndClasses();
            }
        });
        selector.add(buttons, "North");
        selector.add(new JScrollPane(tree), "Center");

        ((DefaultTreeModel)tree.getModel()).reload();

        keyCombo.setSelectedItem(signingState.getKey());

        verticalPanel.add(OptionsPanel.verticalStrut());
        verticalPanel.add(keyCombo);
        keyCombo.setAlignmentX(0.0f);
        keyCombo.setAlignmentY(0.0f);
        verticalPanel.add(OptionsPanel.verticalStrut());
        selector.setAlignmentX(0.0f);
        selector.setAlignmentY(0.0f);
        verticalPanel.add(selector);

        // When the options dialog does not return true, ok() is not called.
        if (_ide.optionsDialog("ProjectPackages", verticalPanel, Resources.get("TitleProtect")))
            signingState.ok();
    }
    private Vector parsePackages(final Project project, final WorkspaceFile node)
    {
        // The worker thread rewrites this label through setStatus while parsing runs.
        final JLabel label = new JLabel();
        JOptionPane pane = new JOptionPane(label, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
                new Object[] {Util.stripMnemonic(Resources.get("ButtonCancel"))});
        final JDialog dlg = pane.createDialog(_ide.getFrame(), Resources.get("TitleParsingFiles"));

        // Runs CodeSigningState.initialize off the calling thread while the modal progress dialog
        // blocks the caller, acting as the state's ParseListener.
        class ParseAllThread extends Thread implements CodeSigningState.ParseListener
        {
            class ThreadToken {}
            private ThreadToken token = new ThreadToken();

            Vector packages = new Vector();

            public void notifyNodeChanged(CodeSigningState.TreeItem node)
            {
                // While the first parse runs, show has not yet created a tree, so there is no
                // model to notify.
                if (tree == null)
                    return;

                ((DefaultTreeModel)tree.getModel()).nodeChanged((SigningTreeNode)node);
            }

            public CodeSigningState.NodeEntry createNode(CodeSigningState.TreeItem parent)
            {
                // A null parent asks for the root, which gets an empty String label and no
                // checkbox.
                if (parent == null)
                    return new CodeSigningState.NodeEntry(new SigningTreeNode(""), null);
                
                final SigningCheckBox check = new SigningCheckBox();
                // Each checkbox reports its own clicks back to the state, which applies the
                // change.
                check.addActionListener(new ActionListener()
                {
                    public void actionPerformed(ActionEvent e)
                    {
                        signingState.updateCheck(check);
                    }
                });

                return new CodeSigningState.NodeEntry(new SigningTreeNode(check), check);
            }

            public void setStatus(String name)
            {
                label.setText(name);
            }

            public void run()
            {
                try
                {
                    ObjectCounter.add(token);
                    // Waits until the dialog is showing; a dispose that ran before
                    // setVisible(true) would not close the modal dialog that the caller opens
                    // afterwards.
                    while (!dlg.isVisible())
                        Util.sleep(10);
                    packages = signingState.initialize(this, project, node);
                    IDEProperties.saveDialogLocationAndSize(_ide, "ParsingProtectPackagesDialog", dlg);
                    // Disposing the dialog ends the blocking setVisible call in the caller.
                    dlg.dispose();
                }
                finally
                {
                    // Runs even if initialize throws, so the token's count is always removed.
                    ObjectCounter.remove(token);
                }
            }

            Vector getPackages()
            {
                return packages;
            }
        }

        ParseAllThread t = new ParseAllThread();

        t.start();

        Toolkit.getDefaultToolkit().getScreenSize();
        dlg.getBounds();
        // Default size of 600 by 150 at the origin, used when no saved location and size are
        // restored over it.
        Rectangle r = new Rectangle(0,0,600,150);
        dlg.setBounds(r);
        IDEProperties.restoreDialogLocationAndSize(_ide, "ParsingProtectPackagesDialog", dlg);

        // The dialog from JOptionPane.createDialog is modal, so this call blocks until the thread
        // disposes it or the user presses Cancel or closes it.
        dlg.setVisible(true);
        Vector packages = t.getPackages();
        // The thread's dispose leaves the pane value untouched, while Cancel or closing the window
        // sets it, so any change means the user stopped the parse.
        if (pane.getValue() != JOptionPane.UNINITIALIZED_VALUE)
            packages = null;  // user canceled parsing
        return packages;
    }
    Vector keyUsedBy(WorkspaceFile node)
    {
        return signingState.keyUsedBy(node);
    }
}
