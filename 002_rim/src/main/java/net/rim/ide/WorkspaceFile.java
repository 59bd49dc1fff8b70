/*
 * Represents one project file, classifying it once by path suffix into mutually exclusive kind
 * flags that the getters report, and holding per-file build options. The dont-build, dont-depend
 * and generated setters mark the owning project dirty only on a real change, while app-icon flags
 * and custom-build settings are applied through the Project. The anonymous properties form an
 * editable sheet: getSettableProperties refreshes the groups, init copies current values in, and
 * commit writes them back.
 */
package net.rim.ide;

import java.io.File;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

public class WorkspaceFile extends WorkspaceTreeNode {
	protected boolean _dontBuild;
	protected boolean _dontDepend;
	protected boolean _isGenerated;
	protected boolean _isJar;
	protected boolean _isMIDletJar;
	protected boolean _isImage;
	protected boolean _isKey;
	protected boolean _isJava;
	protected boolean _isJad;
	protected boolean _isLanguageResource;
	protected boolean _isLanguageHeader;
	protected boolean _isKeyMapResource;
	protected boolean _isKeyMapHeader;
	protected boolean _hasExplicitCustomBuildCommand;
	protected ImplicitBuildRule _implicitBuildRule;
	protected File _customBuildTarget;
	protected String _customBuildCommand;
	protected Project _project;
	
	/**
	 * Edits the custom build command; its commit also reads the output property's text, so the two
	 * fields are applied together: if either is empty the project clears the custom build,
	 * otherwise the output is made absolute against this file and passed with the command.
	 */
	private SettableStringProperty customBuildCommandProperty=new SettableStringProperty(){
		void init(){
			String s=WorkspaceFile.this.getCustomBuildCommand();
			if(s!=null){
				setString(s);
			}else{
				setString("");
			}
		}
		
		public void commit(){
			if(getString().length()==0 || WorkspaceFile.this.customBuildOutputProperty.getString().length()==0){
				WorkspaceFile.this._project.clearCustomBuild(WorkspaceFile.this);
			}else{
				WorkspaceFile.this._project.setCustomBuild(
					 WorkspaceFile.this,
					 new File(Util.makeAbsolute(WorkspaceFile.this.customBuildOutputProperty.getString(),WorkspaceFile.this.getFile())),
					 getString()
				);
			}
		}
		
		public int getSemantics(){
			return 0;
		}
		
		public String getLabel(){
			return Resources.get("FileLabelCustomBuildCommand");
		}
	};
	
	/**
	 * Edits the custom build output, shown relative to this file or as an empty string when unset;
	 * its commit does nothing because the command property's commit consumes this text.
	 */
	private SettableStringProperty customBuildOutputProperty=new SettableStringProperty(){
		void init(){
			File f=WorkspaceFile.this.getCustomBuildTarget();
			if(f!=null){
				setString(Util.makeRelative(f,WorkspaceFile.this.getFile()));
			}else{
				setString("");
			}
		}
		
		public void commit(){}
		
		public int getSemantics(){
			return 1;
		}
		
		public String getLabel(){
			return Resources.get("FileLabelCustomBuildOutput");
		}
	};
		
	/**
	 * Properties in display order; the first is a read-only label showing the file's path.
	 */
	private SettableProperty properties[] = {
		new SettableLabelProperty(){
			public String getLabel(){
				return WorkspaceFile.this.getFile().getPath();
			}
		},
		new SettableBooleanProperty(){
			void init(){
				setBoolean(
					WorkspaceFile.this.getDontDepend()
				);
			}
			public void commit(){
				WorkspaceFile.this.setDontDepend(getBoolean());
			}
			public int getSemantics(){
				return 3;
			}
			public String getLabel(){
				return Resources.get("FileCheckBoxDontDepend");
			}
		},
		new SettableBooleanProperty(){
			void init(){
				setBoolean(
					WorkspaceFile.this.getDontBuild()
				);
			}
			public void commit(){
				WorkspaceFile.this.setDontBuild(getBoolean());
			}
			public int getSemantics(){
				return 2;
			}
			public String getLabel(){
				return Resources.get("FileCheckBoxDontBuild");
			}
		},
		new SettableBooleanProperty(){
			// The icon and rollover-icon choices live in the project rather than in this object,
			// and are editable only while the file is an image.
			void init(){
				setBoolean(
					WorkspaceFile.this.getIsAppIcon()
				);
			}
			public void commit(){
				WorkspaceFile.this.setIsAppIcon(getBoolean());
			}
			public String getLabel(){
				return Resources.get("ImageCheckBoxIcon");
			}
			public int getSemantics(){
				return 5;
			}
			public boolean getEnabled(){
				return WorkspaceFile.this.getIsImage();
			}
		},new SettableBooleanProperty(){
			void init(){
				setBoolean(
					WorkspaceFile.this.getIsAppRolloverIcon()
				);
			}
			public void commit(){
				WorkspaceFile.this.setIsAppRolloverIcon(getBoolean());
			}
			public String getLabel(){
				return Resources.get("ImageRolloverCheckBoxIcon");
			}
			public int getSemantics(){
				return 6;
			}
			public boolean getEnabled(){
				return WorkspaceFile.this.getIsImage();
			}
		},
		new SettableBooleanProperty(){
			void init(){
				setBoolean(
					WorkspaceFile.this.getIsGenerated()
				);
			}
			public void commit(){
				WorkspaceFile.this.setIsGenerated(getBoolean());
			}
			public int getSemantics(){
				return 4;
			}
			public String getLabel(){
				return Resources.get("FileCheckBoxIsGenerated");
			}
		},
		customBuildCommandProperty,
		customBuildOutputProperty
	};
	/**
	 * A single general group, not RIM-only, exposing the whole properties array.
	 */
	private SettablePropertyGroup propertyGroups[]={
		new SettablePropertyGroup(){
			public String getLabel(){
				return Resources.get("WorkspaceGeneralProperties");
			}
			public SettableProperty[] getProperties(){
				return WorkspaceFile.this.properties;
			}
			public boolean isRIMOnly(){
				return false;
			}
		}
	};
	
