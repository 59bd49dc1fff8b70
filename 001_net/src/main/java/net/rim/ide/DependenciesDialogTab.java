/*
 * Builds a scrollable tab with one row per dependency of a project, taking the check components
 * and project labels from the helper's two vectors, paired by index. goTo searches the same label
 * vector for a given project and scrolls its row into view on the Swing event thread. The
 * constructor and finalize register and unregister each instance with ObjectCounter.
 */
package net.rim.ide;

import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.rim.ide.core.ObjectCounter;

class DependenciesDialogTab
{
    ProjectDependencyState    _helper;
    JComponent                _pane;
    Project                   _project;
    IDE                       _ide;

    public void finalize() throws Throwable 
    {
        ObjectCounter.remove(this);
        super.finalize();
    }

    DependenciesDialogTab( IDE ide, Project project, ProjectDependencyState helper )
    {
        ObjectCounter.add(this);
        _helper = helper;
        _project = project;
        _ide = ide;
        Box dependsOnBox = new Box( BoxLayout.Y_AXIS );
        Vector dependsOnChecks = _helper.getDependsOnChecks();
        Vector dependsOnLabels = _helper.getDependsOnLabels();
        // The loop is bounded by the checks vector, so the labels vector must hold at least as
        // many entries.
        for( int i = 0; i < dependsOnChecks.size(); i++ ) {
            JPanel p = new JPanel();
            p.setLayout( new FlowLayout( FlowLayout.LEFT ) );
            DependenciesDialog.ProjectLabel label = (DependenciesDialog.ProjectLabel) dependsOnLabels.elementAt( i );
            p.add( label.getButton() );
            p.add( (JComponent) dependsOnChecks.elementAt( i ) );
            p.add( label );
            dependsOnBox.add( p );
        }
        _pane = new JScrollPane( new ScrollSavvyPanel( dependsOnBox, false ) );
    }
    
    JComponent getComponent()
    {
        return _pane;
    }
    
    Project getProject()
    {
        return _project;
    }
    
    DependenciesDialog.ProjectLabel goTo( Project project )
    {
        Vector dependsOnLabels = _helper.getDependsOnLabels();
        for( int i = 0; i < dependsOnLabels.size(); i++ ) {
            DependenciesDialog.ProjectLabel label = (DependenciesDialog.ProjectLabel) dependsOnLabels.elementAt( i );
            // Matches by reference, so only the same Project instance is found, not an equal one.
            if( label.getProject() == project ) {      
               // The scroll is queued with invokeLater, so the label is returned before it has
               // scrolled; the rectangle at 0,0 covers the whole label.
               SwingUtilities.invokeLater( new Runnable() {
                   public void run()
                   {
                       label.scrollRectToVisible( new Rectangle( 0, 0, label.getWidth(), label.getHeight() ) );  
                   }
               } );
               return label;
            }
        }
        // Returned when no label belongs to the given project.
        return null;
    }
}
