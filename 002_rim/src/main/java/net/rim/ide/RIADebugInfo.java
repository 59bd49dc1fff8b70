/*
 * Scans the simulator directory for .debug modules on a background thread and gathers signing
 * keys, key-protected classes, hidden fields and methods, and a likely source root for each
 * module's jar. Each file's results are cached in DebugCache.rc under its file name and reused
 * while the stored modification time matches the file. After loading, every record registers its
 * keys and protections with the shared SigningKeys, the cache is written back, records whose names
 * differ only by a "-number" suffix pool their root counts, and each record then adds its results
 * to the outer lists and jar map. Every accessor first calls finishParsingDebugInfo, which starts
 * the thread if needed and blocks until parsing ends.
 */
package net.rim.ide;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.IDEBaseProperties;
import net.rim.ide.core.JDWPTypeUtil;
import net.rim.ide.core.Util;
import net.rim.ide.core.Win32Util;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugKey;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugType;

class RIADebugInfo {
    /**
     * Besides running the parse, this thread object is the monitor for the start and finish
     * handshake and guards the two flags below.
     */
    private ParseDebugInfoThread parseThread = new ParseDebugInfoThread();
    private boolean parsingActive = false;
    private boolean parsingFinished = false;
    /**
     * Filled only by contributeDebugInfo, so they are empty until a parse completes.
     */
    private Vector hiddenFields = new Vector();
    private Vector hiddenMethods = new Vector();
    /**
     * Maps a canonical jar File to the canonical File of its chosen source root.
     */
    private Hashtable jarsAndSource = new Hashtable();

    private DebugAPIHost debugApi;
    private String simulatorDirectory;
    SigningKeys _signingKeys;

    RIADebugInfo( DebugAPIHost ide )
    {
        debugApi = ide;
        // The directory is both where .debug files are listed and where the cache and jars are
        // looked up.
        simulatorDirectory = debugApi.getProperties().getStringProperty( "SimulatorDirectory" );
        simulatorDirectory = OSUtils.replaceFileSeperator( simulatorDirectory );
        _signingKeys = SigningKeys.getSigningKeysNewInstance( ide );
    }
    
    /**
     * Reparses only when there is no cached record for the name or its stored time differs from
     * the file's. If reading fails with an IOException, the put at the end is skipped and whatever
     * entry was cached stays.
     */
    private void loadDebugInfo( File file, Hashtable debugInfoCache )
    {
        FileInputStream in = null;
        BufferedInputStream bin = null;
        try {
            ParsedDebugInfo info = (ParsedDebugInfo) debugInfoCache.get( file.getName() );
            if( info == null || info.lastModified() != file.lastModified() ) {
                info = new ParsedDebugInfo( file );
                in = new FileInputStream( file );
                bin = new BufferedInputStream( in, 1024 );
                DebugModule dm = new DebugModule( new DataInputStream( bin ), file.getPath(), Win32Util.getLocker(), true );

                int numTypes = dm.getNumTypes();
                for( int i = 0; i < numTypes; i++ ) {
                    DebugType t = dm.getType( i );
                    if( t instanceof DebugClassType ) {
                        DebugClassType ct = (DebugClassType) t;
                        int attributes = ct.getAttributes();
                        // Classes with bit 0x8000 set are skipped entirely, including their source
                        // root.
                        if( ( attributes & 0x8000 ) == 0 ) {
                            // The mask always includes 64 and adds 0x80 when bit 0x20 is clear:
                            // attributes 0x20 give mask 0x40, attributes 0 give 0xC0.
                            int testAttributes = 64;
                            if( ( attributes & 0x20 ) == 0 ) {
                                testAttributes |= 0x80;
                            }                       
    
                            // Every class not skipped counts toward a root, whether or not it
                            // passes the mask test below.
                            info.addRoot( ct.getPackageName(), ct.getFileName() );
                            if( ( attributes & testAttributes ) != 0 ) {
                                // Key id 0 is not recorded as protection.
                                if( ct.getKeyId() != 0 ) {
                                    info.addProtected( ct.getFullName(), ct.getKeyId() );
                                }                        
    
                                for( int j = ct.getNumMethods() - 1; j >= 0; j-- ) {
                                    DebugMethod method = ct.getMethod( j );
    
                                    attributes = method.getAttributes();
                                    // A member is hidden only when it matches the class's mask and
                                    // also has bit 0x8000 set.
                                    if( ( attributes & testAttributes ) != 0 && (attributes & 0x8000) != 0 ) {
                                        // Appending the JDWP signature keeps overloaded methods
                                        // apart.
                                        info.addHiddenMethod( method.getFullName() + JDWPTypeUtil.getSignature( method ) );
                                    }
                                }
    
                                for( int j = ct.getNumFields() - 1; j >= 0; j-- ) {
                                    DebugField field = ct.getField( j );
    
                                    attributes = field.getAttributes();
                                    if( ( attributes & testAttributes ) != 0 && (attributes & 0x8000) != 0 ) {
                                        info.addHiddenField( field.getFullName() );
                                    }
                                }
                            }
                        }
                    }
                }
    
                // Ids and names are appended together so the two lists stay parallel by index.
                for( int i = dm.getNumKeys() - 1; i >= 0; i-- ) {
                    DebugKey key = dm.getKey( i );
                    info.addKey( key.getId(), key.getName() );
                }               
                debugInfoCache.put( file.getName(), info );
            }
        } catch( IOException ioe ) { }
        
        finally
        {
            try
            {
                in.close();
            } catch (Throwable th) { }
            
            try
            {
                bin.close();
            }
            catch(Throwable th) {}            
        }
    }

