package net.rim.ide;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;

/**
 * Maps a resource set key to a TreeSet of the full paths of its .rrh header and language files.
 * The key is the canonical directory plus the base name, as built by getHeaderFileName. The
 * TreeSet keeps paths sorted and without duplicates.
 */
class ResourceSet extends Hashtable{
	private static final String fileSeparator = System.getProperty( "file.separator" );

	/**
	 * Finalize method that unregisters this object from the object counter.
	 *
	 * @exception Throwable
	 */
	public void finalize() throws Throwable
	{
		ObjectCounter.remove(this);
		super.finalize();
	}

	/**
	 * RRHs are used as the keys to the ResourceSet.
	 */
	ResourceSet() {
		super();
		ObjectCounter.add( this );
	}

	/**
	 * Both branches file the node under its key and create the set on first use. Nodes that are
	 * not resources give a null key and are ignored.
	 */
	public void add( WorkspaceFile node )
	{
		String rrh = getHeaderFileName( node );
		
		if( rrh == null )
			return;

		String path = node.getFullName();		
		if ( node.getIsLanguageResource() )
		{
			if ( containsKey( rrh ) )
			{
				TreeSet ts = (TreeSet) get( rrh );

				ts.add( path );
			}
			else
			{
				TreeSet ts = new TreeSet();
				
				ts.add( path );
				
				put( rrh, ts );
			}
		}
		else if ( node.getIsResourceHeader() )
		{
			if ( !containsKey( rrh ) )
			{
				TreeSet ts = new TreeSet();
				
				ts.add( path );

				put( rrh, ts );
			}
			else
			{
				TreeSet ts = (TreeSet) get( rrh );
				
				ts.add( path );				
			}
		}
	}

	/**
	 * Returns a list of stringed names of all the valid resource sets
	 * found in the workspace
	 * @return Vector full of stringed names
	 */
	Vector getResourceNames( Project projectNode ) 
	{
		Vector nameList = new Vector();
		collectResources( projectNode, nameList, null );
		return nameList;
	}

  /**
   * Returns the resource path associated with a title (name to be displayed).
   * This loops over all the resource sets and finds a matching name, then
   * returns the path associated with it
   *
   * @param title Name of resource displayed to user
   * @return  String, full name of resource including path
   */
  String getResourcePath( Project projectNode, String title ) 
  {
  		Vector pathList = new Vector();
  		Vector nameList = new Vector();
		collectResources( projectNode, nameList, pathList );
		// Names and paths are appended in pairs, so a shared index links them. When two keys share
		// a display name, the first one in key order wins.
		int index = nameList.indexOf( title );
		if( index!=-1 ) 
			return ((String)pathList.elementAt( index ));
		return null;		
  }

  private void collectResources( Project projectNode, Vector nameList, Vector pathList )
  {
  		String rrhName;

  		// Each key is searched for in the project, its dependency tree and the entry project's
  		// tree. The first matching file ends the search, and the key is listed only if its set
  		// holds a .rrh file.
  		for( Enumeration keyEnum = keys(); keyEnum.hasMoreElements(); ) {
			rrhName = (String)keyEnum.nextElement();
  			//start search for a match
  			String testHeader = null;
  			WorkspaceFile node=null;			
  			Vector nodeList = new Vector();
  			nodeList.add( projectNode );

  			// Go through the dependency tree(s) starting at the project level, and
  			// traverse the entire tree(s). The recursive nature takes care of any subprojects.
  			// If in fact we were passed in a subproject, we need to go up, up, up, and
  			// then all over again, to achieve the same.
  			HashMap dependencies = new HashMap();
  			projectNode.generateDependencyTree( dependencies );
  			Project entry = projectNode.getEntryFor();
  			if( entry != null )
  			{
  				entry.generateDependencyTree( dependencies );
  			}
  			Iterator i = dependencies.keySet().iterator();
  			while( i.hasNext() )
  			{
  				Project p = (Project)i.next();
  				if( p != null )
  				{
  					nodeList.add( p );
  				}
  			}

  			int nodeCount = nodeList.size();
  			
  			for( int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++ ) {
  				Project nodeProject = (Project) nodeList.elementAt( nodeIndex );
  				// Search through each project's files
  				int count=nodeProject.getNumFiles();
  				for( int fileIndex = 0; fileIndex < count; fileIndex++ ) {
  					node = nodeProject.getSourceFile( fileIndex );
  					testHeader = getHeaderFileName( node );
  					if (testHeader == null) {
  						continue;
  					}
  					if( rrhName.equals( testHeader )) { 						
  						String rrhPath = isValidResourceSet( rrhName );
						if ( rrhPath != null ) {
							// The display name is the part after the last separator, e.g.
							// "/src/res/App" shows as "App".
							int index = rrhName.lastIndexOf( fileSeparator );
							int length = rrhName.length();
							if( index!=-1 && index<length ){
								rrhName=rrhName.substring( index+1, length );
							}
							if (nameList != null) {
								nameList.add( rrhName );
							}
							if (pathList != null) {
								pathList.add( rrhPath );
							}
						}
						break;
					} // END IF - Did we find our matching remote resource set?
				} // END FOR - Search through each project's files
			} // END FOR - Loop through lists of projects
  		}
  }  

