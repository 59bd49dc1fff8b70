/*
 * Edits a list of strings as lines of text in a modal OK/Cancel dialog and returns the edited
 * list, or null when not confirmed. editText builds the dialog and blocks until confirm or cancel
 * disposes it, then parses the text area if the confirmed flag was set.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

// Small dialog for editing a vector of strings
class SimpleEditDialog {
  private JDialog dialog;

  /**
   * Set to true only by confirm(), so closing the window any other way leaves it false and
   * editText returns null.
   */
  private boolean confirmed;

  private IDE ide;

  private Component parent;

  JTextArea textArea;

  String title;

  String name;

  Vector text;

  SimpleEditDialog( IDE ide, Component parent, String title, String name, Vector text ) {
    this.ide = ide;
    this.text = text;
    this.title = title;
    this.name = name;
    this.parent = parent;
  }

  /**
   * Needs the dialog built by editText; disposing it ends the blocking show() call there.
   */
  void confirm() {
    confirmed = true;
    dialog.dispose();
  }
  void cancel() {
    confirmed = false;
    dialog.dispose();
  }
  // Launches a modal dialog. Returns the edited text if the user presses
  // OK and returns null otherwise
  Vector editText() {
    JButton ok = ide.createButton( "OK" );
    ok.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        confirm();
      }
    } );
    JButton cancel = ide.createButton( "Cancel" );
    cancel.addActionListener( new ActionListener() {
      public void actionPerformed( ActionEvent e ) {
        cancel();
      }
    } );
    textArea = new JTextArea();
    StringBuffer buff = new StringBuffer();
    // Joins the elements with newlines and no trailing one, e.g. ["a","b"] becomes "a\nb"; an
    // empty vector leaves the area empty.
    if ( text.size() != 0 ) {
      int i = 0;
      while ( true ) {
        buff.append( text.elementAt( i ) );
        ++i;
        if ( i >= text.size() ) break;
        buff.append( "\n" );
      }
    }
    textArea.setText( buff.toString() );
    JScrollPane scrollPane = new JScrollPane( textArea );
    scrollPane.setPreferredSize( new Dimension( 400, 400 ) );
    Object[] objs = { scrollPane };
    JOptionPane pane = new JOptionPane( objs, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, new Object[] {
      ok, cancel }, ok );
    dialog = pane.createDialog( parent, title );
    // Geometry stored under name is restored before the dialog is shown and saved once the modal
    // show() returns.
    ide.getWindowManager().restoreDialog( name, dialog );
    dialog.show();
    ide.getWindowManager().saveDialog( name, dialog );
    if ( !confirmed ) return null;
    // User pressed OK, parse the contents of the box into a vector
    Vector retVal = new Vector();
    // Consecutive newlines yield no empty tokens, so "a\n\nb" gives ["a","b"]; lines holding only
    // spaces are kept.
    StringTokenizer strTok = new StringTokenizer( textArea.getText(), "\n", false );
    while ( strTok.hasMoreTokens() ) {
      String stringVal = strTok.nextToken();
      // Don't allow blank lines
      if ( stringVal.length() == 0 ) continue;
      retVal.addElement( stringVal );
    }
    return retVal;
  }
}