    /**
     * Returns an empty table when the cache file is missing or cannot be loaded; otherwise one
     * record per name listed under AllFiles.
     */
    Hashtable readDebugInfoCache( File propFile )
    {
        Hashtable debugInfoCache = new Hashtable();
        IDEBaseProperties props = new IDEBaseProperties();

        if( !propFile.exists() ) {
            return debugInfoCache;
        }

        try {
            props.load( propFile );
        } catch( Throwable th ) {
            return debugInfoCache;
        }
        
        Vector allFiles = props.getStringVectorProperty( "AllFiles" );
        for( int i = 0; i < allFiles.size(); i++ ) {
            String fileName = allFiles.elementAt( i ).toString();
            ParsedDebugInfo info = new ParsedDebugInfo( fileName, props );
            debugInfoCache.put( fileName, info );
        }

        return debugInfoCache;
    }

    /**
     * Each record writes its values under keys prefixed with its file name, and AllFiles lists
     * those names so readDebugInfoCache can rebuild the table. A failed write is ignored.
     */
    void writeDebugInfoCache( File propFile, Hashtable debugInfoCache )
    {
        IDEBaseProperties props = new IDEBaseProperties();
        Enumeration keys = debugInfoCache.keys();
        Vector allFiles = new Vector();

        while( keys.hasMoreElements() ) {
            String fileName = keys.nextElement().toString();
            allFiles.addElement( fileName );

            ParsedDebugInfo info = (ParsedDebugInfo) debugInfoCache.get( fileName );
            info.store( fileName, props );
        }

        props.putStringVectorProperty( "AllFiles", allFiles );
        try {
            FileOutputStream out = new FileOutputStream( propFile );
            props.store( out, "Debug Info Cache" );
            out.close();
        } catch( IOException ioe ) {}
    }

    String[] getInternalClasses()
    {
        finishParsingDebugInfo();

        Vector v = new Vector();
        Util.addVector( v, _signingKeys.getInternalClasses() );
                
        return Util.stringVectorToArray( v );
    }

    /**
     * Collects the classes of every key that is not allowed, then adds the internal classes.
     */
    String[] getHiddenClasses()
    {
        finishParsingDebugInfo();

        int[] keys = _signingKeys.getKeys();
        Vector v = new Vector();

        for( int i = 0; i < keys.length; i++ ) {
            if( !_signingKeys.getAllowKey( keys[ i ] ) ) {
                Util.addVector( v, _signingKeys.getClassesByKey( keys[ i ] ) );
            }
        }

        Util.addVector( v, _signingKeys.getInternalClasses() );
        
        return Util.stringVectorToArray( v );
    }

    String[] getHiddenFields()
    {
        finishParsingDebugInfo();
        return Util.stringVectorToArray( hiddenFields );
    }

