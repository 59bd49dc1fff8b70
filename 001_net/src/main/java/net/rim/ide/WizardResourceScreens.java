/*
 * Runs a four-page wizard that creates localized resource files in a project: a name page, an
 * original-language page, a page for choosing further locales and a page for the Java access
 * class. The constructor calls buildUi to create the Swing widgets and page arrays, then
 * prepareContent hands those arrays to the inherited initialize. On finish, confirmFinish reads
 * the widgets, sets resourceName and directory, and creates one .rrc per locale, a base .rrc and
 * an .rrh header. It can also write a Java helper class. Every file goes through createFileNode,
 * which creates it on disk and registers it with the IDE and the project.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The resource wizard project screen sequence.
 */
class WizardResourceScreens extends WizardHelpScreens {
  /** Reference to the IDE */
  IDE ide7;

  /** Wizard page titles, components and flags */
  private String[]       pageTitles;
  /**
   * Row i holds the components shown on page i, matching pageTitles[i] and pageFlags[i].
   */
  private JComponent[][] pageComponents;
  private boolean[]      pageFlags;

  /**
   * Target project; confirmFinish takes directory from the parent of its file, and every generated
   * path is built relative to that directory.
   */
  private WorkspaceProjectNode project;
  private String directory;
  private String resourceName;

  /**
   * Package name used when the workspace gives none or the file node is null.
   */
  private static final String EMPTY_PACKAGE = "empty";

  /**
   * Constructor
   *
   * @param ide  the IDE
   * @param node - the project node
   */
  WizardResourceScreens( IDE ide, WorkspaceProjectNode node ) {
    super( ide );
    ide7 = ide;
    project = node;

    // A failure in either step is shown as an IDE error instead of being thrown, so the
    // constructor still returns.
    try {
      buildUi();
      prepareContent();
    } catch( Throwable t ) {
      ide7.showError( t.toString() );
    }
  }

  /**
   * Called by the IDE after show(): creates the files as confirmFinish does and tells whether the
   * wizard was finished with every field filled.
   */
  boolean isComplete() throws IDEError {
    return confirmFinish();
  }

  /**
   * Returns false unless all fields were filled. The .rrh, .rrc and Java
   * files are created as selected.
   */
  boolean confirmFinish() throws IDEError {
    // The superclass check runs first; when it fails, no widget is read and no file is created.
    boolean complete = super.confirmFinish();
    if( !complete ) {
      return false;
    }
    String origLocaleISOCode = localeCombo.getSelectedItem().toString();
    boolean createResourceFiles = createResourcesCheck.isSelected();
    boolean createJavaFile = createJavaFileCheck.isSelected();
    boolean dndToSourceCode = dndTemplateCheck.isSelected();

    // Snapshot of the user's chosen locale codes, in list order (sorted by the add handler).
    String[] isoLocaleExt = new String[userLocalesModel.getSize()];
    userLocalesModel.copyInto( isoLocaleExt );

    resourceName = nameField.getText();
    // With an empty name, false is returned before any file is touched.
    if( resourceName.length() == 0 ) {
      return false;
    }

    // directory and resourceName must both be set before the path helpers run, because
    // buildFilePath reads these fields.
    directory = project.getFile().getParent();

    String path = null;
    String rrhPath = null;
    File file = null;
    WorkspaceFileNode rrhNode = null;

    if( createResourceFiles ) {
      // create the .rrc files
      for( int index = 0; index < isoLocaleExt.length; index++ ) {
        // for user selected locales.
        if( isoLocaleExt[index].equals( origLocaleISOCode ) ) {
          continue;
        }

        path = getLocalePath( isoLocaleExt[index] );
        createFileNode( path );
      }

      // create the original language rrc file
      path = getLocalePath( origLocaleISOCode );
      createFileNode( path );

      // create the base file
      path = getLocalePath( null );
      // A null code gives the unsuffixed base file, e.g. Foo.rrc.
      createFileNode( path );

      // create the rrh
      rrhPath = getHeaderPath();
      rrhNode = createFileNode( rrhPath );

      try {
        // write contents to the .rrh file
        String pakkage = getPackageName( rrhNode );
        pakkage = "package " + pakkage + ";";

        String origLocaleStr = "originalLocale " + origLocaleISOCode + ";";
        // Opening the stream truncates the empty file just created. The writer then puts the
        // package line, the originalLocale line, an optional template line and a blank line.
        PrintWriter pw = new PrintWriter( new FileOutputStream( rrhPath ) );
        pw.println( pakkage );
        pw.println( origLocaleStr );
        // The template line is written only when both boxes are ticked; for name Foo it reads
        // dndTemplateString="FooResources.getString( $key )";
        if( createJavaFile && dndToSourceCode ) {
          String tmplate = "dndTemplateString=\"" + resourceName + "Resources.getString( $key )\";";
          pw.println( tmplate );
        }
        pw.println( "" );
        pw.close();
      } catch( IOException ioe ) {
        ioe.printStackTrace();
      }
    }


    // create Java File
    if( createJavaFile ) {
      // For name Foo the class is FooResources in Foo Resources.java's directory, and it imports
      // the interface FooResource from the same package.
      String fileName = resourceName + "Resources";
      String interfaceFile = resourceName + "Resource";
      String javaPath = getJavaFilePath( fileName );
      WorkspaceFileNode javaNode = createFileNode( javaPath );
      String pkg = getPackageName( javaNode );

      try {
        // write java file
        PrintWriter pw = new PrintWriter( new FileOutputStream( javaPath ) );
        writeJavaSource( pw, pkg, fileName, interfaceFile );
        pw.close();
      } catch( IOException ioe ) {
        ioe.printStackTrace();
      }
    }
    // Reached even when individual file creation or writes failed.
    return true;
  }

