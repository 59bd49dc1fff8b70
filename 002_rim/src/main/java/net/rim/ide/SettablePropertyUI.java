/*
 * Builds the Swing editor for a settable property and keeps it in step with that property.
 * createInstance picks a factory by the property's numeric type code. Each factory creates its
 * widgets plus an Updater: update pushes widget values into the property, refresh pulls property
 * values back into the widgets and their enabled state, and commit forwards to the property.
 * Widget listeners (timed edits, buttons, combo and checkbox actions) all lead to update(p), which
 * flags the property as being updated, runs the Updater and then the UpdateNotifier. Every factory
 * except the file-vector one calls refresh before returning, and the class also serves as the
 * ImplicitRuleHandler holding the rule vector for the implicit-build-rule editor.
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

// the simple purpose of this object is to provide only the interface for the property
//The UI elements themselves my be morphed by compound SettableProperty objects that
//manage multiple internally concrete properties (such as a projects subproject).
//also, this interface lets us modify the boundary between the UI to live entirely
//within the settableProperty object as functionality is migrated there from sub
//classes.

class SettablePropertyUI implements ImplicitRuleHandler
{
    /**
     * Delay handed to every TimedEditField built here; when a field's listener fires it calls
     * update, pushing the typed text into the property.
     */
    static final int TIMED_EDIT_LAG_mS = 2000;

    /**
     * Moves values between the widgets and the property; set by the constructor, or assigned
     * afterwards where the Updater must read this instance's own fields.
     */
    private Updater updater;
    /**
     * Widgets the caller lays out, usually a label followed by an editor; the vector, file-vector,
     * integer and implicit-rule factories pass null to the constructor and assign this once their
     * panel exists.
     */
    private JComponent[] components;
    /**
     * Called after every update so code outside the property learns of the change.
     */
    private UpdateNotifier notifier;
    /**
     * Rules held for the implicit-rule editor; its Updater reads this field when pushing to the
     * property.
     */
    private Vector implicitRules;

   /**
    * Balances the ObjectCounter.add in the constructor, so the counter drops this instance when it
    * is collected.
    */
   public void finalize() throws Throwable
    {
    ObjectCounter.remove(this);
    super.finalize();
    }   //lint -e{1540}

   /**
    * Private: instances come only from the static factories below, which supply the components and
    * the Updater as a matched pair.
    */
   private SettablePropertyUI(UpdateNotifier notifier, JComponent[] ui, Updater updater)
    {
    ObjectCounter.add(this);
    components = ui;
    this.updater = updater;
    this.notifier = notifier;
    }

   JComponent[] getUI()     { return components; }

   /**
    * Pushes widget values into the property and broadcasts the change. While it runs, the property
    * is flagged as being updated, and the finally block clears the flag even if the Updater or the
    * notifier throws. p may be null, as from setImplicitRules, and then no flag is touched.
    */
   void update(SettableProperty p)
    {
    if (p != null)
        p.setBeingUpdated(true);

    try
        {
        updater.update();                       //first push the new values to the property.
        notifier.notifyUpdated();		// tell the world about the change.
        }
    finally
        {
        if (p != null)
            p.setBeingUpdated(false);
        }
    }

   void refresh()   { updater.refresh(); }              //pull the current values from the property.
   /**
    * Every Updater here forwards this to the property's own commit, except the label editor, whose
    * commit does nothing.
    */
   void commit()    { updater.commit(); }

	// pass in the notification method (we do it this way so that property updates send out notify messages).
   static SettablePropertyUI createInstance(UpdateNotifier notifier, SettableProperty p,
                                            JComponent parent, Object cookie)
    {
    // Maps the property's numeric type code to a factory and casts p to the matching subclass, so
    // a property whose code disagrees with its class throws ClassCastException here. An unknown
    // code returns null, which the caller must handle. Only the string, file-vector and
    // implicit-rule factories use cookie, and only the file-vector one uses parent.
    switch(p.getType())
        {
        case 2:
            return getBooleanComponent(notifier, (SettableBooleanProperty) p);

        case 0:
            return getStringComponent(notifier, (SettableStringProperty) p, cookie);

        case 5:
            return getIntegerComponent(notifier, (SettableIntegerProperty) p);

        case 7:
            return getLabelComponent(notifier, (SettableLabelProperty) p);

        case 8:
            return getChoiceComponent(notifier, (SettableChoiceProperty) p);

        case 10:
            return getFileComponent(notifier, (SettableFileProperty) p);

        case 9:
            return getDirectoryComponent(notifier, (SettableDirectoryProperty) p);

        case 6:
            return getProjectComponent(notifier, (SettableProjectProperty) p);

        case 11:
            return getVectorComponent(notifier, (SettableVectorProperty) p);

        case 3:
            return getFileVectorComponent(notifier, (SettableFileVectorProperty) p, parent, cookie);

        case 4:
            return getImplicitBuildRuleComponent(notifier,
                        (SettableImplicitBuildRuleVectorProperty) p, cookie);

        default:
        return null;
        }
    }


	// get a text label and text field
   static SettablePropertyUI getStringComponent(UpdateNotifier notifier,
  												SettableStringProperty p, Object cookie)
    {
    // Final copies so the anonymous listeners below can capture them.
    final SettableProperty p_final = p;
    final Object cookie_final = cookie;
    JLabel label = new JLabel(p.getLabel());
    TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
    text.setText(p.getString());
    final SettablePropertyUI propertyUI;

  		// construct a 'Run' button if needed.
  	JButton run = SkyHook.TheIDE.makeButton("Run");
   	JComponent textRun;
		// The Run button is always created, and refresh enables it, but it is only placed in the
		// layout and given a listener for runnable commands; otherwise the text field alone is the
		// editor.
		if (p.isRunnableCommand())
		    {
		    run.addActionListener(new ActionListener()
		            {
		            public void actionPerformed(ActionEvent e) {
		            	// Runs the property's stored string, not the field's text, so text typed
		            	// but not yet pushed by the timed edit is not what runs. Nothing happens
		            	// unless the cookie is a Project.
		            	if (cookie_final instanceof Project)
			                ((Project)cookie_final).runOneBuildCommand(((SettableStringProperty)p_final).getString());
		            	}
		            });
		    // Text and button share one horizontal row, so together they fill the single editor
		    // slot next to the label.
		    textRun = OptionsPanel.horizontalPanel();
		    textRun.add(text);
		    textRun.add(run);
		    }
		else
		    textRun = text;


	// create a component wrapper and connect the action listener.
    propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, textRun},
        					new Updater()
            				{
                    		// Overwrites the property with the field's text on every update.
                    		public void update() { p.setString(text.getText()); }
                    		public void refresh()
                        		{
                        		String s = p.getString();
                        		// Resets the text only when it differs, so a refresh that finds
                        		// the same value leaves the field and its caret untouched.
                        		if (!s.equals(text.getText()))   		text.setText(s);
                        		text.setEnabled(p.getEnabled());
                        		label.setEnabled(p.getEnabled());
  								if (run != null)
  									run.setEnabled(p.getEnabled());
                        		}
                			public void commit()           { p.commit(); }
            				});

    // Registered after propertyUI is assigned, because the listener calls it.
    text.setListener( new TimedEditListener()
    					{
    					public void timedEditFired(){ propertyUI.update(p_final);}
    					});

    String help = p.getHelp();
    if (p != null)
        {
        label.setToolTipText(help);
        text.setToolTipText(help);
        }
    // Applies the property's enabled state to the label, field and Run button before the editor is
    // shown.
    propertyUI.refresh();
    return propertyUI;
    }

		//################################################################################################
		// Return a checkbox component (Often enabling or disabling a set of parameters.
   static SettablePropertyUI getBooleanComponent(UpdateNotifier notifier, SettableBooleanProperty p)
    {
    final SettableProperty p_final = p;
    // The checkbox carries its own label text, so this editor is a single component.
    JCheckBox check = new JCheckBox(p.getLabel(), p.getBoolean());
    final SettablePropertyUI propertyUI;

    propertyUI = new SettablePropertyUI(notifier, new JComponent[] { check },
        					new Updater()
            				{
                    		public void update()           { p.setBoolean(check.isSelected()); }

                    		public void refresh()
                    				{
                    				boolean isProjectJedi = p.getBoolean();
                    				// Sets the selection only on a mismatch; JCheckBox.setSelected
                    				// does not fire action listeners, so refresh does not loop
                    				// back into update.
                    				if (check.isSelected() != isProjectJedi)
                        				check.setSelected(isProjectJedi);
                    				check.setEnabled(p.getEnabled());
                            		}

                			public void commit(){ p.commit(); }
            				});

    // Each click pushes the new state at once; checkboxes have no timed delay.
    check.addActionListener(new ActionListener()
    							{
    							public void actionPerformed(ActionEvent e) { propertyUI.update(p_final); }
    							});

    String help = p.getHelp();
    if (p != null)
        check.setToolTipText(help);
    propertyUI.refresh();
    return propertyUI;
    }

   	/**
   	 * Keeps the project list in fields so refresh can replace projects and projectNames when the
   	 * workspace's projects change; combo index i always maps to projects[i].
   	 */
   	static class MorphableComboBox
   	{
   	UpdateNotifier notifier;
   	SettableProjectProperty p;
   	JLabel label;
   	/**
   	 * Parallel to projectNames and to the combo's items: index i in each refers to the same
   	 * project.
   	 */
   	Project[] projects;
   	String[] projectNames;
   	JComboBox combo;
   	SettablePropertyUI propertyUI;

	MorphableComboBox(UpdateNotifier not, SettableProjectProperty prop)
  	    {
   	    notifier = not;
  	    p = prop;
    	label = new JLabel(p.getLabel());

    	p.getWorkspace();
    	// Snapshot of the projects offered; refresh compares later lists against it.
    	projects = p.getProjects();
    	projectNames = new String[projects.length];
    	for (int i=0; i<projects.length; i++) projectNames[i]=projects[i].getDisplayName();

    	combo = new JComboBox(projectNames);

 		propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, combo},
            		new Updater()
						{
            			public void update()
            			    {
            				int index = combo.getSelectedIndex();
            				// Index -1 means no selection, and the property is left unchanged.
            				if (index != -1) p.setProject(projects[index]);
                    		}

            			public void refresh()
                            {
                             //the p.getProjects(); list of projects should be the
                             //same or similar, but some may be missing or completely new
                			boolean change = false;
                			Project[] newProjects = p.getProjects();
                			// The list counts as changed if its length differs or any slot holds a
                			// different object, compared by reference rather than equals; for
                			// example, the same projects in a new order count as a change.
                			if (projects.length != newProjects.length) change = true;
                			else
                				{
                				for (int i= projects.length - 1; i>=0; i--)
                					if (projects[i] != newProjects[i]) { change = true; break; }
                				}

                			if (change)
                				{
                				projects = newProjects;
                			    projectNames = new String[projects.length];
    							for (int i=0; i<projects.length; i++) projectNames[i]=projects[i].getDisplayName();
                				// Replaces the model wholesale so the combo's items stay parallel
                				// to the new projects array.
                				combo.setModel(new DefaultComboBoxModel(projectNames));
                				}

                            Project proj = p.getProject();
                            int index = combo.getSelectedIndex();
                            // Reselects only when nothing is selected or the selection names
                            // another project; if the property's project is not in the list, the
                            // selection is left as it was.
                            if (index == -1 || proj != projects[index])
                                {
                                for (int i=0; i<projects.length; i++)
                                    if (projects[i] == proj)
                                        {
                                        combo.setSelectedIndex(i);
                                        break;
                                        }
                                }
                            label.setEnabled(p.getEnabled());
                            combo.setEnabled(p.getEnabled());
                            }

            			public void commit()           { p.commit(); }
         				});

    // Selecting an item pushes that project to the property at once.
    combo.addActionListener(new ActionListener()
    						{
    						public void actionPerformed(ActionEvent e) { propertyUI.update(p); }
    						});

    String help = p.getHelp();
    if (p != null)
        {
        combo.setToolTipText(help);
        label.setToolTipText(help);
        }
    propertyUI.refresh();

  	    }
   	}

		//################################################################################################
		// Return a label with a combo box of the workspace projects.
   static SettablePropertyUI getProjectComponent(UpdateNotifier notifier, SettableProjectProperty p)
    {
    // The holder itself is dropped here, but the anonymous Updater and listener capture it, so its
    // fields live on through propertyUI.
    MorphableComboBox comboBox = new MorphableComboBox(notifier, p);
    return comboBox.propertyUI;
    }