    String[] getHiddenMethods()
    {
        finishParsingDebugInfo();
        return Util.stringVectorToArray( hiddenMethods );
    }

    boolean getAllowKey( int key )
    {
        finishParsingDebugInfo();
        return _signingKeys.getAllowKey( key ); 
    }

    int[] getKeys()
    {
        finishParsingDebugInfo();
        return _signingKeys.getKeys(); 
    }

    String keyName( int keyId )
    {
        finishParsingDebugInfo();
        return _signingKeys.keyName( keyId );
    }

    Vector getClassesByKey( int keyId )
    {
        finishParsingDebugInfo();
        return _signingKeys.getClassesByKey( keyId );
    }

    int getKey( String cls )
    {
        finishParsingDebugInfo();
        return _signingKeys.getKey( cls );
    }

    /**
     * The thread is started while this monitor is held, so its notify in run can only happen after
     * wait releases it; returning means parsing has begun. A Thread can be started only once,
     * which finishParsingDebugInfo checks before calling here.
     */
    void startParsingDebugInfo()
    {
        synchronized( parseThread ) {
            parseThread.start();
            try {
                parseThread.wait();
            } catch( InterruptedException ie ) {}            
        }
    }

    SettablePropertyGroup getKeyProperties()
    {
        finishParsingDebugInfo();
        return SigningKeys.getSigningKeys().getKeyProperties();
    }

    Hashtable getJarsAndSource()
    {
      finishParsingDebugInfo ();
      return jarsAndSource;
    }

    /**
     * Returns at once when done; waits if the thread is running; otherwise starts it and waits for
     * the final notify.
     */
    public void finishParsingDebugInfo()
    {
        synchronized( parseThread ) {
            if( parsingFinished ) {
                return;
            }

            if( parsingActive || parseThread.isAlive() ) {
                // Loops until parsingFinished, since the notify that sets parsingActive can also
                // wake a waiter here.
                while( !parsingFinished ) try {
                    parseThread.wait();
                } catch( InterruptedException ie ) {}                
            } else {
                // The monitor is reentrant, so startParsingDebugInfo can lock it again; it returns
                // once parsing is active and the wait below takes the finishing notify.
                startParsingDebugInfo();
                try {
                    parseThread.wait();
                } catch( InterruptedException ie ) {}
            }
        }
    }

    class ParseDebugInfoThread extends Thread
    {
        public void run()
        {
            // Get a copy of the cached debug info 
            synchronized( ParseDebugInfoThread.class )
            {
                long start = System.currentTimeMillis();
                synchronized( this )
                {
                    // Wakes the caller waiting in startParsingDebugInfo.
                    parsingActive = true;
                    notify();
                }
                File[] files = new File( simulatorDirectory ).listFiles(); 
                // listFiles gives null when the directory cannot be read; an empty array makes the
                // loop a no-op.
                if( files == null ) {
                    files = new File[ 0 ];
                }

                File propFile = new File( simulatorDirectory + File.separator + "DebugCache.rc");
                // Records read from the cache for files no longer present stay in the table and
                // are processed with the rest.
                Hashtable debugInfoCache = readDebugInfoCache( propFile );

                for( int i = 0; i < files.length; i++ ) {
                    if( files[ i ].getName().endsWith( ".debug" ) )
                        loadDebugInfo( files[ i ], debugInfoCache );
                }

                // Keys are copied once so every later pass walks the same list by index.
                Vector keys = new Vector();
                Enumeration enumeration = debugInfoCache.keys();
                while( enumeration.hasMoreElements() ) {
                    keys.addElement( enumeration.nextElement() );
                }

                for( int i = 0; i < keys.size(); i++ ) {
                    ( (ParsedDebugInfo) debugInfoCache.get( keys.elementAt( i ) ) ).updateSigningKeys();
                }

                // Write out the cached debug info 
                writeDebugInfoCache( propFile, debugInfoCache );

                // Every record is offered every other record, itself included; self-merge does
                // nothing because the empty suffix lacks a leading "-".
                for( int i = 0; i < keys.size(); i++ ) {
                    ParsedDebugInfo p = (ParsedDebugInfo) debugInfoCache.get( keys.elementAt( i ) );
                    for( int j = 0; j < keys.size(); j++ ) {
                        p.mergeWith( (ParsedDebugInfo) debugInfoCache.get( keys.elementAt( j ) ) );
                    }
                }

                // Runs after all merges so each root choice sees the pooled counts.
                for( int i = 0; i < keys.size(); i++ ) {
                    ( (ParsedDebugInfo) debugInfoCache.get( keys.elementAt( i ) ) ).contributeDebugInfo();
                }

                // Setting the flags and notifying under this monitor wakes the waiter in
                // finishParsingDebugInfo.
                synchronized( this )
                {
                    parsingActive = false;
                    parsingFinished = true;
                    notify();
                }
            }   
        }
    }

