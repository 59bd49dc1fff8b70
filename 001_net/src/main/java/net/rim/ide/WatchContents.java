package net.rim.ide;

import java.awt.Container;

/**
 * Holds three watch panes; each gets its own suffix, so their expression lists are saved under
 * separate settings keys.
 */
class WatchContents extends TabbedContents {
   public void finalize() throws Throwable {
      super.finalize();
   }
   public WatchContents(Container frame, IDE ide) {
      super(frame, ide);
      addPane("WatchWatch1", new WatchPaneContents(frame, ide, ""));
      addPane("WatchWatch2", new WatchPaneContents(frame, ide, "2"));
      addPane("WatchWatch3", new WatchPaneContents(frame, ide, "3"));
   }
   /**
    * Adds to whichever pane is active; it throws a ClassCastException if that pane is not a
    * WatchPaneContents.
    */
   void addWatchExpression(String x) {
      WatchPaneContents pane = (WatchPaneContents) getActivePane();
      pane.addExpression(x);
      pane.update();
   }
}
