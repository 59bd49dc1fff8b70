/*
 * Lets the user add and delete workspace build configurations in a modal dialog that edits a
 * private copy of the list. showDialog copies the workspace list into configs and shows it in a
 * JList. Add and Delete change only that copy and redraw the list. OK pushes each difference
 * between the copy and the workspace list to the workspace before closing, while Cancel closes and
 * drops the copy. showDialog must run first, because every other method uses the fields it sets.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

class ConfigEditDialog {
  private JDialog dialog;

  private WorkspaceFilesContents workspaceFiles;
  private Vector configs;
  private JList configList;
  private IDE ide;

  ConfigEditDialog(IDE ide) {
    this.ide = ide;
  }

  void refreshList() {
    configList.setListData(configs);
  }

  /**
   * Compares the copy with the workspace list: for old [A, B] and edited [B, C], C is added and A
   * is removed, and B is left alone. All additions run before any removal.
   */
  void applyChanges() {
    Vector toDel = new Vector();
    Vector toAdd = new Vector();
    Vector oldConfigs = workspaceFiles.getBuildConfigList();
    for(int i=0;i<oldConfigs.size();i++) {
      if(!configs.contains(oldConfigs.elementAt(i))) {
        toDel.addElement(oldConfigs.elementAt(i));
      }
    }
    for(int i=0;i<configs.size();i++) {
      if(!oldConfigs.contains(configs.elementAt(i))) {
        toAdd.addElement(configs.elementAt(i));
      }
    }
    for(int i=0;i<toAdd.size();i++) {
      workspaceFiles.addBuildConfig((String)toAdd.elementAt(i));
    }
    for(int i=0;i<toDel.size();i++) {
      workspaceFiles.removeBuildConfig((String)toDel.elementAt(i));
    }

    dialog.dispose();
  }

  void cancel() {
    dialog.dispose();
  }

  /**
   * A null answer from askString ends here with no change, and a name already in the list is not
   * added a second time.
   */
  void addConfig() {
    String config = ide.askString("QuestionAddConfig", "");
    if (config == null) {
      return;
    }
    if(!configs.contains(config)) {
      configs.addElement(config);
    }
    refreshList();
  }

  void removeConfig() {
    String config = (String)configList.getSelectedValue();
    if(config == null) {
      return;
    }
    // Vector.remove drops only the first match, so the loop clears every copy of the name.
    while(configs.contains(config)) {
      configs.remove(config);
    }
    refreshList();
  }

  void showDialog() {
    workspaceFiles = ide.getWorkspaceFilesContents();
    Vector oldConfigs = workspaceFiles.getBuildConfigList();
    configs = new Vector();
    for(int i=0;i<oldConfigs.size();i++) {
      configs.add(oldConfigs.elementAt(i));
    }
    configList = new JList(configs);

    final JButton ok = ide.createButton("OK");
    ok.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        applyChanges();
      }
    });

    final JButton cancel = ide.createButton("Cancel");
    cancel.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        cancel();
      }
    });

    final JButton add = ide.createButton("Add");
    add.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addConfig();
      }
    });

    final JButton del = ide.createButton("Delete");
    del.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeConfig();
      }
    });

    Object fields[] = {
      new JScrollPane(configList)
    };
    // The four buttons are passed as the pane's options with their own listeners, so OK and Cancel
    // close the dialog by disposing it themselves.
    JOptionPane pane = new JOptionPane(fields, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[]{ok,cancel,add,del}, ok);
    dialog = pane.createDialog(ide.getMainFrame(), ide.getResourceString("TitleConfigEdit"));
    ide.getWindowManager().registerDialog("ConfigEditDialog", dialog);
    ide.getContextHelp().enableHelpForTopic(dialog, "dialog", "BuildConfiguration");
    // show blocks until the modal dialog closes, so the unregister below runs only after the user
    // is done.
    dialog.show();
    ide.getWindowManager().unregisterDialog("ConfigEditDialog", dialog);
  }
}