    // Helper class to parsed debug info 
    class ParsedDebugInfo
    {
        private String fileName;
        private long modifiedTime;
        /**
         * Source root path mapped to the number of classes whose source lies under it, held as
         * Integer.
         */
        private Hashtable roots = new Hashtable();
        /**
         * Key ids as decimal strings, parallel by index with keyNames.
         */
        private Vector keyIds = new Vector();
        private Vector keyNames = new Vector();
        private Vector hiddenFieldList = new Vector();
        private Vector hiddenMethodList = new Vector();
        /**
         * Full class name mapped to its key id as a decimal string.
         */
        private Hashtable classProtection = new Hashtable();
        /**
         * File name without ".debug", or null for other names, which disables mergeWith.
         */
        private String debugName = null; 

        void setDebugName()
        {
            if( fileName.endsWith( ".debug" ) ) {
                debugName = fileName.substring( 0, fileName.length() - ".debug".length() );
            }
        }

        ParsedDebugInfo( File file )
        {
            fileName = file.getName();
            modifiedTime = file.lastModified();
            setDebugName();
        }

        /**
         * Builds a record from the cache; load replaces the zero time with the stored one.
         */
        ParsedDebugInfo( String name, IDEBaseProperties props )
        {
            fileName = name;
            modifiedTime = 0;
            load( name, props );
            setDebugName();
        }

        void load( String name, IDEBaseProperties props )
        {
            modifiedTime = props.getLongProperty( name + "LastModified" );
            keyIds = props.getStringVectorProperty( name + "Keys" );
            keyNames = props.getStringVectorProperty( name + "KeyNames" );
            hiddenFieldList = props.getStringVectorProperty( name + "HiddenFields" );
            hiddenMethodList = props.getStringVectorProperty( name + "HiddenMethods" );
            classProtection = props.getHashtableProperty( name + "ClassProtection" );
            if( classProtection == null ) {
                classProtection = new Hashtable();
            }
            // Roots come back from the properties as text values and are converted to Integer so
            // addRoot and mergeWith can cast them, for example "3" becomes 3.
            roots = props.getHashtableProperty( name + "Roots" );
            if( roots == null ) {
                roots = new Hashtable();
            } else {
                Enumeration e = roots.keys();
                while( e.hasMoreElements() ) {
                    Object key = e.nextElement();
                    roots.put( key, Integer.valueOf( roots.get( key ).toString() ) );
                }
            }
        }

        /**
         * Empty lists and tables are not written; LastModified always is, and Roots whenever it is
         * non-null.
         */
        void store( String name, IDEBaseProperties props )
        {
            props.putLongProperty( name + "LastModified", modifiedTime );
            if( keyIds.size() != 0 ) {
                props.putStringVectorProperty( name + "Keys", keyIds );
            }
            if( keyNames.size() != 0 ) {
                props.putStringVectorProperty( name + "KeyNames", keyNames );
            }
            if( hiddenFieldList.size() != 0 ) {
                props.putStringVectorProperty( name + "HiddenFields", hiddenFieldList );
            }
            if( hiddenMethodList.size() != 0 ) {
                props.putStringVectorProperty( name + "HiddenMethods", hiddenMethodList );
            }
            if( classProtection.size() != 0 ) {
                props.putHashtableProperty( name + "ClassProtection", classProtection );
            }
            if( roots != null ) {
                props.putHashtableProperty( name + "Roots", roots );
            }
        }

