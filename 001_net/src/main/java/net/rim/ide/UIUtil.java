/*
 * Static helpers for the debugger's Swing UI: clearing a component's look-and-feel key bindings,
 * converting rectangles to and from a "(x,y,width,height)" string, shortening titles to fit a
 * container, and collecting simulator directories from the IDE properties. The largest part
 * launches a simulator on a saved device file system. The user picks a .sfi, .sfi.gz or .dmp file,
 * and javadiag.exe writes timestamp and hardware-ID files. The timestamps select a build bundle,
 * whose simulator is extracted to a temp directory. A dialog then lets the user edit the command
 * before it runs, and the edited command is remembered in the IDE properties.
 */
package net.rim.ide;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.HWID;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.IDEProperties;
import net.rim.ide.core.ProgressCallback;
import net.rim.ide.core.ProgressRunnable;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

class UIUtil {

  private UIUtil() {
  }

  /**
   * Swaps the UI-supplied input maps for all three focus conditions, and the UI action map, for
   * null, so the look-and-feel's default key bindings stop applying to comp.
   */
  static void nukeActions( JComponent comp ) {
    SwingUtilities.replaceUIInputMap( comp, JComponent.WHEN_FOCUSED, null );
    SwingUtilities.replaceUIInputMap( comp, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, null );
    SwingUtilities.replaceUIInputMap( comp, JComponent.WHEN_IN_FOCUSED_WINDOW, null );
    SwingUtilities.replaceUIActionMap( comp, null );
  }

  /**
   * Produces the form stringToRectangle reads back; a rectangle at 10,20 sized 300 by 200 becomes
   * "(10,20,300,200)".
   */
  static String rectangleToString( Rectangle r ) {
    StringBuffer sb = new StringBuffer( "(" );
    sb.append( r.x );
    sb.append( "," );
    sb.append( r.y );
    sb.append( "," );
    sb.append( r.width );
    sb.append( "," );
    sb.append( r.height );
    sb.append( ")" );
    return sb.toString();
  }

  static Rectangle stringToRectangle( String s ) {
    Rectangle r = new Rectangle();
    try {
      // Parentheses and commas are all delimiters, so "(10,20,300,200)" yields four number tokens.
      // A missing token, a non-number or a null s is caught and gives null rather than a partial
      // rectangle. Tokens past the fourth are ignored.
      StringTokenizer t = new StringTokenizer( s, "(,)", false );
      r.x = Integer.parseInt( t.nextToken() );
      r.y = Integer.parseInt( t.nextToken() );
      r.width = Integer.parseInt( t.nextToken() );
      r.height = Integer.parseInt( t.nextToken() );
      return r;
    } catch( Throwable t ) {
      return ( null );
    }
  }

  /**
   * Pixels held back beyond the insets, so the usable width is the container width minus both side
   * insets minus 120.
   */
  private static int titleMargin = 120;

  static String fitTitleString( Container c, String title ) {
    return ( fitTitleString( c, "", title ) );
  }

  /**
   * Drops leading characters of suffix one at a time until prefix + "... " + suffix fits the
   * usable width. The untouched title is returned when the container, suffix, font or metrics is
   * missing, or when suffix is under 10 characters.
   */
  static String fitTitleString( Container c, String prefix, String suffix ) {
    String title = prefix + suffix;
    if( c == null || suffix == null ) {
      return ( title );
    }
    int width = c.getWidth();
    Font f = c.getFont();
    if( f == null ) {
      return title;
    }
    FontMetrics fm = c.getFontMetrics(f);
    if( fm == null ) {
      return title;
    }
    Insets insets = c.getInsets();
    width = width - insets.left - insets.right - titleMargin;
    if( suffix.length() < 10 ) {
      return title;
    }
    if( fm.stringWidth(title) > width ) {
      do {
        suffix = suffix.substring( 1 );
        // When trimming leaves fewer than 10 characters, the title from the previous round is
        // returned. With a 10-character suffix that is too wide, the first cut leaves 9 characters
        // and the full, untrimmed title comes back.
        if( suffix.length() < 10 ) {
          return title;
        }
        title = prefix + "... " + suffix;
      } while( fm.stringWidth(title) > width );
      return title;
    }
    return title;
  }

