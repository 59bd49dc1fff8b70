package net.rim.ide;

import java.io.File;
import java.io.FileInputStream;
import java.util.Vector;

import net.rim.ide.core.IDEError;

/**
 * Base for the keymap header and resource files; the on-disk line format is produced by subclasses
 * through getAllLines.
 */
class KeyMapFile extends IDEFile
{
    protected IDE _ide;
    protected boolean _hasChanged;
    protected boolean _canEdit;
    protected boolean _needsToBeReloaded;
    protected IDEKeyMapBundle _bundle;


    /*** overrides methods in IDEFile ***/

// does nothing
    void readSourceLines( FileInputStream in, Vector v ) throws IDEError{}

// returns an empty Vector
    Vector getAllLines()
    {
        return new Vector();
    }

// constructor also stores the IDE and the bundle
    KeyMapFile( IDE ide, Vector v, File f, IDEKeyMapBundle bundle )
    {
        super( ide, v, f );
        _ide = ide;
        _bundle = bundle;
    }

// canEdit() returns if the IDE can edit this resource
    boolean canEdit()
    {
        setEditability();
        return _canEdit;
    }

// setEditability sets _canEdit which is returned by canEdit()
    void setEditability()
    {
        // Recomputed on every canEdit call, since the file can appear, disappear or change
        // permission between calls.
        _canEdit = ( getIsRealFile() && canWrite() );
    }

// getIsRealFile() is overridden to set _needsToBeReloaded
    boolean getIsRealFile()
    {
        // A file found missing on disk is flagged for reload; the flag stays set until
        // needsReloading(false) clears it.
        boolean isReal = super.getIsRealFile();
        if ( !isReal )
        {
            _needsToBeReloaded = true;
        }
        return isReal;
    }

// determines if the file needs to be reloaded from the disk
    boolean needsReloading()
    {
        return _needsToBeReloaded;
    }    
    
// sets _needsToBeReloaded
    void needsReloading( boolean b )
    {
        _needsToBeReloaded = b;
    }
    
// saves the file
    void save( boolean explicit ) throws IDEError 
    {    
        super.save( explicit );    
    }
    
// saves as
    void saveAs( File f ) throws IDEError
    {    
        super.saveAs( f ); 
    }
    
// notifies the IDE that the file was removed
    void removeFromIDE()
    {
        _ide.unregisterResourceFile( getFilePath() );
    }
    
    KeyMapHeaderFile getHeader()
    {
        return _bundle.getHeader();
    }

// returns if the IDE thinks this file has unsaved changes
    boolean hasChanged()
    {
        return _hasChanged;
    }

// sets the changed flag and marks the file dirty or clean accordingly
    void setChanged( boolean changed )
    {
        // Keeps the local flag and the IDEFile dirty state in step; set both through this method
        // only.
        _hasChanged = changed;
        if ( changed )
        {
            setDirty();
        }
        else
        {
            clearDirty();
        }
    }

// true if it is a header file, false if resource file
    boolean isHeader()
    {
        return this instanceof KeyMapHeaderFile;
    }

// true if it is a resource file, false if header file
    boolean isResource()
    {
        return this instanceof KeyMapResourceFile;
    }
    
    public boolean canModify()
    {       
        // Same test as setEditability but without caching the result in _canEdit.
        return getIsRealFile() && canWrite();
    }
}
