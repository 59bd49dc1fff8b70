/*
 * Builds a dialog panel that edits one row of a resource table: its key, its comment, and either a
 * single value or a list of values. The constructor reads the current key, value or values and
 * comment from the given ResourceLine and its header-file line, keeps them as originals, and lays
 * out one grid of label and field pairs. Which pairs appear depends on key-only files,
 * multi-valued lines and whether a header line with the same key id was found. save() compares
 * each field with its original and writes back only the parts that changed, through the shared
 * ResourceContents table cells or the header file, then refreshes the editor and closes. The
 * nested list editor holds values unescaped in its model and shows the selected one escaped in its
 * text field.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/** The panel in the Resources dialog where the user alters
a resource. */
class AlterResourcePanel extends OptionsPanel {
    /**
     * save() compares the raw text of this field with originalKey, but stores the trimmed,
     * unescaped form.
     */
    JTextField keyField;
    JTextArea valueArea;
    JTextField valueField;
    /**
     * When true, listEditor holds the values and valueField stays null; when false, valueField is
     * used and listEditor stays null, so save() reads whichever this flag selects.
     */
    boolean multiValued = false;
    ResourceListEditor listEditor;

    /**
     * Table row passed to the constructor; contents.isNewLine(row) decides readOnly.
     */
    int row = 0;
    ResourceLine bundleLine,	//the ResourceLine for the comment in the BundleFile
                 editLine;		//	the ResourceLine for the resource in the ResourceFile
    /**
     * When set, the comment area starts empty and cannot be edited.
     */
    boolean readOnly; 			//used to determine if this is a read only or the empty line in the table.
    /**
     * Snapshots taken in the constructor; save() compares the current field text with them to
     * decide which of key, value and comment to write back.
     */
    String originalKey = "",
                         originalValue = "",
                                         originalComment = "";
    /**
     * Shallow clone of the line's value vector, compared in save() with listEditor.getValues()
     * through Vector.equals, which checks element by element in order.
     */
    Vector originalValues = null;
    IDE ide;
    ResourceContents contents;

    /** Applies the font to the text fields that exist */
    void applyFont(Font f) {
        // Each field is checked separately because the constructor can return before creating any
        // of them, and valueField exists only for single-valued lines.
        if (f == null)
            return;
        if (keyField != null) {
            keyField.setFont(f);
        }
        if (valueArea != null) {
            valueArea.setFont(f);
        }
        if (valueField != null) {
            valueField.setFont(f);
        }

    }

