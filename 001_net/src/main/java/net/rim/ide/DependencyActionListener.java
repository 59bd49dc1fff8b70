/*
 * Recomputes which dependency checkboxes may be changed each time one is toggled. It first
 * re-enables every box and colours its label blue. Then, for each selected box, it disables and
 * greys every box whose project the selected project already depends on. Checkbox k maps to the
 * label and project at index[k]. labels may be null, in which case only the enabled state changes.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JLabel;

class DependencyActionListener implements ActionListener {
  DependencyActionListener(DependencyChangeListener changeListener, Vector checks, Vector labels, int[] index, Vector projects) {
    this.labels = labels;
    this.checks = checks;
    this.projects = projects;
    this.index = index;
    listener = changeListener;
  }

  public void actionPerformed(ActionEvent e) {
    // The owner is marked dirty before anything else, so even the synthetic initial event counts
    // as a change.
    listener.changed();
    for (int k = 0; k < checks.size(); k++) {
      JCheckBox box = (JCheckBox) checks.elementAt(k);
      box.setEnabled(true);
      if (labels != null) {
        ((JLabel) labels.elementAt(index[k])).setForeground(Color.blue);
      }
    }
    // The reset pass above has to run first, so a box that is no longer implied by any selection
    // becomes editable again.
    for (int k = 0; k < checks.size(); k++) {
      JCheckBox box = (JCheckBox) checks.elementAt(k);
      if (box.isSelected()) {
        WorkspaceProjectNode q = (WorkspaceProjectNode) projects.elementAt(index[k]);
        for (int l = 0; l < projects.size(); l++) {
          WorkspaceProjectNode r = (WorkspaceProjectNode) projects.elementAt(index[l]);
          if (q.dependsOn(r)) {
            JCheckBox cb = (JCheckBox) checks.elementAt(l);
            cb.setEnabled(false);
            if (labels != null) {
              ((JLabel) labels.elementAt(index[l])).setForeground(Color.gray);
            }
          }
        }
      }
    }
  }

  private Vector labels;

  private Vector checks;

  private Vector projects;

  private int[] index;

  private DependencyChangeListener listener;
}
