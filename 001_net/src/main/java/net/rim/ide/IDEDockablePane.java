package net.rim.ide;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A dockable main frame window.
 */
class IDEDockablePane extends DockablePane implements IDEWindowContentHolder {
  private String frameName;
  private WindowContents contents;
  private boolean selected;
  private Border selectedBorder;
  private Border plainBorder;
  private JPanel panel;

  IDEDockablePane(IDE ide, String fname, String title) {
    super(ide, title, ide.getDockingTarget());
    frameName = fname;
    selectedBorder = BorderFactory.createLineBorder(Color.darkGray, 2);
    plainBorder = BorderFactory.createEmptyBorder(2, 2, 2, 2);
    // The icon resource name is "w" plus the frame name plus ".gif", so frame name "Output" loads
    // "wOutput.gif".
    ImageIcon icon = ide.createImageIcon("w" + fname + ".gif");
    setIcon(icon);
  }

  public String getNameOfFrame() {
    return frameName;
  }

  public void clearContents() {
    if (contents == null) {
      return;
    }
    remove(contents.getPanel());
    contents = null;
  }

  public void setContents(WindowContents contents) {
    this.contents = contents;
    // The panel is kept even after clearContents, and setSelected and getPanel read it. It is null
    // until setContents has run, so setSelected must not be called before then.
    panel = contents.getPanel();
    add(contents.getPanel());
    installComponentListeners();
  }

  public WindowContents getContents() {
    return contents;
  }

  public void setTitle(String title) {
    // The title is stored as the component name, so setTitle and getTitle read and write the same
    // value.
    super.setName(title);
  }

  public String getTitle() {
    return super.getName();
  }

  /**
   * Makes this frame active.
   */
  public void activate() {
    // After clearContents, contents is null and null is passed on as is.
    ide.getWindowManager().activate(contents);
  }

  /**
   * Updates the window to/from a selected state.  When selected, the window gets a fat border.
   * @param state if true, this window should get a fat border
   */
  public void setSelected(boolean state) {
    panel.setBorder(state ? selectedBorder : plainBorder);
  }

  public void fireClosing() {
    fireDockablePaneClosing();
  }

  public JPanel getPanel() {
    return panel;
  }
}