// ------------------------------------------------------------
// Return a component containing a label only.
   static SettablePropertyUI getLabelComponent(UpdateNotifier notifier, SettableLabelProperty p)
    {
    // A read-only label: update and commit do nothing, and refresh only mirrors the property's
    // enabled state.
    final CopyableLabel label = new CopyableLabel(p.getLabel());
    SettablePropertyUI propertyUI;
    propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label},
      					new Updater()
        				{
                        public void update()           { }
                        public void refresh()          {label.setEnabled(p.getEnabled()); }
                        public void commit()           { }
        				});
    String help = p.getHelp();
    if (p != null)
        label.setToolTipText(help);
    propertyUI.refresh();
    return propertyUI;
    }


// ------------------------------------------------------------
// Return a label component with a combo box.
   static SettablePropertyUI getChoiceComponent(UpdateNotifier notifier,
   													final SettableChoiceProperty p)
    {
    final JLabel label = new JLabel(p.getLabel());
    // Choices are read once here; refresh matches the property's choice against this fixed array.
    final String[] choices = p.getChoices();
    final JComboBox combo = new JComboBox(choices);
    final SettablePropertyUI propertyUI;

    propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, combo},
    			new Updater()
    				{
                    public void update()
                			{
                     		int index = combo.getSelectedIndex();
                    		// Stores the choice string, not the index.
                    		if (index != -1) p.setChoice(choices[index]);
                    		}

                    public void refresh()
                			{
					    	String choice = p.getChoice();
                    		int index = combo.getSelectedIndex();
                    		// Searches with equals; if the property's choice is not among the
                    		// choices, the previous selection stays.
                    		if (index == -1 || !choice.equals(choices[index]))
                                {
                        	    for (int i=0; i<choices.length; i++)
                    	                if (choices[i].equals(choice)) { combo.setSelectedIndex(i); break; }
                                }
                    		label.setEnabled(p.getEnabled());
                    		combo.setEnabled(p.getEnabled());
                    		}

                    public void commit() { p.commit(); }
    				});

    combo.addActionListener(new ActionListener()
    						{ public void actionPerformed(ActionEvent e) { propertyUI.update(p); }});

    String help = p.getHelp();
    if (p != null)
        {
        combo.setToolTipText(help);
        label.setToolTipText(help);
        }
    propertyUI.refresh();
    return propertyUI;
    }