	/**
	 * Refreshes the groups through SettablePropertyGroup.init before returning them; the same
	 * array is returned on every call.
	 */
	public SettablePropertyGroup[] getSettableProperties(){
		SettablePropertyGroup.init(propertyGroups);
		return propertyGroups;
	}

	/**
	 * Calls super first, so _file is already canonical, then validates the name, which may throw
	 * IDEError. Suffix checks run in order and the first match returns, so at most one kind flag
	 * is set.
	 */
	public WorkspaceFile(Project project, File file) throws IDEError
	{
		super(
			file,
			project.makeRelativeToName(file)
		);
		_project = project;
		validateFileName(file);
		//
		// set flags
		//
		String s = file.getPath();
		// These tests are case-sensitive: a name ending in ".JAVA" sets no Java flag, since only
		// the image test below lowercases the path.
		if (s.endsWith(".rrc"))
		{
			_isLanguageResource = true;
			return;
		}
		if (s.endsWith(".rrh"))
		{
			_isLanguageHeader = true;
			return;
		}
		if (s.endsWith(".rcmap"))
		{
			_isKeyMapResource = true;
			return;
		}
		if (s.endsWith(".rhmap"))
		{
			_isKeyMapHeader = true;
			return;
		}
		if (s.endsWith(".jad"))
		{
			_isJad = true;
			return;
		}
		if (s.endsWith(".java"))
		{
			_isJava = true;
			return;
		}
		if (s.endsWith(".jar"))
		{
			_isJar = true;
			// check for MIDlet jar
			if(isMIDletJarFile(_file)){
				_isMIDletJar = true;
			}
			return;
		}
		if (s.endsWith(".key"))
		{
			_isKey = true;
			return;
		}
		// Lowercasing lets image extensions match in any case; a file matching no suffix keeps
		// every kind flag false.
		s = s.toLowerCase();
		for (int i = 0; i < Util.imageExtensions.length; i++)
		{
			if (s.endsWith(Util.imageExtensions[i]))
			{
				_isImage = true;
				return;
			}
		}
	}
	// output of the custom build if there is one, else the file itself
	File getTargetFile()
	{
		return _customBuildTarget==null?getFile():_customBuildTarget;
	}
	
	public File getCustomBuildTarget()
	{
		return _customBuildTarget;
	}
	
	public String getCustomBuildCommand()
	{
		return _customBuildCommand;
	}
	
	boolean getHasExplicitCustomBuildCommand()
	{
			return _hasExplicitCustomBuildCommand;
	}

	public ImplicitBuildRule getImplicitBuildRule()
	{
		return _implicitBuildRule;
	}

	/**
	 * Sets all four custom build fields together; clearCustomBuildCommand resets command, target
	 * and explicit flag but leaves the implicit rule in place.
	 */
	void setCustomBuildCommand(
		String customBuildCommand, 
		File targetFile,
		boolean hasExplicitCustomBuildCommand,
		ImplicitBuildRule implicitBuildRule
	){
		_customBuildCommand = customBuildCommand;
		_customBuildTarget = targetFile;
		_hasExplicitCustomBuildCommand = hasExplicitCustomBuildCommand;
		_implicitBuildRule = implicitBuildRule;
	}

	void clearCustomBuildCommand()
	{
		_hasExplicitCustomBuildCommand = false;
		_customBuildCommand = null;
		_customBuildTarget = null;
	}
	
