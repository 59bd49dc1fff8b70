package net.rim.ide;

import net.rim.ide.core.IDEError;

import javax.swing.Icon;

/** Represents one item of an option wizard */
class WizardOptionItem
{			
    /** Current IDE instance */
    IDE ide;
    
    /** Icon used by this option */
    Icon icon;
    
    /** 
     * Cached by calling ide.getResourceString().
     * As this field is not static, every WizardOptionItem instance gets its own
     * copy of resource.
     */
    String displayName;
    
    /**
     * Default constructor.
     *
     * @param ide Current IDE instance
     * @param key Resource key of the display name
     * @param iconName Name of icon to load
     */
    WizardOptionItem(IDE ide, String key, String iconName)
    {
        this.ide = ide;
        // The name is resolved once here and is not refreshed later.
        displayName = ide.getResourceString(key);				
        
        // If iconName is missing, Load default image.
        if (iconName == null) {
            // A null iconName falls back to the default icon. If that default also fails to load,
            // icon stays null.
            iconName = "wizUnknown.gif";
        }
        
        // Try to load the specified icon.
        icon = ide.loadImage(iconName);
        
        // If specified one cannot be found, then again the defaultone.
        if (icon == null) {
            icon = ide.loadImage("wizUnknown.gif");
        }
    }
    
    /** 
     * Obtain the associated icon of this option item. 
     *
     * @return Icon of this item
     */
    Icon getIcon()
    {
        return this.icon;
    }
    
    /** 
     * Obtain display name of this option item 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return displayName;
    }
    
    /** 
     * Commit this instance of option.
     * Concrete option item subclasses override this method
     * to perform the actual operation.
     *
     * @return Whether this process can continue successfully
     * @throws IDEError if IDE is unable to proceed
     */
    boolean create() throws IDEError
    {
        // The base item commits nothing and reports failure. Subclasses supply the real action.
        return false;
    }
    
} // end of class WizardOptionItem