// -----------------------------------------
   static SettablePropertyUI getFileComponent(UpdateNotifier notifier,
               									final SettableFileProperty p)
    {
    final JLabel label = new JLabel(p.getLabel());
    final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
    // The field starts from the path of the property's file.
    text.setText(p.getFile().getPath());

    final JButton browse = SkyHook.TheIDE.makeButton("Browse");
    final JPanel filePane = OptionsPanel.horizontalPanel();
    filePane.add(text);
    filePane.add(browse);
    final SettablePropertyUI propertyUI;

    propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, filePane},
    					new Updater()
            				{
                    		// The field text becomes a File exactly as typed; an empty field gives
                    		// new File("").
                    		public void update() { p.setFile(new File(text.getText())); }
                    		public void refresh()
                    		    {
						       	String file = p.getFile().getPath();
                        		if (!file.equals(text.getText())) text.setText(file);
                        		text.setEnabled(p.getEnabled());
                        		label.setEnabled(p.getEnabled());
                        		browse.setEnabled(p.getEnabled());
                                }
                			public void commit() { p.commit(); }
            				});

    browse.addActionListener(new ActionListener()
    						{
    						public void actionPerformed(ActionEvent e)
    						    {
                				// An IDEError from the chooser is swallowed, so a failed browse
                				// changes nothing.
                				try
								    {
                                    File[] files =  ChooseFiles.getFileChooser().chooseFiles(Util.wildCard(p.getDefaultExtension()), //$NON-NLS-1$
																	Resources.get("TitleChooseNewFile"), //$NON-NLS-1$
																	"SettablePropertyFile" + p.getDefaultExtension(), //$NON-NLS-1$
																	null,
																	false,
																	0);

                                    // Cancelling, or any result other than exactly one file,
                                    // leaves the field and the property alone.
                                    if (files == null || files.length != 1) return;
                                    text.setText(files[0].getPath());
                                    // Pushes at once instead of waiting for the timed edit to
                                    // fire.
                                    propertyUI.update(p);
								    }
								catch (IDEError idee) {}
    						}});

    final SettableProperty p_final = p;

    text.setListener( new TimedEditListener()
    					{
    					public void timedEditFired(){ propertyUI.update(p_final);}
    					});

    String help = p.getHelp();
    if (p != null)
        {
        text.setToolTipText(help);
        label.setToolTipText(help);
        }
    propertyUI.refresh();
    return propertyUI;
    }


