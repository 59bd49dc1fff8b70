package net.rim.ide;

import java.util.EventListener;

/**
 * Told when the user closes a DockablePane.
 */
public interface DockablePaneListener extends EventListener {
  /**
   * Called from the pane's close box and from its floating window's close.
   */
  void dockablePaneClosing(DockablePaneEvent event);
}
