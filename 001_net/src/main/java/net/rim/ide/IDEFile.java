package net.rim.ide;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Util;

/**
 * An IDE file.  IDEFiles are strongly associated with a corresponding File object, which should
 * remain the same.  IDEFile abstraction separates an IDE file input source from its contents.
 */
abstract class IDEFile {
  private File file;
  private String fileName;
  private String filePath;
  private IDE ide;

  private boolean realFile;  // If the Vector of source lines reflects a real file.
  private boolean dirty;     // If the Vector of source lines has unsaved changes.
  private boolean differsFromDisk;  // If the source lines are different from their disk file.
  private long lastModified;
  private boolean open;      // If the file is open in some window.
  private boolean writable;  // If the file is writable.
  private int checkoutDepth; // If not zero, then we are checking this file out, so ignore time stamps.
  private Vector changeListeners = new Vector();
  private Vector sourceLines;

  abstract void readSourceLines(FileInputStream inputStream, Vector sourceVector) throws IDEError;

  abstract Vector getAllLines();

  Vector getLines(){
      return sourceLines;
  }

  public void finalize() throws Throwable {
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   * A null file makes recordFileState throw NullPointerException, which is caught. The object then
   * becomes a non-real file with an empty name and path.
   */
  IDEFile(IDE ide, Vector ideFileContent, File file) {
    ObjectCounter.add(this);
    this.file = file;
    this.sourceLines = ideFileContent;
    realFile = true;
    try {
        this.recordFileState();
        // This reassigns the parameter only. The name and path come from the canonical form, but
        // the field keeps the File as it was given.
        file = Util.getCanonicalFile(file);
        // A leftover backup marks the file dirty from the start.
        this.dirty = Util.hasBackup(file);
        this.differsFromDisk = false;
        this.fileName = file.getName();
        this.filePath = file.getPath();
    }
    catch (NullPointerException np) {
        realFile = false;
        fileName = "";
        filePath = "";
    }
    this.ide = ide;
  }

  /**
   * Sets the file name and file path of this IDEFile.
   * @param newFilePath a String representing the new file path for this IDEFile
   */
  void setFilePath(String newFilePath){
    // Only the displayed name and path change. The File used for reading, writing and backups
    // stays the same.
    File newFile = new File(newFilePath);
    fileName = newFile.getName();
    filePath = newFile.getPath();
  }

  /**
   * Erases the source lines of this file and marks it dirty.
   */
  void clearContents(){
    sourceLines.clear();
    setDirty();
  }

  int getSize() {
    if (sourceLines == null) {
      return 0;
    }
    return sourceLines.size();
  }

  void autoCheckout() {
    // While the depth is non-zero, checkIfStale returns false, so the checkout touching the file
    // is not taken as an outside edit. The state is recorded again before the depth drops back.
    // The questions and the command's progress dialog take the focus; it is given back after.
    checkoutDepth++;
    ide.getWindowManager().pushFocus();
    try {
      ide.ensureWritable(file);
    } finally {
      ide.getWindowManager().popFocus();
    }
    this.recordFileState();
    checkoutDepth--;
  }

  boolean isDoingCheckout() {
    return (checkoutDepth != 0);
  }

  boolean canWrite() {
    return writable;
  }

  void recordFileState() {
    this.lastModified = file.lastModified();
    this.writable = file.canWrite();
  }

  void reloadFromDisk() {
    this.dirty = false;
    this.differsFromDisk = false;
    // Clearing dirty first means no replace prompt is shown. Zeroing the timestamp and forcing
    // writable makes the comparison in checkIfStale see a change unless the disk values match
    // these.
    this.lastModified = 0;
    this.writable = true;
    checkIfStale();
  }

  long getLastModified() {
    return lastModified;
  }

  /**
   * Checks whether the file has been modified externally.  If the file was written to using
   * an external text editor, then the file will need to be reloaded and reparsed.  If the file
   * is dirty, the user is asked whether it should be replaced.
   * @return whether the file was determined to need to be reloaded and reparsed
   */
  boolean checkIfStale() {
    if (this.isDoingCheckout()) {
      return false;
    }
    // check for file deletion
    if (file == null) {
      return false;
    }
    // check for exterior modification
    if ((file.lastModified() == this.getLastModified()) && (file.canWrite() == this.canWrite())) {
      return false;
    }
    // Only a dirty file that still exists prompts. A clean or deleted file is reported stale
    // without asking.
    if (this.isDirty() && file.exists()) {
      // Focus is pushed before the dialog and popped in finally, so it is restored even if asking
      // throws.
      ide.getWindowManager().pushFocus();
      try {
        if (!ide.confirmWithArg("QuestionReplaceDirtyFile", fileName)) {
          // On "no", taking the current disk state as known stops the same change from prompting
          // again on the next check.
          this.recordFileState();
          return false;
        }
      } finally {
        ide.getWindowManager().popFocus();
      }
    }
    return true;
  }

  void reloadSourceLines() {
    // The list is cleared before reading, so a failed read leaves it empty or partly filled.
    sourceLines.clear();
    try {
      FileInputStream in = new FileInputStream(file);
      this.readSourceLines(in, sourceLines);
      in.close();
    }
    catch (Throwable e) {
      // This is not a real file.  In what case is it being made the current content holder?
      if (this.isOpen()) {
        realFile = false;
        ide.error(new IDEError(e));
      }
    }
    // State and browse info are updated even after a failed read.
    this.recordFileState();
    ide.getBrowser().updateBrowseInfo(file);
    differsFromDisk = false;
  }

  protected void setIsRealFile(boolean isRealFile) {
    realFile = isRealFile;
  }

  protected void setDifferentFromFileOnDisk(boolean differsFromDisk) {
    this.differsFromDisk = differsFromDisk;
  }

  void sourceLinesRead(Vector sourceLines) {
    this.realFile = true;
  }

  void setDirty() {
    // Non-real files never become dirty and never get a backup.
    if (!realFile) {
      return;
    }
    // A backup is made only when the file goes from clean to dirty. Later edits do not call
    // createBackup again.
    if (!dirty) {
      Util.createBackup(file);
    }
    dirty = true;
    differsFromDisk = true;
    notifyChangeListeners();
  }

  boolean getIsRealFile() {
    return realFile;
  }

  boolean exists() {
    return (file.exists());
  }

  void clearDirty() {
    // Erasing the backup matters because promptForSave uses the backup, not the dirty flag, to
    // decide whether anything is unsaved.
    Util.eraseBackup(file);
    dirty = false;
    notifyChangeListeners();
  }

  File getFile() {
    return file;
  }

  boolean isDirty() {
    return dirty;
  }

  String getFileName() {
    return fileName;
  }

  String getFilePath() {
     return filePath;
  }

  public String toString() {
    return filePath;
  }

  /**
   * Asks the user whether unsaved changes should be saved, and saves or restores the file accordingly.
   * @return false if the user cancelled or the save failed
   */
  boolean promptForSave(boolean yesToAll) {
    if (!realFile) {
      return true;
    }
    if (!Util.hasBackup(file)) {
      return true;
    }
    int rc;
    // With yesToAll allowed and already chosen, no question is asked. Answer 0 saves, 1 restores
    // from the backup and reloads, and 3 remembers yes-to-all and saves. Any other answer, such as
    // cancel, returns false.
    if (yesToAll && ide.isQuitInProgress()) {
      rc = 0;
    } else {
      rc = ide.askWithArgYesToAll("QuestionSaveFile", file.getPath(), yesToAll);
    }
    switch (rc) {
      case 0:
        break;
      case 1:
        Util.restoreFromBackup(file);
        this.reloadFromDisk();
        return true;
      case 3:
        ide.setQuitInProgress(true);
        break;
      default:
        return false;
    }
    try {
      save(true);
    } catch (IDEError e) {
      ide.error(e);
      return false;
    }
    return true;
  }

  void setIsOpen(boolean isOpen) {
    open = isOpen;
  }

  boolean isOpen() {
    return open;
  }

  void addChangeListener(ChangeListener2 listener) {
    changeListeners.add(listener);
  }

  void removeChangeListener(ChangeListener2 listener) {
    changeListeners.remove(listener);
  }

  void notifyChangeListeners() {
    for (int i = 0; i < changeListeners.size(); i++) {
      ((ChangeListener2) changeListeners.elementAt(i)).changed();
    }
  }

  /**
   * Writes the lines to the target with the platform default encoding and line separator.
   * clearDirty erases the backup of this file, not of the target, and neither the file nor its
   * recorded state changes.
   */
  void saveAs(File target) throws IDEError {
    try {
      FileOutputStream out = new FileOutputStream(target);
      OutputStreamWriter ow = new OutputStreamWriter(out);
      BufferedWriter w = new BufferedWriter(ow);
      Vector sourceLines = this.getAllLines();
      for (int i = 0; i < sourceLines.size(); i++) {
        String s = (String) sourceLines.elementAt(i);
        w.write(s, 0, s.length());
        w.newLine();
      }
      w.flush();
      ow.flush();
      out.flush();
      out.close();
      this.clearDirty();
      differsFromDisk = false;
    } catch (IOException e) {
      throw new IDEError(e);
    }
  }

  /**
   * Saves the source lines to the file if they differ from it.
   * @param isExplicit if true the user has explicitly tried to save the file
   */
  void save(boolean isExplicit) throws IDEError {
    // A missing file is never recreated by save.
    if (file == null || !this.exists()) {
      return;
    }
    // For a read-only file, an implicit save quietly does nothing, while an explicit one reports
    // ErrorCantSave.
    if (differsFromDisk && !file.canWrite()) {
      if (!isExplicit) {
        return;
      }
      Util.throwError("ErrorCantSave", file.getPath());
    }

    if (differsFromDisk) {
      try {
        FileOutputStream out = new FileOutputStream(file);
        OutputStreamWriter ow = new OutputStreamWriter(out);
        BufferedWriter w = new BufferedWriter(ow);
        Vector sourceLines = this.getAllLines();
        for (int i = 0; i < sourceLines.size(); i++) {
          String s = (String) sourceLines.elementAt(i);
          w.write(s, 0, s.length());
          w.newLine();
        }
        w.flush();
        ow.flush();
        out.flush();
        out.close();
        // Recording the new timestamp right after writing keeps checkIfStale from treating this
        // write as an outside change.
        this.recordFileState();
        ide.getBrowser().updateBrowseInfo(file);
      } catch (IOException e) {
        throw new IDEError(e);
      }
    }

    differsFromDisk = false;
    // Implicit saves write to disk but keep the dirty flag and backup; only an explicit save
    // clears them.
    if (!isExplicit) {
      return;
    }
    this.clearDirty();
  }

  static void readLines(IDE ide, IDEFile source, FileInputStream in, Vector sourceLines) throws IDEError {
    readSourceLines(ide, source, in, sourceLines);
  }

  int countLines() {
    return getSize();
  }

  void setLines(Vector lines) {
    sourceLines = lines;
  }

  /** A line of the file was edited. */
  void markModified() {
    setDirty();
  }

  static void readSourceLines(IDE ide, IDEFile source, FileInputStream in, Vector sourceLines)
          throws IDEError {
    BufferedReader rdr;
    try {
      // BufferedReader rejects a size below 1, so the buffer is at least 1 byte. An empty file,
      // where available() is 0, gets a 1-byte buffer.
      rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
    } catch (IOException e) {
      ide.logError(e);
      return;
    }
    // A read error is logged and reading stops.
    while (true) {
      try {
        String line = rdr.readLine();
        if (line == null) {
          return;
        }
        sourceLines.addElement(line);
      } catch (IOException e) {
        ide.logError(e);
        return;
      }
    }
  }

  public interface ChangeListener2 {
    public void changed();
  }

  /**
   * A position kept in a file (a bookmark) that follows its line as the file is edited.
   */
  interface Marker {
    void changed();
    String toSaveString();
  }
} // IDEFile