//------------------------------------------------------------
   static SettablePropertyUI getDirectoryComponent(UpdateNotifier notifier,
                                                    final SettableDirectoryProperty p)
    {
    // Same pattern as the file editor, but the browse button opens a directory chooser that starts
    // from the property's default directory.
    final JLabel label = new JLabel(p.getLabel());
    final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
    text.setText(p.getDirectory().getPath());

    final JButton browse = SkyHook.TheIDE.makeButton("Browse");
    final JPanel filePane = OptionsPanel.horizontalPanel();
    filePane.add(text);
    filePane.add(browse);
    final SettablePropertyUI propertyUI;

    propertyUI = new SettablePropertyUI(notifier, new JComponent[] {label, filePane},
    					new Updater()
            				{
                    		public void update() { p.setDirectory(new File(text.getText()));}
                    		public void refresh() {
                            	String dir = p.getDirectory().getPath();
                        		if (!dir.equals(text.getText())) text.setText(dir);
                        		text.setEnabled(p.getEnabled());
                        		label.setEnabled(p.getEnabled());
                        		browse.setEnabled(p.getEnabled());
                                }
                			public void commit() { p.commit(); }
            				});
    browse.addActionListener(new ActionListener()
    						{
    						public void actionPerformed(ActionEvent e)
    						    {
    				            File file = ChooseFiles.getFileChooser()
																.chooseDirectory(null,
                                                                                 "SimulatorOption",
																Resources.get("TitleDirectoryChooser"), //$NON-NLS-1$
																"ButtonOK", //$NON-NLS-1$
                                                                                 p.getDefaultDirectory());
                        		// Null means the chooser was cancelled.
                        		if (file == null) return;
                        		text.setText(file.getPath());
                        		propertyUI.update(p);
    							}
    						});

    final SettableProperty p_final = p;
    text.setListener( new TimedEditListener()
    					{
    					public void timedEditFired(){ propertyUI.update(p_final);}
    					});



    String help = p.getHelp();
    if (p != null)
        {
        label.setToolTipText(help);
        text.setToolTipText(help);
        }
    propertyUI.refresh();
    return propertyUI;
    }


    /**
     * Edits a list of strings. data is the single Vector behind the JList; the Add, Delete and
     * Edit actions change it, call setListData so the list redraws, and then update copies data
     * into the property. refresh refills data from the property rather than replacing it, so every
     * listener keeps working on the same object.
     */
    static SettablePropertyUI getVectorComponent(UpdateNotifier notifier, final SettableVectorProperty p)
    {
	DebugAPIHost ide = SkyHook.TheIDE;

	// create all the ui components
	JPanel buttons = OptionsPanel.verticalPanel();
	JPanel buttonAndScroll = OptionsPanel.horizontalPanel();
	JLabel label = new JLabel(p.getLabel());
     //data will contain the strings
    final Vector data = p.getVector();

	final JList list = new JList(data);
	JScrollPane scroll = new JScrollPane(list);
	final JButton deleteButton = ide.makeButton("Delete");
	final JButton addButton = ide.makeButton("Add");
	final JButton editButton = ide.makeButton("Edit");

	final SettablePropertyUI propertyUI;
    final SettableProperty p_final = p;

	// Components are null here because the combined panel is built further down; they are assigned
	// just before the final refresh.
	propertyUI = new SettablePropertyUI(notifier, null,
									new Updater()
									{
									public void update()     { p.setVector(data); }
                        			public void refresh()
                        				{
                        				Vector v = p.getVector();
                        				// Clears and refills in place rather than replacing data,
                        				// because the list and every button listener hold this
                        				// same Vector.
                        				data.clear();
                        				Util.addVector(data, v);
                        				 //update the list box to match the data
                        				list.setListData(data);
                        				label.setEnabled(p.getEnabled());
                        				list.setEnabled(p.getEnabled());
                        				// The delete button is not set here; its state comes from
                        				// the selection listener and the initial setup below.
                        				addButton.setEnabled(p.getEnabled());
                        				editButton.setEnabled(p.getEnabled());
                       					}
            	    			    public void commit() { p.commit(); }
                				});

    // 32767 in both dimensions asks the layout to give the list all the room it has; the scroll
    // pane below caps the visible height at 100 pixels.
    list.setPreferredSize(new Dimension(32767, 32767));
    list.setMaximumSize(new Dimension(32767, 32767));
    final JList list_final = list;
    final JButton deleteButton_final = deleteButton;

	 //update the button state when the list selection changes
	 list.addListSelectionListener(new ListSelectionListener() {
		// Delete is enabled only while the property is enabled and at least one row is selected.
		public void valueChanged (ListSelectionEvent e) { deleteButton_final.setEnabled(p_final.getEnabled() &&
																list_final.getSelectedValue() != null); }
	 });

	 scroll.setPreferredSize(new Dimension(32767, 100));
	 scroll.setMaximumSize(new Dimension(32767, 100));

     //Add.  Open an input box to get the new entry.
	 buttons.add(addButton);

	 addButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
		  {
          // Cancel returns null and adds nothing, but update still runs and pushes the unchanged
          // data. An empty entry is accepted as an empty string.
          Object value = JOptionPane.showInputDialog(list, null, p.getLabel(),
										JOptionPane.QUESTION_MESSAGE, null, null, "");
          if (value != null)
            {
            data.addElement(value.toString());
            list.setListData(data);
            }
          propertyUI.update(p);
          }});

    //Delete.  Merely does this immediately.
    deleteButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
		  {
		  Object[] objs = list.getSelectedValues(); //could be more than one.
		  // Vector.remove(Object) drops the first element equal to each selected value; with two
		  // "a" rows, selecting either one removes the first.
		  for (int k=0; k<objs.length; k++) data.remove(objs[k]);
		  list.setListData(data);  //update the list box to match the data
          propertyUI.update(p); //update the property.
		  }});

     //select the first entry, if there is one.
     if (data.size() == 0)
         deleteButton_final.setEnabled(false);
     else
        {
        // With entries present, Delete follows the property's enabled state and the first row is
        // selected.
        deleteButton_final.setEnabled(p.getEnabled());
        list_final.setSelectedIndex(0);
        }

	 buttons.add(deleteButton);

     //Edit.  Opens an edit dialog on the list entries.
	 buttons.add(editButton);

	 editButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
		  {
		  // The local named notifier is the edit dialog, not the UpdateNotifier parameter it
		  // hides; a null result from show leaves data and the property untouched.
		  SimpleEditDialog notifier = new SimpleEditDialog(ide, list,
		  									Resources.get("ProjectImportsLabel"),
		  									"ProjectImportsEditDialog", data);
		  Vector v = notifier.show();
		  if (v == null) return;
		  // Edited entries replace data in place, so the JList and the listeners keep the same
		  // Vector.
		  data.removeAllElements();
		  //update the list box to match the data in the edited vector
		  Util.addVector(data, v);
		  list.setListData(data);
          propertyUI.update(p);
		  }});

	buttonAndScroll.add(scroll);
	buttonAndScroll.add(buttons);


    String help = p.getHelp();
    if (p != null)
        {
        label.setToolTipText(help);
        list.setToolTipText(help);
        }


    // Assigned last because only now does buttonAndScroll hold both the list and the buttons.
    propertyUI.components = new JComponent[] {label, buttonAndScroll};
    propertyUI.refresh();
    return propertyUI;
    }