    public AlterResourcePanel(IDE ide, ResourceContents rc, ResourceLine rLine, int row) {
        this.ide = ide;
        contents = rc;
        // If the contents are not ready or there is no header file, the constructor returns with
        // no fields and no dialog built.
        if (!contents.isReady())
            return;
        JLabel origKeyLabel = null;
        String origLocaleKey = "";
        ResourceLine oLine = null;
        if (contents.getHeaderFile() == null)
            return;
        // The comment area edits the comment of this header-file line that matches rLine, not the
        // comment of rLine itself.
        bundleLine = IDEResourceBundle.findLine(rLine,contents.getHeaderFile());
        if (contents.isNewLine(row))
            readOnly = true;
        this.row = row;
        editLine = rLine;
        JLabel keyLabel = new JLabel(ide.getString("AlterResourceKeyLabel"));
        // A line with no key gives an empty field and an empty originalKey.
        originalKey = editLine.getKey() != null ? rLine.getKeyString(false) : "";
        keyField = new JTextField(originalKey);
        // For a line that is not the original, the header file's line with the same key id is
        // looked up and shown as a read-only reference with its locale; a lookup error is reported
        // and the reference is then left out.
        if (contents.getHeaderFile() != null && !rLine.isOriginal()) {
            try {
                oLine = contents.getHeaderFile().findLineByKey(rLine.getKeyId());
            } catch (IDEError idee) {
                ide.reportError(idee);
            }
            if (oLine != null)
                origKeyLabel = new JLabel(Util.format1(ide.getString("AlterResourceOrigKey"), (Object) oLine.getLocale().toString()));
            if (oLine != null && oLine.isSingleValued()) {
                origLocaleKey = (String) oLine.getValue();
            } else if (oLine != null) {
                // Every value, the last one included, is followed by ResourceLine.valueSeparator,
                // so values a and b become a, separator, b, separator.
                Vector v = oLine.getValueList();
                StringBuffer sb = new StringBuffer();
                Enumeration e = v.elements();
                while (e.hasMoreElements()) {
                    sb.append((String)e.nextElement());
                    sb.append(ResourceLine.valueSeparator);
                }
                origLocaleKey = sb.toString();
            }
        }
        JTextArea origLocaleValueArea = new JTextArea(origLocaleKey);
        origLocaleValueArea.setEditable(false);
        JLabel valueLabel = new JLabel(ide.getString("AlterResourceValueLabel"));
        JLabel commentLabel = new JLabel(ide.getString("AlterResourceCommentLabel"));
        originalComment = "";
        // The comment is read from bundleLine only for editable rows; a new row starts with an
        // empty comment.
        if (!readOnly) {
            originalComment = bundleLine.getComment(true);
        }
        valueArea = new JTextArea(originalComment);
        if (readOnly)
            valueArea.setEditable(false);
        JScrollPane jscroll = new JScrollPane(valueArea);
        jscroll.setMinimumSize(new Dimension(20,100));
        jscroll.setMaximumSize(new Dimension(500,200));
        jscroll.setPreferredSize(new Dimension(450,100));

        // Single-valued lines get one text field; multi-valued lines get a list editor plus a
        // cloned snapshot of the values for the change check in save().
        if (rLine.isSingleValued()) {
            originalValue =
                rLine.getValueString(false);
            valueField = new JTextField(originalValue);
        }
        else {//is a multi valued line
            multiValued = true;
            listEditor = new ResourceListEditor(rLine);
            originalValues = (Vector)rLine.getValues(false).clone();
        }


        JComponent[][]grid = null;
        JComponent[]comp = null;
        // A key-only resource file shows only the key and comment pairs; otherwise the value
        // editor is added, and the reference label and text follow when a header line with the
        // same key id was found.
        if (this.contents.getResourceFile().isKeyOnly())
            comp = new JComponent[] { keyLabel, keyField,
                               commentLabel, jscroll }
                   ;
        else if (multiValued)
            if (oLine == null)
                comp = new JComponent[] { keyLabel, keyField,
                                   commentLabel, jscroll,
                                   valueLabel, listEditor.buildPanel(),
                       }
                       ;
            else
                comp = new JComponent[] { keyLabel, keyField,
                                   commentLabel, jscroll,
                                   valueLabel, listEditor.buildPanel(),
                                   origKeyLabel, origLocaleValueArea
                       }
                       ;
        else
            if (oLine == null)
                comp = new JComponent[] { keyLabel, keyField,
                                   commentLabel, jscroll,
                                   valueLabel, valueField
                       }
                       ;
            else
                comp = new JComponent[] { keyLabel, keyField,
                                   commentLabel, jscroll,
                                   valueLabel, valueField,
                                   origKeyLabel, origLocaleValueArea
                       }
                       ;


        // titles, grid and addFiller are parallel arrays with one entry each, so all components
        // form a single titled group.
        grid = new JComponent[][] { comp };

        boolean[] addFiller = { true };
        String[] titles = { "AlterResourceEditLine" };

        initDialogWithFiller(ide, "AlterResourceName", ide.getString("AlterResourceEditLineDialogTitle"),
          "AlterResourcePanel", titles, grid, addFiller);
    }

    void setResourceFile(ResourceFile rFile) {

        // The dialog closes if the file still cannot be written after contents tries to make it
        // writable.
        contents.ensureWritable(rFile);
        if (!ResourceContents.isWritable(rFile))
            close();


    }

