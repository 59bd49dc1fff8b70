/*
 * Builds Swing controls for each kind of settable property and keeps each control and its property
 * in step. createInstance picks a builder from the property's type code; each builder makes the
 * components and a PropertyBinding whose writeValue copies control state into the property, whose
 * readValue copies property state and its enabled flag back into the controls, and whose commit2
 * commits the property. Control listeners call update, which runs writeValue and then tells the
 * UpdateListener; text fields do this only after the 2000 ms typing lag. Most builders end with
 * refresh so the new controls start out matching the property. The class also acts as an
 * ImplicitRuleHandler, so the implicit-rule dialog can read and replace the rule list held here.
 */
package net.rim.ide;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

// A class that can be added to a Swing component tree to represent a Settable property.
class SettablePropertyUI implements ImplicitRuleHandler{
    /**
     * Shared by the string, integer, file and directory builders, which all pass it to their
     * TimedEditField so update runs once after typing pauses rather than on each keystroke.
     */
    static final int TIMED_EDIT_LAG_mS = 2000; // millisecond delay for typing to settle before updating settable properties
    
    // Delegate classes to handle the difficulties of dealing with and updating each component
    interface PropertyBinding {
        /**
         * Property to controls: called through refresh, and by the builders after construction so
         * controls show the current value and enabled state.
         */
        public void readValue();
        /**
         * Controls to property: called only through update, which wraps it with the being-updated
         * flag and the listener notification.
         */
        public void writeValue();
        /**
         * Called through commit; the label binding leaves it empty because that property holds no
         * edited value.
         */
        public void commit2();
    }

    // An interface for an object to listen for property "updated" events.
    interface UpdateListener {
        // An event listener for property notification
        void notifyUpdated();
    }

    ////////////////////////////////////////////////////////////////
    // implementation of the SettablePropertyUI class begins here

    private JComponent[] components;
    
    /**
     * Left null by the integer and implicit-rule builders until they have the propertyUI reference
     * their binding needs, so no update or refresh may run before it is assigned.
     */
    private PropertyBinding binding; // binds the GUI component to the property
    /**
     * Told after every successful writeValue in update; the builders take it as their notifier
     * argument.
     */
    private SettablePropertyUI.UpdateListener listener; // storage for listener
    /**
     * Only the implicit-rule builder fills this; setImplicitRules replaces it and that builder's
     * writeValue passes it to the property.
     */
    private Vector implicitRules;
    
    /**
     * Undoes the ObjectCounter.add made in the constructor once the instance is collected, so the
     * two calls stay paired for every instance.
     */
    public void finalize() throws Throwable {
        ObjectCounter.remove(this);
        super.finalize();
    }

    /**
     * Components and binding may be null here; the file-vector, implicit-rule, integer and vector
     * builders assign them afterwards because the values are built after, or refer to, this
     * object.
     */
    private SettablePropertyUI(SettablePropertyUI.UpdateListener notifier, JComponent[] components, PropertyBinding binding) {
        ObjectCounter.add(this);
        
        this.components = components;
        this.binding = binding;
        this.listener = notifier;
    }

    /**
     * Returns the array set by the builder, or null if that builder has not yet assigned it.
     */
    JComponent[] getUI() { return components; }

    // Updates the property from the UI.
    void update(SettableProperty p) {
        // p is null when called from setImplicitRules, so the flag is skipped then; otherwise it
        // stays raised during the write and the notification.
        if(p!=null) p.setBeingUpdated(true);
        try {
            // Write comes first so the listener sees the new value when it is notified.
            binding.writeValue(); 
            listener.notifyUpdated(); // notify client that property has been updated
        } finally {
           // Runs in finally so the flag is cleared even if writeValue or the listener throws.
           if(p!=null) p.setBeingUpdated(false);
        }
    }
    
    // Force a read from the property.
    void refresh() { binding.readValue(); }
    // Commits the property with which this SettablePropertyUI is associated.
    void commit() { binding.commit2(); }
    
