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
      addPane("WatchWatch1", new WatchContentsPane(frame, ide, ""));
      addPane("WatchWatch2", new WatchContentsPane(frame, ide, "2"));
      addPane("WatchWatch3", new WatchContentsPane(frame, ide, "3"));
   }
   /**
    * Adds to whichever pane is active; it throws a ClassCastException if that pane is not a
    * WatchContentsPane.
    */
   void addWatchExpression(String x) {
      ((WatchContentsPane) getActivePane()).appendExpression(x);
   }
}