    /** Saves the changed or new information entered into fields to the proper resource file */
    protected void save() {
        if (!contents.isReady())
            return;
        String key = null;
        String comment = null;
        Object value = null;

        boolean keyChanged = false,
                valueChanged = false,
                commentChanged = false;

        // The key is trimmed and unescaped for validation and storage, but keyChanged compares the
        // untrimmed text, so adding only spaces still counts as a change.
        key = keyField.getText().trim();

        key = ResourceLine.unescape(key);
        comment = valueArea.getText();
        if (multiValued) {
            // value is a Vector of unescaped strings for multi-valued lines and an unescaped
            // String otherwise.
            value = listEditor.getValues();
        } else
            value = ResourceLine.unescape(valueField.getText());

        keyChanged = !originalKey.equals(keyField.getText());
        commentChanged = !originalComment.equals(valueArea.getText());
        if (multiValued)
            valueChanged = !originalValues.equals(value);
        else if (!originalValue.equals(valueField.getText()))// this is not multivalued
            valueChanged = true;

        // When nothing changed the dialog closes and save() returns without further steps.
        if (!keyChanged && !valueChanged && !commentChanged) {
            close();
            return;
        }
        // If validateKey rejects the key, save stops here and the dialog stays open for
        // correction.
        if (!contents.validateKey(key,readOnly))
            return;
        ResourceLine newLine = new ResourceLine(ide, contents.getResourceFile(), key, value);
        newLine.setComment(comment, false);
        if (editLine != null) {
            newLine.setId(editLine.getId());
            newLine.setLocale(editLine.getLocale());
            newLine.setValue(value);
        }
        boolean isEditLine = false;
        int index = -1;

        // If editLine is not in the header file, the row is the blank new row: it is treated as an
        // edit line and its table index is looked up instead. For example, when editing the empty
        // last row, indexOf gives -1, so index becomes that blank row's position.
        index = contents.getHeaderFile().getLines().indexOf(editLine);
        if (index == -1) {
            isEditLine = true;
            index = contents.indexOfRow(contents.getNewLine());
        }

        //figure out what we need to do
        if (keyChanged) {
            contents.setModified(false);
            // In these setCellValue calls, column 0 takes the key and column 1 takes the value of
            // the same row.
            contents.setCellValue(keyField.getText(),index,0);
            // For a new row whose key changed but whose value did not, an empty value is written
            // to column 1 so the value cell is shown.
            if (isEditLine && !valueChanged)
                contents.setCellValue("",index,1);//need to reshow value
        }
        if (valueChanged) {
            contents.setModified(false);
            contents.setCellValue(value,index,1);
        }
        if (commentChanged) {
            contents.ensureWritable(contents.getHeaderFile());
            // If the header file cannot be made writable, the dialog closes and the comment is
            // not written.
            if (!ResourceContents.isWritable(contents.getHeaderFile())) {
                close();
                return;
            }
            // The comment goes on the line found at column 0 of the row; a new line is first given
            // the header file and appended to its lines so the comment is stored there.
            ResourceLine hLine = contents.findLineAt(index,0);
            if (contents.isNewLine(hLine)) {
                hLine.setFile(contents.getHeaderFile());
                contents.getHeaderFile().getLines().add(hLine);
            }
            hLine.setComment(valueArea.getText(),true);
            contents.getHeaderFile().setModified(true);
            contents.setModified(false);
        }

        // A refresh error is reported, but the dialog still closes below.
        try {
            contents.getEditor().refreshTabs(true);
            contents.getEditor().refresh();
        } catch(IDEError e) {
            ide.reportError(e);
        }

        close();

    }

    /**
     * Confirming runs save(), so a rejected key or an unwritable header file leads to the same
     * outcome as in save().
     */
    void confirm() {
        save();
    }

    void open() {
        showCentered();
    }

    void close() {
        // When the contents are not ready, nothing happens and the dialog stays open; otherwise a
        // blank row is added back to the table before the parent cancels the dialog.
        if (!contents.isReady())
            return;
        contents.addBlankRow();

        super.cancel();
    }

    /**
     * Edits the value list of a multi-valued line with a text field and Add, Edit and Remove
     * buttons. buildPanel() must run before any action or selection event, because it creates the
     * list, the buttons and the text field they use.
     */
    class ResourceListEditor implements ListSelectionListener {
        JList list;
        DefaultListModel model;
        JButton removeButton;
        JButton editButton;
        JButton addButton;
        JTextField textField;
        ResourceLine line;

        //--------------------------------------------------------------------
        ResourceListEditor(ResourceLine rLine) {
            super();

            line = rLine;
            // Every string added, inserted or replaced is unescaped before it is stored, so the
            // model holds raw values, while the text field works with escaped text.
            model = new DefaultListModel() {
                public void addElement(Object o) {
                    super.addElement(
                        ResourceLine.unescape(
                            (String) o));
                }

                public void insertElementAt(Object o, int i) {
                    super.insertElementAt(
                        ResourceLine.unescape(
                            (String) o), i);
                }

                public void setElementAt(Object o, int i) {
                    super.setElementAt(
                        ResourceLine.unescape(
                            (String) o), i);
                }

            };
            // The initial values also pass through addElement and are unescaped.
            Vector values = line.getValues(false);
            int size = values.size();

            for (int i = 0; i < size; ++i) {
                model.addElement(values.elementAt(i));
            }
        }

        //--------------------------------------------------------------------
        Vector getValues() {
            // Returns a new Vector in list order on each call; an empty list gives an empty
            // Vector.
            Vector values = new Vector();
            int size = model.getSize();

            for (int i = 0; i < size; ++i) {
                values.add(model.elementAt(i));
            }
            return values;
        }