//------------------------------------------------------------
	public Vector getImplicitRules() { return implicitRules; }
	/**
	 * Stores the rules and pushes them through update with a null property, so no being-updated
	 * flag is set, but the notifier still fires.
	 */
	public void setImplicitRules(Vector v) { implicitRules = v; update(null); }

    static SettablePropertyUI getFileVectorComponent(UpdateNotifier notifier,
    									final SettableFileVectorProperty p,
    									final JComponent parent, Object cookie)
    {
    // List entries are paths relative to the tree node's file when the cookie is a
    // WorkspaceTreeNode, and relative to new File("") otherwise; update converts them back to
    // Files against the same base.
    final File relativeTo = cookie instanceof WorkspaceTreeNode ?
    													((WorkspaceTreeNode) cookie).getFile() :
    													new File("");

	DebugAPIHost ide = SkyHook.TheIDE;

	// create all the ui components
	JPanel buttons = OptionsPanel.verticalPanel();
	JPanel buttonAndScroll = OptionsPanel.horizontalPanel();
	JLabel label = new JLabel(p.getLabel());
	// Holds display strings, not Files; both directions go through the Util conversions with
	// relativeTo.
	final Vector data = Util.fileToStringVector(p.getFileVector(), relativeTo);
	final JList list = new JList(data);
	JScrollPane scroll = new JScrollPane(list);
	final JButton deleteButton = ide.makeButton("Delete");
	final JButton addButton = ide.makeButton("Add");
	final JButton editButton = ide.makeButton("Edit");
	final SettablePropertyUI propertyUI;
    final SettableProperty p_final = p;

	propertyUI = new SettablePropertyUI(notifier, null,
									new Updater()
									{
									public void update()     { p.setFileVector(Util.stringToFileVector(data,
																					relativeTo)); }
                        			public void refresh()
                        				{
                        				Vector files = Util.fileToStringVector(p.getFileVector(), relativeTo);
                        				data.clear();
                        				Util.addVector(data, files);
                        				 //update the list box to match the data
                        				list.setListData(data);
                        				list.setEnabled(p.getEnabled());
                        				addButton.setEnabled(p.getEnabled());
                        				editButton.setEnabled(p.getEnabled());
                       					}
            	    			    public void commit()     { p.commit(); }
                				});

    list.setPreferredSize(new Dimension(32767, 32767));
    list.setMaximumSize(new Dimension(32767, 32767));
    final JList list_final = list;
    final JButton deleteButton_final = deleteButton;

	 //update the button state when the list selection changes
	 list.addListSelectionListener(new ListSelectionListener() {
		public void valueChanged (ListSelectionEvent e) { deleteButton_final.setEnabled(p_final.getEnabled() &&
																list_final.getSelectedValue() != null); }
	 });

	 scroll.setPreferredSize(new Dimension(32767, 100));
	 scroll.setMaximumSize(new Dimension(32767, 100));

     //Add.  Choose files and store them relative to the node's file.
	 buttons.add(addButton);

	 addButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
	  	{
		  try
		  {
          // The chooser may return several files; each is made relative to relativeTo and
          // appended, so duplicates of existing entries are kept.
          File[] files =  ChooseFiles.getFileChooser().chooseFiles(Util.wildCard(p.getDefaultExtension()), //$NON-NLS-1$
															Resources.get("TitleAddFiles"), //$NON-NLS-1$
															"AddFile" + p.getDefaultExtension(), //$NON-NLS-1$
															null,
															0);

		  // Null means the chooser was cancelled, and the return skips the update below.
		  if (files == null) return;

	      for(int i = 0; i < files.length; i++)
 		          data.addElement(
		                        Util.makeRelative( files[i], relativeTo ));

		  list.setListData(data);
		  }
          catch (IDEError idee){}

          // Runs after the try even when the chooser threw IDEError, pushing the current data.
          propertyUI.update(p);
		  }});

    //Delete.  Merely does this immediately.
    deleteButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
		  {
		  Object[] objs = list.getSelectedValues(); //could be more than one.
		  for (int k=0; k<objs.length; k++) data.remove(objs[k]);
		  list.setListData(data);  //update the list box to match the data
          propertyUI.update(p); //update the property.
		  }});

     //select the first entry, if there is one.
     if (data.size() == 0)
         deleteButton_final.setEnabled(false);
     else
        {
        // With entries present, the first row is selected, and Delete follows the property's
        // enabled state.
        list_final.setSelectedIndex(0);
    	 deleteButton_final.setEnabled(p.getEnabled());
        }

	 buttons.add(deleteButton);

     //Edit.  Opens an edit dialog on the list entries.
	 buttons.add(editButton);

	 editButton.addActionListener(new ActionListener()
	 {
	  public void actionPerformed (ActionEvent e)
		  {
		  // Unlike the plain vector editor, this dialog is parented on the caller's parent
		  // component rather than on the list.
		  SimpleEditDialog notifier = new SimpleEditDialog(ide, parent,
		  									Resources.get("ProjectImportsLabel"),
		  									"ProjectImportsEditDialog", data);
		  Vector files = notifier.show();
		  if (files == null) return;
		  data.removeAllElements();
		  //update the list box to match the data in the edited vector
		  Util.addVector(data, files);
		  list.setListData(data);
		  //update the property
          propertyUI.update(p);
		  }});

	buttonAndScroll.add(scroll);
	buttonAndScroll.add(buttons);

    // Assigned once the panel holds both the list and the buttons.
    propertyUI.components = new JComponent[] {label, buttonAndScroll};

    String help = p.getHelp();
    if (p != null)
        {
        label.setToolTipText(help);
        list.setToolTipText(help);
        }
    return propertyUI;
    }