  /**
   * Get the package name from the WorkspaceFilePanel.
   */
  private String getPackageName( WorkspaceFileNode fileNode )
    throws IDEError {
    String pakkage = null;
    // The package comes from the node's place in the workspace, with leading dots stripped, e.g.
    // "..com.x" becomes "com.x".
    if( fileNode != null ) {
      pakkage = ide7.requireWorkspaceFiles().nameToPackage( fileNode );
      if( pakkage == null ) {
        pakkage = EMPTY_PACKAGE;
      }

      // Remove prepending full stops.
      while( pakkage.startsWith( "." ) ) {
        pakkage = pakkage.substring( 1, pakkage.length() );
      }
    }

    // Also covers a null node, so the result is never null.
    if( pakkage == null ) {
      pakkage = EMPTY_PACKAGE;
    }
    return pakkage;
  }

  // get the path names
  private String getJavaFilePath( String name ) {
    return buildFilePath( name, null, ".java" );
  }

  private String getLocalePath( String iso ) {
    return buildFilePath( resourceName, iso, ".rrc" );
  }

  private String getHeaderPath() {
    return buildFilePath( resourceName, null, ".rrh" );
  }

  /**
   * Joins directory, separator, name, optional "_" plus code, and extension. Example: directory
   * /p, name Foo, code de, ext .rrc gives /p/Foo_de.rrc; an empty code counts as absent.
   */
  private String buildFilePath( String name, String iso, String ext ) {
    StringBuffer sb = new StringBuffer( directory );
    sb.append( File.separator );
    sb.append( name );
    if( iso != null && iso.length() > 0 ) {
      sb.append( '_' );
      sb.append( iso );
    }
    sb.append( ext );

    return sb.toString();
  }

  /**
   * Creates the file, adds it to the IDE and the project and returns its node.
   */
  WorkspaceFileNode createFileNode( String path )
    throws IDEError {
    File file = null;

    try {
      // createNewFile leaves an existing file untouched, and that file is still added to revision
      // control and the project.
      file = new File( path );
      file.createNewFile();
      ide7.addFileToRcs( file );
      WorkspaceFileNode fileNode = project.addFile( file );
      return fileNode;
    } catch( IOException ioe ) {
      // Returns null on I/O failure, so callers must tolerate a null node.
      ioe.printStackTrace();
      return null;
    }
  }