        //--------------------------------------------------------------------
        JPanel buildPanel() {
            list = new JList(model);
            list.setFont(contents.getTable().getFont());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The first item is selected in advance, and the visible row count equals the item
            // count.
            if (model.getSize() > 0) {
                list.setSelectedIndex(0);
            }
            list.setVisibleRowCount(model.getSize());
            list.addListSelectionListener(this);
            FontMetrics fm = list.getFontMetrics(list.getFont());
            int height = fm.getHeight();
            // A negative font height falls back to a fixed cell height of 10 pixels.
            if (height < 0) {
                height = 10;
            }
            list.setFixedCellHeight(height);

            JScrollPane _listScrollPane = new JScrollPane(list);

            String buttonText =
                ide.getString("AlterResourceDialogAddButton");
            addButton =
                new JButton(Util.stripMnemonic(buttonText));
            // The Add button's action command is its full localized text, while Remove and Edit
            // use their resource keys.
            addButton.setActionCommand(buttonText);
            addButton.addActionListener(new AddAction());
            addButton.setMnemonic(Util.getMnemonic(buttonText));

            buttonText =
                ide.getString("AlterResourceDialogRemoveButton");
            removeButton =
                new JButton(Util.stripMnemonic(buttonText));
            removeButton.setActionCommand("AlterResourceDialogRemoveButton");
            removeButton.addActionListener(new RemoveAction());
            removeButton.setMnemonic(Util.getMnemonic(buttonText));

            buttonText =
                ide.getString("AlterResourceDialogEditButton");
            editButton =
                new JButton(Util.stripMnemonic(buttonText));
            editButton.setActionCommand("AlterResourceDialogEditButton");
            editButton.addActionListener(new EditAction());
            editButton.setMnemonic(Util.getMnemonic(buttonText));

            textField = new JTextField(20);
            // Pressing Enter in the text field adds its text, just like the Add button.
            textField.addActionListener(new AddAction());

            String name = "";

            // The text field starts with the escaped form of the selected item, or empty when
            // nothing is selected.
            int index = list.getSelectedIndex();
            if (index >= 0) {
                name = (String) model.getElementAt(index);
            }
            if (name == null)
                name = "";
            textField.setText(ResourceLine.escape(name));

            //Lay out the list above the text field and buttons.
            JPanel buttonPane = new JPanel();
            buttonPane.add(textField);
            buttonPane.add(addButton);
            buttonPane.add(editButton);
            buttonPane.add(removeButton);
            JPanel sList = new JPanel();

            sList.setLayout(new GridLayout(0, 1));
            _listScrollPane.setMinimumSize(new Dimension(20,100));
            _listScrollPane.setMaximumSize(new Dimension(100,400));
            _listScrollPane.setPreferredSize(new Dimension(50,200));

            sList.add(_listScrollPane);
            sList.add(buttonPane);

            return sList;
        }

        class RemoveAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {

                int index = list.getSelectedIndex();
                // With no selection the index is -1 and nothing is removed.
                if (index == -1)
                    return;
                model.remove(index);

                // After a removal the same index stays selected, or the one before it when the
                // last item was removed; with 3 items, removing index 2 leaves size 2, so index 1
                // is selected.
                int size = model.getSize();

                if (size == 0) {	//Nobody's left, disable editing and remove.
                    removeButton.setEnabled(false);
                    editButton.setEnabled(false);

                } else { //Select an index.
                    if (index == model.getSize()) {
                        //removed item in last position
                        index--;
                    }

                    list.setSelectedIndex(index);
                }
            }
        }

        class AddAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                int index = list.getSelectedIndex();
                int size = model.getSize();

                // With 3 items and index 2 selected, index + 1 equals size, so the text is
                // appended and index 3 (the old size) is selected; with index 0 selected, it is
                // inserted and selected at index 1.
                if (index == -1 || (index + 1 == size)) {
                    //No selection or end of list selection.  Add to end.
                    model.addElement(textField.getText());
                    list.setSelectedIndex(size);
                } else {
                    //Add after selection and select the new item.
                    model.insertElementAt(textField.getText(), index + 1);
                    list.setSelectedIndex(index + 1);
                }
            }
        }

        class EditAction implements ActionListener {
            public void actionPerformed(ActionEvent e) {
                int index = list.getSelectedIndex();
                if (index == -1) {
                    return;
                } else {
                    //Edit selection.  Selection will not change.
                    model.setElementAt(textField.getText(), index);
                    list.setSelectedIndex(index);
                }
            }
        }
        //--------------------------------------------------------------------

        public void valueChanged(ListSelectionEvent e) {
            // Intermediate selection events are ignored; Remove and Edit are enabled only while an
            // item is selected, and the text field shows the escaped selected value.
            if (e.getValueIsAdjusting() == false) {
                if (list.getSelectedIndex() == -1) {
                    //No selection.
                    removeButton.setEnabled(false);
                    editButton.setEnabled(false);
                    textField.setText("");
                } else {//some selection made
                    removeButton.setEnabled(true);
                    editButton.setEnabled(true);
                    String name = list.getSelectedValue().toString();
                    textField.setText(ResourceLine.escape(name));
                }
            }
        }
        //--------------------------------------------------------------------

    }
    //--------------------------------------------------------------------


}