//------------------------------------------------------------


   static SettablePropertyUI getImplicitBuildRuleComponent(UpdateNotifier notifier,
    									final SettableImplicitBuildRuleVectorProperty p,
    									Object cookie)
    {
    // The cookie must be an ImplicitRuleHandler; the cast throws for any other object.
    final ImplicitRuleHandler irh = (ImplicitRuleHandler) cookie;

	final SettablePropertyUI propertyUI;

	// Created with no components and no Updater, because the Updater reads
	// propertyUI.implicitRules and so needs the instance to exist first.
	propertyUI = new SettablePropertyUI(notifier, null, null);

	propertyUI.updater = new Updater()
						{
						public void update()
						    {
						    // Pushes whatever vector setImplicitRules last stored, or else the
						    // initial rules read from the cookie.
						    p.setImplicitBuildRuleVector(propertyUI.implicitRules);
						    }

						// Nothing to pull: the rules live in this instance, not in widgets that
						// read back from the property.
						public void refresh()
						    {
						    }

						public void commit() { p.commit(); }
						};

	// Starts from the cookie's rules, so the first update hands that same Vector object to the
	// property.
	propertyUI.implicitRules = irh.getImplicitRules();

    // The dialog receives propertyUI and supplies the components shown for this property.
    final ImplicitRulesDialog implicitRules =
    			new ImplicitRulesDialog(SkyHook.TheIDE,propertyUI);
    propertyUI.components = implicitRules.getComponents();
    propertyUI.refresh();
    return propertyUI;
    }

