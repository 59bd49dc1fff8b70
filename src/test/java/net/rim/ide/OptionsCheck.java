package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.io.File;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Run by the IDE itself through "-test OptionsCheck <phase>" (see OptionsTest). Drives Edit>Options
 * the way a user does: the dialog is found among the open windows and its fields are filled in.
 * Phase "set": tab size 3, source font size 14 and a red plain colour, OK, File>Exit (which writes
 * Settings.rc). Phase "again": those values are back. Phase "bad": tab size "x" is refused with
 * the error dialog and the stored size stays. Phase "sim": the simulator tab lists the profiles and
 * the option tabs read from the XML files.
 */
class OptionsCheck implements IDETest {
  private final String phase;
  /**
   * Set through setIDE; setUp and every phase use it, so it must be set before they run.
   */
  private IDE ide;

  OptionsCheck(String phase) {
    this.phase = phase;
  }

  public void setIDE(IDE ide) {
    this.ide = ide;
  }

  /** The start continues past the test hook with restoreLayout, which shows the frame. */
  public void setUp() {
    try {
      onEdt(new Runnable() {
        public void run() {
          ide.getWindowManager().restoreLayout();
        }
      });
    } catch (Exception e) {
      // Wrapped because setUp declares no checked exceptions, while invokeAndWait does.
      throw new RuntimeException(e);
    }
  }

  public void tearDown() {
  }

  public void runTest() throws Throwable {
    try {
      run();
    } catch (Throwable t) {
      t.printStackTrace();
      throw t;
    }
  }