  /**
   * Writes the JavaCode to pw.
   */
  void writeJavaSource( PrintWriter pw, String pkg, String fileName,
                        String iFile ) {
    // The generated class holds a private constructor and static getString and getStringArray
    // methods that delegate to one bundle. The bundle is looked up through BUNDLE_ID and
    // BUNDLE_NAME on the imported interface iFile.
    pw.println( "package " + pkg + ";" );
    pw.println( "" );
    pw.println( "import net.rim.device.api.i18n.*;" );
    pw.println( "import " + pkg + "." + iFile + ";" );
    pw.println( "" );
    pw.println( "/**" );
    pw.println( " * Generated resource handling helper" );
    pw.println( " * " + ide7.getResourceString( "RIMCopyright" ) );
    pw.println( " */" );
    pw.println( " public final class " + fileName );
    pw.println( " {" );
    pw.println( "" );
    // The generated class loads the bundle once, in its static initializer.
    pw.println( "  private static ResourceBundle _strings = ResourceBundle.getBundle(" + iFile + ".BUNDLE_ID, " + iFile + ".BUNDLE_NAME);" );
    pw.println( "" );
    pw.println( "  private " + fileName + "() { }" );
    pw.println( "  " );
    pw.println( " /**" );
    pw.println( "  * Get a string, given an id." );
    pw.println( "  *" );
    pw.println( "  * @param id The id of the string." );
    pw.println( "  * @return The String corresponding to the given id." );
    pw.println( "  */" );
    pw.println( "  public static String getString( int id )" );
    pw.println( "  {" );
    pw.println( "      return _strings.getString( id );" );
    pw.println( "  }" );
    pw.println( "" );
    pw.println( " /**" );
    pw.println( "  * Get a string array, given an id." );
    pw.println( "  *" );
    pw.println( "  * @param id The id of the string array." );
    pw.println( "  * @return The String[] corresponding to the given id." );
    pw.println( "  */" );
    pw.println( "  public static String[] getStringArray(int id)" );
    pw.println( "  {" );
    pw.println( "      return _strings.getStringArray( id );" );
    pw.println( "  }" );
    pw.println( "" );
    pw.println( "}" );
  }

  /**
   * Load up the GUI and components and configure them.
   */
  void prepareContent() {
    // Must run after buildUi, which fills pageTitles, pageComponents and pageFlags; the
    // constructor keeps that order.
    initialize( ide7, "name", ide7.getResourceString( "TitleNewFile" ), "help",
                pageTitles, pageComponents, pageFlags );
  }

  // Dialog GUI components
  JLabel localeNameLabel;
  JComboBox localeCombo;
  JList allLocalesList;
  DefaultListModel userLocalesModel;
  JList userLocalesList;
  JButton addLocaleButton;
  JButton removeLocaleButton;
  JLabel allLocaleLabel;
  JCheckBox createResourcesCheck;
  JCheckBox createJavaFileCheck;
  JCheckBox dndTemplateCheck;

  // Text field.
  JTextField nameField;