    // returns a new SettablePropertyUI or null if the type of the property is unknown
    static SettablePropertyUI createInstance(SettablePropertyUI.UpdateListener notifier, 
                                             SettableProperty p, JComponent parent, Object cookie) {
        // Each code selects a builder and a cast to the matching property class; a property whose
        // class does not match its code fails with ClassCastException, and any code not listed, 1
        // included, yields null.
        switch(p.getType()) {
            case 0: 
                return getStringComponent(notifier, (SettableStringProperty) p, cookie);
            case 2: 
                return getBooleanComponent(notifier, (SettableBooleanProperty) p);
            case 3: 
                return getFileVectorComponent(notifier, (SettableFileVectorProperty) p, parent, cookie);
            case 4: 
                return getImplicitBuildRuleComponent(notifier, (SettableImplicitBuildRuleVectorProperty) p, cookie);
            case 5: 
                return getIntegerComponent(notifier, (SettableIntegerProperty) p);
            case 6: 
                return getProjectComponent(notifier, (SettableProjectProperty) p);
            case 7: 
                return getLabelComponent(notifier, (SettableLabelProperty) p);
            case 8: 
                return getChoiceComponent(notifier, (SettableChoiceProperty) p);    
            case 9: 
                return getDirectoryComponent(notifier, (SettableDirectoryProperty) p);
            case 10: 
                return getFileComponent(notifier, (SettableFileProperty) p);
            case 11: 
                return getVectorComponent(notifier, (SettableVectorProperty) p);
            default:
                return null;
        }
    }
    
