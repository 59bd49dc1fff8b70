/*
 * Models one command-line option, a flag plus, for path or choice types, a value, and builds the
 * Swing row that edits it. createComponent picks a check box, a text field (with a Browse or Edit
 * button) or a combo box, depending on isPathOption and hasChoices. Each listener writes back into
 * currentValue and selected, adds or removes the option in so.getSelectedOptions(), then calls
 * so.optionsChanged(). applyProfileState pushes the stored state back into whichever components
 * exist and disables them for the default profile. toString builds the command text as the flag
 * followed directly by the value, and updateFlag reads such text back in.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

class AvailableOption {
  /**
   * Placeholder entry that setChoices puts at index 0 of both names and values; choosing it in the
   * combo box leaves the option unselected.
   */
  static final String noneOptionText = IDE.instance.getResourceString("NoneOptionText");
  String flag;
  String helpText;
  String description;
  String tag;
  int type;
  boolean multiple;
  /**
   * values and names are parallel: the combo box shows names, while currentValue stores the values
   * entry at the same index.
   */
  Vector values;
  Vector names;
  /**
   * For multiple options this can hold several space-separated values, each one containing a space
   * wrapped in quotes.
   */
  String currentValue = "";
  boolean selected;
  String category;

  // GUI Components:
  JCheckBox checkBox;
  /**
   * These stay null until createComponent builds the ones this option's type needs;
   * applyProfileState skips the null ones.
   */
  JTextField textField;
  JComboBox comboBox;
  JLabel label;
  JButton button;

  /**
   * A new option starts unselected, with an empty value and no choices, so hasChoices is false
   * until setChoices is called.
   */
  AvailableOption(int type, String flag, boolean canBeMultiple) {
    this.flag = flag;
    this.type = type;
    multiple = canBeMultiple;
  }

  void setHelpText(String txt) {
    helpText = txt;
  }

  String getHelpText() {
    return helpText;
  }

  boolean isFileOption() {
    return type == 5;
  }

  /**
   * Example: flag "-x" with value "v" gives "-xv"; a plain flag option gives just "-x".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    String cmd = getFlag();

    sb.append(cmd);

    // Path and choice options carry their value after the flag.
    if (isPathOption() || hasChoices()) {
      sb.append(getCurrentValue());
    }

    return sb.toString();
  }

  int getType() {
    return type;
  }

  boolean isMultiple() {
    return multiple;
  }

  /**
   * Both sides are upper-cased, so the match ignores case; startsWithFlag below does the same for
   * prefixes.
   */
  boolean matchesFlag(String command) {
    return command.toUpperCase().equals(getFlag().toUpperCase());
  }

  boolean startsWithFlag(String command) {
    return command.toUpperCase().startsWith(getFlag().toUpperCase());
  }

  /**
   * For flag-only options the flag is replaced by cmd. Otherwise the text after the first
   * flag.length() characters of cmd is taken as a value, so cmd is expected to start with the
   * flag. Example: flag "-x", currentValue "a", cmd "-xb" gives "a b"; a later "-xa" leaves it
   * unchanged, because "a" matches an existing token.
   */
  void updateFlag(String cmd) {
    String realCmd = cmd;
    if (!isPathOption() && !hasChoices()) {
      this.flag = realCmd;
    } else {
      String value;
      if (currentValue.length() > 0) {
        // Looks for the second argument in the given command for potential multi options
        String newFlag = substringFrom(realCmd, flag.length());
        StringTokenizer st = new StringTokenizer(currentValue);
        while (st.hasMoreTokens()) {
          value = st.nextToken();
          if (value.equals(newFlag)) {
            return;
          }
        }
        currentValue = new StringBuffer().append(currentValue).append(" ").toString();
        // A new value containing a space is quoted unless it already starts with a quote, matching
        // setCurrentValue.
        if ((newFlag.indexOf((int) ' ') != -1) && !newFlag.startsWith("\"")) {
          newFlag = new StringBuffer().append("\"").append(newFlag).append("\"").toString();
        }
        currentValue = new StringBuffer().append(currentValue).append(newFlag).toString();
      } else {
        setCurrentValue(substringFrom(realCmd, flag.length()));
      }
    }
  }

  /**
   * Returns "" when start is past the end, so a cmd shorter than the flag yields an empty value
   * instead of an exception; start equal to the length also gives "".
   */
  private String substringFrom(String realCmd, int start) {
    int length = realCmd.length();
    if (start > length) {
      return "";
    } else {
      return realCmd.substring(start, length);
    }
  }

  void setCategory(String cat) {
    category = cat;
  }

  String getCategory() {
    return category;
  }

  String getCurrentValue() {
    return currentValue;
  }

  /**
   * Example: "C:\My Dir" is stored as "\"C:\My Dir\""; text already starting with a quote is kept
   * as it is.
   */
  void setCurrentValue(String value) {
    //if the user has not specified the path using string quotes.
    if (value.indexOf((int) ' ') != -1 && !value.startsWith("\"")) {
      value = new StringBuffer().append('"').append(value).append('"').toString();  //add quotes to allow for spaces in path name.
    }
    currentValue = value;
  }

  String getFlag() {
    return flag;
  }

  boolean isFlag() {
    return type == SimulatorXMLReader.TYPE_BOOL;
  }

  boolean isPathOption() {
    return SimulatorXMLReader.hasValue(type);
  }

  boolean isSelected() {
    return selected;
  }

  void setSelected(boolean b) {
    selected = b;
  }

  void setDescription(String text) {
    description = text;
  }

  /**
   * Both lists are copied and get the placeholder at index 0, so index i still pairs a name with
   * its value; if either list is null, the choices are left unchanged.
   */
  void setChoices(Vector names, Vector values) {
    if (values == null || names == null) {
      return;
    }
    this.names = (Vector) names.clone();
    this.names.insertElementAt(noneOptionText, 0);
    this.values = (Vector) values.clone();
    this.values.insertElementAt(noneOptionText, 0);
  }

  boolean hasChoices() {
    // The threshold is above 1 because index 0 is the placeholder; empty input lists give size 1
    // and therefore no choices.
    return values != null && values.size() > 1;
  }

  String getDescription(IDE ide) {
    return description;
  }

  /**
   * Components stay enabled only outside the default profile. A text field shows the stored value
   * only while the option is selected.
   */
  void applyProfileState(boolean isDefaultProfile) {
    boolean enable = !isDefaultProfile;
    boolean active = isSelected();
    if (checkBox != null) {
      checkBox.setSelected(active);
      checkBox.setEnabled(enable);
    }
    if (textField != null) {
      textField.setEnabled(enable);
      String userChosen = getCurrentValue();
      if (active && userChosen != null) {
        textField.setText(userChosen);
      } else {
        textField.setText("");
      }
    }
    if (comboBox != null && hasChoices()) {
      comboBox.setEnabled(enable);
      String userChosen = getCurrentValue();

      if (active && userChosen != null) {
        // The combo box displays names while currentValue holds an entry of values; the same index
        // links them. An unknown value falls back to index 0, the none entry.
        int index = values.indexOf(userChosen);
        // setCurrentValue may have quoted a value that contains spaces, so the quotes are stripped
        // and the lookup is tried again; for example, a stored "\"a b\"" finds the entry a b.
        if (index == -1 && userChosen.length() > 1 && userChosen.startsWith("\"") && userChosen.endsWith("\"")) {
          index = values.indexOf(userChosen.substring(1, userChosen.length() - 1));
        }
        if (index == -1) {
          index = 0;
        }
        comboBox.setSelectedIndex(index);
      } else {
        comboBox.setSelectedItem(noneOptionText);
      }
    }
    if (label != null) {
      label.setEnabled(enable);
    }
    if (button != null) {
      button.setEnabled(enable);
    }
  }

  /**
   * Returns null, and so no row, when the description is null or empty. The row's layout depends
   * on the option type.
   */
  JComponent createComponent(final IDE ide, final SimulatorOptions so) {

    final String text = getDescription(ide);
    if (text == null || text.length() == 0) {
      return null;
    }
    JPanel line = OptionsPanel.createHorizontalPanel();
    String desc = Util.stripMnemonic(text);

    if (isPathOption() || hasChoices()) {

      if (isPathOption()) {
        String uc = getCurrentValue();

        textField = new JTextField(uc);

        // Swing calls this when focus leaves the field, and the Browse and Edit buttons call it
        // directly after setText. It always returns true, so focus is never held in the field.
        textField.setInputVerifier(new InputVerifier() {
          public boolean verify(JComponent input) {
            String text = ((JTextField) input).getText();

            AvailableOption parent = AvailableOption.this;
            // First this option is removed. For multiple options, removeByFlag then repeats until
            // it returns false, which also clears the per-value options created by earlier edits.
            so.getSelectedOptions().removeOption(parent);
            String cmd = parent.getFlag();

            boolean active = (text != null && text.trim().length() > 0);
            boolean multiple = parent.isMultiple();

            boolean spaces = (text.indexOf((int) ' ') != -1);

            if (multiple) {
              while (so.getSelectedOptions().removeByFlag(cmd)) {
                //keep looking for all the multi options
              }
            }

            // With several arguments on a multiple option, each argument becomes its own
            // AvailableOption whose flag is cmd plus that argument, requoted if it contains a
            // space. In this branch the parent's currentValue and selected are left as they were.
            Vector v = Util.splitArguments(text);
            if (v.size() > 1 && multiple) {
              for (int i = 0; i < v.size(); i++) {
                String flag = (String) v.elementAt(i);
                if (flag.indexOf(' ') != -1) {
                  flag = new StringBuffer().append("\"").append(flag).append("\"").toString();
                }
                AvailableOption myOption =
                    new AvailableOption(parent.getType(), new StringBuffer().append(cmd).append(flag).toString(),
                                        parent.isMultiple());

                setOptionActive(so, myOption, active);
              }
              so.optionsChanged();
              return true;
            } else {
              // A single value, or any value for a non-multiple option, is stored whole. The
              // option is re-added only if the text is not blank.
              setCurrentValue(text);
              setSelected(active);

              if (active) {
                so.getSelectedOptions().addOption(AvailableOption.this);
              } else {
                so.getSelectedOptions().removeOption(AvailableOption.this);
              }

              so.optionsChanged();
              return true;
            }
          }
        });

        if (!desc.endsWith(":")) {
          desc = new StringBuffer().append(desc).append(":").toString();
        }
        label = new JLabel(desc);
        line.add(label);
        line.add(OptionsPanel.createHorizontalGap());
        line.add(textField);

        // File options get a Browse button and other multiple path options an Edit button; any
        // other path option gets no button.
        if (isFileOption()) {
          button = ide.createButton("Browse");
          button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              File files[] = chooseFiles(isMultiple());
              // chooseFiles returns an empty array on cancel or error, so the field is left
              // untouched.
              if (files.length == 0) {
                return;
              }
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < files.length; i++) {
                Util.appendArgument(sb, files[i].getAbsolutePath());
              }
              textField.setText(sb.toString());
              // setText does not trigger the verifier, so it is run by hand to push the new text
              // into the selected options.
              InputVerifier v = textField.getInputVerifier();
              if (v != null) {
                v.verify(textField);
              }
            }
          });
        } else if (isMultiple()) {
          button = ide.createButton("Edit");
          button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
              Vector v = Util.splitArguments(textField.getText());
              SimpleEditDialog dlg =
                  new SimpleEditDialog(IDE.instance, button, label.getText(), "MultiEditDialog", v);
              v = dlg.editText();
              // A null result means the dialog was cancelled, and the field keeps its text.
              if (v == null) {
                // cancelled
                return;
              }
              StringBuffer sb = new StringBuffer();
              for (int i = 0; i < v.size(); i++) {
                Util.appendArgument(sb, v.elementAt(i).toString());
              }
              textField.setText(sb.toString());
              InputVerifier iv = textField.getInputVerifier();
              if (iv != null) {
                iv.verify(textField);
              }
            }
          });
        }
        if (button != null) {
          line.add(OptionsPanel.createHorizontalGap());
          line.add(button);
        }
      } else // hasChoices
      {
        comboBox = new JComboBox(names);
        comboBox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e) {
            JComboBox _cb = (JComboBox) e.getSource();
            // The selected index is used into values, which relies on names and values sharing
            // indices.
            int index = _cb.getSelectedIndex();
            // Use values, not the displayed names, for the stored value.
            String s = (String) values.elementAt(index);
            setCurrentValue(s);
            // The previous entry for this flag is removed before re-adding, so choosing the
            // placeholder leaves the option removed.
            so.getSelectedOptions().removeByFlag(getFlag());

            boolean active = !s.equals(noneOptionText);
            setSelected(active);

            if (active) {
              so.getSelectedOptions().addOption(AvailableOption.this);
            }

            so.optionsChanged();
          }
        });
        label = new JLabel(desc);
        line.add(label);
        line.add(OptionsPanel.createHorizontalGap());
        line.add(comboBox);
      }

    } else {
      // The check box shows desc, which has its mnemonic marker stripped, while the mnemonic
      // itself comes from the unstripped text.
      checkBox = new JCheckBox(desc);
      checkBox.setMnemonic(Util.getMnemonic(text));
      checkBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JCheckBox cb = (JCheckBox) e.getSource();

          boolean isSelected = cb.isSelected();
          setSelected(isSelected);
          if (isSelected) {
            so.getSelectedOptions().addOption(AvailableOption.this);
          } else {
            so.getSelectedOptions().removeOption(AvailableOption.this);
          }
          so.optionsChanged();
        }
      });
      line.add(checkBox);
    }

    String help = getHelpText();

    // Use the displayable text as the help text if there is none.
    if (help == null) {
      // Without help text, the tooltip falls back to the label's text, or else to the check box's
      // text.
      if (label != null) {
        help = label.getText();
      } else if (checkBox != null) {
        help = checkBox.getText();
      }
    }

    if (checkBox != null) {
      checkBox.setToolTipText(help);
    }
    if (label != null) {
      label.setToolTipText(help);
    }
    if (comboBox != null) {
      comboBox.setToolTipText(help);
    }
    if (textField != null) {
      textField.setToolTipText(help);
    }

    // Runs last so the new components show the stored state and are enabled or disabled for the
    // current profile.
    applyProfileState(so.isDefaultProfile());

    return line;
  }

  /**
   * Sets the option's state and adds it to or removes it from the selected options.
   *
   * @param so      SimulatorOptions The options
   * @param ao      AvailableOption option
   * @param active
   */
  static void setOptionActive(SimulatorOptions so, AvailableOption ao, boolean active) {
    ao.setSelected(active);
    if (active) {
      so.getSelectedOptions().addOption(ao);
    } else {
      so.getSelectedOptions().removeOption(ao);
    }
  }

  /**
   * Prompt user to choose file(s)
   *
   * @param multi if <code>true</code> then multiple file selection is enabled.
   * @return Array of files, empty if no files were selected.
   */
  static File[] chooseFiles(boolean multi) {
    IDE ide = IDE.instance;
    try {
      // A null result from the dialog, or an IDEError (which is shown to the user), both lead to
      // the empty array below.
      File[] files = ide.getFileChooser().showFileDialog(Util.globPattern(""), ide.getResourceString("TitleChooseNewFile"), "source",
                                             null, multi, 0);

      // Report what you chose
      if (files != null) {
        return files;
      }
    } catch (IDEError e) {
      ide.showIdeError(e);
    }
    return new File[0];
  }
}
