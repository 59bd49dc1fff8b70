package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.rim.sdk.resources.ResourceCompiler;
import net.rim.sdk.resources.ResourceValidator;

/**
 * IDEResourceCompiler contains static methods to interface a ResourceFile and
 * ResourceDatabase to the SDK resource compiler.
 */
class 
IDEResourceCompiler
{	
	/**
	 * Passed as the strictness argument to every ResourceValidator.validate call in this class;
	 * nothing here changes it.
	 */
	private static boolean 		validateOnCompile = true;
	/**
	 * Compiles the paths in the ResourceBundle's family
	 * into the intermediate ResourceFiles.
	 * Updates the information about the ResourceBundle accordingly.
	 * Any links that need to be updated, along with any validation
	 * needed on the intermediate ResourceFile should be done here.
	 *
	 * @returns the RRH file after successful compile
	 * @throws IDEError if any error is hit attempting to compile the paths
	 */
	public static ResourceFile
		compileBundle( IDE ide, IDEResourceBundle bundle, Vector rrcFiles )
		throws IDEError
	{
		// Non-verbose: a failing rrc file is collected rather than shown, and the header is still
		// returned.
		return compileBundle( ide, bundle, rrcFiles, false );
	}
	/**
	 * Compiles the paths in the ResourceBundle's family
	 * into the intermediate ResourceFiles.
	 * Updates the information about the ResourceBundle accordingly.
	 * Any links that need to be updated, along with any validation
	 * needed on the intermediate ResourceFile should be done here.
	 *
	 * @returns the RRH file after successful compile
	 * @throws IDEError if any error is hit attempting to compile the paths
	 */
	public static ResourceFile
		compileBundle( IDE ide, IDEResourceBundle bundle, Vector rrcFiles, boolean beVerbose )
		throws IDEError
	{
		// Argument checks run before any file is opened, so on these errors the caller's rrcFiles
		// is left untouched.
		if( bundle == null )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionNullBundle") );
		if( rrcFiles == null )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionRRCFilesNull") );
		if( !bundle.isValid() )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionInvalidArg") );
	
		// Vector of paths in the bundle's family 
		String rrhPath = bundle.getHeaderPath();
		Vector rrcPaths = bundle.getSortedPaths();
		
		Vector rrcCompiledResources = new Vector();
		
		// Load the header file
		ResourceFile rrhFile = openResource( ide, bundle, rrhPath );
		// If NULL, the file was not found at that location and someone chose not to 
		// select the file for it
		if( rrhFile == null )
		{
			Util.printlnObject("rrh:"+ rrhPath );
			Util.printlnObject("bundle:"+ bundle );
			throw new IDEError( ide.getResourceString("ResourceCompilerException") + "\n\t " + rrhPath );
		}
		// The header is opened through openResource, which is always verbose, so a header that
		// fails validation shows a message and throws instead of being collected.
		bundle.setHeaderFile( rrhFile );
		Vector	errors = new Vector();

		// Sorting in place opens the locale files, and reports their errors, in path order.
		Collections.sort(rrcPaths);
		for ( Iterator iter = rrcPaths.iterator(); iter.hasNext(); )
		{
			String	path = (String)iter.next();
			// The header is already loaded above and must not be loaded a second time as a locale
			// file.
			if ( path.endsWith(".rrh") ) continue;

			ResourceFile	rrcFile = null;
			// Throwable is caught per file so one bad file does not stop the rest. A failed file,
			// or one whose replacement the user did not pick (null), is left out of the result.
			try { rrcFile = openResourceFile( ide, bundle, path, beVerbose ); }
			catch (Throwable alpha) { errors.add(alpha);}
			if ( rrcFile != null) rrcCompiledResources.add(rrcFile);
		}
		
		// show any errors
		if ( errors.size() > 0 )
		{
			// Errors are joined one per line but only displayed when verbose. Either way the
			// method returns normally with the header.
			StringBuffer	sb = new StringBuffer();
			for ( int i =0, size = errors.size(); i < size ; i++ )
			{
				sb.append(errors.elementAt(i).toString());
				sb.append('\n');
			}
			if ( beVerbose )
			{
				ide.showMessage(ide.getResourceString("ResourceCompilerException")+" :\n "+sb.toString());
			}
		}
		// rebuild links
		bundle.linkFamilies();
		
		// set the return vector to the compiled resources
		rrcFiles.clear();
		// rrcFiles is replaced only once the header has loaded, so earlier failures leave the
		// caller's vector as it was.
		rrcFiles.addAll(rrcCompiledResources);
	
		return rrhFile;
	}
	
	/**
	 * Always verbose, so validation errors are shown to the user as well as thrown.
	 */
	static ResourceFile
		openResource( IDE ide, IDEResourceBundle bundle, String path )
		throws IDEError
	{
		return openResourceFile( ide, bundle, path, true );
	}
	
	/**
	 * Loads, locale-tags and validates one resource file. It returns null only when the path is
	 * missing and the file chooser yields no replacement.
	 */
	static ResourceFile
		openResourceFile( IDE ide, IDEResourceBundle bundle, String path, boolean beVerbose )
		throws IDEError
	{
		if( path == null || !bundle.isValid() )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionInvalidArg") );
	
		File f = new File( path );
		if( !f.exists() )
		{
			String name = f.getName();
			// The extension is taken as the last four characters, so "App_fr.rrc" gives ".rrc".
			// Shorter names make substring throw.
			String ext = name.substring( name.length() - 4, name.length() );
	
			f = ide.getFileChooser().locateFile( null, name, ext );
			if( f == null )
				return null;
		}
		
		ResourceFile resourceFile = bundle.loadFile( f );
		bundle.updateLocale( resourceFile );
		try
		{
			ResourceValidator.validate(bundle.getCompiler(), 
						new IDEResourceReader( resourceFile.buildOutputLines() ),  
						resourceFile.getPath(), 
						validateOnCompile);
		}
		catch( Throwable e1 )
		{
			// Verbose prints to the console, shows a message and throws. Non-verbose throws with
			// the file name as prefix. Both paths end in IDEError.
			if ( beVerbose )
			{
				System.out.println(resourceFile.getFileName() + " : " + e1);
			}
			
			if ( ! beVerbose )
				throw new IDEError( resourceFile.getFileName() + " : " + e1 );

			
			String extraInfo ="";
			
			ide.showMessage(ide.getResourceString("ResourceCompilerException")+" :\n "+e1.toString()+extraInfo);
			throw new IDEError( ide.getResourceString("ResourceCompilerException") +":\n"+ e1.toString() );
		}
		// Lines are handed to the bundle only after validation passes.
		bundle.loadLines( resourceFile );
		return resourceFile;
	}
	
	/**
	 * Validates unsaved editor lines. It appends separators into the caller's vector itself and
	 * leaves null entries as they are.
	 */
	static void
		compileLines( IDE ide, IDEResourceBundle bundle, String filePath, Vector lines )
		throws IDEError
	{
		if( filePath == null || !bundle.isValid() )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionInvalidArg") );
	
		// Switches the bundle's compiler to this file before validating against it.
		bundle.updateCompilerFor( new File( filePath ) );
		
		// Add missing line separators to lines received from editor buffer 
		int count = lines.size();
		for( int index = 0; index < count; index++ )
		{
			String line = (String)lines.elementAt( index );
			if( line != null )
			{
				// Add the line endings
				if( !line.endsWith( ResourceLine.LINE_SEPARATOR ) )
				{
					line += ResourceLine.LINE_SEPARATOR;
					lines.setElementAt( line, index );
				}
			}
		}
	
		try
		{
			ResourceValidator.validate( bundle.getCompiler(), 
							new IDEResourceReader( lines ),  
							filePath, 
							validateOnCompile);
		}
		catch( Throwable e1 )
		{
			throw new IDEError( e1 );
		}
	}
	
	/**
	 * Reads every line of the file, validates it as a database (fifth argument true), then loads
	 * the entries. A null or missing path gives the same invalid-argument error.
	 */
	static ResourceDB 
		readDatabase( IDE ide, String filePath )
		throws IDEError
	{
		if( filePath == null )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionInvalidArg") );
			
		File f = new File( filePath );
		
		if( !f.exists() )
			throw new IDEError( ide.getResourceString("ResourceCompilerExceptionInvalidArg") );
			
		
	
		Vector vrdb = new Vector();
		ResourceDB rdb = new ResourceDB( ide, vrdb, f );
		Vector lines = new Vector();
		// Open the database and read the file's lines
		try
		{		
			rdb.openDatabase();
			FileInputStream in = new FileInputStream( f );
			IDEFile.readSourceLines( ide, rdb, in, lines );
			in.close();
		}
		catch( IOException e )
		{
			throw new IDEError( e );
		}
		
	
		try
		{
			ResourceValidator.validate( rdb.getDatabase(), 
						new IDEResourceReader( lines ),  
						filePath,
						validateOnCompile,
						true);
		}
		catch( Throwable e1 )
		{
	
			e1.printStackTrace();
			throw new IDEError( e1 );
		}
		lines = null;
		rdb.loadFromDatabase();
		return rdb;
	}
	
	/**
	 * readHeaderKeys
	 *
	 * @param IDE ide
	 * @param String path
	 * @param Hashtable ht
	 * @throws IDEError 
	 *
	 * @returns String Package name if defined
	 */
	static String
		readHeaderKeys( IDE ide, String path, Hashtable ht )
		throws IDEError
	{
		// Null arguments return null without touching ht.
		if( path == null || ht == null )
			return null;
	
		ResourceCompiler rc = null;
	
		ResourceFile rFile = null;
		TreeSet ts = new TreeSet();
		ts.add( path );
	
		// A bundle holding only this path, built just to parse the header.
		IDEResourceBundle bundle = new IDEResourceBundle( ide, ts );
		Vector lines = new Vector();
	
		File f = null;
		try
		{
			f = new File( path );
			rFile = bundle.parseFile( f );
			rc = bundle.getCompiler();
		}
		catch( Throwable e1 )
		{
			String extraInfo ="";
			e1.printStackTrace();
			System.out.println(e1.toString());
			throw new IDEError( e1 );
		}
	
		// ht is cleared only after a successful parse, so on error it keeps its old contents.
		ht.clear();
		lines = rFile.getLines();
	
		int size = lines.size();
		for( int i = 0; i < size; i++ )
		{
			ResourceLine rLine = (ResourceLine)lines.elementAt( i );
			if( rLine != null )
				ht.put( rLine.getKeyText( true ), new Integer( rLine.getId() ) );
		}
		return rc.getPackageName();
	}
	
	/**
	 * readHeaderMap( IDE ide, String rrhPath, String bundleTitle )
	 * 
	 * Helper for TextLoaders who want to map a key (the constant string key, 
	 * not db key) to an id (like "IDS_1" to numeric 1).
	 * 
	 * @param ide
	 * @param rrhPath
	 * @param bundleTitle
	 * @return null - if the header defines no package, or a Hashtable containing the mapping with
	 * keys being Strings like "IDS_1" and values of Integers ==(1).
	 */
	static Hashtable
		readHeaderMap( IDE ide, String rrhPath, String bundleTitle )
		throws IDEError
	{
		return readHeaderMapForProject( ide, null, rrhPath, bundleTitle );
	}
	
	/**
	 * Returns null when the header defines no package. With a project, e.g. package "a.b" and
	 * title "Strings", the title bundle becomes "a.b.Strings".
	 */
	static Hashtable
		readHeaderMapForProject( IDE ide, WorkspaceProjectNode project, String rrhPath, String bundleTitle )
		throws IDEError
	{
		if( rrhPath == null || bundleTitle == null )
			return null;
	
		String pack = null;
		Hashtable headerKey2Id = new Hashtable();
		pack = readHeaderKeys( ide, rrhPath, headerKey2Id );
		if( pack != null && pack.length() != 0 )
		{
			if( project != null )
			{
				final String fpack = pack;
				final String ftitle = bundleTitle;
				// Deferred to the event thread, so the title is set after this method has
				// returned.
				SwingUtilities.invokeLater( new Runnable()
				{
					public void run()
					{
						project.setTitleResourceBundle( fpack + "." + ftitle );
					}
				} ); // SwingUtilities.invokeLater()
			}	
			return headerKey2Id;
		}
		else
			return null;
	
	}
} // IDEResourceCompiler