  /**
   * Gathers the value of each property whose name starts with "SimulatorDirectory", skipping
   * values already collected.
   */
  static Vector getSimPackages( DebugAPIHost ide ) {
    Vector v = new Vector();
    IDEProperties properties = ide.getProperties();
    Enumeration e = properties.propertyNames();
    while( e.hasMoreElements() ) {
      String name = e.nextElement().toString();
      if( name.startsWith( "SimulatorDirectory" ) ) {
        String simulatorDirectory = properties.getStringProperty( name );
        if( !v.contains( simulatorDirectory ) ) {
          v.addElement( simulatorDirectory );
        }
      }
    }
    return v;
  }

  /**
   * Returns null if no dump is chosen. The process is started from the dump's directory and
   * returned without waiting. A failure to start it is wrapped in IDEError.
   */
  static Process runJavaDiagOnStateDump( DebugAPIHost ide ) throws IDEError {
    File filesystem = ChooseFiles.getFileChooser().chooseFile( Util.wildCard( ".dmp" ),
      Resources.get( "TitleOpenFile" ), "statedump", null, JFileChooser.FILES_ONLY );
    if( filesystem == null ) {
      return ( null );
    }
    final File dmpFile = filesystem;
    String cmd = ide.getHomePath() + File.separator + "javadiag.exe " + "-no " + "-ide " + "-quit " +
      Util.quoteFile( dmpFile.getPath() );
    try {
      return Runtime.getRuntime().exec( cmd, null, dmpFile.getParentFile() );
    } catch( IOException ioe ) {
      throw new IDEError( ioe );
    }
  }