	/**
	 * Emptied sets stay in the table, and isValidResourceSet then returns null for them.
	 */
	public void remove( WorkspaceFile node )
	{
		String rrh = getHeaderFileName( node );
		
		if( rrh == null )
			return;

		String path = node.getFullName();		
		if ( node.getIsResourceHeader() || 
			 node.getIsLanguageResource() )
		{		
			if ( containsKey( rrh ) )
			{
				TreeSet ts = (TreeSet) get( rrh );
				
				ts.remove( path );
			}
		}		
	}
	
	String isValidResourceSet( WorkspaceFile node )
	{
		String rrh = getHeaderFileName( node );
		
		return isValidResourceSet( rrh );
	}
	
	/**
	 * Returns the first .rrh path in sorted order, or null. Callers treat null as "not a valid
	 * set".
	 */
	String isValidResourceSet( String rrh )
	{
		if ( rrh == null )
			return null;
			
		if ( containsKey( rrh ) )
		{
			TreeSet ts = (TreeSet) get( rrh );
			
			Iterator iter = ts.iterator();
			
			while( iter.hasNext() )
			{
				String path = (String) iter.next();
			
				if ( path.endsWith( ".rrh" ) )
					return path;
			}
		}
			
		return null;
	}	
		
	/*******************************************************************
	 * Returns the resource set key (directory plus base name) for a
	 * resource header or language resource node, or null otherwise
	 *******************************************************************/
	String getHeaderFileName( WorkspaceFile node )
	{
		// if this node isn't a resource header node or a language resource node,  
		// then return;
		if( !node.getIsResourceHeader() &&
			!node.getIsLanguageResource() )
			return null;
						
		String name = node.getDisplayName(); // Get the name of the rrh
		String path = node.getFullName();
        path = getCanonical( path );
	
		//strip .rrh or .rrc off end
		name = name.substring( 0, name.length() - 4 ); 

		// If we're dealing with a locale, strip _locale off end
		int underbar = name.indexOf( '_' );
		if( underbar != -1 ) 
		{
			name = name.substring( 0, underbar );
		}

		File file = null;
		try
		{
			file = new File( path );
			path = file.getParentFile().getCanonicalPath();
		}
		catch( IOException ioe )
		{
			path = null;
		}

		if( path != null )
		{
			return path + File.separator + name;
		}

		return null;
	}	

    String getCanonical( String path )
    {
        File file = new File( path );
        file = Util.getCanonicalFile( file );
        return file.getPath();
    }

    /**
     * Matches the exact path string as stored by add, from getFullName. Returns null if no set
     * holds the path or the set has no .rrh file.
     */
    String getResourceHeaderPath( String anyResourceFile )
    {
        Iterator i = keySet().iterator();
        while ( i.hasNext() )
        {
            String header = (String)i.next();
            TreeSet ts = (TreeSet) get( header );
            
            if ( ts.contains( anyResourceFile ) )
            {
                return isValidResourceSet( header );
            }
            
        }
        
        return null;
    }	
}
