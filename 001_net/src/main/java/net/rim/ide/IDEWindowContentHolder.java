package net.rim.ide;

/**
 * A window of the window manager that holds one WindowContents: an internal frame on the desktop
 * (IDEInternalFrame) or a dockable pane (IDEDockablePane).
 */
interface IDEWindowContentHolder {
  String getNameOfFrame();

  WindowContents getContents();

  void setContents(WindowContents contents);

  void clearContents();

  void setSelected(boolean selected);

  void fireClosing();

  String getTitle();

  void setTitle(String title);

  void dispose();
}
