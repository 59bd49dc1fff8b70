/*
 * Base tree node tying a workspace entry to a file, a relative name used as its string form, and a
 * display name; equality and hashing follow the file path.
 */
package net.rim.ide;

import java.io.File;

import net.rim.ide.core.Util;

abstract class WorkspaceTreeNode extends MyDefaultMutableTreeNode
{
	protected File _file;
	protected String _relativeName;
	protected String _displayName;
	private boolean wasSC;

	WorkspaceTreeNode(String name)
	{
		super(name);
		_file = new File(name);
		_displayName = _relativeName = _file.getPath();
	}
	/**
	 * Canonicalizes and records that, so getCanonicalFile can skip the work; the name-only
	 * constructor keeps the path as given and canonicalizes on each request.
	 */
	WorkspaceTreeNode(File file, String name)
	{
		super(file);
		_file = Util.getCanonicalFile(file);
		wasSC = true;
		_displayName = file.getName();
		_relativeName = name;
	}
	
	File getFile()
	{
		return _file;
	}
	
	File getCanonicalFile()
	{
		if(wasSC)
		{
			return _file;
		}
		return Util.getCanonicalFile(_file);
	}

	String getDisplayName()
	{
		return _displayName;
	}
	
	void setDisplayName(String name)
	{
		_displayName = name;
	}
	
	final String getRelativeName()
	{
		return _relativeName;
	}
	
	public final String toString()
	{
		return _relativeName;
	}
	
	String getFullName()
	{
		return _file.getPath();
	}

	public int hashCode()
	{
		return _file.hashCode();
	}

	/**
	 * Any two nodes with equal path strings are equal whatever their subclass; a non-node makes
	 * the cast fail and yields false.
	 */
	public boolean equals(Object other)
	{
		try
		{
			if(other==null)
			{
				return false;
			}
			WorkspaceTreeNode n=(WorkspaceTreeNode)other;
			if(_file==n._file)
			{
				return true;
			}
			return _file.getPath().equals(n._file.getPath());
		}
		catch(ClassCastException e)
		{
			return false;
		}
	}

}
