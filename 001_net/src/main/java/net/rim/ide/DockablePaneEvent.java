package net.rim.ide;

import java.awt.Component;
import java.util.EventObject;

/**
 * Class that defines an event that is forwarded to <code>DockablePaneListener</code>. Typically this event is
 * resulting from some activity with a DockablePane.
 */

public class DockablePaneEvent extends EventObject {
  private Component component;

  /**
   * The pane is returned by getSource() as an Object.
   */
  public DockablePaneEvent(DockablePane source) {
    super(source);
  }
}