    // Returns a label-field pair to represent a string property.
    static SettablePropertyUI getStringComponent(final SettablePropertyUI.UpdateListener notifier, 
                                       final SettableStringProperty p, 
                                       final Object cookie) {
        final JLabel label;
        label = new JLabel(p.getLabel());
        // The field starts with no listener; the listener is set after propertyUI exists because
        // its callback refers to it.
        final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
        text.setText(p.getString());
        // The Run button is always created, and readValue toggles its enabled state, but it is
        // placed in the layout only for runnable commands.
        final JButton run = SkyHook.TheIDE.makeButton("Run");
        final JComponent textRun2;
        if (p.isRunnableCommand()) {
           run.addActionListener(new ActionListener() {
              public void actionPerformed(ActionEvent e) {
                 // Runs the string currently held by the property, which receives the field's text
                 // through update; with any cookie other than a Project the button does nothing.
                 if (cookie instanceof Project) 
                 	((Project)cookie).runOneBuildCommand(p.getString());
              }
           });
           // The field and button share one horizontal panel so the pair occupies the second slot
           // of the label-control pair.
           JPanel t = OptionsPanel.horizontalPanel();
           t.add(text);
           t.add(run);
           textRun2 = t;
        } else textRun2 = text;
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, textRun2},
                                                                     new PropertyBinding() {
            public void writeValue() {
                p.setString(text.getText());
            }
            public void readValue() {
                String s = p.getString();
                // Only replaces the text when it differs, so a refresh that finds the same value
                // leaves what the user sees untouched.
                if (!s.equals(text.getText())) text.setText(s);
                text.setEnabled(p.getEnabled());
                label.setEnabled(p.getEnabled());
                if (run != null) run.setEnabled (p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        // Fires after the typing lag and writes the field text into the property through update.
        text.setListener(new TimedEditListener() {
            public void timedEditFired() { propertyUI.update(p); }
        });

        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            text.setToolTipText(help);
        }
        
        // Applies the property's enabled state to label, field and button; the text is already
        // equal, so it is not reset.
        propertyUI.refresh();
        return propertyUI;
    }
    
    static SettablePropertyUI getBooleanComponent(final SettablePropertyUI.UpdateListener notifier, 
                                            final SettableBooleanProperty p) {
        // The initial selection comes from the property, so the later refresh changes only the
        // enabled state.
        final JCheckBox check = new JCheckBox(p.getLabel(), p.getBoolean());
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, new JComponent[] { check }, new PropertyBinding() {
            public void writeValue() { p.setBoolean(check.isSelected()); }
            public void readValue() {
                boolean on = p.getBoolean();
                // Sets the box only when it differs from the property value.
                if (check.isSelected() != on) check.setSelected(on);
                check.setEnabled(p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        check.addActionListener(new ActionListener() {
            // Every click writes the new state at once; there is no typing lag for checkboxes.
            public void actionPerformed(ActionEvent e) { propertyUI.update(p); }
        });

        String help = p.getHelp();
        if(p!=null) {
            check.setToolTipText(help);
        }
        
        propertyUI.refresh();
        return propertyUI;
    }
    
    // Returns a label-button combination for editing a vector of Files.
    static SettablePropertyUI getFileVectorComponent(final SettablePropertyUI.UpdateListener notifier, 
                                               final SettableFileVectorProperty p, final JComponent parent, 
                                               final Object cookie) {
        // Relative file names are resolved against the file of a WorkspaceTreeNode cookie, if there is one
        final File relativeTo = (cookie instanceof WorkspaceTreeNode) ?
                                ((WorkspaceTreeNode) cookie).getFile() : new File("");
        final DebugAPIHost ide = SkyHook.TheIDE;
        
        JPanel buttons = OptionsPanel.verticalPanel(); 
        final JPanel buttonAndScroll = OptionsPanel.horizontalPanel();
        final JLabel label = new JLabel(p.getLabel());
        // Paths are stored as strings made relative to relativeTo; this one Vector is shown by the
        // list and captured by every handler below, so it is changed in place rather than
        // replaced.
        final Vector data = Util.fileToStringVector(p.getFileVector(), relativeTo);
        final JList list = new JList(data);
        final JScrollPane scroll = new JScrollPane(list);
        
        final JButton deleteButton = ide.makeButton("Delete");
        final JButton addButton = ide.makeButton("Add");
        final JButton editButton = ide.makeButton("Edit");
        
        // Components stay null until the panel is assembled further down.
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, null, new PropertyBinding() {
            // Converts the displayed strings back to Files against the same base used when
            // reading, so relative entries round-trip.
            public void writeValue() { p.setFileVector(Util.stringToFileVector(data, relativeTo)); }
            public void readValue() {
                Vector files = Util.fileToStringVector(p.getFileVector(), relativeTo);
                // Clears and refills the shared Vector instead of assigning a new one, because the
                // list handlers and writeValue hold this exact instance.
                data.clear();
                Util.addVector(data,files);
                list.setListData(data);
                list.setEnabled(p.getEnabled());
                addButton.setEnabled(p.getEnabled());
                // The delete button is not toggled here; its state follows the list selection
                // listener.
                editButton.setEnabled(p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        // Maximal preferred and maximum sizes let the list fill whatever width the panel gives it.
        list.setPreferredSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        list.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Delete is usable only while the property is enabled and at least one entry is
                // selected.
                deleteButton.setEnabled(p.getEnabled() && (list.getSelectedValue()!=null));
            }
        });
        
        // The scroll pane stretches horizontally but is held to 100 pixels high.
        scroll.setPreferredSize(new Dimension(Short.MAX_VALUE,100));
        scroll.setMaximumSize(new Dimension(Short.MAX_VALUE,100));
        
        buttons.add(addButton);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    // The filter and dialog key come from the property's default extension; a null
                    // result means no files were picked and the handler returns before update.
                    File[] files = ChooseFiles.getFileChooser().chooseFiles(
                        Util.wildCard(p.getDefaultExtension()), Resources.get("TitleAddFiles"),
                        "AddFile" + p.getDefaultExtension(), null, 0);    
                    if(files==null) return;
                    for(int i=0; i<files.length; i++) {
                        // Each picked file is added as a path relative to the base, matching how
                        // existing entries are stored.
                        data.addElement(Util.makeRelative(files[i], relativeTo));
                    }
                    list.setListData(data);
                } catch(IDEError idee) {
                }
                // Also runs after an IDEError from the chooser is dropped, in which case the
                // unchanged list is written back.
                propertyUI.update(p);
            }
        });
        
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Vector.remove deletes the first element equal to each selected value, so with
                // duplicate entries the earliest equal one goes.
                Object[] selected = list.getSelectedValues();  
                for(int i=0; i<selected.length; i++) {
                    data.remove(selected[i]);
                }
                list.setListData(data);
                propertyUI.update(p);
            }
        });
        
        // Sets the initial delete state: disabled for an empty list, otherwise the first row is
        // selected and delete follows the property's enabled flag.
        if(data.size()==0) { 
            deleteButton.setEnabled(false);
        } else {
            list.setSelectedIndex(0);
            deleteButton.setEnabled(p.getEnabled());
        }
        
        buttons.add(deleteButton);

        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Vector v;
                SimpleEditDialog notifier;
                // The dialog is given the shared Vector; a null result is treated as cancel and
                // leaves the list and property as they were.
                notifier = new SimpleEditDialog(ide, parent, 
                                Resources.get("ProjectImportsLabel"), "ProjectImportsEditDialog", data);
                v = notifier.show();
                if(v==null) return;
                // Replaces the contents in place so the list and writeValue keep the same Vector
                // instance.
                data.removeAllElements();
                Util.addVector(data, v);
                list.setListData(data);
                propertyUI.update(p);
            }
        });
        buttons.add(editButton);
        buttonAndScroll.add(scroll);
        buttonAndScroll.add(buttons);
        
        // Assigned only now because the panel is complete; this builder returns without calling
        // refresh, since the list was just filled from the property.
        propertyUI.components = new JComponent[] { label,
                    buttonAndScroll };
        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            list.setToolTipText(help);
        }
        return propertyUI;
    }
    
    /**
     * Hands out the live Vector, not a copy.
     */
    public Vector getImplicitRules() { return implicitRules; }
    public void setImplicitRules(Vector rules) {
    		implicitRules = rules;
    		// Runs the binding's writeValue without a being-updated flag, since there is no
    		// property to mark, and then notifies the listener.
    		update(null);
    	} 
    
    // Returns the components of an implicit rules dialog for editing implicit build rules.
    static SettablePropertyUI getImplicitBuildRuleComponent(final SettablePropertyUI.UpdateListener notifier, 
                                               final SettableImplicitBuildRuleVectorProperty p, Object cookie) {
        // The cookie must be an ImplicitRuleHandler; any other object fails here with
        // ClassCastException.
        final ImplicitRuleHandler irh = (ImplicitRuleHandler) cookie; 
        
        // The binding is assigned afterwards because its writeValue reads
        // propertyUI.implicitRules, which needs the finished object.
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, null, null);
        propertyUI.binding = new PropertyBinding() {
            // Writes whatever rule Vector setImplicitRules last stored, or the one taken from the
            // cookie.
            public void writeValue() { p.setImplicitBuildRuleVector(propertyUI.implicitRules); }
            // Empty, so refresh does nothing for this kind of property and the rule list is never
            // reloaded from the property.
            public void readValue() {
            }
            public void commit2() { p.commit(); }
        };
        // The starting rules come from the cookie handler, not from the property.
        propertyUI.implicitRules = irh.getImplicitRules();
        
        // propertyUI is passed to the dialog as its ImplicitRuleHandler, so rules set through it
        // reach the property by update.
        ImplicitRulesDialog implicitRules = new ImplicitRulesDialog(SkyHook.TheIDE, propertyUI);
        propertyUI.components = implicitRules.getComponents();
        
        propertyUI.refresh();
        return propertyUI;
    }
    
    static SettablePropertyUI getIntegerComponent(final SettablePropertyUI.UpdateListener notifier, 
                                            final SettableIntegerProperty p) {
        // A null label array selects a numeric text field; otherwise the integer is used as an
        // index into a combo of these labels.
        final String[] labels = p.getIntegerLabels();
        final JLabel label;
        
        label = new JLabel(p.getLabel());
        final JComponent[] components;
        
        // Components and binding are filled per variant below, so the shared propertyUI can be
        // captured by each variant's listener.
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, null, null);
        if(labels==null) {
            final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
            text.setText(Integer.toString(p.getInteger()));
            components = new JComponent[] { label, text };
            propertyUI.components = components;
            propertyUI.binding = new PropertyBinding() {
                // Empty or non-numeric text parses as 0, so typing "12a" writes 0 to the property.
                private int parseInput() {
                    try {
                        return Integer.parseInt (text.getText(), 10);
                    } catch(NumberFormatException nfe){
                        return 0;
                    }
                }
                public void writeValue() { p.setInteger(parseInput()); }
                public void readValue() {
                    int i = p.getInteger();
                    // Compares numbers rather than text, so a field showing "007" for value 7 is
                    // left alone while an unparsable field showing anything for value 0 is also
                    // left alone.
                    if(i!=parseInput()) text.setText(Integer.toString(i));
                    text.setEnabled(p.getEnabled());
                    label.setEnabled(p.getEnabled());
                }
                public void commit2() { p.commit(); }
            };
            // Writes the parsed value after the typing lag.
            text.setListener(new TimedEditListener() {
                public void timedEditFired() { propertyUI.update(p); }
            });
        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            text.setToolTipText(help);
        }
        } else {
            final JComboBox combo = new JComboBox(labels);
            // Preselects the label at the property's index before the listener is attached, so
            // this does not call update; an index below -1 or past the labels makes JComboBox
            // throw IllegalArgumentException.
            combo.setSelectedIndex(p.getInteger());
            components = new JComponent[] { label, combo };
            propertyUI.components = components;
            propertyUI.binding = new PropertyBinding() {
                public void writeValue() {
                    // With no selection getSelectedIndex is -1, which is written as the integer.
                    p.setInteger(combo.getSelectedIndex());
                }
                public void readValue() {
                    // The property may supply a new label list; it is compared item by item with
                    // the combo using equals.
                    final String[] labels;
                    boolean same;
                    int itemCount = combo.getItemCount();
                    labels = p.getIntegerLabels();
                    same = true;
                    // A different count or any differing label, for example combo A,B against
                    // labels A,C, marks the list as changed.
                    if (labels.length == itemCount) {
                        for (int i = 0; i < labels.length; ++i)
                            if (!combo.getItemAt(i).equals(labels[i])) {
                                same = false;
                                break;
                            }
                    } else
                        same = false;
                    if (!same) {
                        // Rebuilds the items from the new labels and clears the selection.
                        combo.removeAllItems();
                        for (int i = 0; i < labels.length; ++i)
                            combo.addItem(labels[i]);
                        combo.setSelectedIndex(-1);
                        // The old index may not mean the same label any more, so the property is
                        // reset to -1 as well.
                        p.setInteger(-1);
                    } else if (combo.getSelectedIndex() != p.getInteger()) 
                        combo.setSelectedIndex(p.getInteger());
                    combo.setEnabled(p.getEnabled());
                    label.setEnabled(p.getEnabled());
                }
                public void commit2() { p.commit(); }
            };
            // Each selection writes the chosen index at once.
            combo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) { propertyUI.update(p); }
            });
        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            combo.setToolTipText(help);
        }
        }
        // Syncs enabled state and, for the combo variant, reconciles labels and selection.
        propertyUI.refresh();
        return propertyUI;
    }

    // Builds a label-combo pair to represent a Project property.
    static class ProjectComponent {
        /**
         * Passed to the SettablePropertyUI built in the constructor, which tells it after each
         * write.
         */
        SettablePropertyUI.UpdateListener notifier; // store callback here
        SettableProjectProperty property;
        
        JLabel label;
        Project[] projects;
        /**
         * Kept parallel to projects: combo index i shows displayNames[i] and stands for
         * projects[i].
         */
        String[] displayNames;
        JComboBox combo;
        /**
         * The object getProjectComponent returns; the rest of this class only builds it.
         */
        SettablePropertyUI propertyUI;
        
        ProjectComponent(final SettablePropertyUI.UpdateListener notifier, final SettableProjectProperty prop) {
            this.notifier = notifier; // store callback here
            this.property = prop;
            this.label = new JLabel(property.getLabel());
            property.getWorkspace();
            projects = property.getProjects();
            // Builds one display name per project so combo indexes map straight to the projects
            // array.
            displayNames = new String[projects.length];
            for (int i = 0; i < projects.length; ++i)
                displayNames[i] = projects[i].getDisplayName();
            this.combo = new JComboBox(displayNames);
            
            this.propertyUI = new SettablePropertyUI(this.notifier, 
                new JComponent[] { this.label, this.combo }, 
                new PropertyBinding() {
                    public void writeValue() {
                        // Skips the write when nothing is selected, so the property keeps its
                        // project.
                        int index = combo.getSelectedIndex();
                        if (index != -1)
                            property.setProject(projects[index]);
                    }
                    public void readValue() {
                        Project    proj;
                        boolean    change;
                        Project[]  newProjects;
                        int        index;
                        int        i;
                        
                        // Projects are compared by identity from the end; a different length or
                        // any different object counts as a change.
                        newProjects = property.getProjects();
                        change = false;
                        if (projects.length == newProjects.length) {
                            for (i = projects.length - 1 ; i >= 0 ; --i)
                                if (projects[i] != newProjects[i]) {
                                    change = true;
                                    break;
                                }
                        } else
                            change = true;
                        if (change) {
                            projects = newProjects;
                            displayNames = new String[projects.length];
                            for (i = 0; i < projects.length; ++i)
                                displayNames[i] = projects[i].getDisplayName();
                            // A new model replaces all items; DefaultComboBoxModel built from a
                            // non-empty array selects its first item, which the next step
                            // corrects.
                            combo.setModel(new DefaultComboBoxModel(displayNames));
                        }
                        
                        proj = property.getProject();
                        index = combo.getSelectedIndex();
                        // Reselects only when nothing is selected or the selection is not the
                        // property's project; if that project is missing from the list, the
                        // selection stays as it is.
                        if (index == -1 || proj != projects[index])
                            for (i = 0 ; i < projects.length ; ++i)
                                if (projects[i] == proj) {
                                    combo.setSelectedIndex(i);
                                    break;
                                }
                            
                        
                        label.setEnabled(property.getEnabled());
                        combo.setEnabled(property.getEnabled());
                    }
                    public void commit2() { property.commit(); }
                }
            );
            
            combo.addActionListener(new ActionListener() {
                // Every selection change writes the chosen project through update.
                public void actionPerformed(ActionEvent e) { propertyUI.update(property); }
            });
            String help = prop.getHelp();
            if(prop!=null) {
                combo.setToolTipText(help);
                label.setToolTipText(help);
            }
            
            // Runs readValue once so the combo shows the property's current project and enabled
            // state.
            propertyUI.refresh();
        }
    }
    
    // Returns a label-combo pair to represent a Project property.
    static SettablePropertyUI getProjectComponent(final SettablePropertyUI.UpdateListener notifier, 
                                            final SettableProjectProperty p) {
        // The helper object is kept only for its propertyUI; its fields stay reachable through the
        // bindings and listeners.
        return new ProjectComponent (notifier, p).propertyUI;
    }
    
    // This component displays the property's label text as a copyable label.
    static SettablePropertyUI getLabelComponent(final SettablePropertyUI.UpdateListener notifier, 
                                           final SettableLabelProperty p) {
        // The label text is fixed at construction; readValue only follows the enabled flag.
        final CopyableLabel label = new CopyableLabel(p.getLabel());
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, new JComponent[] { label }, 
                                              new PropertyBinding() {
            // Empty because this property has no value to edit, and commit2 does nothing for the
            // same reason.
            public void writeValue() { }
            public void readValue() {
                label.setEnabled(p.getEnabled());
            }
            public void commit2() { }
        });

        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
        }
        
        propertyUI.refresh();
        return propertyUI;
    }
    
    // SettablePropertyUI component that consists of a label and a combobox containing
    // the property's string choices
    static SettablePropertyUI getChoiceComponent(final SettablePropertyUI.UpdateListener notifier, 
                                           final SettableChoiceProperty p) {
        final JLabel label = new JLabel(p.getLabel());
        // The choice list is read once; later changes to the property's choices are not shown.
        final String[] choices = p.getChoices();
        final JComboBox combo = new JComboBox(choices);
        
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, 
            new JComponent[] { label, combo }, new PropertyBinding() {
            public void writeValue() {
                // With no selection nothing is written.
                int index = combo.getSelectedIndex();
                if (index != -1)
                    p.setChoice(choices[index]);
            }
            public void readValue() {
                String      choice = p.getChoice();
                int         index = combo.getSelectedIndex();
                
                // Matches by string equality; if the property's choice is not among the choices,
                // the selection is left unchanged.
                if (index == -1 || !choice.equals(choices[index]))
                    for (int i = 0 ; i < choices.length ; ++i)
                        if (choices[i].equals(choice)) {
                            combo.setSelectedIndex(i);
                            break;
                        }
                    
                label.setEnabled(p.getEnabled());
                combo.setEnabled(p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        combo.addActionListener(new ActionListener() {
            // Each selection writes the chosen string at once.
            public void actionPerformed(ActionEvent e) { propertyUI.update(p); }
        });

        String help = p.getHelp();
        if(p!=null) {
            combo.setToolTipText(help);
            label.setToolTipText(help);
        }
        
        propertyUI.refresh();
        return propertyUI;
    }
    
    // Returns a label and a text field with a browse button to represent a file property.
    static SettablePropertyUI getFileComponent(final SettablePropertyUI.UpdateListener notifier, 
                                         final SettableFileProperty p) {
        final JLabel label = new JLabel(p.getLabel());
        final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
        // The property must return a non-null File, since its path is read directly here and in
        // readValue.
        text.setText(p.getFile().getPath());
        final JButton browse = SkyHook.TheIDE.makeButton("Browse");
        final JPanel filePane = OptionsPanel.horizontalPanel();
        filePane.add(text);
        filePane.add(browse);
        
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, 
            new JComponent[] { label, filePane }, new PropertyBinding() {
            public void writeValue() {
                // Any text, empty text included, is wrapped in a File without checks.
                p.setFile(new File(text.getText()));
            }
            public void readValue() {
                String s = p.getFile().getPath();
                // Only rewrites the field when the stored path differs, so an unchanged value
                // leaves the text alone.
                if (!s.equals(text.getText())) text.setText(s);
                text.setEnabled(p.getEnabled());
                label.setEnabled(p.getEnabled());
                browse.setEnabled(p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	try {
	                File[] files = ChooseFiles.getFileChooser().chooseFiles(
                        Util.wildCard(p.getDefaultExtension()), Resources.get("TitleChooseNewFile"),
                        "SettablePropertyFile" + p.getDefaultExtension(), null, false, 0);
	                // Anything other than exactly one picked file, including a cancel, leaves
	                // field and property unchanged.
	                if(files==null || files.length!=1) return;
	                text.setText(files[0].getPath());
	                // A browsed file is written at once instead of waiting for the typing lag.
	                propertyUI.update(p);
            	} catch (IDEError idee){
            	}
            }
        });
        text.setListener(new TimedEditListener() {
            public void timedEditFired() { propertyUI.update(p); }
        });

        String help = p.getHelp();
        if(p!=null) {
            text.setToolTipText(help);
            label.setToolTipText(help);
        }
        propertyUI.refresh();
        
        return propertyUI;
    }
    
    // Returns a label and a text field with a browse button to represent a directory property.
    static SettablePropertyUI getDirectoryComponent(final SettablePropertyUI.UpdateListener notifier, 
                                              final SettableDirectoryProperty p) {
        final JLabel label = new JLabel(p.getLabel());
        final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
        // The property must return a non-null directory, since its path is read directly here and
        // in readValue.
        text.setText(p.getDirectory().getPath());
        final JButton browse = SkyHook.TheIDE.makeButton("Browse");
        final JPanel filePane = OptionsPanel.horizontalPanel();
        filePane.add(text);
        filePane.add(browse);
        
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, 
            new JComponent[] { label, filePane }, 
            new PropertyBinding() {
            public void writeValue() {
                p.setDirectory(new File(text.getText()));
            }
            public void readValue() {
                String s = p.getDirectory().getPath();
                if (!s.equals(text.getText())) text.setText(s);
                text.setEnabled(p.getEnabled());
                label.setEnabled(p.getEnabled());
                browse.setEnabled(p.getEnabled());
            }
            public void commit2() { p.commit(); }
        });
        browse.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the property's default directory; a null result means
                // cancel and nothing is written.
                File file = ChooseFiles.getFileChooser().chooseDirectory(
                    null, "SimulatorOption", 
                    Resources.get("TitleDirectoryChooser"), 
                    "ButtonOK", p.getDefaultDirectory());    
                if(file==null) return;
                text.setText(file.getPath());
                // Writes the chosen directory immediately rather than after the typing lag.
                propertyUI.update(p);
            }
        });
        text.setListener(new TimedEditListener() {
            public void timedEditFired() { propertyUI.update(p); }
        });

        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            text.setToolTipText(help);
        }
        
        propertyUI.refresh();
        return propertyUI;
    }
    
    // Returns a label-button combination for editing a vector of strings.
    static SettablePropertyUI getVectorComponent(final SettablePropertyUI.UpdateListener notifier, 
                                           final SettableVectorProperty p) {
        final DebugAPIHost ide = SkyHook.TheIDE;
        JPanel buttons = OptionsPanel.verticalPanel(); 
        final JPanel buttonAndScroll = OptionsPanel.horizontalPanel();
        final JLabel label = new JLabel(p.getLabel());
        // The list shows the Vector returned by the property, and every handler below edits that
        // same instance.
        final Vector  data = p.getVector();
        final JList   list = new JList(data);
        final JScrollPane scroll =
            new JScrollPane(list);
        final JButton deleteButton = ide.makeButton("Delete");
        final JButton   addButton = ide.makeButton("Add");
        final JButton  editButton = ide.makeButton("Edit");
        
        final SettablePropertyUI propertyUI = new SettablePropertyUI(notifier, null,
            new PropertyBinding() {
                    // Hands the shared Vector itself to the property, not a copy.
                    public void writeValue() { p.setVector(data); }
                    public void readValue() {
                        Vector v = p.getVector();
                        // Clears and refills the shared Vector from the property's current one so
                        // the list and handlers keep their instance.
                        data.clear();
                        Util.addVector(data,v);
                        list.setListData(data);
                        label.setEnabled(p.getEnabled());
                        list.setEnabled(p.getEnabled());
                        addButton.setEnabled(p.getEnabled());
                        editButton.setEnabled(p.getEnabled());
                    }
                    public void commit2() { p.commit(); }
            }
        );

        list.setPreferredSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        list.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
        // Delete is usable only while the property is enabled and a row is selected.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                deleteButton.setEnabled(p.getEnabled() && (list.getSelectedValue()!=null));
            }
        });
        
        scroll.setPreferredSize(new Dimension(Short.MAX_VALUE,100));
        scroll.setMaximumSize(new Dimension(Short.MAX_VALUE,100));
        
        buttons.add(addButton);
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Asks for one new string, starting empty; a cancel returns null and adds nothing,
                // but update still writes the list.
                final Object o = JOptionPane.showInputDialog(list, 
                              null, p.getLabel(), JOptionPane.QUESTION_MESSAGE, 
                              null, null, "");
                if(o!=null) {
                    data.addElement(o.toString());
                    list.setListData(data);
                }
                propertyUI.update(p);
            }
        });        
        
        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Vector.remove deletes the first equal element for each selected value, so
                // duplicates are removed front first.
                Object[] selected = list.getSelectedValues();  
                for(int i=0; i<selected.length; i++) {
                    data.remove(selected[i]);
                }
                list.setListData(data);
                propertyUI.update(p);
            }
        });
        // Sets the initial delete state from whether the list has entries, selecting the first row
        // when it does.
        if(data.size()==0) {
            deleteButton.setEnabled(false);
        } else {
            deleteButton.setEnabled(p.getEnabled());
            list.setSelectedIndex(0);
        }
        buttons.add(deleteButton);
        
        editButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The dialog is parented on the list and given the shared Vector; a null result
                // means cancel and nothing changes.
                SimpleEditDialog notifier = new SimpleEditDialog(ide, list, 
                                Resources.get("ProjectImportsLabel"), "ProjectImportsEditDialog", data);
                Vector v = notifier.show();
                if(v==null) return;
                // Replaces the contents in place so list and writeValue keep the same Vector.
                data.removeAllElements();
                Util.addVector(data, v);
                list.setListData(data);
                propertyUI.update(p);
            }
        });
        buttons.add(editButton);
        
        buttonAndScroll.add(scroll);
        buttonAndScroll.add(buttons);

        String help = p.getHelp();
        if(p!=null) {
            label.setToolTipText(help);
            list.setToolTipText(help);
        }
        
        // Set only once the panel is assembled; refresh then syncs the list and enabled states
        // with the property.
        propertyUI.components = new JComponent[] { label, buttonAndScroll };
        propertyUI.refresh();
        return propertyUI;
    }
}
