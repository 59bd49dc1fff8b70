/*
 * Asks the user where a missing source or debug file is, and runs the file and directory pickers
 * behind that prompt. locateFile shows BrowseSearchDialog in a loop. Browse goes through
 * chooseFile and showFileDialog to a JFileChooser. AutoSearch picks a root with chooseDirectory,
 * then lets SearchThread walk that tree while a modal progress dialog is open. Both pickers
 * remember the last directory in IDE settings, under keys built from a caller-supplied type. The
 * file and directory pickers assert that they run on the Swing thread.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;

class ChooseFiles {

  /**
   * Also used by the inner BrowseSearchDialog, which is non-static, for buttons, resource strings
   * and the main frame.
   */
  private IDE ide;

  /**
   * Counts live instances: the constructor adds one and finalize subtracts one.
   */
  private static ObjectCounter instanceCounter =
    new ObjectCounter("ChooseFiles");

  /**
   * Passed as the mode of chooseFile and showFileDialog, where it requires the chosen file to
   * exist and selects the "ButtonOpen" approve text.
   */
  static final int MODE_SEARCH = 0;

  /**
   * buttonKey maps this mode to "ButtonCreate" and MODE_CANCEL to "ButtonSave".
   */
  static final int MODE_BROWSE = 1;
  static final int MODE_CANCEL = 2;

  // Searches for a file by name, and updates a dialog with the search progress

  static class SearchThread extends Thread {
    File root;
    NameFileFilter filter;
    /**
     * Written by the search thread and read by locateFile only after the modal progress dialog has
     * returned from show.
     */
    File found;
    JDialog dialog;
    JLabel label;
    final private ChooseFiles owner;

    SearchThread(ChooseFiles o, JLabel label, JDialog dlg, File dir, String name) {
      owner = o;
      this.root = dir;
      this.label = label;
      filter = new NameFileFilter(name);
      dialog = dlg;
    }

    // FileFilter for search

    class NameFileFilter implements java.io.FileFilter {
      String targetName;

      NameFileFilter(String name) {
        targetName = name;
      }

      /**
       * Every directory is accepted so that listFiles keeps subdirectories for the recursion; a
       * plain file passes only on an exact, case-sensitive name match.
       */
      public boolean accept(File pathName) {
        if(pathName.isDirectory()) return true;
        return pathName.getName().equals(targetName);
      }
    }

    File getFound() { return found; }

    /**
     * The thread is started before dlg.show(), and searchDirectory gives up as soon as the dialog
     * is not visible, so it first polls every 10 ms until the dialog appears; without that wait
     * the search would return null at once.
     */
    public void run() {
      while(!dialog.isVisible()) Util.sleep(10);
      found = searchDirectory(root);
      // Closing the dialog releases the blocked dlg.show() in locateFile, which then reads
      // getFound().
      dialog.dispose();
    }

    /**
     * Returns the first matching file in this directory before descending into any subdirectory,
     * depth first in listing order, or null when nothing matches.
     */
    File searchDirectory(File dir) {
      // Pressing Cancel in the progress dialog hides it, so the walk stops at the next directory
      // it enters and yields null.
      if(!dialog.isVisible()) return null;
      label.setText(dir.getName());
      File[] files = dir.listFiles(filter);
      // listFiles gives null when the directory can't be listed; that branch is treated as holding
      // no match.
      if(files == null) return null;
      for(int i = 0; i < files.length; i++) {
        File f = files[i];
        if(f.isFile()) return f;
      }
      for(int i = 0; i < files.length; i++) {
        File f = files[i];
        if(f.isDirectory()) {
          f = searchDirectory(f);
          if(f != null) return f;
        }
      }
      return null;
    }
  }
  // ********************************************************************


  // ********************************************************************
  class BrowseSearchDialog {

    private JDialog dialog;
    /**
     * Stays 0 when the dialog is closed without any button, and 0 matches none of the ACTION
     * constants.
     */
    private int choice;

    void onSearch() {
      choice = ACTION_SEARCH;
      dialog.dispose();
    }

    void onBrowse() {
      choice = ACTION_BROWSE;
      dialog.dispose();
    }

    void onCancel() {
      choice = ACTION_CANCEL;
      dialog.dispose();
    }

    void onDontAsk() {
      choice = ACTION_DONT_ASK;
      dialog.dispose();
    }

    static final int ACTION_BROWSE = 1;
    static final int ACTION_SEARCH = 2;
    static final int ACTION_CANCEL = 3;
    static final int ACTION_DONT_ASK = 4;

    /**
     * The four custom buttons are handed to JOptionPane as its options, and each listener records
     * its choice before disposing the dialog. The title includes the class name when one is given.
     */
    BrowseSearchDialog(String clsName, JLabel label) {
      String title;
      Object[] text = { label };
      JButton searchButton = ide.createButton("AutoSearch");
      searchButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onSearch();
        }
      });
      JButton browseButton = ide.createButton("Browse");
      browseButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onBrowse();
        }
      });
      JButton cancelButton = ide.createButton("Cancel");
      cancelButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onCancel();
        }
      });
      JButton dontAskButton = ide.createButton("DontAsk");
      dontAskButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          onDontAsk();
        }
      });
      Object[] buttons = { searchButton, browseButton, cancelButton, dontAskButton };
      JOptionPane pane = new JOptionPane(
        label,
        JOptionPane.QUESTION_MESSAGE,
        JOptionPane.DEFAULT_OPTION,
        null,
        buttons,
        buttons[0]);
      if(clsName != null) {
        title = Util.format1(ide.getResourceString("TitleCantFindClassFile"), (Object) clsName);
      }
      else {
        title = ide.getResourceString("TitleCantFindFile");
      }

      dialog = pane.createDialog(ide.getMainFrame(), title);

      ide.getContextHelp().setHelpTopic(dialog, "dialog", "BrowseSearch");
    }

    /**
     * Restores the saved window geometry, blocks in the modal show until a button or close
     * disposes the dialog, then saves the geometry back.
     */
    int showDialog() {
      ide.getWindowManager().restoreDialog("BrowseSearchDialog", dialog);
      dialog.show();
      ide.getWindowManager().saveDialog("BrowseSearchDialog", dialog);
      return choice;
    }
  }
  // ********************************************************************

  /** The chooser of the running IDE, for views that hold no IDE. */
  static ChooseFiles getFileChooser() {
    return IDE.instance.getFileChooser();
  }

  /**
   * Delegates directly to locateFile with the same arguments.
   */
  File findFile(String clsName, String file, String extension) {
    return locateFile(clsName, file, extension);
  }

  /**
   * Returns null without prompting when prompts are not allowed, in batch mode, or when the
   * matching don't-prompt setting is on. Otherwise it keeps re-asking until a file is found or the
   * user cancels or picks DontAsk.
   */
  File locateFile(String clsName, String file, String extension) {

    if(!ide.promptsAllowed()) return null;

    // no prompts when running batch processes

    if(ide.isBatchMode()) return null;

    String dontPrompt;
    // Only the extension "debug" selects the debug-info setting; any other value, including null
    // (which concatenates to ".null"), selects the source setting.
    if((".debug"). equals("." + extension)) {
      dontPrompt = "DebugDontPromptForMissingDebugInfo";
      }
    else {
      dontPrompt = "DebugDontPromptForMissingSource";
      }

    if(ide.getSettings().getBoolean(dontPrompt)) return null;
  
    // A Browse or AutoSearch that yields no file continues the loop and shows the question dialog
    // again.
    for(;;) {
      JLabel label = new JLabel(file);
      BrowseSearchDialog bsd = new BrowseSearchDialog(clsName, label);
      int action = bsd.showDialog();
      String title;
      File f;

      switch(action) {
        case BrowseSearchDialog.ACTION_DONT_ASK:
          // Storing true makes every later call with the same kind of extension return null before
          // any dialog is shown.
          ide.getSettings().setBoolean(dontPrompt, true);
          return null;
        case BrowseSearchDialog.ACTION_BROWSE:
          title = ide.getResourceString("TitleBrowseForFile");
          if(clsName != null) {
            title = Util.format1(title, (Object) clsName);
          }
          else {
            title = Util.format1(title, (Object) file);
          }
          try {
            // The missing file's name is passed as the filter pattern and the extension as the
            // settings type. MODE_SEARCH makes a chosen file that does not exist raise an error,
            // which is shown before the question is asked again.
            f = chooseFile(file, title, extension, null, ChooseFiles.MODE_SEARCH);
          }
          catch(IDEError e) {
            ide.showIdeError(e);
            f = null;
          }
          if(f != null) return f;
          continue;
        case BrowseSearchDialog.ACTION_SEARCH:
          title = ide.getResourceString("TitleSearchDirectory");
          if(clsName != null) {
            title = Util.format1(title, (Object) clsName);
          }
          else {
            title = Util.format1(title, (Object) file);
          }
          // Reuses the extension as the settings type, so the last search root is remembered
          // separately for debug and source files.
          f = chooseDirectory(
            ide.getMainFrame(),
            extension,
            title,
            "ButtonSearchDirectory");
  
          if(f == null) continue;

          label = new JLabel();
          // The single option is a plain string, so pressing it only closes the dialog, which is
          // what stops SearchThread.
          JOptionPane pane = new JOptionPane(
            label,
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.DEFAULT_OPTION,
            null,
            new Object[] { Util.stripMnemonic(ide.getResourceString("ButtonCancel")) });

          JDialog dlg = pane.createDialog(
            ide.getMainFrame(),
            ide.getResourceString("TitleSearchingForFile"));

          SearchThread t = new SearchThread(this, label, dlg, f, file);

          // The thread must start before the blocking show, because it is the thread that disposes
          // the dialog when the search ends.
          t.start();
          dlg.show();
  
          f = t.getFound();
          if(f != null) return f;
          continue;
        // Cancel and a window close (choice 0) leave the loop and return null.
        default:
          break;
      }
      break;
    }
    return null;
  }

  // -----------------------------------------------------------------

  public void finalize() throws Throwable {
    // Balances the increment made in the constructor.
    instanceCounter.add(-1);
    super.finalize();
  }

  // -----------------------------------------------------------------

  ChooseFiles(IDE ide) {
    this.ide = ide;
    instanceCounter.add(1);
  }

  // -----------------------------------------------------------------
  // -----------------------------------------------------------------
  // -----------------------------------------------------------------
  // -----------------------------------------------------------------
  // -----------------------------------------------------------------
  // -----------------------------------------------------------------
  // -----------------------------------------------------------------

  // Filters files according to the extension of the file. This has a
  // special action for suffixes of the form "*<whatever>". Users can
  // type in the part of the filename to the right of the "*" and the
  // suffix is automatically added if it isn't present.

  static class PatternFileFilter extends FileFilter{
    private String pattern;
    private String suffix;

    /**
     * A pattern starting with '*' also records the text after it as a suffix, e.g. "*.java" gives
     * ".java". Any other pattern matches only by exact name.
     */
    PatternFileFilter(String pattern) {
      if(pattern != null && pattern.length() > 0 && pattern.charAt(0) == '*') {
        suffix = pattern.substring(1);
      }
      this.pattern = pattern;
    }

    /**
     * Directories always pass so that the user can navigate. With "*.java", "Foo.java" passes by
     * suffix; with "Foo.java", only that exact name passes.
     */
    public boolean accept(File f) {
      if(f.isDirectory()) return true;
      if(pattern == null) return true;
      String name = f.getName();
      if(name.equals(pattern)) return true;
      if(suffix != null && name.endsWith(suffix)) return true;
      return false;
    }

    public String getDescription() {
      return pattern;
    }

    // Resolves a file selected from a file browser. If the file does not
    // exist and the file name does not have an extension, the file's name
    // is extended to have the extension suffix.

    public File resolveFile(File f) {
      // Only patterns that have a suffix can extend a name, and existing files are kept as typed.
      if(suffix == null) return f;
      if(f.exists()) return f;
      String fileName = f.getName();
      // "Foo.txt" stays unchanged because it has a dot; a nonexistent "Foo" under "*.java" becomes
      // "Foo.java".
      if(fileName.indexOf('.') != -1) return f;
      return new File(f.getPath() + suffix);
    }
  }

  // -----------------------------------------------------------------

  private String buttonKey(int mode) {
    String key;
    // Any unknown mode falls back to the "ButtonOpen" text, the same as MODE_SEARCH.
    switch(mode) {
      case MODE_CANCEL:
        key = "ButtonSave";
        break;
      case MODE_SEARCH:
        key = "ButtonOpen";
        break;
      case MODE_BROWSE:
        key = "ButtonCreate";
        break;
      default:
        key = "ButtonOpen";
        break;
    }
    return key;
  }

  // -----------------------------------------------------------------

  File chooseFile(
    String ext,
    String title,
    String type,
    String direc,
    int mode) throws IDEError {
  
    // In batch mode no dialog can be shown, so the title becomes the IDEError message instead.
    if(ide.isBatchMode()) throw new IDEError(title);
    File[] files = showFileDialog(ext, title, type, direc, false, mode);
    // Returns the single selection, or null when the dialog was cancelled or nothing was selected.
    return files == null ? null : files[0];
  }

  // -----------------------------------------------------------------

  File[] chooseFiles(String ext, String title, String type, String direc, int mode) throws IDEError {
    // Same dialog with multi-selection on; the returned array may hold one or more files, or be
    // null.
    return showFileDialog(ext, title, type, direc, true, mode);
  }

  // -----------------------------------------------------------------

  File[] showFileDialog(
    String ext,
    String title,
    String type,
    String direc,
    boolean multiple,
    int mode) throws IDEError {

    ide.assertSwingThread();

    try {
      // Suppression starts inside the try so that the finally block ends it on every path,
      // including early returns and thrown errors.
      ide.beginErrorSuppression();
      String propName = null;
      // Only a directory taken from settings is written back after a choice; an explicit direc is
      // never saved.
      if(direc == null) {
        propName = "FileChooser." + type;
        direc = ide.getSettings().getString(propName);
      }

      JFileChooser chooser = new JFileChooser();
      chooser.setMultiSelectionEnabled(multiple);

      // An empty stored directory falls back to the IDE install directory.
      if(direc.length() != 0) {
        File f = new File(direc);
        chooser.setCurrentDirectory(f);
        }
      else {
        chooser.setCurrentDirectory(new File(ide.getInstallDir()));
        }

      if(ext != null) {
        PatternFileFilter first = null;
        // ext is a ';'-separated list, e.g. "*.java;*.jar" adds two filters, and the first one
        // becomes the active filter.
        StringTokenizer t = new StringTokenizer(ext, ";", false);
        PatternFileFilter filter;
        while(t.hasMoreTokens()) {
          filter = new PatternFileFilter(t.nextToken());
         if(first == null) {
           first = filter;
          }
          chooser.addChoosableFileFilter(filter);
        }

        if(first != null) chooser.setFileFilter(first);
      }

      if(title != null) chooser.setDialogTitle(title);
      String buttonText = ide.getResourceString(buttonKey(mode));
      chooser.setApproveButtonText(Util.stripMnemonic(buttonText));
      chooser.setApproveButtonMnemonic(Util.getMnemonic(buttonText));

      // The open dialog is used in every mode; the mode changes only the approve text and the
      // existence check.
      int returnVal = chooser.showOpenDialog(ide.getMainFrame());
      if(returnVal != JFileChooser.APPROVE_OPTION) return null;
      File f;
      if(multiple) {
        File[] af = chooser.getSelectedFiles();
        if(af.length == 0) return null;
        // With several files selected, the parent of the first one is remembered and the array is
        // returned as is, without suffix resolution by the active filter.
        if(af.length > 1) {
          if(propName != null) {
            ide.getSettings().setString(propName, af[0].getParent());
          }
          if(mode == MODE_SEARCH) {
            for(int i = 0; i < af.length; i++) {
              if(!af[i].exists()) {
                ide.throwErrorWithArg("ErrorFileNotFound", af[i].getPath());
              }
            }
          }
          return af;
        }
        f = af[0];
      }
      else {
        f = chooser.getSelectedFile();
      }
      if(f == null) return null;

      // Only the filter the user left active is used to add a missing suffix to the single chosen
      // file.
      FileFilter filter = chooser.getFileFilter();
      if(filter instanceof PatternFileFilter) {
        f = ((PatternFileFilter)filter).resolveFile(f);
      }

      // The existence check runs after suffix resolution, so typing "Foo" under "*.java" checks
      // whether Foo.java exists.
      if(mode == MODE_SEARCH) {
        if(!f.exists()) ide.throwErrorWithArg("ErrorFileNotFound", f.getPath());
      }

      // Remembers the chosen file's parent directory as the next starting directory for this type.
      if(propName != null) {
        ide.getSettings().setString(propName, f.getParent());
      }

      return new File[] { f };
    }
    finally {
      // Pairs with beginErrorSuppression above.
      ide.endErrorSuppression();
    }
  }

  // -----------------------------------------------------------------

  File chooseDirectory(Component parent, String type, final String title, final String key) {

    ide.assertSwingThread();

    try {
      ide.beginErrorSuppression();

      File f;
      // Kept apart from the "FileChooser." keys, so the last search root and the last browsed file
      // directory are stored separately.
      String propName = "DirectoryChooser." + type;
      String currDir = ide.getSettings().getString(propName);

      JFileChooser chooser = new JFileChooser();

      // Opens the parent of the remembered directory and preselects the directory itself.
      if(currDir.length() != 0) {
        f = new File(currDir);
        chooser.setCurrentDirectory(f.getParentFile());
        chooser.setSelectedFile(f);
        }
      else {
        chooser.setCurrentDirectory(new File(ide.getInstallDir()));
        }

      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle(title);

      String buttonText = ide.getResourceString(key);
      chooser.setApproveButtonMnemonic(Util.getMnemonic(buttonText));

      // The approve text comes from the caller's resource key, with its mnemonic stripped and set
      // on the button separately.
      int returnVal = chooser.showDialog(parent, Util.stripMnemonic(buttonText));
      if(returnVal != JFileChooser.APPROVE_OPTION) return null;
      f = chooser.getSelectedFile();
      // Stores the full path of the selected directory rather than its parent, which is what the
      // preselection above expects.
      ide.getSettings().setString(propName, f.getPath());
      return f;
    }
    finally {
      ide.endErrorSuppression();
    }
  }
  // -----------------------------------------------------------------
}