  static Process runSimulatorWithFileSystem( DebugAPIHost ide ) throws IDEError {
    File filesystem = ChooseFiles.getFileChooser().chooseFile(
      Util.wildCard( ".sfi" ) + ";" + Util.wildCard( ".dmp" ) + ";" + Util.wildCard( ".sfi.gz" ),
      Resources.get( "TitleOpenFile" ), "filesystem", null, JFileChooser.FILES_ONLY );
    if( filesystem == null ) {
      return ( null );
    }
    File dmpFile = filesystem;

    // Stale output files are deleted, so their presence after javadiag runs shows this run wrote
    // them; the check on timeStampFile below relies on that.
    File timeStampFile = Util.makeTempFile( ide.getTempPath(), "tmp", "timestamps.txt" );
    if( timeStampFile.exists() ) {
      timeStampFile.delete();
    }
    File hwidFile = Util.makeTempFile( ide.getTempPath(), "tmp", "hwid.txt" );
    if( hwidFile.exists() ) {
      hwidFile.delete();
    }

    String sfiOption = "";
    // Handheld name used when neither the file name nor the hardware ID supplies one.
    String handheld = "8100g";
    boolean isSFI = false;
    if( filesystem.getPath().endsWith( ".sfi" ) ) {
      isSFI = true;
    } else if( filesystem.getPath().endsWith( ".sfi.gz" ) ) {
      final File inputFile = filesystem;
      final File tempFile = Util.makeTempFile( ide.getTempPath(), filesystem.getPath() + ".dmp" );
      isSFI = true;
      ProgressRunnable task = new ProgressRunnable() {
        boolean stopped;
        public void stop() {
          stopped = true;
        }
        public void run( ProgressCallback progress ) throws IDEError {
          GZIPInputStream in = null;
          OutputStream out = null;
          try {
            FileInputStream fin = new FileInputStream( inputFile );
            // Progress is counted in KB of compressed input consumed, since fin.available() falls
            // as the GZIP stream reads from it. For a 2048 KB file with 512 KB read, this reports
            // 512 of 2048.
            int total = fin.available() / 1024;
            in = new GZIPInputStream( fin );
            out = new FileOutputStream( tempFile );
            byte[] buf = new byte[65536];
            int len;
            while( (len = in.read( buf )) > 0 ) {
              out.write( buf, 0, len );
              progress.setProgress( total - fin.available() / 1024, total );
            }
          } catch( IOException e ) {
            throw new IDEError( e );
          } finally {
            if( in != null ) try {
              in.close();
            } catch( IOException ioe ) {
            }
            if( out != null ) try {
              out.close();
            } catch( IOException ioe ) {
            }
          }
          progress.done();
        }
      };
      // An existing decompressed file is reused without unzipping again. From here on, filesystem
      // names the decompressed file, which is treated as an SFI.
      if( !tempFile.exists() ) {
        new Progress( ide, "Unzipping " + filesystem.getName(), task, true ).run();
      }
      filesystem = tempFile;
    }
    if( isSFI ) {
      // The SFI's dump is a temp file derived from its path. The -sfi option is passed only while
      // that file is absent, so an existing one is reused as the dump input.
      File tempFile = Util.makeTempFile( ide.getTempPath(), filesystem.getPath() + ".dmp" );
      if( !tempFile.exists() ) {
        sfiOption = "-sfi " + Util.quoteFile( filesystem.getPath() ) + " ";
      }

      // The third underscore-separated token of the file name becomes the handheld name. For
      // "a_b_8700c_x.sfi" that is "8700c".
      StringTokenizer tok = new StringTokenizer( filesystem.getName(), "_" );
      if( tok.hasMoreTokens() ) {
        tok.nextToken();
        if( tok.hasMoreTokens() ) {
          tok.nextToken();
          if( tok.hasMoreTokens() ) {
            handheld = tok.nextToken();
          }
        }
      }

      dmpFile = tempFile;
    }
    Vector jdOutput = new Vector();
    // javadiag writes the timestamps (-cts) and hardware ID (-dev). Its console output is shown
    // only when no timestamp file appears.
    Util.runCommand( ide.getHomePath() + File.separator + "javadiag.exe " + "-no " + "-old " + sfiOption + "-cts " +
      Util.quoteFile( timeStampFile.getPath() ) + " " + "-dev " + Util.quoteFile( hwidFile.getPath() ) + " " +
      Util.quoteFile( dmpFile.getPath() ), jdOutput, new File( ide.getHomePath() ) );
    if( !timeStampFile.exists() ) {
      for( int i = 0; i < jdOutput.size(); i++ ) {
        ide.printDebugMessage( jdOutput.elementAt( i ).toString() + "\n" );
      }
      ide.errorDialog( "JavaDiag failed" );
      return null;
    }

    String cldcTime = null;
    String osTime = null;
    try {
      BufferedReader rdr = new BufferedReader( new InputStreamReader( new FileInputStream( timeStampFile ) ) );
      while( true ) {
        String line = rdr.readLine();
        if( line == null ) {
          break;
        } else if( line.startsWith( "net_rim_cldc:" ) ) {
          // The offsets 13 and 11 are the lengths of the "net_rim_cldc:" and "net_rim_os:"
          // prefixes. If a prefix repeats, the last line wins.
          cldcTime = line.substring( 13 );
        } else if( line.startsWith( "net_rim_os:" ) ) {
          osTime = line.substring( 11 );
        }
      }
    } catch( Throwable t ) {
      ide.errorDialog( t );
      return null;
    }

    int hwid = 0;
    int secure = 0;
    try {
      if( hwidFile.exists() ) {
        BufferedReader rdr = new BufferedReader( new InputStreamReader( new FileInputStream( hwidFile ) ) );
        while( true ) {
          String line = rdr.readLine();
          if( line == null ) {
            break;
          } else if( line.startsWith( "ID:" ) ) {
            // The ID is parsed as hex into a long and then narrowed, so "ID:80000000" becomes
            // Integer.MIN_VALUE. A missing hwid file leaves hwid and secure at zero.
            hwid = (int) Long.parseLong( line.substring( 3 ), 16 );
          } else if( line.startsWith( "Secure:" ) ) {
            secure = Integer.parseInt( line.substring( 7 ) );
          }
        }
      }
    } catch( Throwable t ) {
      ide.errorDialog( t );
      return null;
    }

    // A recognised hardware ID overrides the name taken from the file name.
    if( hwid != 0 ) {
      String hh = HWID.getHandheldName( hwid );
      if( hh != null ) {
        handheld = hh;
      }
    }

    if( cldcTime == null || osTime == null ) {
      ide.errorDialog( "cannot find net_rim_cldc and/or net_rim_os in filesystem" );
      return null;
    }

    // The hex timestamps select the bundle after the previous selection is cleared. A null result
    // means no bundle matches this pair.
    ide.getBaseDebugAPI().clearBuildBundle();
    File bundleFile = ide.getBaseDebugAPI().setBuildBundle( Integer.parseInt( cldcTime, 16 ), Integer.parseInt( osTime,
      16 ) );
    if( bundleFile == null ) {
      String name = "cldc-" + cldcTime + "-" + "os-" + osTime;
      ide.errorDialog( "Cannot find build bundle for timestamps " + name );
      return ( null );
    }

    // The bundle name, minus any .txt or .err ending, names the "simulator-<name>" directory under
    // the temp path. An existing directory is reused without extracting again.
    String name = bundleFile.getName();
    if( name.endsWith( ".txt" ) || name.endsWith( ".err" ) ) {
      name = name.substring( 0, name.length() - 4 );
    }
    File extractPath = new File( ide.getTempPath() + File.separator + "simulator-" + name );
    if( !extractPath.exists() ) {
      extractPath.mkdir();
      if( !ide.getBaseDebugAPI().extractSimulator( extractPath ) ) {
        ide.errorDialog( "simulator extraction failed for: " + extractPath.getPath() );
        return null;
      }
    }
    // Marker named from the file system path inside the extraction directory; a failure to create
    // it is ignored.
    File marker = new File( extractPath + File.separator + Util.makeTempFileName( filesystem.getPath() + ".txt" ) );
    if( !marker.exists() ) {
      try {
        marker.createNewFile();
      } catch( IOException ioe ) {
        // ignore
      }
    }

    // The key pairs the file system path with the bundle name, so a saved command applies only to
    // that file with that bundle.
    String property = filesystem.getPath() + "-" + name + "-handheld";

    String simCommand = ide.getProperties().getStringProperty( property );
    if( simCommand == null || simCommand.equals( "" ) ) {
      // Default command: fledge.exe from the extraction directory loading dmpFile, plus
      // /secure=true when the hwid file reported a nonzero Secure value.
      simCommand = Util.quoteFile( extractPath.getPath() + File.separator + "fledge.exe" ) +
      " /JvmKeepCodeInFS /app=JvmFledgeSimulator.dll /load-filesystem=" + Util.quoteFile( dmpFile.getPath() ) +
        " /handheld=" + handheld;
      if( secure != 0 ) {
        simCommand += " /secure=true";
      }
    }

    JPanel panel = OptionsPanel.verticalPanel();
    JTextField cmd = new JTextField( simCommand );
    JTextField cwd = new JTextField( extractPath.getPath() );
    JCheckBox extract = new JCheckBox( "Extract native source code" );

    panel.add( new JLabel( "Simulator working directory: " ) );
    panel.add( OptionsPanel.verticalStrut() );
    panel.add( cwd );
    panel.add( OptionsPanel.verticalStrut() );
    panel.add( new JLabel( "Simulator command: " ) );
    panel.add( cmd );
    panel.add( new Box.Filler( new Dimension( 0, 0 ), new Dimension( Short.MAX_VALUE, Short.MAX_VALUE ),
      new Dimension( Short.MAX_VALUE, Short.MAX_VALUE ) ) );
    panel.add( OptionsPanel.verticalStrut() );
    panel.add( extract );

    // Native source extraction runs with true before the dialog, and again with false only when
    // the box is ticked and OK is chosen.
    ide.getBaseDebugAPI().extractNativeSource( extractPath, true );

    // Any answer other than OK cancels the launch, and null is returned.
    AskDialog ask = new AskDialog( ide, "DebugFileSystem", panel, "Launch simulator", 1, null );
    if( ask.ask( true ) != JOptionPane.OK_OPTION ) {
      return ( null );
    }

    if( extract.isSelected() ) {
      ide.getBaseDebugAPI().extractNativeSource( extractPath, false );
    }

    // The edited command is stored before exec runs, so it is remembered even if starting it
    // fails. The edited working directory is used, and exec failures become an IDEError with the
    // ErrorInExec message. An empty command aborts with an error dialog and returns null.
    simCommand = cmd.getText();
    if( simCommand != null && !simCommand.equals( "" ) ) {
      ide.getProperties().putStringProperty( property, simCommand );
      try {
        return Runtime.getRuntime().exec( cmd.getText(), null, new File( cwd.getText() ) );
      } catch( Throwable e ) {
        throw new IDEError( Util.subst( Resources.get( "ErrorInExec" ), e.toString() ) );
      }
    } else {
      ide.errorDialog( "aborted launch: " + name );
      return null;
    }
  }
}
