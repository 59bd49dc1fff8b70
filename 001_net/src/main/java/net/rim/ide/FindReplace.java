/*
 * Provides editor find and replace, and find-in-files, for the IDE. Search options and the search,
 * replace, file-type and folder histories live in IDE properties, and getSearchPattern compiles
 * them into a cached ORO Perl5 pattern that option and string changes invalidate. The modal Find
 * and Replace dialogs write their controls back to properties and drive a ReplaceListener, which
 * selects matches and replaces text in the active window. Find in Files builds a file enumeration
 * for a project or a folder, filters it by name patterns and hands it to a SearchThread, which
 * scans line by line in the background and reports to a FindListener and the output pane. The
 * shared searching flag lets stop() end such a scan between files, and lets a second Find in Files
 * request act as a stop.
 */
package net.rim.ide;

import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Pattern;
import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Perl5Matcher;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.MatchResult;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

class FindReplace {

  private IDE ide;
  private IDEProperties properties;

  /**
   * Cached editor pattern; null means getSearchPattern must rebuild it from the search history and
   * option properties. startQuietSearch also stores the listener's pattern here.
   */
  private Pattern searchPattern;
  private Perl5Compiler patternCompiler;
  /**
   * Matcher and substitution shared by ReplaceDialog.replaceNext; each SearchThread makes its own
   * matcher instead, so background scans do not use these.
   */
  private Perl5Matcher matcher;
  private Perl5Substitution replacer;

  /**
   * True while a find-in-files scan may run. SearchThread tests it before each file, so stop()
   * ends a scan only after the current file; runSearch and startQuietSearch set it.
   */
  private boolean searching = false;
  private FindListener findListener;

  /**
   * Scope ids; they are also the indexes into FindInFilesDialog.scopeControls and the values
   * stored under the FindInFilesType property.
   */
  public final static int FINDTYPE_PROJECT = 0;
  public final static int FINDTYPE_FOLDER = 1;

  /**
   * Each history is persisted under its own property name, with the most recent entry at index 0.
   */
  private FindHistoryModel searchHistory;
  private FindHistoryModel replaceHistory;
  private FindHistoryModel fileTypeHistory;

  private static final int MAX_HISTORY = 10;

  void stop() {
    searching = false;
  }

  boolean isSearching() {
    return searching;
  }

  public void setFindListener(FindListener listener) {
    findListener = listener;
  }

  /**
   * Runs a project search with no dialog, driven wholly by the FindListener: a default listener is
   * made when none was set, the project's files are filtered by the listener's extensions, and a
   * SearchThread scans them in the background. A null enumeration ends the search at once, and a
   * malformed pattern goes to ide.error.
   */
  public void startQuietSearch() {
    if (findListener == null) findListener = new FindListener();
    searching = true;
    // The cache is cleared and then replaced by the listener's pattern, so getSearchPattern
    // returns that pattern until an option or the search string changes.
    invalidatePattern();
    FileEnumeration fileEnum = ide.getProjectFiles(findListener.getProject());
    if (fileEnum == null) {
      stop();
      return;
    }
    try {
      Pattern pattern = getListenerPattern(findListener);
      // A listener with no search string gives a null pattern, and no thread is started.
      if (pattern == null) return;
      searchPattern = pattern;
      SearchThread ft = new SearchThread(findListener, new FilteredFileEnumeration(fileEnum, findListener.getFileExt()), (Perl5Pattern) searchPattern);
      ft.start();
    } catch (IDEError e) {
      ide.error(e);
    }
  }

