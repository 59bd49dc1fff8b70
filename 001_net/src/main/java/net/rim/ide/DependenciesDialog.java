/*
 * Builds a two-tab dialog for editing which workspace projects the given project depends on. The
 * first tab pairs a checkbox with a clickable label for each candidate project. Candidates are
 * projects of type 2 that are not no-import and do not already depend on this project. The second
 * tab lists, as labels only, the projects that depend on this one, with indirect ones in gray.
 * Checkbox actions go through a DependencyActionListener, which greys out implied dependencies and
 * calls changed() to mark the dialog dirty. Back, Forward and label clicks set a request field and
 * then call confirmSaveAndProceed, which may save before closing so the caller can read the
 * request.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

class DependenciesDialog extends OptionsPanel implements DependencyChangeListener {
  protected DependenciesDialog(IDE ide, WorkspaceFilesContents filesContents, WorkspaceProjectNode project, boolean canForward,
      boolean canBack) {
    this.ide = ide;
    this.project = project;
    this.filesContents = filesContents;
    indirectFormat = ide.getResourceString("DependenciesIndirect");
    // depends on:
    dependsOnChecks = new Vector();
    dependsOnLabels = new Vector();
    dependsOnProjects = new Vector();
    Vector dependsOnNames = new Vector();
    for (int i = 0; i < filesContents.getProjectCount(); i++) {
      WorkspaceProjectNode p = filesContents.getProject(i);
      if (p == project) {
        continue;
      }
      // Direct dependencies are gathered for the tab title before any filter, so they are listed
      // even when the project gets no checkbox.
      if (project.dependsDirectly(p)) {
        dependsOnNames.addElement(p.getDisplayName());
      }
      if (p.getType() != 2) {
        continue;
      }
      if (p.isNoImport()) {
        continue;
      }
      // A project that already depends on this one is left out, since checking it would make the
      // two depend on each other.
      if (p.dependsOn(project)) {
        continue;
      }
      JCheckBox box = new JCheckBox();
      // dependsOn is used rather than dependsDirectly, so an indirect dependency starts checked
      // too; confirm later writes this state back as a direct setting.
      box.setSelected(project.dependsOn(p));
      dependsOnChecks.addElement(box);
      dependsOnLabels.addElement(createProjectLabel(p, false));
      dependsOnProjects.addElement(p);
    }
    // The sort puts the checkboxes in name order. Row i pairs checkbox i with the label and project
    // at dependsOnIndex[i], both here and in confirm.
    dependsOnIndex = Util.caseInsensitiveSortIndex(dependsOnChecks);

    // One listener serves every checkbox, because each action recomputes the enabled state of all
    // of them.
    ActionListener dependsOnListener = new DependencyActionListener(this, dependsOnChecks, dependsOnLabels, dependsOnIndex,
        dependsOnProjects);
    for (int i = 0; i < dependsOnChecks.size(); i++) {
      JCheckBox box = (JCheckBox) dependsOnChecks.elementAt(i);
      box.addActionListener(dependsOnListener);
    }
    // Fired once by hand so boxes implied by the preselected ones start disabled and grey. This
    // also calls changed(), which is why dirty is cleared at the end of the constructor.
    if (dependsOnChecks.size() != 0) {
      dependsOnListener.actionPerformed((new ActionEvent(dependsOnChecks.elementAt(0), 0, "")));
    }

    Box dependsOnBox = new Box(BoxLayout.Y_AXIS);
    for (int i = 0; i < dependsOnChecks.size(); i++) {
      JLabel label = (JLabel) dependsOnLabels.elementAt(dependsOnIndex[i]);
      JPanel p = new JPanel();
      p.setLayout(new FlowLayout(FlowLayout.LEFT));
      JCheckBox box = (JCheckBox) dependsOnChecks.elementAt(i);
      p.add(box);
      p.add(label);
      dependsOnBox.add(p);
    }
    JScrollPane dependsOnPane = new JScrollPane(new ScrollSavvyPanel(dependsOnBox));
    // depending on:
    dependingOnLabels = new Vector();
    dependingOnProjects = new Vector();
    for (int i = 0; i < filesContents.getProjectCount(); i++) {
      WorkspaceProjectNode p = filesContents.getProject(i);
      if (p == project) {
        continue;
      }
      // These checks test the dialog's own project, not p, so when it is not type 2 or is
      // no-import this tab stays empty.
      if (project.getType() != 2) {
        continue;
      }
      if (project.isNoImport()) {
        continue;
      }
      boolean dependingOnThis = p.dependsOn(project);
      if (dependingOnThis) {
        // Projects that depend on this one only through others get the gray indirect label.
        JLabel label = createProjectLabel(p, !p.dependsDirectly(project));
        dependingOnLabels.addElement(label);
        dependingOnProjects.addElement(p);
      }
    }
    dependingOnIndex = Util.caseInsensitiveSortIndex(dependingOnLabels);
    Box dependingOnBox = new Box(BoxLayout.Y_AXIS);
    for (int i = 0; i < dependingOnLabels.size(); i++) {
      JPanel p = new JPanel();
      p.setLayout(new FlowLayout(FlowLayout.LEFT));
      p.add((JLabel) dependingOnLabels.elementAt(i));
      dependingOnBox.add(p);
    }

    JScrollPane dependingOnPane = new JScrollPane(new ScrollSavvyPanel(dependingOnBox));
    // buttons
    Box dependsOnButtons = new Box(BoxLayout.X_AXIS);
    // Each tab gets its own Back and Forward buttons, because a Swing component can sit in only
    // one container.
    dependsOnButtons.add(createBackButton(canBack));
    dependsOnButtons.add(createForwardButton(canForward));
    Box dependingOnButtons = new Box(BoxLayout.X_AXIS);
    dependingOnButtons.add(createBackButton(canBack));
    dependingOnButtons.add(createForwardButton(canForward));
    JComponent[][] contents = new JComponent[][] { { dependsOnButtons, dependsOnPane }, { dependingOnButtons, dependingOnPane } };
    boolean[] addFiller = { false, false };
    String[] tabNames = new String[] { "DependenciesDependsOn", "DependenciesDependingOn" };
    String helpTOC = "GeneralResourceName";
    String helpIndex = "GeneralPropertiesPanel";
    String title = ide.getResourceString("TitleProjectDependencies");
    title = Util.format1(title, project.getDisplayName());
    initDialogWithFiller(ide, helpTOC, title, helpIndex, tabNames, contents, addFiller);
    // The first tab's title is a pattern: this project and the ones it depends on directly.
    tabbedPane.setTitleAt(0, Util.format2(ide.getResourceString(tabNames[0]), project.getDisplayName(),
        Util.joinElements(dependsOnNames)));
    // Cleared last, undoing the changed() call made by the synthetic action event above.
    dirty = false;
  }

  /**
   * Link-style label: a click stores its project as selectedProject and goes through the save
   * prompt, so the caller can open that project next.
   */
  static class ProjectLabel extends JLabel {
    ProjectLabel(DependenciesDialog dialog, WorkspaceProjectNode project, String title, Color color) {
      super(title);
      this.dialog = dialog;
      setForeground(color);
      this.project = project;
      addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
          dialog.selectedProject = ProjectLabel.this.project;
          dialog.confirmSaveAndProceed();
        }
      });
      setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Gives the plain display name rather than the HTML title.
     */
    public String toString() {
      return project.getDisplayName();
    }

    final DependenciesDialog dialog;

    WorkspaceProjectNode project;
  }

  /**
   * Writes each checkbox state to the project paired with it through dependsOnIndex, recomputes
   * the closed active set only after all rows are written, then closes.
   */
  protected void confirm() {
    for (int i = 0; i < dependsOnChecks.size(); i++) {
      JCheckBox box = (JCheckBox) dependsOnChecks.elementAt(i);
      project.setDependency((WorkspaceProjectNode) dependsOnProjects.elementAt(dependsOnIndex[i]), box.isSelected(), true);
    }
    filesContents.calculateClosedActiveSet();
    cancel();
  }

  ProjectLabel createProjectLabel(WorkspaceProjectNode p, boolean indirect) {
    // Underlined HTML makes the label look like a link. Indirect titles are wrapped in the
    // DependenciesIndirect resource pattern.
    String title = "<html><u>" + p.getDisplayName() + "</u>";
    if (indirect) {
      title = Util.format1(indirectFormat, title);
    }
    ProjectLabel label = new ProjectLabel(this, p, title, indirect ? Color.gray : Color.blue);
    return label;
  }

  JButton createForwardButton(boolean enable) {
    JButton button = ide.createButton("Forward");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Set before the prompt so the caller sees it after the dialog closes.
        // confirmSaveAndProceed clears it again if the user cancels.
        forwardRequested = true;
        confirmSaveAndProceed();
      }
    });
    button.setEnabled(enable);
    return button;
  }

  JButton createBackButton(boolean enable) {
    JButton button = ide.createButton("Back");
    button.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        backRequested = true;
        confirmSaveAndProceed();
      }
    });
    button.setEnabled(enable);
    return button;
  }

  /**
   * Only a dirty dialog prompts. Answer 0 saves and then closes. Answer 2 clears all navigation
   * requests and leaves the dialog open. Any other answer closes without saving. A clean dialog
   * closes straight away.
   */
  void confirmSaveAndProceed() {
    if (dirty) {
      int rc = ide.askWithArg("QuestionSaveDependencies", project.getDisplayName());
      switch (rc) {
      case 0:
        confirm();
        break;
      case 2:
        selectedProject = null;
        forwardRequested = false;
        backRequested = false;
        return;
      default:
        break;
      }
    }
    cancel();
  }

  WorkspaceProjectNode getSelectedProject() {
    return selectedProject;
  }

  boolean isBackRequested() {
    return backRequested;
  }

  boolean isForwardRequested() {
    return forwardRequested;
  }

  /**
   * Called by the checkbox listener on every toggle, including the synthetic one fired in the
   * constructor.
   */
  public void changed() {
    dirty = true;
  }

  WorkspaceProjectNode project;

  Vector dependsOnProjects;

  Vector dependsOnChecks;

  Vector dependsOnLabels;

  int[] dependsOnIndex;

  WorkspaceProjectNode selectedProject;

  boolean forwardRequested;

  boolean backRequested;

  boolean dirty;

  IDE ide;

  WorkspaceFilesContents filesContents;

  Vector dependingOnProjects;

  Vector dependingOnLabels;

  int[] dependingOnIndex;

  String indirectFormat;
}