        /**
         * Strips the package path from the source file's canonical directory to get its root. For
         * package com.x and /src/com/x/A.java, the parent /src/com/x loses com/x, leaving /src/
         * with its trailing separator. Non-.java files and directories not ending in the package
         * path add nothing.
         */
        void addRoot( String pakkage, String fileName )
        {
            if( !fileName.endsWith( ".java" ) ) {
                return;
            }

            pakkage = Util.replace( pakkage, ".", File.separator );
            String path = Util.getCanonicalFile( new File( fileName ) ).getParent();
            if( path.endsWith( pakkage ) ) {
                path = path.substring( 0, path.length() - pakkage.length() );
                Integer i = (Integer) roots.get( path );
                if( i == null ) {
                    i = new Integer( 1 );
                } else {
                    i = new Integer( i.intValue() + 1 );
                }
                roots.put( path, i );
            }
        }

        void addProtected( String clsName, int keyId )
        {
            classProtection.put( clsName, Integer.toString( keyId ) );
        }

        void addHiddenMethod( String method )
        {
            hiddenMethodList.addElement( method );
        }

        void addHiddenField( String field )
        {
            hiddenFieldList.addElement( field );
        }

        long lastModified()
        {
            return modifiedTime;
        }

        void addKey( int keyId, String keyName )
        {
            keyIds.addElement( Integer.toString( keyId ) );
            keyNames.addElement( keyName );
        }

        /**
         * Registers each stored key and each protected class with the SigningKeys shared by all
         * records.
         */
        void updateSigningKeys()
        {
            for( int i = 0; i < keyIds.size(); i++ ) {
                _signingKeys.addKey( Integer.parseInt( keyIds.elementAt( i ).toString() ), keyNames.elementAt( i ).toString() );
            }

            Enumeration e = classProtection.keys();
            while( e.hasMoreElements() ) {
                String key = e.nextElement().toString();
                int keyId = Integer.parseInt( classProtection.get( key ).toString() );
                _signingKeys.addProtected( key, keyId );
            }
        }

        /**
         * Adds this record's hidden members to the outer lists, then picks the root with the
         * highest count; on a tie the strict comparison keeps the one enumerated first.
         */
        void contributeDebugInfo()
        {
            Util.addVector( hiddenMethods, hiddenMethodList );
            Util.addVector( hiddenFields, hiddenFieldList );                    

            if( roots.size() != 0 && fileName.endsWith( ".debug" ) ) {
                Enumeration e = roots.keys();
                int count = -1;
                String root = null;
                while( e.hasMoreElements() ) {
                    String key = e.nextElement().toString();
                    Integer i = (Integer) roots.get( key );
                    if( i.intValue() > count ) {
                        root = key;
                        count = i.intValue();
                    }
                }
                
                // The jar shares the module's base name in the simulator directory, so app.debug
                // pairs with app.jar; the pair is kept only if both jar and root exist.
                String jarName = fileName.substring( 0, fileName.length() - ".debug".length() ) + ".jar";
                File f = new File( simulatorDirectory + File.separator + jarName );
                File rootFile = new File( root );
                if( f.exists() && rootFile.exists() ) {
                    jarsAndSource.put( Util.getCanonicalFile( f ), Util.getCanonicalFile( rootFile ) );
                }
            }
        }

        /**
         * Pools roots only from a record named this name plus "-" and an integer: "app" takes
         * "app-1" but not "app-x" or "application".
         */
        void mergeWith( ParsedDebugInfo other )
        {
            if( debugName == null )
                return;
            if( other.debugName == null )
                return;

            if( other.debugName.startsWith( debugName ) ) {
                String suffix = other.debugName.substring( debugName.length() );
                if( !suffix.startsWith( "-" ) )
                    return;
                else
                    suffix = suffix.substring( 1 );
                try {
                    Integer.parseInt( suffix );
                } catch( NumberFormatException nfe ) {
                    return;
                }   
                
                // Add the roots from other to the roots from this 
                Enumeration otherKeys = other.roots.keys();
                while( otherKeys.hasMoreElements() )
                {
                    Object key = otherKeys.nextElement();
                    Integer i = (Integer) other.roots.get( key );
                    if( roots.get( key ) != null ) {
                        // Counts add, so 2 here and 3 in the other give 5.
                        i = ( (Integer) roots.get( key ) ).intValue() + i.intValue();
                    }
                    roots.put( key, i );
                }
            }
        }
    }
}
