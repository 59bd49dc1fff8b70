/*
 * Connects the IDE to a JavaHelp help set. The constructor loads the set named IDEHelp through the
 * IDE class's class loader and builds a broker and the listener that opens help for the active
 * window. Components are tagged with help names of the form id.topic, and dialogs also get the
 * help key bound on their root pane. The help set, broker and listener are shared by all these
 * calls, and the methods catch their own failures, so a help set that cannot be loaded leaves help
 * silent.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.Map;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

class ContextSensitiveHelp {
  private HelpBroker helpBroker;
  private HelpSet helpSet;
  private IDE ide;

  /**
   * Any failure while finding or loading the help set is swallowed. Fields set before the failure
   * keep their values, and the rest stay null; helpAction then stays the do-nothing listener.
   */
  ContextSensitiveHelp(final IDE ide) {
    this.ide = ide;
    try {
      ClassLoader cl = ide.getClass().getClassLoader();
      URL url = HelpSet.findHelpSet(cl, "IDEHelp");
      if (url == null) {
        throw new Throwable("null URL");
      }
      helpSet = new HelpSet(cl, url);
      if (helpSet == null) {
        throw new Throwable("null helpset");
      }
      helpBroker = helpSet.createHelpBroker();
      if (helpBroker == null) {
        helpAction = new ActionListener(){
          public void actionPerformed(ActionEvent e) {
          }
        };
      }
      else {
        helpAction = new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            try {
              // Looks up the current help ID of the active window, falling back to the help set's
              // home ID when no ID is created. A null active window shows nothing.
              WindowContents contents = ide.getWindowManager().getActiveContents();
              if(contents == null) {
                return;
              }
              String helpID = contents.getCurrentId();
              Map.ID id = Map.ID.create(helpID, helpSet);
              if (id == null) {
                id = helpSet.getHomeID();
              }
              helpBroker.setCurrentID(id);
              helpBroker.setDisplayed(true);
            }
            catch(Throwable th) {
            }
          }
        };
      }
    }
    catch (Throwable th) {
    }
  }

  void showHelp() {
    // The listener runs later on the event thread, with a null event.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        helpAction.actionPerformed(null);
      }
    });
  }

  void enableHelp(Component component, String id) {
    enableHelpForTopic(component, id, null);
  }

  void enableHelpForTopic(Component component, String id, String topic) {
    // Joins id and topic with a dot, so id dialog and topic BuildConfiguration give
    // dialog.BuildConfiguration. A null topic leaves the id as it is.
    String name = id;
    if(topic != null) {
      name += '.' + topic;
    }
    try {
      if (helpSet == null || helpBroker == null) {
        throw new Throwable();
      }
      // The created ID is not kept. If creating it throws, the catch skips both registrations
      // below.
      Map.ID.create(name, helpSet);
      if (component instanceof JDialog) {
        // For a dialog, the broker binds the help key on its root pane, so pressing that key opens
        // help at this name.
        helpBroker.enableHelpKey(((JDialog)component).getRootPane(), name, helpSet);
      }
      CSH.setHelpIDString(component, name);
    }
    catch (Throwable t) {
    }
  }

  ActionListener getHelpAction() {
    return helpAction;
  }

  /**
   * Field initializers run before the constructor body, so this do-nothing listener is in place
   * first. The constructor replaces it only when loading gets as far as the broker.
   */
  ActionListener helpAction = new ActionListener() { public void actionPerformed(ActionEvent e) { } };

  // The names the other classes call for the members above
  void show() { showHelp(); }
  ActionListener getContextHelpListener() { return getHelpAction(); }
  void register(Component component, String id) { enableHelp(component, id); }
  void register(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }
  void registerHelp(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }
  void registerNamed(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }
  void attachHelp(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }
  void setHelpTopic(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }
  void setID(Component component, String id, String topic) { enableHelpForTopic(component, id, topic); }

  /**
   * Shows the help page of the topic, as F1 does in a component registered for it.
   */
  void showHelp(Component component, String id, String topic) {
    enableHelpForTopic(component, id, topic);
    try {
      // A null broker makes this call throw, and the catch then leaves help unshown.
      helpBroker.setCurrentID(id + '.' + topic);
      helpBroker.setDisplayed(true);
    }
    catch (Throwable t) {
    }
  }


}