  private void run() throws Throwable {
    // Checks the values that phase "set" stored and that File>Exit saved, as this later start
    // reads them back.
    if (phase.equals("again")) {
      check(ide.getTabSize() == 3, "tab size after restart " + ide.getTabSize());
      check(ide.getSettings().getFont("Source").getSize() == 14, "source font");
      check(ide.getPlainColor().equals(Color.red), "plain colour " + ide.getPlainColor());
      return;
    }
    if (phase.equals("keys")) {
      shortcut();
      return;
    }
    if (phase.equals("help")) {
      help();
      return;
    }
    if (phase.startsWith("macro:")) {
      macro(new File(phase.substring(6)));
      return;
    }
    if (phase.startsWith("new:")) {
      newJavaFile(phase.substring(4));
      return;
    }
    // Kept so that phase "bad" can show the refused value left the size as it was. Every phase not
    // handled above reaches this point; a name other than "bad" or "sim" is handled like "set",
    // minus the font and colour changes.
    final int before = ide.getTabSize();
    // The action is queued on the Swing thread, so the dialog is not open yet; waitDialog polls
    // until it appears.
    menu("MenuEditOptions");
    final JDialog dlg = waitDialog(ide.getResourceString("TitleOptions"));
    final List<JTabbedPane> tabs = all(dlg, JTabbedPane.class);
    // A one-element array lets the Swing-thread runnable hand its text back; invokeAndWait returns
    // only after the runnable has run.
    final String[] error = new String[1];
    onEdt(new Runnable() {
      public void run() {
        JTabbedPane main = tabs.get(0);
        System.out.println("tabs " + main.getTabCount());
        if (phase.equals("sim")) {
          // The profile list is the first combo box on the first tab, and the simulator option
          // tabs are the first tabbed pane nested there.
          JComboBox profiles = (JComboBox) all(main.getComponentAt(0), JComboBox.class).get(0);
          error[0] = "profiles " + profiles.getItemCount() + " " + profiles.getItemAt(0);
          JTabbedPane sim = all(main.getComponentAt(0), JTabbedPane.class).get(0);
          for (int i = 0; i < sim.getTabCount(); i++) {
            error[0] += " | " + sim.getTitleAt(i);
          }
          // Switching to P1 loads its command; a checked option is added to it.
          profiles.setSelectedItem("P1");
          button(dlg, "Clear flash memory on startup").doClick();
          // The command field is read after the click; the check below expects it to end in
          // "simulator /handheld=8800 /clear-flash".
          error[0] += " | " + fieldAfter(dlg, ide.getResourceString("OptionsSimulatorCommand")).getText();
          return;
        }
        // Tab size is the first text field after its label; "x" is the value phase "bad" expects
        // to be refused.
        JTextField tab = fieldAfter(dlg, ide.getResourceString("OptionsTabSize"));
        tab.setText(phase.equals("bad") ? "x" : "3");
        if (phase.equals("set")) {
          // Every combo box is asked to select the Source entry. A non-editable combo without that
          // entry keeps its current selection, so only the combo that lists it changes.
          for (JComboBox c : all(dlg, JComboBox.class)) {
            c.setSelectedItem(ide.getResourceString("TitleSource"));
          }
          for (JComboBox c : all(dlg, JComboBox.class)) {
            // The font size combo is the one whose first entry is "8" and which has 17 entries.
            if ("8".equals(c.getItemAt(0)) && c.getItemCount() == 17) {
              c.setSelectedItem("14");
            }
          }
          // The check changes the plain colour by setting this button's foreground; phase "again"
          // expects Color.red back from getPlainColor.
          button(dlg, ide.getResourceString("OptionsButtonPlain")).setForeground(Color.red);
        }
      }
    });
    if (phase.equals("sim")) {
      System.out.println(error[0]);
      check(error[0].indexOf(ide.getResourceString("SimulatorGeneralOptionsTab")) != -1, error[0]);
      check(error[0].endsWith("simulator /handheld=8800 /clear-flash"), error[0]);
      // After Cancel, the command stored once P1 is chosen on the tool bar is expected without
      // /clear-flash.
      press(dlg, ide.getResourceString("ButtonCancel"));
      // The tool bar's profile choice makes the profile the active one: its command is the
      // one Debug>Go starts.
      onEdt(new Runnable() {
        public void run() {
          ide.getMenu().getSimulatorChoice().setSelectedItem("P1");
        }
      });
      check(ide.getSettings().getString("SimulatorCommand").equals("simulator /handheld=8800"),
          ide.getSettings().getString("SimulatorCommand"));
      return;
    }
    press(dlg, ide.getResourceString("ButtonOK"));
    if (phase.equals("bad")) {
      // The refusal appears as a separate error dialog; texts joins its labels, which must include
      // the bad-tab-size message.
      JDialog err = waitDialog(ide.getResourceString("TitleErrorDialog"));
      System.out.println("refused: " + texts(err));
      check(texts(err).indexOf(ide.getResourceString("ErrorBadTabSize")) != -1, "error shown");
      press(err, "OK");
      Thread.sleep(500);
      check(ide.getTabSize() == before, "tab size kept " + ide.getTabSize());
      return;
    }
    // Half a second for the queued OK to be handled before the tab size is read.
    Thread.sleep(500);
    check(ide.getTabSize() == 3, "tab size set " + ide.getTabSize());
    System.out.println("options saved; exiting " + ide.getInstallDir());
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ide.getMenu().runAction("MenuFileExit");
      }
    });
    // Keeps runTest from returning while the queued File>Exit writes Settings.rc and ends the
    // process; the sleep only sets an upper bound.
    Thread.sleep(60000);
  }

  /** File>New, the Java file page: the file is created from the template and opened. */
  private void newJavaFile(String dir) throws Exception {
    menu("MenuFileNew");
    final JDialog dlg = waitDialog(ide.getResourceString("TitleNewFile"));
    onEdt(new Runnable() {
      public void run() {
        fieldAfter(dlg, ide.getResourceString("OWFileNameLabel")).setText("Hello");
      }
    });
    onEdt(new Runnable() {
      public void run() {
        // The location field comes after the name field.
        List<JTextField> f = all(dlg, JTextField.class);
        // indexOf finds the name field by identity in the same pre-order list, so the entry at +1
        // is the field that follows it.
        f.get(f.indexOf(fieldAfter(dlg, ide.getResourceString("OWFileNameLabel"))) + 1).setText(dir);
      }
    });
    press(dlg, ide.getResourceString("ButtonOK"));
    // Polls up to 50 times, about five seconds, for the new file's editor to become the active
    // source.
    for (int i = 0; i < 50 && ide.getWindowManager().getActiveSource() == null; i++) {
      Thread.sleep(100);
    }
    check(ide.getWindowManager().getActiveSource() != null, "Hello.java opened");
  }

  /**
   * Edit>Options, Shortcuts: Help>About gets control alt F9 through the key dialog; after OK the
   * key on the main window opens the About box.
   */
  private void shortcut() throws Exception {
    menu("MenuEditOptions");
    final JDialog dlg = waitDialog(ide.getResourceString("TitleOptions"));
    final String about = Util.stripMnemonic(ide.getResourceString("MenuHelpAbout"));
    final JMenuItem[] item = new JMenuItem[1];
    onEdt(new Runnable() {
      public void run() {
        for (JMenuBar bar : all(dlg, JMenuBar.class)) {
          for (int i = 0; i < bar.getMenuCount(); i++) {
            // Keeps the first match; later menu bars are still searched but cannot replace it.
            item[0] = item[0] != null ? item[0] : find(bar.getMenu(i), about);
          }
        }
      }
    });
    check(item[0] != null, "About in the shortcut menus");
    // Queued rather than run through invokeAndWait, because the click opens the modal key dialog
    // and a modal dialog's show does not return until it closes, which would block this thread.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        item[0].doClick();
      }
    });
    // The key dialog is matched by the end of its title, which carries the menu item's text.
    final JDialog keyDlg = waitDialogEndingWith(about);
    onEdt(new Runnable() {
      public void run() {
        JTextField f = all(keyDlg, JTextField.class).get(0);
        // A KEY_PRESSED event sent straight to the field acts as the user pressing Ctrl+Alt+F9 in
        // it.
        f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            InputEvent.CTRL_MASK | InputEvent.ALT_MASK, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
      }
    });
    press(keyDlg, ide.getResourceString("ButtonShortCutOK"));
    Thread.sleep(500);
    press(dlg, ide.getResourceString("ButtonOK"));
    Thread.sleep(500);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JRootPane root = ide.getMainFrame().getRootPane();
        // processKeyBindings runs the root pane's key bindings for this event, so the new
        // accelerator is tried without real keyboard input.
        SwingUtilities.processKeyBindings(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            InputEvent.CTRL_MASK | InputEvent.ALT_MASK, KeyEvent.VK_F9, KeyEvent.CHAR_UNDEFINED));
      }
    });
    JDialog box = waitDialog(ide.getResourceString("TitleInfoAbout"));
    press(box, "OK");
  }

  /** F1 (Help>Context) with the Output window active opens the help page of that window. */
  private void help() throws Exception {
    onEdt(new Runnable() {
      public void run() {
        ide.getMenu().runAction("MenuViewOutput");
        ide.getWindowManager().activate(ide.getWindowManager().getContentsByName("Output"));
        JRootPane root = ide.getMainFrame().getRootPane();
        SwingUtilities.processKeyBindings(new KeyEvent(root, KeyEvent.KEY_PRESSED, System.currentTimeMillis(),
            0, KeyEvent.VK_F1, KeyEvent.CHAR_UNDEFINED));
      }
    });
    // Up to 100 polls, about ten seconds, over every showing window for an editor pane whose page
    // URL ends in ide.html#Output.
    for (int i = 0; i < 100; i++) {
      Window[] w = Window.getWindows();
      for (int j = 0; j < w.length; j++) {
        if (w[j].isShowing()) {
          for (JEditorPane p : all(w[j], JEditorPane.class)) {
            if (p.getPage() != null && p.getPage().toString().endsWith("ide.html#Output")) {
              System.out.println("help page " + p.getPage());
              return;
            }
          }
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no help page for Output");
  }

  /**
   * Edit>Options, Edit, Macros: a macro "sx" is added and given its text; in a source window
   * "sx" then Enter puts the text in its place.
   */
  private void macro(final File file) throws Exception {
    menu("MenuEditOptions");
    final JDialog dlg = waitDialog(ide.getResourceString("TitleOptions"));
    press(dlg, ide.getResourceString("ButtonEditorMacros"));
    final JDialog mac = waitDialog(ide.getResourceString("TitleEditorMacros"));
    press(mac, ide.getResourceString("ButtonAdd"));
    final JDialog ask = waitDialog(ide.getResourceString("QuestionAddEditorMacro"));
    onEdt(new Runnable() {
      public void run() {
        all(ask, JTextField.class).get(0).setText("sx");
      }
    });
    press(ask, "OK");
    Thread.sleep(500);
    onEdt(new Runnable() {
      public void run() {
        JTextArea a = all(mac, JTextArea.class).get(0);
        a.setText("System.exit(0);");
        a.setCaretPosition(a.getText().length());
      }
    });
    press(mac, ide.getResourceString("ButtonOK"));
    Thread.sleep(500);
    press(dlg, ide.getResourceString("ButtonOK"));
    Thread.sleep(500);
    final String[] text = new String[1];
    onEdt(new Runnable() {
      public void run() {
        try {
          ide.getWindowManager().openFile(file);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    });
    onEdt(new Runnable() {
      public void run() {
        JTextComponent ed = ide.getWindowManager().getActiveSource().editor;
        // Precondition: the file must contain a "}". Otherwise indexOf returns -1 and
        // setCaretPosition throws. The macro name is typed just before the first "}", so Enter
        // follows the name.
        ed.setCaretPosition(ed.getText().indexOf("}"));
        ed.replaceSelection("sx");
        ed.dispatchEvent(new KeyEvent(ed, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
        text[0] = ed.getText();
      }
    });
    System.out.println(text[0]);
    // Expanded means the body is in the text and the name "sx" is gone; "System.exit" itself does
    // not contain "sx".
    check(text[0].indexOf("System.exit(0);") != -1 && text[0].indexOf("sx") == -1, "macro expanded");
  }

  /**
   * Searches depth-first through submenus and returns the first item whose text equals text
   * exactly, or null if there is none.
   */
  static JMenuItem find(JMenu menu, String text) {
    Component[] c = menu.getMenuComponents();
    for (int i = 0; i < c.length; i++) {
      if (c[i] instanceof JMenu) {
        JMenuItem m = find((JMenu) c[i], text);
        if (m != null) {
          return m;
        }
      } else if (c[i] instanceof JMenuItem && text.equals(((JMenuItem) c[i]).getText())) {
        return (JMenuItem) c[i];
      }
    }
    return null;
  }

  /**
   * Like waitDialog, but matches the end of the title; a null title is compared as the string
   * "null".
   */
  static JDialog waitDialogEndingWith(String title) throws Exception {
    for (int i = 0; i < 200; i++) {
      Window[] w = Window.getWindows();
      for (int j = 0; j < w.length; j++) {
        if (w[j] instanceof JDialog && w[j].isShowing() && String.valueOf(((JDialog) w[j]).getTitle()).endsWith(title)) {
          return (JDialog) w[j];
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  private void menu(final String action) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        ide.getMenu().runAction(action);
      }
    });
  }

  /**
   * Polls every showing window up to 200 times, 100 ms apart (about 20 seconds), for a JDialog
   * whose title equals title, then fails.
   */
  static JDialog waitDialog(String title) throws Exception {
    for (int i = 0; i < 200; i++) {
      Window[] w = Window.getWindows();
      for (int j = 0; j < w.length; j++) {
        if (w[j] instanceof JDialog && w[j].isShowing() && title.equals(((JDialog) w[j]).getTitle())) {
          return (JDialog) w[j];
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("no dialog " + title);
  }

  /**
   * The button lookup runs inside the queued runnable, so a missing button throws on the Swing
   * thread rather than in the caller. Queuing also keeps a modal dialog opened by the click from
   * blocking the caller.
   */
  static void press(final Container c, final String text) throws Exception {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        button(c, text).doClick();
      }
    });
  }

  /**
   * Returns the first button in pre-order whose text equals text with its mnemonic marker
   * stripped. Any AbstractButton matches, including checkboxes.
   */
  static AbstractButton button(Container c, String text) {
    for (AbstractButton b : all(c, AbstractButton.class)) {
      if (Util.stripMnemonic(text).equals(b.getText())) {
        return b;
      }
    }
    throw new AssertionError("no button " + text);
  }

  /**
   * Returns the first text field after the label in pre-order. The label must match exactly, and
   * once it is seen any later field counts, even one in another panel.
   */
  static JTextField fieldAfter(Container c, String label) {
    boolean seen = false;
    for (Component x : all(c, Component.class)) {
      if (x instanceof JLabel && label.equals(((JLabel) x).getText())) {
        seen = true;
      } else if (seen && x instanceof JTextField) {
        return (JTextField) x;
      }
    }
    throw new AssertionError("no field " + label);
  }

  /**
   * Joins the text of every label in pre-order, one per line; used to search a dialog's message.
   */
  static String texts(Container c) {
    StringBuilder sb = new StringBuilder();
    for (Component x : all(c, Component.class)) {
      if (x instanceof JLabel) {
        sb.append(((JLabel) x).getText()).append('\n');
      }
    }
    return sb.toString();
  }

  /**
   * Collects c itself and each descendant of type, in pre-order with a parent before its children.
   */
  static <T> List<T> all(Component c, Class<T> type) {
    List<T> out = new ArrayList<T>();
    collect(c, type, out);
    return out;
  }

  private static <T> void collect(Component c, Class<T> type, List<T> out) {
    if (type.isInstance(c)) {
      out.add(type.cast(c));
    }
    if (c instanceof Container) {
      Component[] k = ((Container) c).getComponents();
      for (int i = 0; i < k.length; i++) {
        collect(k[i], type, out);
      }
    }
  }

  static void check(boolean ok, String what) {
    if (!ok) {
      throw new AssertionError(what);
    }
  }

  /**
   * invokeAndWait returns once r has run. An exception thrown in r reaches the caller wrapped in
   * InvocationTargetException, and this must not be called from the Swing thread itself.
   */
  static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }
}