//------------------------------------------------------------

   static SettablePropertyUI getIntegerComponent(UpdateNotifier notifier,
                                                 final SettableIntegerProperty p)
    {
    // A null label array selects a numeric text field; otherwise the integer is an index into a
    // combo of these labels.
    final String[] labels = p.getIntegerLabels();
    final JLabel label = new JLabel(p.getLabel());
    final SettablePropertyUI propertyUI;

    // The components and the Updater are filled in by whichever branch runs below.
    propertyUI = new SettablePropertyUI(notifier, null, null);
    if (labels == null)
        {
        final TimedEditField text = new TimedEditField(null, TIMED_EDIT_LAG_mS);
        text.setText(Integer.toString(p.getInteger()));

        propertyUI.components = new JComponent[] {label, text};
        propertyUI.updater = new Updater()
                        {
                        private int parseIntegerText() {
                            // Parses in base 10; anything unparsable, such as "12x" or an empty
                            // field, counts as 0, so update stores 0.
                            try {return Integer.parseInt(text.getText(), 10);}
                            catch(NumberFormatException nfe){ return 0;}
                            }

                        public void update()
                            {
                            p.setInteger(parseIntegerText());
                            }

                        public void refresh()
                            {
                            int i = p.getInteger();
                            // Compares numbers rather than text, so a field reading "007" is left
                            // alone when the property holds 7.
                            if (i != parseIntegerText())
                                text.setText(Integer.toString(i));
                            text.setEnabled(p.getEnabled());
                            label.setEnabled(p.getEnabled());
                            }

                        public void commit()
                            {
                            p.commit();
                            }
                        };

        text.setListener( new TimedEditListener()
            {
            public void timedEditFired(){ propertyUI.update(p);}
            });

        String help = p.getHelp();
        if (p != null)
            {
            label.setToolTipText(help);
            text.setToolTipText(help);
            }
        }
    else
        {
        final JComboBox combo = new JComboBox(labels);
        // The property's integer is used as the combo index and must lie between -1 and
        // labels.length - 1, or JComboBox rejects it.
        combo.setSelectedIndex(p.getInteger());

        propertyUI.components = new JComponent[] {label, combo};
        propertyUI.updater = new Updater()
                        {
                        public void update()
                            {
                            // Stores the selected index, which is -1 when nothing is selected.
                            p.setInteger(combo.getSelectedIndex());
                            }

                        public void refresh()
                            {
                            int itemCount = combo.getItemCount();
                            String[] labels = p.getIntegerLabels();
                            boolean equivalent = true;
                            // The labels match only if the counts agree and every item equals the
                            // label at the same position; for example, items {"Low","High"}
                            // against labels {"Low","Mid","High"} differ in count and force a
                            // rebuild.
                            if (labels.length == itemCount)
                                {
                                for (int i=0; i<labels.length; i++)
                                    if (combo.getItemAt(i).equals(labels[i]))
                                        continue;
                                    else
                                        { equivalent = false; break; }
                                }
                            else
                                equivalent = false;
                            // On a mismatch the items are rebuilt; when they match, the combo is
                            // reselected only if its index differs from the property's value.
                            if (!equivalent)
                                {
                                combo.removeAllItems();
                                for (int i=0; i<labels.length; i++)
                                    combo.addItem(labels[i]);
                                // After a rebuild the old index may point at a different label, so
                                // both the combo and the property are reset to -1, meaning no
                                // selection.
                                combo.setSelectedIndex(-1);
                                p.setInteger(-1);
                                }
                            else if (combo.getSelectedIndex() != p.getInteger())
                                combo.setSelectedIndex(p.getInteger());
                            combo.setEnabled(p.getEnabled());
                            label.setEnabled(p.getEnabled());
                            }

                        public void commit()
                            {
                            p.commit();
                            }
                        };

        combo.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent e) { propertyUI.update(p); }
            });

        String help = p.getHelp();
        if (p != null)
            {
            label.setToolTipText(help);
            combo.setToolTipText(help);
            }
        }
    // Shared by both branches: applies the enabled state, and in the combo branch rebuilds the
    // items if the labels already differ.
    propertyUI.refresh();
    return propertyUI;
    }

    /**
     * Bridge between widgets and a property: update writes the widgets to the property, refresh
     * reads the property into the widgets, and the implementations here forward commit to the
     * property's commit.
     */
    interface Updater
    {
        void update();

        void commit();

        void refresh();
    }

    /**
     * Called by SettablePropertyUI.update after each push so the owner can react to the change.
     */
    interface UpdateNotifier
    {
        void notifyUpdated();
    }
}
