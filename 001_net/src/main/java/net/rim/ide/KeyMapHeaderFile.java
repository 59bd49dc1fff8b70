package net.rim.ide;

import java.io.File;
import java.io.FileInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import net.rim.ide.core.IDEError;

/**
 * Writes the header side of a keymap bundle: a package line, an optional dndTemplateString line,
 * then one id line per key.
 */
class KeyMapHeaderFile extends KeyMapFile
{
    private Vector keys = new Vector();

// reads the source lines
    void readSourceLines( FileInputStream in, Vector v ) throws IDEError
    {
        IDEFile.readSourceLines( _ide, this, in, v );
        sourceLinesRead( v );
    }

// constructs a KeyMapHeaderFile
    KeyMapHeaderFile( IDE ide, Vector v, File f, IDEKeyMapBundle bundle )
    {
        super( ide, v, f, bundle );
    }

// gets a clone of the keys Vector
    Vector getKeys()
    {
        // A clone, so callers cannot alter the list; changes go through addKey and removeKey.
        return (Vector)keys.clone();
    }

// finds the keys with the given keyCode and returns them as a Vector
    private Vector findKeysByKeyCode(String keyCode)
    {
        Vector removal = new Vector();
        for (int i=0; i<keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            if (keyCode.equals(KeyMapUtil.extractKeyCodeFromKey(key)))            
            {
                removal.addElement(key);
            }
        }
        return removal;
    }

// finds the keys with the given status and returns them as a Vector
    private Vector findKeysByStatus(String status)
    {
        Vector removal = new Vector();
        for (int i=0; i<keys.size(); i++)
        {
            String key = (String)keys.elementAt(i);
            if (status.equals(KeyMapUtil.extractStatusFromKey(key)))
            {
                removal.addElement(key);
            }
        }
        return removal;
    }

// returns if keys contains key    
    boolean containsKey( String key )
    {
        return keys.contains( key );
    }

// adds key to keys
    void addKey( String key )
    {
        keys.addElement( key );
    }

// removes key from keys
    void removeKey( String key )
    {
        keys.removeElement( key );
    }
    
// removes given keyCode from keys
    void removeKeyCode( String keyCode )
    {
        // Matches are collected first, then removed, so the scan never runs over a Vector
        // shrinking under it.
        Vector removal = findKeysByKeyCode( keyCode );
        for (int i=0; i<removal.size(); i++)
        {
            // Removes one occurrence per collected entry, so duplicates listed twice are removed
            // twice.
            keys.remove( removal.elementAt(i) );
        }
    }

// removes given status from keys
    void removeStatus( String status )
    {
        Vector removal = findKeysByStatus( status );
        for (int i=0; i<removal.size(); i++)
        {
            keys.remove( removal.elementAt(i) );
        }
    }

// renames keyCode
    void renameKeyCode( String oldKeyCode, String newKeyCode )
    {
        // Each key keeps its status and gets the new key code; renamed keys move to the end of the
        // list.
        Vector removal = findKeysByKeyCode( oldKeyCode );
        for (int i=0; i<removal.size(); i++)
        {
            String key = (String)removal.elementAt(i);
            String status = KeyMapUtil.extractStatusFromKey( key );
            removeKey( key );
            String newKey = KeyMapUtil.makeKey( status, newKeyCode );
            addKey( newKey );
        }
    }
    
    public String toString()
    {
        return "!!HEADER!!";
    }

// returns the line for the passed key
    String getLineString( String key )
    {
        int id = _bundle.getID( key );
        String line = "";

        line = getEscapedSourceLine( key, id );

        if (line == null)
        {
            return null;
        }

        return line;
    }

// returns the escaped String line for the given key and id
    String getEscapedSourceLine( String key, int id )
    {
        // build id string
        String value = Integer.toHexString(id);
        // Pads the hex id to eight digits, so id 255 becomes "000000ff" and the line reads
        // key#0=0x000000ff;.
        while(value.length() < 8)
        {
            value = "0" + value;
        }

        // build line
        String line = key + "#0=0x" + value + ";";

        return line;
    }
    
// overridden from KeyMapFile to build the package line, the dndTemplateString line and the sorted key lines (returns Vector)
    Vector getAllLines()
    {
        Vector allLines = new Vector();
              
        // add the package declaration and the dndTemplateString
        String packageStmt = _bundle.getPackage().trim();        
        // Accepts the bundle package with or without the "package " prefix and trailing semicolon;
        // "a.b" becomes "package a.b;".
        if ( !packageStmt.startsWith( "package" + " " ) )
        {
            packageStmt = "package" + " " + packageStmt;
        }
        if ( !packageStmt.endsWith(";") )
        {
            packageStmt += ";";
        }
        allLines.insertElementAt( packageStmt + KeyCell.NEWLINE, 0 );

        // Written only for a non-empty template string, and always as the second line right after
        // the package line.
        if (_bundle.getDNDTemplateString() != null && _bundle.getDNDTemplateString().length() > 0)
        {
            allLines.insertElementAt("dndTemplateString" + "=\"" +
                                     _bundle.getDNDTemplateString(false) + "\";" + KeyCell.NEWLINE, 1);
        }

        // build the key list and add each key to keys
        Vector lines = _bundle.buildKeyList();
        
        // Each built key is added to keys only when it is not already there.
        for ( int i = 0; i < lines.size(); i++ )
        {
            String key = (String)lines.elementAt( i );
            if ( !containsKey( key ) )
            {
                addKey( key );
            }
        }        

        // Keys starting with "NONE" sort first among themselves, then all others in plain string
        // order.
        Collections.sort( lines, new Comparator()
        {
            public int compare( Object obj1, Object obj2 )
            {
                String key1 = (String)obj1;
                String key2 = (String)obj2;

                if ((key1.startsWith("NONE")) && (key2.startsWith("NONE")))
                {
                    return key1.compareTo(key2);
                }

                if (key1.startsWith("NONE"))
                {
                    return -1;
                }

                if (key2.startsWith("NONE"))
                {
                    return 1;
                }                

                return key1.compareTo(key2);
            }
        });

        // add the lines for the sorted keys to allLines
        int size = lines.size();
               
        for ( int i = 0; i < size; i++ )
        {
            String key = (String)lines.elementAt( i );
            String formattedLine = getLineString( key );
            // A null line is skipped instead of being written.
            if (formattedLine != null)
            {
                allLines.add( formattedLine );
            }
        }
        return allLines;
     
    }

}
