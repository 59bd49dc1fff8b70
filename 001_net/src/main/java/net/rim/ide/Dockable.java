package net.rim.ide;

import java.awt.Dimension;

/**
 * A component that a BorderSplitPanel can dock on one of its sides.
 */
interface Dockable {
  /**
   * The size the component asks for when docked on a side.
   */
  Dimension getDockingSize();
}