	/**
	 * True only when MicroEdition-Profile is exactly MIDP-1.0 or MIDP-2.0; a missing manifest or
	 * attribute, another profile such as MIDP-2.1, or any IOException gives false. The jar is
	 * opened without signature verification.
	 */
	private boolean isMIDletJarFile(File file) {
		boolean midletJar = false;
		try {
			JarFile jarFile = new JarFile(file, false);
			Manifest manifest = jarFile.getManifest();
			if(manifest != null) {
				Attributes attributes = manifest.getMainAttributes();
				String profile = attributes.getValue("MicroEdition-Profile");
				if(profile != null) {
					if(profile.equals("MIDP-1.0")) {
						midletJar = true;
					}else if(profile.equals("MIDP-2.0")) {
						midletJar = true;
					}
				}
			}
			jarFile.close();
		}catch(IOException e) {}
		return midletJar;
	}

	public boolean getIsLanguageResource()
	{
		return _isLanguageResource;
	}
	
	public boolean getIsKeyMapResource()
	{
		return _isKeyMapResource;
	}

	public boolean getIsJad()
	{
		return _isJad;
	}

	public boolean getIsResourceHeader()
	{
		return _isLanguageHeader;
	}

	public boolean getIsKeyMapHeader()
	{
		return _isKeyMapHeader;
	}

	public boolean getDontBuild()
	{
		return _dontBuild;
	}

	/**
	 * Returns early on an unchanged value so the project is not marked dirty needlessly;
	 * setDontDepend and setIsGenerated follow the same rule.
	 */
	public void setDontBuild(boolean b)
	{
		if (_dontBuild == b)
		{
			return;
		}
		_dontBuild = b;
		_project.setDirty();
	}

	public boolean getDontDepend()
	{
		return _dontDepend;
	}

	public void setDontDepend(boolean b)
	{
		if (_dontDepend == b)
		{
			return;
		}
		_dontDepend = b;
		_project.setDirty();
	}

	public boolean getIsGenerated()
	{
		return _isGenerated;
	}

	public void setIsGenerated(boolean b)
	{
		if (_isGenerated == b)
		{
			return;
		}
		_isGenerated = b;
		_project.setDirty();
	}

	public boolean getIsJar()
	{
		return _isJar;
	}
	
	public boolean getIsMIDletJar()
	{
		return _isMIDletJar;
	}

	/**
	 * Images and keys count as resources; jars do not, though getIsBinary includes them.
	 */
	public boolean getIsResource()
	{
		return _isImage || _isKey;
	}
	public boolean getIsImage()
	{
		return _isImage;
	}
	
	public boolean getIsKey()
	{
		return _isKey;
	}

	public boolean getIsJava()
	{
		return _isJava;
	}
	
	public boolean getIsBinary()
	{
		return _isJar || _isImage || _isKey;
	}
	/**
	 * Canonicalizes first so the check sees the final name component, then rejects an empty name
	 * or one starting with a dot, such as ".rrc", reporting ErrorNullName with that name.
	 */
	public static void validateFileName(File file) throws IDEError
	{
		file = Util.getCanonicalFile(file);
		String name = file.getName();
		if ((name.length() == 0) || (name.indexOf('.') == 0))
		{
			Util.throwError(
				"ErrorNullName",
				name
			);
		}
		return;
	}

	public void setIsAppIcon(boolean isAppIcon)
	{
		_project.setIsAppIcon(this, isAppIcon);
	}

	public void setIsAppRolloverIcon(boolean isAppRolloverIcon)
	{
		_project.setIsAppRolloverIcon(this, isAppRolloverIcon);
	}
	public boolean getIsAppIcon()
	{
		return _project.getIsAppIcon(this);
	}
	public boolean getIsAppRolloverIcon()
	{
		return _project.getIsAppRolloverIcon(this);
	}
	Project getProject()
	{
		return _project;
	}
	/**
	 * Widens the package-private accessor to public; the file is the canonical form stored by the
	 * tree node constructor.
	 */
	public File getFile()
	{
		return super.getFile();
	}
	/**
	 * Cuts the name at its first underscore, or at ".rrc" when there is none, and looks for that
	 * stem plus ".rrh" in the same directory: "App_fr.rrc" and "App.rrc" both give "App.rrh", and
	 * "My_App_fr.rrc" gives "My.rrh". Returns null for non-resources, names lacking both markers,
	 * or a header that does not exist.
	 */
	File getResourceHeader()
	{
		if(!_isLanguageResource)
		{
			return null;
		}
		File f = getFile();
		String name = f.getName();
		int n = name.indexOf('_');
		if(n == -1)
		{
			n = name.indexOf(".rrc");
			if(n == -1)
			{
				return null;
			}
		}
		name = name.substring(0, n) + ".rrh";
		f = new File(f.getParent(), name);
		if(f.exists())
		{
			return f;
		}
		return null;
	}
}
