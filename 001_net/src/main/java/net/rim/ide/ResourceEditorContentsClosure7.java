package net.rim.ide;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Enables the field and makes it editable while the check box is selected.
 **/
class ResourceEditorContentsClosure7 implements ChangeListener
{
  private final ResourceEditorContents.ResourceOptionsPanel owner;
  
  ResourceEditorContentsClosure7(ResourceEditorContents.ResourceOptionsPanel owner)
  {
    this.owner = owner;
  }
  
  public void stateChanged(ChangeEvent e)
  {
    boolean selected = owner.dndBox.isSelected();
    // Enabled and editable are set together so the field never looks active but rejects input.
    owner.dndField.setEnabled(selected);
    owner.dndField.setEditable(selected);
  }
}
