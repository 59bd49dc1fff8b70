/*
 * Represents one file in a project and records its type, its per-file build flags and any custom
 * build step. The constructor sorts the file into a type by its name's extension; a jar is also
 * marked as a MIDlet jar when its manifest declares a MIDP profile. A properties editor gets
 * editable settings through getSettableProperties; each property's init reads the current value
 * and its commit writes it back. The custom build command and output are saved as a pair through
 * the command property only. Flag setters mark the project dirty only when a value actually
 * changes, and app icon flags are kept in the Project rather than here.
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

public class WorkspaceFile extends WorkspaceTreeNode
{
    /**
     * Both flags are saved through the setters below, which dirty the project only on change.
     */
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
    /**
     * These four fields are set together by setCustomBuildCommand and mostly reset by
     * clearCustomBuildCommand.
     */
    protected ImplicitBuildRule _implicitBuildRule;
    protected File _customBuildTarget;
    protected String _customBuildCommand;
    protected Project _project;

    /**
     * Declared before settableProperties so that it is already non-null when the array initializer
     * below takes its reference.
     */
    private SettableStringProperty customBuildCommandProperty = new SettableStringProperty()
    {
        void init()
        {
            String customBuildCommand = getCustomBuildCommand();
            if (customBuildCommand != null)
                setString(customBuildCommand);
            else
                setString("");
        }
        public void commit()
        {
            // Either value empty clears the custom build; for example, command "make" with an
            // empty output calls clearCustomBuild. Otherwise the output is resolved against this
            // file's location before being set.
            if (getString().length() == 0 || customBuildOutputProperty.getString().length() == 0)
                _project.clearCustomBuild(WorkspaceFile.this);
            else
                _project.setCustomBuild(WorkspaceFile.this,
                                        new File(Util.makeAbsolute(customBuildOutputProperty.getString(),
                                                 getFile())), getString());
        }
        public int getSemantics()
        {
            return 0;
        }
        public String getLabel()
        {
            return Resources.get("FileLabelCustomBuildCommand");
        }
    };
    /**
     * Its commit is empty because the command property's commit saves both values together.
     */
    private SettableStringProperty customBuildOutputProperty = new SettableStringProperty()
    {
        void init()
        {
            File customBuildTarget = getCustomBuildTarget();
            if (customBuildTarget != null)
                setString(Util.makeRelative(customBuildTarget, WorkspaceFile.this.getFile()));
            else
                setString("");
        }
        public void commit()
        {
        }
        public int getSemantics()
        {
            return 1;
        }
        public String getLabel()
        {
            return Resources.get("FileLabelCustomBuildOutput");
        }
    };

    /**
     * Order here is the display order: path label, don't depend, don't build, app icon, rollover
     * icon, generated, custom command, custom output.
     */
    private SettableProperty[] settableProperties =
    {
        new SettableLabelProperty()
        {
            public String getLabel()
            {
                return getFile().getPath();
            }
        },
        new SettableBooleanProperty()
        {
            void init()
            {
                setBoolean(getDontDepend());
            }

            public void commit()
            {
                setDontDepend(getBoolean());
            }

            public int getSemantics()
            {
                return 3;
            }

            public String getLabel()
            {
                return Resources.get("FileCheckBoxDontDepend");
            }
        },
        new SettableBooleanProperty()
        {
            void init()
            {
                setBoolean(getDontBuild());
            }

            public void commit()
            {
                setDontBuild(getBoolean());
            }

            public int getSemantics()
            {
                return 2;
            }

            public String getLabel()
            {
                return Resources.get("FileCheckBoxDontBuild");
            }
        },
        new SettableBooleanProperty()
        {
            void init()
            {
                setBoolean( getIsAppIcon());
            }

            public void commit()
            {
                setIsAppIcon(getBoolean());
            }

            public String getLabel()
            {
                return Resources.get("ImageCheckBoxIcon");
            }

            public int getSemantics()
            {
                return 5;
            }

            // The app icon settings can be changed only for files classified as images.
            public boolean getEnabled()
            {
                return getIsImage();
            }
        },
        new SettableBooleanProperty()
        {
            void init()
            {
                setBoolean( getIsAppRolloverIcon());
            }

            public void commit()
            {
                setIsAppRolloverIcon(getBoolean());
            }

            public String getLabel()
            {
                return Resources.get("ImageRolloverCheckBoxIcon");
            }

            public int getSemantics()
            {
                return 6;
            }

            public boolean getEnabled()
            {
                return getIsImage();
            }
        },
        new SettableBooleanProperty()
        {
            void init()
            {
                setBoolean(getIsGenerated());
            }

            public void commit()
            {
                setIsGenerated(getBoolean());
            }

            public int getSemantics()
            {
                return 4;
            }

            public String getLabel()
            {
                return Resources.get("FileCheckBoxIsGenerated");
            }
        },
        customBuildCommandProperty,
        customBuildOutputProperty
    };

    private SettablePropertyGroup[] propertyGroups =
    {
        new SettablePropertyGroup()
        {
            public String getLabel()
            {
                return Resources.get("WorkspaceGeneralProperties");
            }

            public SettableProperty[] getProperties()
            {
                return settableProperties;
            }

            public boolean isRIMOnly()
            {
                return false;
            }
        }
    };

    public SettablePropertyGroup[] getSettableProperties()
    {
        // The groups are passed through SettablePropertyGroup.init on every call before being
        // returned.
        SettablePropertyGroup.init(propertyGroups);
        return propertyGroups;
    }

    public WorkspaceFile(Project project, File f)
    throws IDEError
    {
        // The node's display name is the file's path made relative by the project.
        super(f, project.makeRelativeToName(f));
        _project = project;
        // Throws IDEError for an empty name or a name starting with '.', before any type flag is
        // set.
        validateFileName(f);

        // Only the first matching suffix sets a flag, and every test except the image one is
        // case-sensitive, so "A.JAVA" gets no flag at all.
        String name = f.getPath();
        if (name.endsWith(".rrc"))
            _isLanguageResource = true;
        else if (name.endsWith(".rrh"))
            _isLanguageHeader = true;
        else if (name.endsWith(".rcmap"))
            _isKeyMapResource = true;
        else if (name.endsWith(".rhmap"))
            _isKeyMapHeader = true;
        else if (name.endsWith(".jad"))
            _isJad = true;
        else if (name.endsWith(".java"))
            _isJava = true;
        else if (name.endsWith(".jar"))
        {
            _isJar = true;
            // Opens the jar to read its manifest, so building this object reads the file from
            // disk.
            if (hasMidpProfile(_file))
                _isMIDletJar = true;
        }
        else if (name.endsWith(".key"))
            _isKey = true;
        else
        {
            // Only the image test lowercases the name before comparing it with
            // Util.imageExtensions; matching stops at the first hit.
            String lower = name.toLowerCase();
            for (int i = 0; i < Util.imageExtensions.length; ++i)
            {
                if (lower.endsWith(Util.imageExtensions[i]))
                {
                    _isImage = true;
                    break;
                }
            }
        }
    }

    File getTargetFile()
    {
        // Build output is the custom target when one is set; otherwise it is the file itself.
        return _customBuildTarget == null ? getFile() : _customBuildTarget;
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

    void setCustomBuildCommand
    (
        String cmd,
        File target,
        boolean hasExplicit,
        ImplicitBuildRule implicitBuildRule
    )
    {
        _customBuildCommand = cmd;
        _customBuildTarget = target;
        _hasExplicitCustomBuildCommand = hasExplicit;
        _implicitBuildRule = implicitBuildRule;
    }

    /**
     * Leaves _implicitBuildRule as it was; only the command, target and explicit flag are reset.
     */
    void clearCustomBuildCommand()
    {
        _hasExplicitCustomBuildCommand = false;
        _customBuildCommand = null;
        _customBuildTarget = null;
    }

   /**
    * True only when the manifest's MicroEdition-Profile is exactly "MIDP-1.0" or "MIDP-2.0"; a
    * missing manifest or attribute, any other value, or an IOException gives false.
    */
   private boolean hasMidpProfile(File f)
   {
       boolean result = false;
       try
       {
           JarFile jar = new JarFile(f,false);
           Manifest manifest = jar.getManifest();
           if(manifest!=null)
           {
               Attributes attributes = manifest.getMainAttributes();
               String profile = (String)
                       attributes.getValue("MicroEdition-Profile");
               if (profile!=null)
               {
                   if(profile.equals("MIDP-1.0"))
                   {
                       result=true;
                   }
                   else if (profile.equals("MIDP-2.0"))
                   {
                       result=true;
                   }
               }
           }
           jar.close();
       }
       catch (IOException e)
       {
       }
       return result;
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
     * Setting the same value returns early, so the project is not marked dirty.
     */
    public void setDontBuild(boolean dontBuild)
    {
        if (_dontBuild == dontBuild)
            return;
        _dontBuild = dontBuild;
        _project.setDirty();
    }

    public boolean getDontDepend()
    {
        return _dontDepend;
    }

    public void setDontDepend(boolean dontDepend)
    {
        if (_dontDepend == dontDepend)
            return;
        _dontDepend = dontDepend;
        _project.setDirty();
    }

    public boolean getIsGenerated()
    {
        return _isGenerated;
    }

    public void setIsGenerated(boolean isGenerated)
    {
        if (_isGenerated == isGenerated)
            return;
        _isGenerated = isGenerated;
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
     * Images and key files count as resources; jars are binary but are not resources.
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
        return (_isJar || _isImage || _isKey);
    }

    /**
     * The name is checked after canonicalizing, so a path whose final name is ".project" or empty
     * is rejected.
     */
    public static void validateFileName(File f) throws IDEError
    {
        f = Util.getCanonicalFile(f);
        String name = f.getName();
        if (name.length() == 0 || name.indexOf('.') == 0)
            Util.throwError("ErrorNullName", name);
    }

    /**
     * The icon flags are stored in the Project for this file, so both the setters and getters go
     * through it.
     */
    public void setIsAppIcon(boolean on)
    {
        _project.setIsAppIcon(this, on);
    }

    public void setIsAppRolloverIcon(boolean on)
    {
        _project.setIsAppRolloverIcon(this, on);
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

    public File getFile()
    {
        return super.getFile();
    }

    /**
     * Derives the header name from the resource name: "Strings_fr.rrc" becomes "Strings.rrh", and
     * "Strings.rrc" also becomes "Strings.rrh", looked up in the same directory.
     */
    File getResourceHeader()
    {
        if (!_isLanguageResource)
            return null;

        File rrcFile = getFile();
        String rrc = rrcFile.getName();
        // The first underscore marks where a locale suffix starts; without one, the cut falls at
        // the ".rrc" extension.
        int i = rrc.indexOf('_');
        if (i == -1)
            i = rrc.indexOf(".rrc");
        if (i == -1)
            return null;

        String rrh = rrc.substring(0, i) + ".rrh";

        File rrhFile = new File(rrcFile.getParent(), rrh);
        // Returns null when the derived header is not on disk, just as it does for files that are
        // not language resources.
        if (rrhFile.exists())
            return rrhFile;
        return null;
    }
}