  /**
   * Builds GUI.
   */
  void buildUi() {
    JLabel resourceNameLabel = ide7.createLabel( "ResourceNameResources" );
    nameField = new JTextField();

    // The name must be non-empty, start with an uppercase letter and contain only Java identifier
    // characters other than '_'. Excluding '_' keeps a name from resembling the "_" plus locale
    // suffix that buildFilePath appends. "Foo" passes; "foo" and "Foo_1" are rejected.
    nameField.setInputVerifier( new InputVerifier() {
      public boolean verify( JComponent input ) {
        String text = ( (JTextField)input ).getText();
        int len = text.length();

        if( len == 0 ) {
          return false;
        }

        for( int i = 0; i < len; i++ ) {
          char c = text.charAt( i );
          // The first-letter check runs before the identifier check, so "1abc" reports the
          // uppercase message.
          if( i == 0 && !Character.isUpperCase( c ) ) {
            ide7.showError( ide7.getResourceString( "OWMustStartWithUpperCaseMsg" ) );
            return false;
          }

          if( !Character.isJavaIdentifierPart( c ) ) {
            ide7.showError( ide7.getResourceString( "OWInvalidCharMsg" ) );
            return false;
          }
          if( c == '_' ) {
            ide7.showError( ide7.getResourceString( "OWInvalidCharMsg" ) );
            return false;
          }
        }

        return true;
      }
    } );
     JPanel localePanel = new JPanel();
    localePanel.setLayout( new BoxLayout( localePanel, BoxLayout.X_AXIS ) );
    localeNameLabel = new JLabel();
    // Offers every ISO language code and preselects the IDE's original locale; the label shows its
    // display language.
    localeCombo = new JComboBox( Locale.getISOLanguages() );
    localeCombo.setSelectedItem( ide7.getOriginalLocale() );
    localeNameLabel.setText(
      ( new Locale( ide7.getOriginalLocale() ) ).getDisplayLanguage() + "  " );// notice the whitespace
    // Keeps the label showing the display language of the code picked in the combo.
    localeCombo.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        String isoCode = localeCombo.getSelectedItem().toString();
        localeNameLabel.setText( ( new Locale( isoCode ) ).getDisplayLanguage()
                                 + "  " );// notice the whitespace
      }
    } );
    localePanel.add( localeNameLabel );
    localePanel.add( localeCombo );

   /*************************************************************************
     *
     * Allow the user to select other preferred locales
     *
     *************************************************************************/

    JPanel buttonPanel = OptionsPanel.createVerticalPanel();
    addLocaleButton = ide7.createButton( "AddISOCode" );
    addLocaleButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        // Adding does nothing when no code is selected or the code is already chosen.
        Object o = allLocalesList.getSelectedValue();
        if( o == null ) {
          return;
        }


        // make sure it doesn't already contain this value.
        if( userLocalesModel.contains( o ) ) {
          return;
        }

        String isoCode = o.toString();
        // The list stays sorted by copying into an array one slot larger, appending, sorting and
        // refilling. Example: [de, fr] plus es gives [de, es, fr] with es selected at index 1.
        String[] items = new String[userLocalesModel.getSize() + 1];
        userLocalesModel.copyInto( items );
        items[items.length - 1] = isoCode;

        Arrays.sort( items );
        userLocalesModel.removeAllElements();
        for( int i = 0; i < items.length; i++ ) {
          userLocalesModel.addElement( items[i] );
        }
        int index = userLocalesModel.indexOf( isoCode );
        userLocalesList.setSelectedIndex( index );
        userLocalesList.ensureIndexIsVisible( index );
      }
    } );
    removeLocaleButton = ide7.createButton( "RemoveISOCode" );
    removeLocaleButton.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        Object o = userLocalesList.getSelectedValue();
        if( o == null ) {
          return;
        }

        String isoCode = o.toString();
        // Selection moves to the previous row. Removing index 2 of [de, es, fr] selects index 1;
        // removing index 0 or 1 selects index 0 if any code is left.
        int index = userLocalesList.getSelectedIndex();
        index -= 1;
        userLocalesModel.removeElement( isoCode );

        if( index > 0 ) {
          userLocalesList.setSelectedIndex( index );
        } else if( userLocalesModel.size() > 0 ) {
          userLocalesList.setSelectedIndex( 0 );
        }
      }
    } );
    buttonPanel.add( addLocaleButton );
    buttonPanel.add( Box.createRigidArea( new Dimension( 25, 30 ) ) );
    buttonPanel.add( removeLocaleButton );
    allLocalesList = new JList( Locale.getISOLanguages() );
    allLocalesList.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
    allLocalesList.setLayoutOrientation( JList.VERTICAL );
    allLocalesList.setVisibleRowCount( -1 );
    // Shows the display language of the highlighted code, or blank spaces when nothing is
    // selected.
    allLocalesList.addListSelectionListener( new ListSelectionListener() {
      public void valueChanged( ListSelectionEvent e ) {
        Object o = allLocalesList.getSelectedValue();
        if( o == null ) {
          allLocaleLabel.setText( "  " );
          return;
        } else {
          int index = allLocalesList.getSelectedIndex();
          allLocalesList.ensureIndexIsVisible( index );
          String isoCode = o.toString();
          allLocaleLabel.setText( ( new Locale( isoCode ) ).getDisplayLanguage()
                                  + "  " ); // notice the whitespace
        }
      }
    } );
    JScrollPane allScroller = new JScrollPane( allLocalesList );
    allScroller.setPreferredSize( new Dimension( 250, 280 ) );
    JPanel allPanel = OptionsPanel.createVerticalPanel();
    allLocaleLabel = new JLabel();
    allLocaleLabel.setText(
      ( new Locale( ide7.getOriginalLocale() ) ).getDisplayLanguage() + "  " );// notice the whitespace
    allPanel.add( allScroller );
    allPanel.add( allLocaleLabel );



    // Seeded from the IDE's locales to translate; the TreeSet drops duplicates and sorts them.
    userLocalesModel = new DefaultListModel();
    Vector lang = ide7.getLocalesToTranslate();
    TreeSet defLocales = new TreeSet( lang );
    Iterator iter = defLocales.iterator();
    while( iter.hasNext() ) {
      String isoCode = (String)iter.next();
      userLocalesModel.addElement( isoCode );
    }
    userLocalesList = new JList( userLocalesModel );
    userLocalesList.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
    userLocalesList.setLayoutOrientation( JList.VERTICAL );
    userLocalesList.setVisibleRowCount( -1 );
    JScrollPane userScroller = new JScrollPane( userLocalesList );
    userScroller.setPreferredSize( new Dimension( 250, 280 ) );
        JPanel selectLocales = new JPanel();
    createResourcesCheck = ide7.createCheckBox( "CreateResourceToBeTranslated" );
    createResourcesCheck.setSelected( true );
    // Unticking disables the locale widgets. confirmFinish reads this box itself and then skips
    // every .rrc and the .rrh.
    createResourcesCheck.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        boolean b = createResourcesCheck.isSelected();
        allLocalesList.setEnabled( b );
        addLocaleButton.setEnabled( b );
        removeLocaleButton.setEnabled( b );
        userLocalesList.setEnabled( b );
        allLocaleLabel.setEnabled( b );
      }
    } );
    selectLocales.setLayout( new BoxLayout( selectLocales, BoxLayout.X_AXIS ) );
    selectLocales.add( allPanel );
    selectLocales.add( buttonPanel );
    selectLocales.add( userScroller );

        createJavaFileCheck = ide7.createCheckBox( "CreateResourceAccessFile" );
    createJavaFileCheck.setSelected( true );
    // The template option is only editable while the Java file box is ticked; confirmFinish also
    // requires both boxes.
    createJavaFileCheck.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        dndTemplateCheck.setEnabled( createJavaFileCheck.isSelected() );
      }
    } );
    dndTemplateCheck = ide7.createCheckBox( "UseDNDTemplateString" );
    dndTemplateCheck.setSelected( true );

    // initialize the page size, count and data.
    pageTitles = new String[] {
      "OWResourceProjectTitle", "OWResourceProjectTitle", "OWResourceProjectTitle", "OWResourceProjectTitle"
    };

    // Four pages: resource name, original language, locales to translate, and Java file options.
    pageComponents = new JComponent[][] {
      {
        resourceNameLabel, nameField
      },
      {
        ide7.createLabel( "OWResourceProjectPreferredLang" ), localePanel
      },
      {
        ide7.createLabel( "ResourcesChooseLocalesToTranslate" ),
        createResourcesCheck, selectLocales
      },
      {
        createJavaFileCheck, dndTemplateCheck
      }
    };

    // defaults
    pageFlags = new boolean[] {
      true, true, true, true
    };
  }
}
