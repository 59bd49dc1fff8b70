package net.rim.ide;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Enables the locale combo box along with the check box and selects the given locale
class ResourceEditorContentsClosure6 implements ChangeListener
{
  private final String loc;
  private final ResourceEditorContents.ResourceOptionsPanel owner;
  
  ResourceEditorContentsClosure6(ResourceEditorContents.ResourceOptionsPanel owner, String loc)
  {
    this.owner = owner;
    this.loc = loc;
  }
  
  public void stateChanged(ChangeEvent e)
  {
    // The combo follows the versioning check box, so it is usable only while that box is selected.
    boolean enabled = owner.versioningBox.isSelected();
    owner.localeCombo.setEnabled(enabled);
    if ( loc != null )
    {
      // A non-null locale is recorded as the original and reselected on every change, so user
      // picks are overridden when the box toggles.
      owner.originalLocale = loc;
      owner.localeCombo.setSelectedItem(loc);
    }
  }
}