  /**
   * Builds a pattern from the listener alone, ignoring the option properties. Plain text is not
   * quoted, only wrapped in word-boundary groups, so foo becomes (^|\b)foo($|\b); the compile mask
   * is the same base value getSearchPattern starts from. A compile failure becomes an IDEError
   * carrying the ErrorMalformedSearchString text.
   */
  static Pattern getListenerPattern(FindListener listener) throws IDEError {
    Pattern pattern = null;
    String searchString = listener.getSearchString();
    if (searchString == null) return null;
    if (!listener.isRegularExpression())
      searchString = "(^|\\b)" + searchString + "($|\\b)";
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      pattern = compiler.compile(searchString, 16);
    } catch (MalformedPatternException e) {
      throw new IDEError(Resources.get("ErrorMalformedSearchString"));
    }
    return pattern;
  }

  /**
   * A request made while a scan is running acts as a stop: the scan is told to end and no dialog
   * is returned. Otherwise a new dialog gets the .java wildcard, which setFileFilter uses only
   * when no filter was saved.
   */
  FindInFilesDialog findInFilesDialog() {
    if (searching) {
      stop();
      return null;
    }
    FindInFilesDialog dialog = new FindInFilesDialog(ide.getFrame());
    if (dialog == null) return null;
    dialog.setFileFilter(Util.wildCard(".java"));
    return dialog;
  }

  /**
   * Opens on project scope and stores projectName as the saved project; the combo picks it up in
   * updateFromProperties, which runs when the dialog is shown.
   */
  FindInFilesDialog findInProjectDialog(String projectName) {
    FindInFilesDialog dialog = findInFilesDialog();
    if (dialog == null) return null;
    dialog.setScope(FINDTYPE_PROJECT);
    dialog.setProject(projectName);
    return dialog;
  }

  /**
   * Opens on folder scope with folder moved to the front of the folder history, which also makes
   * it the combo's selection and saves the history.
   */
  FindInFilesDialog findInFolderDialog(String folder) {
    FindInFilesDialog dialog = findInFilesDialog();
    if (dialog == null) return null;
    dialog.setScope(FINDTYPE_FOLDER);
    dialog.addFolder(folder);
    return dialog;
  }

  /**
   * Folder scope plus a file type: file is selected in the type combo if it is already listed,
   * otherwise it is added to the type history.
   */
  FindInFilesDialog findInFileDialog(String folder, String file) {
    FindInFilesDialog dialog = findInFolderDialog(folder);
    if (dialog == null) return null;
    dialog.selectFileType(file);
    return dialog;
  }

  /**
   * Combo model whose entries are persisted as a string-vector property under name. The vector
   * read from properties is given to DefaultComboBoxModel, which in Swing keeps that vector as its
   * own storage, so save() writes back what the combo shows after inserts and removals.
   */
  private class FindHistoryModel extends DefaultComboBoxModel {
    private String name;
    private Vector items;

    FindHistoryModel(String name) {
      this(properties.getStringVectorProperty(name), name);
    }

    private FindHistoryModel(Vector v, String name) {
      super(v);
      this.name = name;
      items = v;
    }

    void save() {
      properties.putStringVectorProperty(name, items);
    }
  }

  /**
   * What the factory methods hand back; showDialog only forwards to showAndConfirm.
   */
  public interface SearchDialog {
    public void setVisible(boolean vis);
    public boolean showAndConfirm();

    default boolean showDialog() {
      return showAndConfirm();
    }
  }

  /**
   * Pairs with ObjectCounter.add in the constructor, so live instances can be counted.
   */
  public void finalize() throws Throwable {
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   * properties must be assigned before the history models are built, because FindHistoryModel
   * reads its initial entries from them. Folder history is made separately by each
   * FindInFilesDialog.
   */
  FindReplace(IDE ide) {
    ObjectCounter.add(this);
    this.ide = ide;
    properties = this.ide.getProperties();

    patternCompiler = new Perl5Compiler();
    matcher = new Perl5Matcher();
    replacer = new Perl5Substitution();

    searchHistory = new FindHistoryModel("SearchString");
    replaceHistory = new FindHistoryModel("replaceStrings");
    fileTypeHistory = new FindHistoryModel("ExtString");
  }

  /**
   * Keeps the most recent entry first and at most MAX_HISTORY entries: an existing copy is removed
   * before inserting at the front, so [a, b, c] plus b becomes [b, a, c], and an eleventh entry
   * pushes out the last. The string also becomes the selection and the list is saved at once. When
   * s is already first, nothing changes and nothing is saved.
   */
  private static void addToHistory(FindHistoryModel model, String s) {
    if (model.getSize() > 0 && model.getElementAt(0).equals(s)) return;
    model.removeElement(s);
    model.insertElementAt(s, 0);
    if (model.getSize() > MAX_HISTORY)
      model.removeElementAt(model.getSize() - 1);
    model.setSelectedItem(s);
    model.save();
  }

  /**
   * Takes literal text, such as an editor selection, as the search string. In regex mode it has to
   * be quoted here, because getSearchPattern quotes only in plain mode; the escaped spaces that
   * quotemeta produces are turned back into plain spaces, so a.b c is stored as a\.b c.
   */
  void setSearchStringNotMeta(String s) {
    if (isRegexp()) {
      s = Perl5Compiler.quotemeta(s);
      s = Util.replace(s, "\\ ", " ");
    }
    setSearchString(s);
  }

  /**
   * Stores s as a regular expression and turns regex mode on, which drops the cached pattern if
   * the mode changed.
   */
  void setSearchStringMeta(String s) {
    setRegexp(true);
    setSearchString(s);
  }

  /**
   * Text containing a newline is ignored entirely: no history entry, and the cached pattern stays.
   * Otherwise the string goes to the front of the search history, where getLastSearchString reads
   * it, and the pattern is dropped so the next getSearchPattern recompiles.
   */
  void setSearchString(String s) {
    if (s.indexOf("\n") != -1) return;
    addToHistory(searchHistory, s);
    invalidatePattern();
  }

  /**
   * Compiles lazily from the front of the search history and the three option properties, and
   * caches the result until invalidatePattern. Quoting is done before the word wrap so the
   * boundary groups stay live regex. Example: a.b with match word on and match case off becomes
   * (^|\b)a\.b($|\b), compiled with mask 16|1 = 17. With no previous search or a bad expression,
   * Util.throwError is called with the matching resource key.
   */
  Pattern getSearchPattern() throws IDEError {
    if (searchPattern == null) {
      int mask = 16;
      String searchString = getLastSearchString();
      if (searchString == null) {
        Util.throwError("ErrorNoPreviousSearch");
      }
      if (!isRegexp())
        searchString = Perl5Compiler.quotemeta(searchString);
      if (!isMatchCase())
        mask |= 1;
      if (isMatchWord())
        searchString = "(^|\\b)" + searchString + "($|\\b)";
      try {
        searchPattern = patternCompiler.compile(searchString, mask);
      } catch (MalformedPatternException e) {
        Util.throwError("ErrorMalformedSearchString");
      }
    }
    return searchPattern;
  }

  /**
   * Front of the replace history, or null when it is empty; ReplaceDialog.applySettings puts the
   * typed replacement there first.
   */
  String getReplaceString() {
    DefaultComboBoxModel model = getReplaceModel();
    if (model.getSize() > 0)
      return (String)model.getElementAt(0);
    return null;
  }

  SearchDialog getFindDialog() {
    return new FindDialog(ide.getFrame());
  }

  SearchDialog getReplaceDialog(ReplaceListener listener) {
    return new ReplaceDialog(ide.getFrame(), listener);
  }

  /**
   * Null when the history is empty; hasSearchText and prepareOutput depend on that.
   */
  private String getLastSearchString() {
    DefaultComboBoxModel model = getSearchModel();
    if (model.getSize() > 0)
      return (String)model.getElementAt(0);
    return null;
  }

  private DefaultComboBoxModel getSearchModel() {
    return searchHistory;
  }

  private void addReplaceString(String s) {
    addToHistory(replaceHistory, s);
  }

  private DefaultComboBoxModel getReplaceModel() {
    return replaceHistory;
  }

  private DefaultComboBoxModel getFileTypeModel() {
    return fileTypeHistory;
  }

  private void addFileType(String s) {
    addToHistory(fileTypeHistory, s);
  }

  private boolean isMatchWord() {
    return properties.getBoolProperty("SearchIsMatchWord");
  }

  /**
   * Each setter compares against the stored value before overwriting it, so an unchanged option
   * keeps the cached pattern.
   */
  void setMatchWord(boolean value) {
    if (value != isMatchWord()) invalidatePattern();
    properties.putBoolProperty("SearchIsMatchWord", value);
  }

  private boolean isMatchCase() {
    return properties.getBoolProperty("SearchIsMatchCase");
  }

  void setMatchCase(boolean value) {
    if (value != isMatchCase()) invalidatePattern();
    properties.putBoolProperty("SearchIsMatchCase", value);
  }

  private boolean isRegexp() {
    return properties.getBoolProperty("SearchIsRegexp");
  }

  void setRegexp(boolean value) {
    if (value != isRegexp()) invalidatePattern();
    properties.putBoolProperty("SearchIsRegexp", value);
  }

  private void invalidatePattern() {
    searchPattern = null;
  }

  /** Unescape Java string with backslash escape sequences. */
  private String unescape(String input) {
    // Only \n, \r and \t are translated; any other escaped character is copied without its
    // backslash, and a lone backslash at the very end is kept. Example: the six characters a\tb\\
    // become a, a tab, b and one backslash.
    StringBuffer output = new StringBuffer();
    int ilen = input.length();
    for (int i = 0; i < ilen; i++) {
      // The end-of-input test comes first, so charAt(++i) never reads past the last character.
      if (i+1 == ilen || input.charAt(i) != '\\') {
        output.append(input.charAt(i));
        continue;
      }
      char c = input.charAt(++i);
      switch (c) {
        case 'n':
          output.append('\n');
          break;
        case 'r':
          output.append('\r');
          break;
        case 't':
          output.append('\t');
          break;
        default:
          output.append(c);
      }
    }
    return output.toString();
  }

  /**
   * Zero minimum and preferred size with a very large maximum, so in a box it takes up leftover
   * space, and in a grid row it fills an otherwise empty cell.
   */
  private static class SpacerFiller extends Box.Filler {
    SpacerFiller() {
      super (new Dimension(0, 0), new Dimension(0, 0), new Dimension(10000, 10000));
    }
  }

  /**
   * Common layout and behaviour for the three dialogs: a grid of label, field and button rows on
   * top, a column of check boxes in the middle and a row of buttons below. Subclasses add their
   * rows in their own constructors after buildLayout has run, and supply confirm and cancel, to
   * which Enter, Escape and the window close box are routed. Options move from properties into the
   * controls in updateFromProperties on each show, and back in applySettings.
   */
  private abstract class FindDialogBase extends JDialog implements SearchDialog {
    protected JButton findPopupButton;
    protected JButton replacePopupButton;

    protected Frame parentFrame;

    protected JCheckBox matchWordBox;
    protected JCheckBox matchCaseBox;
    protected JCheckBox regexpBox;

    protected JComboBox searchCombo;

    /**
     * addRow uses fieldConstraints to stretch the middle cell and lastConstraints to end the row.
     */
    private GridBagLayout gridLayout;
    private GridBagConstraints fieldConstraints;
    private GridBagConstraints lastConstraints;

    private Container topPanel;
    private Container contentBox;
    private Container bottomPanel;

    /**
     * sizeInitialized limits the sizing work to the first show; defaultButtonSet makes only the
     * first JButton added the default button.
     */
    private boolean sizeInitialized;
    private boolean defaultButtonSet;

    /**
     * Set by each addComboRow call to that row's popup button, or to null; callers must read it
     * right after the call, before another combo row replaces it.
     */
    protected JButton lastPopupButton;

    FindDialogBase(Frame frame, String title) {
      this(frame, title, true);
    }

    FindDialogBase(Frame frame, String title, boolean modal) {
      super(frame, title, modal);

      parentFrame = frame;

      buildLayout();
    }

    protected abstract void confirm();
    protected abstract void cancel();

    void enterPressed() {
      confirm();
    }

    void escapePressed() {
      cancel();
    }

    /**
     * Enter and Escape are deferred with invokeLater, so confirm or cancel, which may dispose the
     * dialog, run after the key event has finished. The event is consumed, but false is always
     * returned, so processKeyEvent still passes it on to normal handling.
     */
    protected boolean handleKey(KeyEvent e) {
      int keycode = e.getKeyCode();

      if (keycode == KeyEvent.VK_ENTER) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            enterPressed();
          }
        });
        e.consume();
      } else if (keycode == KeyEvent.VK_ESCAPE) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            escapePressed();
          }
        });
        e.consume();
      }
      return false;
    }

    /**
     * While the search combo has focus the key goes only to normal processing; its
     * ComboKeyListener then calls handleKey on key release, unless the drop-down list is open.
     */
    public void processKeyEvent(KeyEvent e) {
      if (searchCombo.hasFocus() || searchCombo.getEditor().getEditorComponent().hasFocus()) {
        super.processKeyEvent(e);
      } else {
        if (!handleKey(e)) super.processKeyEvent(e);
      }
    }

    /**
     * The content pane stacks three areas: the grid panel, a horizontal box whose spacer keeps the
     * check box column at the left, and the button panel. The close box calls cancel() instead of
     * hiding the window, so each dialog's own close handling runs.
     */
    private void buildLayout() {
      Container c = getContentPane();
      c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));

      gridLayout = new GridBagLayout();
      topPanel = new JPanel(gridLayout);
      fieldConstraints = new GridBagConstraints();
      lastConstraints = new GridBagConstraints();
      fieldConstraints.fill = GridBagConstraints.BOTH;
      fieldConstraints.weightx = 1.0;
      lastConstraints.gridwidth = GridBagConstraints.REMAINDER;
      Container top = topPanel;

      contentBox = new Box(BoxLayout.Y_AXIS);
      Container middle = new Box(BoxLayout.X_AXIS);
      middle.add(contentBox);
      middle.add(new SpacerFiller());

      bottomPanel = new JPanel();
      Container bottom = bottomPanel;

      c.add(top);
      c.add(middle);
      c.add(bottom);

      ((JComponent)c).setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          cancel();
        }
      });
    }

    /**
     * The first show sizes the dialog to its packed height at a fixed width of 450 and restores
     * the location saved under FindReplace, a key all three dialogs share. Every show then
     * refreshes the controls from properties. The dialogs are modal, so super.setVisible(true)
     * returns only once the dialog has closed.
     */
    public void setVisible(boolean vis) {
      if (vis) {
        if (!sizeInitialized) {
          pack();
          Dimension d = getMinimumSize();
          d.width = 450;
          setSize(d);
          setResizable(false);
          IDEProperties.restoreDialogLocation(ide, "FindReplace", this);
          sizeInitialized = true;
        }
        updateFromProperties();
      }
      super.setVisible(vis);
    }

    /**
     * Saves the location under the shared key on every close, whether by confirm, cancel or a
     * Close button.
     */
    public void dispose() {
      IDEProperties.saveDialogLocation(ide, "FindReplace", this);
      super.dispose();
    }

    /**
     * c1 gets the layout's default constraints, c2 stretches across the free width and c3 ends the
     * row, so each call adds exactly one three-cell row.
     */
    protected void addRow(Component c1, Component c2, Component c3) {
      topPanel.add(c1);
      gridLayout.setConstraints(c2, fieldConstraints);
      topPanel.add(c2);
      gridLayout.setConstraints(c3, lastConstraints);
      topPanel.add(c3);
    }

    protected void addToContent(Component c) {
      contentBox.add(c);
    }

    /**
     * The first JButton added becomes the root pane's default button; each dialog adds Find first.
     */
    protected void addBottomComponent(Component c) {
      bottomPanel.add(c);
      if (!defaultButtonSet && c instanceof JButton) {
        getRootPane().setDefaultButton((JButton)c);
        defaultButtonSet = true;
      }
    }

    /**
     * The right-hand cell is a popup button wired to listener, or a spacer when listener is null.
     */
    protected JComboBox addComboRow(Component label, ComboBoxModel model, ActionListener listener) {
      JComboBox box = createCombo(model);
      Component right;
      if (listener != null) {
        lastPopupButton = createPopupButton(listener);
        right = lastPopupButton;
      } else {
        right = new SpacerFiller();
        lastPopupButton = null;
      }
      addRow(label, box, right);
      return box;
    }

    /**
     * Must run before updateFromProperties, applySettings or processKeyEvent, all of which use
     * searchCombo.
     */
    protected void buildFindRow() {
      searchCombo = addComboRow(new JLabel(Resources.get("FindLabelFind")),
          getSearchModel(), new PopupMenuListener());
      findPopupButton = lastPopupButton;
    }

    /**
     * Blank row with a 5-pixel vertical strut in its last cell, leaving a gap between field rows.
     */
    protected void addSpacerRow() {
      addRow(new SpacerFiller(), new SpacerFiller(), Box.createVerticalStrut(5));
    }

    /**
     * The regex popups are enabled only while the regexp box is both enabled and ticked.
     */
    void updatePopupButtons() {
      boolean on = regexpBox.isEnabled() && regexpBox.isSelected();
      if (findPopupButton != null)
        findPopupButton.setEnabled(on);
      if (replacePopupButton != null)
        replacePopupButton.setEnabled(on);
    }

    /**
     * The item listener keeps the popup buttons in step whenever the regexp box is toggled; the
     * boxes get their values later, in updateFromProperties.
     */
    protected void createCheckBoxes() {
      matchWordBox = ide.makeCheckBox("FindMatchWord");
      matchCaseBox = ide.makeCheckBox("FindMatchCase");
      regexpBox = ide.makeCheckBox("FindRegexp");
      regexpBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          updatePopupButtons();
        }
      });

      addToContent(matchWordBox);
      addToContent(matchCaseBox);
      addToContent(regexpBox);
    }

    protected JButton addNamedButton(String res, ActionListener listener) {
      JButton button = createButton(res, listener);
      addBottomComponent(button);
      return button;
    }

    /**
     * Acts on key release rather than key press, and only while the list is closed, so Enter and
     * Escape pick or close list entries while it is open.
     */
    private class ComboKeyListener implements KeyListener {
      private JComboBox combo;

      ComboKeyListener(JComboBox combo) {
        this.combo = combo;
      }

      public void keyPressed(KeyEvent e) {
      }

      public void keyReleased(KeyEvent e) {
        if (!combo.isPopupVisible()) {
          handleKey(e);
        }
      }

      public void keyTyped(KeyEvent e) {
      }
    }

    /*
     * Remembers recent caret positions so that a caret that jumps from
     * the start of the field to its end is put back where it was, and
     * restores the last caret position when the field gains the focus.
     */
    private class ComboCaretListener implements CaretListener, FocusListener {
      /**
       * dot is the latest caret position and lastDot and prevDot are the two before it; -1 means
       * unknown and is set whenever text is selected.
       */
      private int dot = -1;
      private int lastDot = -1;
      private int prevDot = -1;
      private boolean active = true;

      /**
       * Example: in abcdef with the caret at 3, a jump to 0 and then to 6, the end, leaves prevDot
       * 3, lastDot 0 and dot 6, so the caret is put back at 3. The length check keeps
       * setCaretPosition within the current text.
       */
      public void caretUpdate(CaretEvent e) {
        if (e.getDot() != e.getMark()) {
          prevDot = lastDot = dot = -1;
          return;
        }
        prevDot = lastDot;
        lastDot = dot;
        dot = e.getDot();
        JTextField field = (JTextField)e.getSource();
        if (lastDot == 0 && prevDot != -1 && prevDot != 0) { // move right from 0
          String text = field.getText();
          if (dot == text.length()) { // dot is already at the end
            dot = prevDot;
            if (dot <= text.length()) {
              field.setCaretPosition(dot);
            }
          }
        }
      }

      public void focusLost(FocusEvent e) {
      }

      /**
       * Puts the caret back at the remembered position when focus returns; any failure to set it,
       * such as a position past the current text, is ignored.
       */
      public void focusGained(FocusEvent e) {
        try {
          if (dot != -1) {
            ((JTextField)e.getSource()).setCaretPosition(dot);
          }
        } catch (Throwable t) {
        }
      }
    }

    /**
     * The editor is cast to JTextField, which the default combo editor provides; the key, focus
     * and caret listeners go on that field rather than on the combo.
     */
    private JComboBox createCombo(ComboBoxModel model) {
      JComboBox result = new JComboBox(model);
      result.setEditable(true);
      JTextField editor = (JTextField)result.getEditor().getEditorComponent();
      editor.addKeyListener(new ComboKeyListener(result));
      result.setMaximumRowCount(4);
      ComboCaretListener listener = new ComboCaretListener();
      editor.addFocusListener(listener);
      editor.addCaretListener(listener);
      editor.selectAll();
      return result;
    }

    /**
     * The left and right margins are set to the top margin, giving a narrow button beside the
     * field.
     */
    private JButton createPopupButton(ActionListener listener) {
      JButton button = new JButton("\u25BA");
      button.addActionListener(listener);
      Insets insets = button.getMargin();
      insets.left = insets.top;
      insets.right = insets.top;
      button.setMargin(insets);
      return button;
    }

    private JButton createButton(String res, ActionListener listener) {
      JButton button = ide.makeButton(res);
      button.addActionListener(listener);
      return button;
    }

    /**
     * The popup buttons are updated explicitly because setSelected fires no item event when the
     * regexp box's state does not change.
     */
    protected void updateFromProperties() {
      matchWordBox.setSelected(isMatchWord());
      matchCaseBox.setSelected(isMatchCase());
      regexpBox.setSelected(isRegexp());
      updatePopupButtons();

      searchCombo.setSelectedItem(getLastSearchString());
    }

    /**
     * Options are stored before the search string, and each may drop the cached pattern. The typed
     * editor text is read rather than the combo selection, so text the user has edited is what
     * gets saved.
     */
    protected void applySettings() {
      setMatchWord(matchWordBox.isSelected());
      setMatchCase(matchCaseBox.isSelected());
      setRegexp(regexpBox.isSelected());

      setSearchString((String)searchCombo.getEditor().getItem());
    }

    /**
     * Offers regex fragments keyed by resource names; each entry inserts its text into the search
     * field at the caret. Entries made with offset 1 leave the caret one character before the end,
     * inside the brackets or parentheses.
     */
    private class PopupMenuListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = searchCombo;
        Hashtable menu = new Hashtable();
        menu.put("PopupFindAnyChar", new InsertTextAction(cb, "."));
        menu.put("PopupFindCharInRange", new InsertTextAction(cb, "[]", 1));
        menu.put("PopupFindCharNotInRange", new InsertTextAction(cb, "[^]", 1));
        menu.put("PopupFindBeginningOfLine", new InsertTextAction(cb, "^"));
        menu.put("PopupFindEndOfLine", new InsertTextAction(cb, "$"));
        menu.put("PopupFindTaggedExpression", new InsertTextAction(cb, "()", 1));
        menu.put("PopupFindUntaggedExpression", new InsertTextAction(cb, "(?:)", 1));
        menu.put("PopupFindOr", new InsertTextAction(cb, "|"));
        menu.put("PopupFindZeroOrMore", new InsertTextAction(cb, "*"));
        menu.put("PopupFindOneOrMore", new InsertTextAction(cb, "+"));
        menu.put("PopupFindZeroOrOne", new InsertTextAction(cb, "?"));
        menu.put("PopupFindDigit", new InsertTextAction(cb, "\\d"));
        menu.put("PopupFindNonDigit", new InsertTextAction(cb, "\\D"));
        menu.put("PopupFindWord", new InsertTextAction(cb, "\\w"));
        menu.put("PopupFindNonWord", new InsertTextAction(cb, "\\W"));
        menu.put("PopupFindWhiteSpace", new InsertTextAction(cb, "\\s"));
        menu.put("PopupFindNonWhiteSpace", new InsertTextAction(cb, "\\S"));
        menu.put("PopupFindWordBoundary", new InsertTextAction(cb, "\\b"));
        menu.put("PopupFindNonWordBoundary", new InsertTextAction(cb, "\\B"));

        menu.put("PopupFindHexNumber", new InsertTextAction(cb, "0[xX][0-9a-fA-F]+[lL]?"));
        menu.put("PopupFindNumber", new InsertTextAction(cb, "\\b\\d+(?:\\.\\d*)?[lL]?\\b"));
        menu.put("PopupFindInteger", new InsertTextAction(cb, "\\b\\d+[lL]?\\b"));
        menu.put("PopupFindJavaID", new InsertTextAction(cb, "\\w+"));
        menu.put("PopupFindQuotedString", new InsertTextAction(cb, "\"[^\"]*\""));

        JPopupMenu popup = ide.getMenu().createPopupMenu("Find", menu);
        Component button = (Component)e.getSource();
        popup.show(button, button.getWidth(), 0);
      }
    }

    /**
     * Inserts fixed text into a combo's editor, replacing any selection, and puts the caret
     * caretOffset characters before the end of the inserted text.
     */
    protected class InsertTextAction implements ActionListener {
      private JComboBox combo;
      private String insertText;
      private int caretOffset;

      InsertTextAction(JComboBox comboBox, String insert, int offset) {
        combo = comboBox;
        insertText = insert;
        caretOffset = offset;
      }

      InsertTextAction(JComboBox comboBox, String insert) {
        this(comboBox, insert, 0);
      }

      /**
       * Choosing any fragment turns regex mode on.
       */
      public void actionPerformed(ActionEvent e) {
        regexpBox.setSelected(true);
        updatePopupButtons();

        JTextField editor = (JTextField)combo.getEditor().getEditorComponent();
        int pos = editor.getCaretPosition();

        String sel = editor.getSelectedText();
        editor.replaceSelection(insertText);

        // Example: in abcdef with bcd selected and the caret at 4, inserting () with offset 1
        // gives pos 4 - 3 + 2 - 1 = 2, the caret between the new parentheses in a()ef.
        if (sel != null) pos -= sel.length(); // replaceSelection made us lose the selection
        pos += insertText.length() - caretOffset;

        editor.requestFocus();
        editor.setCaretPosition(pos);
      }
    }
  }

  /**
   * Modal find prompt: Find and Enter mark it accepted, while Cancel, Escape and the close box do
   * not; the options are written back only when it is accepted.
   */
  private class FindDialog extends FindDialogBase {
    private boolean accepted = false;

    FindDialog(Frame frame) {
      super(frame, Resources.get("TitleFindDialog"));

      buildFindRow();
      createCheckBoxes();
      addNamedButton("Find", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          confirm();
        }
      });
      addNamedButton("Cancel", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancel();
        }
      });

      ide.getHelp().setID(this, "dialog", "Find");
    }

    protected void confirm() {
      accepted = true;
      dispose();
    }

    protected void cancel() {
      accepted = false;
      dispose();
    }

    /**
     * setVisible blocks until the modal dialog is disposed, so accepted is final when it is read.
     */
    public boolean showAndConfirm() {
      setVisible(true);
      if (accepted) {
        applySettings();
      }
      return accepted;
    }
  }

  /**
   * Replace prompt that stays open while Find, Replace and Undo work against the ReplaceListener;
   * Close, Escape, the close box and the end of Replace All dispose it.
   */
  private class ReplaceDialog extends FindDialogBase {
    private ReplaceListener listener;

    private JComboBox replaceCombo;

    /**
     * True until the first Find, Replace or Replace All in this dialog; Replace All passes it to
     * beginSearch, so it rewinds only when nothing has been searched yet.
     */
    private boolean fromStart;

    ReplaceDialog(Frame frame, ReplaceListener listener) {
      super(frame, Resources.get("TitleReplaceDialog"));
      this.listener = listener;

      buildFindRow();
      addSpacerRow();
      fromStart = true;
      replaceCombo = addComboRow(new JLabel(Resources.get("FindLabelReplace")),
          getReplaceModel(), new ReplacePopupListener());
      // Captured right after the replace row is added, before anything else can change
      // lastPopupButton.
      replacePopupButton = lastPopupButton;

      createCheckBoxes();

      addNamedButton("Find", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          confirm();
        }
      });
      addNamedButton("Replace", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doReplace();
        }
      });
      addNamedButton("ReplaceAll", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doReplaceAll();
        }
      });
      addNamedButton("Undo", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          doUndo();
        }
      });
      addNamedButton("Close", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          cancel();
        }
      });

      ide.getHelp().setID(this, "dialog", "Replace");
    }

    /**
     * Inserts the group references $1 through $9 into the replace field; like every
     * InsertTextAction it also turns regex mode on, which replaceNext needs for the references to
     * be expanded.
     */
    private class ReplacePopupListener implements ActionListener {
      public void actionPerformed(ActionEvent e) {
        JComboBox cb = replaceCombo;
        Hashtable menu = new Hashtable();
        menu.put("PopupReplaceTagged1", new InsertTextAction(cb, "$1"));
        menu.put("PopupReplaceTagged2", new InsertTextAction(cb, "$2"));
        menu.put("PopupReplaceTagged3", new InsertTextAction(cb, "$3"));
        menu.put("PopupReplaceTagged4", new InsertTextAction(cb, "$4"));
        menu.put("PopupReplaceTagged5", new InsertTextAction(cb, "$5"));
        menu.put("PopupReplaceTagged6", new InsertTextAction(cb, "$6"));
        menu.put("PopupReplaceTagged7", new InsertTextAction(cb, "$7"));
        menu.put("PopupReplaceTagged8", new InsertTextAction(cb, "$8"));
        menu.put("PopupReplaceTagged9", new InsertTextAction(cb, "$9"));

        JPopupMenu popup = ide.getMenu().createPopupMenu("Replace", menu);
        Component button = (Component)e.getSource();
        popup.show(button, button.getWidth(), 0);
      }
    }

    /**
     * replaceCombo can still be null for key events that arrive before the constructor assigns it.
     */
    public void processKeyEvent(KeyEvent e) {
      if (replaceCombo != null && (replaceCombo.hasFocus() ||
        replaceCombo.getEditor().getEditorComponent().hasFocus())) {
        super.processKeyEvent(e);
      } else {
        if (!handleKey(e)) super.processKeyEvent(e);
      }
    }

    protected void updateFromProperties() {
      super.updateFromProperties();
      searchCombo.setSelectedItem(getLastSearchString());
      // The replace field is filled from the front of the replace history.
      replaceCombo.setSelectedItem(getReplaceString());
    }

    protected void applySettings() {
      super.applySettings();
      // The typed replacement goes to the front of the replace history, where getReplaceString
      // reads it.
      addReplaceString((String)replaceCombo.getEditor().getItem());
    }

    /**
     * Find button and Enter: saves the settings, then asks the listener for the next match with
     * failure reporting and wrapping allowed; the dialog stays open.
     */
    protected void confirm() {
      applySettings();
      try {
        listener.reportResult(true, true);
        fromStart = false;
      } catch (IDEError e) {
        ide.error(e);
      }
    }

    /**
     * Replaces the listener's current text only if the whole of it matches, because matches is
     * used rather than contains; a null or non-matching selection returns false and changes
     * nothing. In regex mode the replacement is unescaped and built with interpolation mode 0,
     * which expands $n references; in plain mode, -1 inserts it literally. One substitution is
     * made over the selected text.
     */
    private boolean replaceNext() throws IDEError {
      fromStart = false;
      String match = listener.nextText();
      if (match == null) return false;
      Pattern pat = getSearchPattern();
      if (!matcher.matches(match, pat)) return false;
      MatchResult matchResult = matcher.getMatch();
      String replaceString = getReplaceString();
      if (isRegexp()) {
        replaceString = unescape(replaceString);
      }
      replacer.setSubstitution(replaceString, (isRegexp())? 0 : -1);
      StringBuffer subs = new StringBuffer();
      replacer.appendSubstitution(subs, matchResult, 1, new PatternMatcherInput(match), matcher, pat);
      listener.setReplacedText(subs.toString());
      return true;
    }

    /**
     * Replaces the current selection if it matches, then finds the next match. The first flag to
     * reportResult is true only when nothing was replaced, so a failed search is reported only in
     * that case; wrapping is allowed either way.
     */
    protected void doReplace() {
      fromStart = false;
      applySettings();
      try {
        if (!replaceNext()) {
          listener.reportResult(true, true);
        } else {
          listener.reportResult(false, true);
        }
      } catch (IDEError e) {
        ide.error(e);
      }
    }

    /**
     * Alternates find and replace with wrapping off until replaceNext can no longer replace; only
     * the first find reports failure. replaceNext runs before first is tested, so the first pass
     * can also replace a matching selection that already exists. Example with no match selected
     * and three matches ahead: one pass that only finds, then three passes that replace and find;
     * count reaches 4 and is lowered to 3 for the message. endOperation runs even after an error.
     */
    protected void doReplaceAll() {
      applySettings();
      try {
        listener.beginSearch(getLastSearchString(), fromStart);
        int count = 0;
        boolean first = true;
        while (replaceNext() || first) {
          listener.reportResult(first, false);
          first = false;
          ++count;
        }
        --count;
        // The dialog is closed before the count is shown.
        dispose();
        ide.showInfo("InfoReplaceCount", Integer.toString(count));
      } catch (IDEError e) {
        ide.error(e);
      } finally {
        try {
          listener.endOperation();
        } catch (IDEError e) {
          ide.error(e);
        }
      }
    }

    protected void doUndo() {
      try {
        listener.undoReplace();
      } catch (IDEError e) {
        ide.error(e);
      }
    }

    protected void cancel() {
      dispose();
    }

    /**
     * Returns true once the modal dialog has closed.
     */
    public boolean showAndConfirm() {
      setVisible(true);
      return true;
    }
  }

  /**
   * Background scan of one file enumeration: each file is read line by line with tabs expanded,
   * comments are blanked when the listener asks for that, and each line that contains a match is
   * reported to the FindListener and, when enabled, to an output pane. The scan ends when the
   * outer searching flag is cleared, once the match count passes MAX_RESULTS, or after the first
   * match when the listener wants only one result.
   */
  class SearchThread extends Thread {
    /**
     * The scan stops once the count exceeds this value, so at most 10001 matches are reported.
     */
    final static int MAX_RESULTS = 10000;
    private FileEnumeration files;
    private Perl5Pattern pattern;
    private Perl5Matcher matcher;
    private FindListener listener;
    private OutputMessages output;
    private int outputIndex;
    class CounterKey {}
    /**
     * A new key object per thread gives ObjectCounter a separate entry for each running scan.
     */
    private CounterKey counterKey = new CounterKey();
    /**
     * Set while the scan is inside a block comment opened on an earlier line; it carries over from
     * one stripComments call to the next.
     */
    boolean inBlockComment = false;

    private static final String SINGLE_COMMENT_REGEX = "\\/\\/.*";
    private static final String BLOCK_COMMENT_REGEX = "\\/\\*.*\\*\\/";
    private static final String BLOCK_START_REGEX = "\\/\\*.*";
    private static final String BLOCK_END_REGEX = ".*\\*\\/";


    /**
     * Uses a default FindListener; this is the constructor runSearch uses.
     */
    SearchThread(FileEnumeration enumeration, Perl5Pattern pattern) {
      this(new FindListener(), enumeration, pattern);
    }

    SearchThread(FindListener findListener, FileEnumeration enumeration, Perl5Pattern pattern) {
      listener = findListener;
      files = enumeration;
      this.pattern = pattern;
      matcher = new Perl5Matcher();
    }

    /**
     * The ObjectCounter entry is removed in the finally block on every exit, including the early
     * return for a single result. A null listener ends the thread before any output is prepared,
     * and the priority is lowered so the scan yields to the user interface.
     */
    public void run() {
      try {
        ObjectCounter.add(counterKey);

        if (listener == null) return;
        prepareOutput();
        setPriority(Thread.MIN_PRIORITY);
        int count = 0;
        int tabSize = ide.getTabSize();

        // Canonical paths already searched, so a file the enumeration yields twice under different
        // paths is scanned only once.
        Hashtable filesSearched = new Hashtable();

        // Checked before each file; the label lets the result-limit check leave this loop from
        // inside the per-line work.
        fileEnumeration:
        while (searching && files.hasNext()) {
          File f = Util.getCanonicalFile(files.next());
          try {
             String fileName = f.getCanonicalPath();
             if (filesSearched.get(fileName) == null) {
                 filesSearched.put(fileName, fileName);
             } else {
                 //this file has already been searched, so skip to next
                 continue;
             }
          }
          catch (IOException ioe) {
              // When the canonical path cannot be read, the error is logged and the file is still
              // searched, without being recorded.
              ide.logError(ioe);
          }
          // An IOException while opening or reading skips the rest of that file without any
          // report.
          try {
            FileReader fr = new FileReader(f);
            BufferedReader br = new BufferedReader(fr);
            String text;
            String originalLine;
            int lineno = 0;
            boolean searchLineAltered;
            while ((text = br.readLine()) != null) {
              // Tabs are expanded before matching, so the reported offsets are columns in the
              // detabbed line.
              text = Util.detab(text, tabSize);
              originalLine = text;

              searchLineAltered = false;

              if (!listener.searchIncludesComments()) {
                text = stripComments(text);
                // Records whether blanking changed the line, so the second check on the unstripped
                // line runs only when it is needed.
                searchLineAltered = !originalLine.equals(text);
              }

              if (matcher.contains(new PatternMatcherInput(text), pattern)) {
                  if (searchLineAltered) {
                    if (!matcher.contains(new PatternMatcherInput(originalLine), pattern)) {
                        //if we can't match the line with the comments included,
                        //it was a false positive due to our changes to the line
                        lineno++;
                        continue;
                    }
                    //this line contained a match even with the comments stripped
                    //out, so give the non stripped out version to include in our
                    //search results
                    text = originalLine;
                  }
                  // The match details come from the last contains call, which is the one on the
                  // unstripped line when the line was altered.
                  MatchResult matchResult = matcher.getMatch();
                  reportMatch(outputIndex, f, matchResult.toString(), lineno, matchResult.beginOffset(0), matchResult.length(), text);
                  // In single-result mode the thread ends right after the first reported match,
                  // and no summary is written.
                  if (!listener.multipleResults()) {
                    finish();
                    return;
                  }
                  count++;
                  if (count > MAX_RESULTS) {
                    // This break leaves only the line loop; the check after the file closes ends
                    // the file loop.
                    break;
                  }
              }
              ++lineno;
            }
            fr.close();
          } catch (IOException e) {
          }
          if (count > MAX_RESULTS) {
            break fileEnumeration;
          }
        }
        reportSummary(count);
        finish();
      } finally {
        ObjectCounter.remove(counterKey);
      }
    }

    /**
     * Blanks comment text in one line, using and updating inBlockComment for comments that span
     * lines. The cases are tried in order: a single-line comment, a line wholly inside a block, a
     * complete block span, an opening marker, and a closing marker.
     */
    String stripComments(String line) {
        int length = line.length();
        int slc = line.indexOf("//");
        int start = line.indexOf("/*");
        int end = line.indexOf("*/");

        boolean isSingleLine = slc != -1;
        boolean foundStart = start != -1;
        boolean foundEnd = end != -1;

        boolean isNestedInMultiLine;

        if (isSingleLine) {
            isNestedInMultiLine = (foundStart && start < slc)  || inBlockComment;
            if (!isNestedInMultiLine) {
                return line.replaceAll(SINGLE_COMMENT_REGEX, Util.blanks(length - slc));
            }
        }

        // Inside a block with no marker on this line, every character becomes a space.
        if (inBlockComment && !foundStart && !foundEnd){
                return Util.blanks(length);
        }

        if (foundStart && foundEnd && start < end) {
            return line.replaceAll(BLOCK_COMMENT_REGEX, Util.blanks(end - start));
        } else {
            if (foundStart && !foundEnd) {
                inBlockComment = true;
                return line.replaceAll(BLOCK_START_REGEX, Util.blanks(length - start));
            } else {
                if (inBlockComment && foundEnd) {
                    inBlockComment = false;
                    return line.replaceAll(BLOCK_END_REGEX, Util.blanks(end));
                }
            }
        }
        // Anything not covered above is returned unchanged, such as a line with no markers outside
        // a block.
        return line;
    }

    /**
     * Clears the shared searching flag through the outer instance, then tells the listener the
     * scan is over; both the normal end and the single-result end come through here.
     */
    public void finish() {
      FindReplace.this.stop();
      listener.done();
    }

    /**
     * The listener is always told; the output pane gets the match only when prepareOutput set one
     * up and the listener still wants results displayed. lineno is zero-based.
     */
    public void reportMatch(
      final int index, final File f, final String matchedText, final int lineno,
      final int offset, final int length, final String text
    ) {
      listener.searchResults(f, lineno, matchedText, offset, length, text);
      if (output == null) return;
      if (!listener.displayResults()) return;
      output.addSourceError(outputIndex, f, lineno, offset, length, text);
    }

    /**
     * Sets up the pane only when the listener wants the output cleared and results displayed;
     * otherwise output stays null and matches go only to the listener. An index outside 2 through
     * 4 becomes 2. invokeAndWait runs the window work on the event thread and waits, so the pane
     * is reset and headed before the first match is added; on failure the error is logged, but
     * output is already assigned, so matches are still written to it.
     */
    public void prepareOutput() {
      if (!listener.doClearOutput()) return;
      if (!listener.displayResults()) return;

      outputIndex = ide.getOutputIndex();
      if (outputIndex < 2 || outputIndex > 4)
        outputIndex = 2;
      output = ide.getOutput(outputIndex);
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          public void run() {
            ide.getWindowManager().openWindow("Output");
            ide.setOutputIndex(outputIndex);
            output.resetOutput();
            // The editor's last search string, or an empty word when the history is empty.
            String s = getLastSearchString();
            if (s == null) s = "";
            output.logWithWord("InfoFindInFilesStart", s);
          }
        });
      } catch (Throwable oops) {
        ide.logError(oops);
        return;
      }
    }

    /**
     * Tested in order: over the limit; files still left, which means stop() ended the loop; then a
     * normal finish with the match count.
     */
    public void reportSummary(int count) {
      if (output == null) return;
      if (!listener.displayResults()) return;

      if (count > MAX_RESULTS) {
        output.logWithWord("InfoFindInFilesTooManyMatches", Integer.toString(MAX_RESULTS));
      } else if (files.hasNext()) {
        output.logResource("InfoFindInFilesStopped");
      } else {
        output.logWithWord("InfoFindInFilesDone", Integer.toString(count));
      }
    }
  }

  /**
   * Find-in-files prompt with two scopes, a project picked from a list or a folder with optional
   * subfolders, plus a file name filter. Confirming applies the settings, starts a SearchThread
   * over the matching files and closes the dialog while the scan carries on in the background.
   */
  public class FindInFilesDialog extends FindDialogBase implements FileSearch {
    private JButton findButton;

    private JComboBox fileTypeCombo;

    private ButtonGroup scopeGroup;

    private JComboBox folderCombo;
    private JComboBox projectCombo;
    private JCheckBox subfoldersBox;

    private FindHistoryModel folderHistory;

    private JRadioButton projectRadio;
    private JRadioButton folderRadio;
    private DefaultComboBoxModel projectModel;

    /**
     * Controls for each scope, indexed by FINDTYPE_PROJECT and FINDTYPE_FOLDER;
     * updateScopeControls enables only the row of the chosen scope.
     */
    private JComponent[][] scopeControls;

    FindInFilesDialog(Frame frame) {
      super(frame, Resources.get("TitleFindInFilesDialog"), true);
      // Each dialog has its own folder model, but all of them read from and save to the
      // FindInFilesFolders property.
      folderHistory = new FindHistoryModel("FindInFilesFolders");

      buildFindRow();
      addSpacerRow();
      fileTypeCombo = addComboRow(new JLabel(Resources.get("FindLabelFileType")), getFileTypeModel(), null);
      addSpacerRow();

      // The saved scope decides which radio starts selected; setScope can change it later.
      int defaultType = getSavedScope();
      projectRadio = createScopeRadio("FindLabelInProject", FINDTYPE_PROJECT, defaultType);
      projectCombo = addComboRow(projectRadio, createProjectModel(), null);
      // Made non-editable after creation, so only listed entries can be picked.
      projectCombo.setEditable(false);
      projectCombo.setMaximumRowCount(8);
      addSpacerRow();
      folderRadio   = createScopeRadio("FindLabelInFolder", FINDTYPE_FOLDER, defaultType);
      folderCombo   = addComboRow(folderRadio, getFolderModel(), new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          chooseFolder();
        }
      });
      // Read at once, because the next addComboRow call would replace lastPopupButton.
      JComponent folderButton = lastPopupButton;
      addSpacerRow();
      subfoldersBox = ide.makeCheckBox("FindLookInSubfolders");
      addRow(new SpacerFiller(), subfoldersBox, new SpacerFiller());

      scopeControls = new JComponent[2][];
      scopeControls[FINDTYPE_PROJECT] = new JComponent[1];
      scopeControls[FINDTYPE_PROJECT][0] = projectCombo;
      scopeControls[FINDTYPE_FOLDER] = new JComponent[3];
      scopeControls[FINDTYPE_FOLDER][0] = folderCombo;
      scopeControls[FINDTYPE_FOLDER][1] = subfoldersBox;
      scopeControls[FINDTYPE_FOLDER][2] = folderButton;

      createCheckBoxes();
      findButton = addNamedButton("Find", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          confirm();
        }
      });
      addNamedButton("Close", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          dispose();
        }
      });

      // Run here so the scope controls and project list are ready before the first show, which
      // runs it again.
      updateFromProperties();
      ide.getHelp().setID(this, "dialog", "FindInFiles");
    }

       /**
        * Orders project objects by their names from ide.getProjectName, ignoring case.
        */
       class ProjectNameComparator implements Comparator
       {
          public int compare(Object o1, Object o2)
          {
            return ide.getProjectName(o1).compareToIgnoreCase(ide.getProjectName(o2));
          }
       }
        
    /**
     * Gives an empty model when there are no projects. Otherwise the projects are ordered by name
     * and the all-projects label goes in at index 0; that label is not a WorkspaceProjectNode, so
     * runSearch passes null to getProjectFiles when it is chosen.
     */
    private DefaultComboBoxModel createProjectModel() {
      Vector result = ide.getProjects();
      if (result == null) return new DefaultComboBoxModel();
      Util.vectorSort(result, new ProjectNameComparator());
      result.insertElementAt(Resources.get("FindLabelAllProjects"), 0);
      return new DefaultComboBoxModel(result);
    }

    private Object getSelectedProject() {
      return projectCombo.getSelectedItem();
    }

    private DefaultComboBoxModel getFolderModel() {
      return folderHistory;
    }

    private void addFolder(String s) {
      addToHistory(folderHistory, s);
    }

    /**
     * Front of the folder history, which applySettings has just set in folder scope; null when the
     * history is empty.
     */
    private String getCurrentFolder() {
      DefaultComboBoxModel model = getFolderModel();
      if (model.getSize() > 0)
        return (String)model.getElementAt(0);
      return null;
    }

    /**
     * Space-separated name patterns, parsed by FilteredFileEnumeration, for example *.java *.txt.
     */
    private String getFileTypes() {
      return (String)fileTypeCombo.getSelectedItem();
    }

    /**
     * Both radios join one group, created on the first call; each reports its id through a
     * ScopeListener, and the one whose id equals defaultId starts selected.
     */
    private JRadioButton createScopeRadio(String res, int id, int defaultId) {
      if (scopeGroup == null) scopeGroup = new ButtonGroup();
      JRadioButton button = new JRadioButton(Resources.get(res));
      scopeGroup.add(button);
      button.addActionListener(new ScopeListener(id));
      button.setSelected(id == defaultId);
      return button;
    }

    private int getSavedScope() {
      return properties.getIntProperty("FindInFilesType");
    }

    /**
     * A saved filter takes precedence; file is used, and saved, only when nothing or an empty
     * string was stored.
     */
    void setFileFilter(String file) {
      String oldType = properties.getStringProperty("FindInFilesFiles");
      if (oldType == null || oldType.length() == 0) {
        oldType = file;
        properties.putStringProperty("FindInFilesFiles", oldType);
      }
      selectFileType(oldType);
    }

    /**
     * Compares by toString with the listed entries; a new type goes to the front of the history,
     * which also selects and saves it.
     */
    void selectFileType(String file) {
      int items = fileTypeCombo.getItemCount();
      for (int i = 0; i < items; i++) {
        if (fileTypeCombo.getItemAt(i).toString().equals(file)) {
          fileTypeCombo.setSelectedIndex(i);
          return;
        }
      }
      addFileType(file);
    }

    void setScope(int id) {
      projectRadio.setSelected(id == FINDTYPE_PROJECT);
      folderRadio.setSelected(id == FINDTYPE_FOLDER);
      applyScope(id);
    }

    /**
     * The scope is saved at once, so runSearch, which reads it back through getSavedScope, sees
     * the latest radio choice.
     */
    void applyScope(int id) {
      properties.putIntProperty("FindInFilesType", id);
      updateScopeControls(id);
    }

    void updateScopeControls(int id) {
      for (int i = 0; i < scopeControls.length; i++) {
        for (int j = 0; j < scopeControls[i].length; j++) {
          scopeControls[i][j].setEnabled(i == id);
        }
      }
    }

    private boolean isSubfolders() {
      return properties.getBoolProperty("FindInFilesSubfolders");
    }

    private void setSubfolders(boolean value) {
      properties.putBoolProperty("FindInFilesSubfolders", value);
    }

    private class ScopeListener implements ActionListener {
      int scope;

      ScopeListener(int id) {
        scope = id;
      }

      public void actionPerformed(ActionEvent e) {
        applyScope(scope);
      }
    }

    /**
     * Rebuilds the project list on each show so projects added since appear, then selects the
     * saved project by comparing toString values, the same form applySettings stores. The renderer
     * shows each project's name from ide.getProjectName and keeps the default text when that is
     * null or the cell is not a JLabel.
     */
    protected void updateFromProperties() {
      super.updateFromProperties();
      subfoldersBox.setSelected(isSubfolders());
      applyScope(getSavedScope());
      projectModel = createProjectModel();
      projectCombo.setModel(projectModel);
      String selectedProject = properties.getStringProperty("FindInFilesProject");
      for (int i = 0; i < projectModel.getSize(); i++) {
        // A null stored project property selects nothing.
        if (selectedProject != null && selectedProject.equals(projectModel.getElementAt(i).toString())) {
          projectCombo.setSelectedIndex(i);
          break;
        }
      }
      projectCombo.setRenderer(new DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList list, Object value,
          int index, boolean isSelected, boolean cellHasFocus) {
          Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          String s = ide.getProjectName(value);
          if (s != null && c instanceof JLabel) {
            ((JLabel)c).setText(s);
            return c;
          }
          return c;
        }
      });
    }

    /**
     * Besides the base options, this stores the subfolders flag, the selected project's string
     * form and the file filter. The typed folder enters the folder history only in folder scope,
     * so project searches leave it alone.
     */
    protected void applySettings() {
      super.applySettings();
      setSubfolders(subfoldersBox.isSelected());
      properties.putStringProperty("FindInFilesProject", projectCombo.getSelectedItem().toString());
      properties.putStringProperty("FindInFilesFiles", getFileTypes());
      if (getSavedScope() == FINDTYPE_FOLDER) {
        addFolder((String)folderCombo.getEditor().getItem());
      }
    }

    void setProject(String projectName) {
      properties.putStringProperty("FindInFilesProject", projectName);
    }

    /**
     * Seeds the chooser's starting directory from the folder text through the
     * DirectoryChooser.FindReplace property; a chosen folder replaces only the editor text and
     * reaches the history when the search is confirmed.
     */
    protected void chooseFolder() {
      ide.getProperties().putStringProperty("DirectoryChooser.FindReplace",
        (String)folderCombo.getEditor().getItem());
      File newDirectory = ChooseFiles.getFileChooser().chooseDirectory(
        this, "FindReplace", Resources.get("TitleDirectoryChooser"), "ButtonOK");

      if (newDirectory != null)
        folderCombo.getEditor().setItem(newDirectory.toString());
    }

    /**
     * Starts the background search, then closes; closing does not stop the scan.
     */
    protected void confirm() {
      runSearch();
      dispose();
    }

    protected void cancel() {
      dispose();
    }

    /**
     * searching is set before the enumeration is built, and both failure paths call stop() to
     * clear it. Project scope uses the selected WorkspaceProjectNode, or null for any other entry;
     * folder scope walks the current folder. The result is filtered by the file types and scanned
     * by a SearchThread with a default FindListener, using the pattern built from the dialog's
     * options.
     */
    private void runSearch() {
      searching = true;
      applySettings();
      FileEnumeration fileEnum = null;
      switch (getSavedScope()) {
        case FINDTYPE_PROJECT:
          Object project = getSelectedProject();
          if (project instanceof WorkspaceProjectNode)
            fileEnum = ide.getProjectFiles((WorkspaceProjectNode)project);
          else
            fileEnum = ide.getProjectFiles(null);
          break;
        case FINDTYPE_FOLDER:
          fileEnum = new DirectoryFileEnumeration(getCurrentFolder(), isSubfolders());
          break;
      }
      if (fileEnum == null) {
        stop();
        return;
      }
      try {
        Pattern pattern = getSearchPattern();
        new SearchThread(new FilteredFileEnumeration(fileEnum, getFileTypes()), (Perl5Pattern) pattern).start();
      } catch (IDEError e) {
        ide.error(e);
        stop();
      }
    }

    /**
     * Returns false without showing anything.
     */
    public boolean showAndConfirm() {
      return false;
    }

    public void requestDialogFocus() {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          requestFocus();
        }
      });
    }

    public void setVisible(boolean vis) {
      super.setVisible(vis);
      if (vis) {
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            requestDialogFocus();
          }
        });
      }
    }
  }

  /**
   * Passes on only those files from another enumeration whose names match one of the filter
   * patterns, holding one file ahead so that hasNext can answer.
   */
  private static class FilteredFileEnumeration implements FileEnumeration {
    private FileEnumeration source;
    private Vector prefixes = new Vector();
    private Vector suffixes = new Vector();
    private int count;
    private File nextFile;

    FilteredFileEnumeration(FileEnumeration src, String filter) {
      source = src;
      parseFilter(filter);
    }

    /**
     * Splits on single spaces and cuts each part at its first * into a prefix and a suffix that a
     * name must start and end with; *.java *.txt gives two empty prefixes with suffixes .java and
     * .txt. *.* becomes *, whose empty parts match every name. A part without * is both prefix and
     * suffix, so ab matches ab and also abab. A null or empty filter leaves count at 0 and nothing
     * passes; two spaces in a row give an empty part, which matches everything.
     */
    private void parseFilter(String filter) {
      if (filter == null) filter = "";
      if (filter.equals("*.*")) filter = "*";
      while (filter.length() != 0) {
        int index = filter.indexOf(" ");
        String current;
        if (index == -1) {
          current = filter;
          filter = "";
        } else {
          current = filter.substring(0, index);
          filter = filter.substring(index + 1);
        }
        index = current.indexOf("*");
        if (index == -1) {
          prefixes.addElement(current);
          suffixes.addElement(current);
        } else {
          prefixes.addElement(current.substring(0, index));
          suffixes.addElement(current.substring(index + 1));
        }
      }
      count = prefixes.size();
    }

    /**
     * Pulls from the source until a name matches; when the source runs out, nextFile is left null.
     */
    private void skipToNextMatch() {
      String name;
      while (source.hasNext()) {
        nextFile = source.next();
        name = nextFile.getName();
        for (int i = 0; i < count; i++) {
          if (name.startsWith((String)prefixes.elementAt(i)) && name.endsWith((String)suffixes.elementAt(i)))
            return;
        }
      }
      nextFile = null;
    }

    /**
     * hasNext fills the one-file lookahead and next hands it over and clears it, so next also
     * works without a prior hasNext, and both report the end with false or null.
     */
    public boolean hasNext() {
      if (nextFile == null) skipToNextMatch();
      return (nextFile != null);
    }

    public File next() {
      if (nextFile == null) skipToNextMatch();
      File result = nextFile;
      nextFile = null;
      return result;
    }
  }

  /**
   * Yields the files under a folder depth first; with subfolders off, directories are skipped. A
   * path naming a single file yields just that file, and any other path yields nothing.
   */
  private static class DirectoryFileEnumeration implements FileEnumeration {
    /**
     * Saved position in a parent directory's listing, resumed once a subdirectory is finished.
     */
    private static class DirectoryFrame {
      File[] files;
      int index;

      DirectoryFrame(File[] files, int index) {
        this.files = files;
        this.index = index;
      }
    }

    private Stack stack = new Stack();
    private File[] files;
    private int index;
    private boolean recursive;

    DirectoryFileEnumeration(String folderName, boolean subfolders) {
      recursive = subfolders;
      File f = new File(folderName);
      if (f.isDirectory())
        files = f.listFiles();
      else if (f.isFile()) {
        files = new File[1];
        files[0] = f;
      }
    }

    /**
     * Moves on until files[index] is a regular file, or leaves files null when everything is used
     * up. A finished listing is dropped and the last saved frame resumed, and a null from
     * listFiles counts as an empty listing. When recursing past a directory, the parent is pushed
     * only if entries remain after it, so every popped frame has a valid index. Example: a root
     * holding A/ and b.txt, with A holding c.txt, yields c.txt and then b.txt.
     */
    private void advanceToFile() {
      File f;
      while (files == null || index == files.length || !files[index].isFile()) {
        if (files != null && index == files.length) {
          files = null;
        }
        if (files == null) {
          if (stack.empty()) return;
          DirectoryFrame se = (DirectoryFrame)stack.pop();
          files = se.files;
          index = se.index;
        }
        f = files[index];
        if (f.isDirectory()) {
          ++index;
          if (recursive) {
            if (index < files.length)
              stack.push(new DirectoryFrame(files, index));
            files = f.listFiles();
            index = 0;
          }
        } else if (!f.isFile()) {
          ++index;
        }
      }
    }

    /**
     * advanceToFile stays put when it is already on a file, so calling hasNext before next does
     * not skip anything.
     */
    public boolean hasNext() {
      advanceToFile();
      return files != null;
    }

    /**
     * Returns the current file and moves past it; null once nothing is left.
     */
    public File next() {
      advanceToFile();
      if (files == null) return null;
      return files[index++];
    }
  }

  /**
   * Calls the Replace dialog makes: reportResult moves to the next match, nextText gives the
   * current selection, setReplacedText replaces it, beginSearch and endOperation bracket a Replace
   * All, and undoReplace reverses an edit.
   */
  public static interface ReplaceListener {
    public void reportResult(boolean found, boolean wrapped) throws IDEError;
    public String nextText() throws IDEError;
    public void setReplacedText(String text) throws IDEError;
    public void beginSearch(String pattern, boolean fromStart) throws IDEError;
    public void endOperation() throws IDEError;
    public void undoReplace() throws IDEError;
  }

  // The names IDE uses for the parts above.

  /** A Find in Files dialog, set up for a scope. */
  public interface FileSearch extends SearchDialog {
  }

  /**
   * The active window as IDE hands it to the Replace dialog; it answers the dialog's
   * ReplaceListener calls.
   */
  public static abstract class ReplaceTarget implements ReplaceListener {
    public abstract void findNext(boolean reportFailure, boolean allowWrap) throws IDEError;
    public abstract String getSelection();
    public abstract void replaceSelection(String replacement);
    public abstract void rewind();
    public abstract void beginReplace();
    public abstract void endReplace();

    /**
     * The two flags go straight to findNext, in order, as reportFailure and allowWrap.
     */
    public void reportResult(boolean found, boolean wrapped) throws IDEError {
      findNext(found, wrapped);
    }

    public String nextText() {
      return getSelection();
    }

    public void setReplacedText(String text) {
      replaceSelection(text);
    }

    /**
     * Rewinds only when fromStart is set, then opens the replace bracket that endOperation closes;
     * the pattern argument is not used.
     */
    public void beginSearch(String pattern, boolean fromStart) {
      if (fromStart) rewind();
      beginReplace();
    }

    public void endOperation() {
      endReplace();
    }

    /**
     * Undo goes to the shared IDE instance rather than to this target.
     */
    public void undoReplace() throws IDEError {
      IDE.instance.undo();
    }
  }

  /**
   * Uses the same cache and rules as getSearchPattern.
   */
  Pattern getPattern() throws IDEError {
    return getSearchPattern();
  }

  /**
   * True once any search string is in the history.
   */
  boolean hasSearchText() {
    return getLastSearchString() != null;
  }

  /**
   * Literal text, quoted when regex mode is on.
   */
  void setSearchText(String s) {
    setSearchStringNotMeta(s);
  }

  /**
   * Regular expression text; turns regex mode on.
   */
  void setRegexpText(String s) {
    setSearchStringMeta(s);
  }

  SearchDialog createFindDialog() {
    return getFindDialog();
  }

  /**
   * The target serves as the dialog's ReplaceListener.
   */
  SearchDialog createReplaceDialog(ReplaceTarget target) {
    return getReplaceDialog(target);
  }

  FileSearch findInProject(String projectName) {
    return findInProjectDialog(projectName);
  }

  FileSearch findInFolder(String folder) {
    return findInFolderDialog(folder);
  }

  FileSearch findInFiles(String folder, String file) {
    return findInFileDialog(folder, file);
  }

  /**
   * Opens the find-in-files dialog with the saved scope and filter, or stops a running scan and
   * returns null.
   */
  FileSearch findInOpenFiles() {
    return findInFilesDialog();
  }
}
