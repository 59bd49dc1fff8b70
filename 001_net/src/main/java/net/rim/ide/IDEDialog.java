package net.rim.ide;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A dialog of the IDE that remembers where it was placed: the location saved under its name when
 * it is disposed is restored the next time it is shown. A title that names a resource string
 * shows that string.
 */
class IDEDialog extends JDialog {
  protected IDE ide;
  private String name;

  IDEDialog(String name, IDE ide) {
    // By default the dialog is modal, owned by the main frame, with an empty title.
    this(name, ide, ide.getMainFrame(), "", true);
  }

  IDEDialog(String name, IDE ide, Frame owner, String title, boolean modal) {
    super(owner, modal);
    this.name = name;
    this.ide = ide;
    setTitle(title);
  }

  public void setTitle(String title) {
    // A title that is no resource key, or a null title, is shown as given.
    String text = (ide == null || title == null) ? null : ide.getResourceString(title);
    super.setTitle(text != null ? text : title);
  }

  public void show() {
    if (getWidth() == 0) setSize(500, 450); // one nobody sized: the size OptionsPanel and WizardHelpScreens give theirs
    ide.getWindowManager().restoreDialogLocation(name, this);
    super.show();
  }

  public void dispose() {
    // The location is saved only when the dialog is disposed, so a dialog that is never disposed
    // keeps none.
    ide.getWindowManager().saveDialogLocation(name, this);
    super.dispose();
  }
}
