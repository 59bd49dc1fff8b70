package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.rim.sdk.rdb.RdbFile;
import net.rim.sdk.rdb.RdbRecord;

/** 
 * A resource database file whose lines are cached per bundle.
 **/
class ResourceDB extends ResourceFile
{
  private IDE ide;
  private RdbFile database;
  /**
   * Two-level cache: locale and bundle ("fr#Strings") to a table of lines keyed by each line (its key and version); it is
   * created in the constructor, so the null check in getLines never fires after construction.
   */
  private LineCache cache;

  ResourceDB(IDE ide, Vector lines, File f)
  {
    super(ide,lines,f);
    this.ide = ide;
    this.cache = new LineCache(this);
  }
  
  void openDatabase()throws IOException
  {
    // The canonical path is used so the same file opened by different relative paths gives the
    // same database name.
    database = new RdbFile(getFile().getCanonicalPath());
    database.load();  
    // Cached lines belong to the previous database, so they are dropped once the new one is
    // loaded; call loadFromDatabase to refill them.
    cache.clear();
  }
  
  void reportError(Throwable t)
  {
    t.printStackTrace();
    Util.reportException(t);
  }
  
  void reset()
  {
    cache.clear();
    setModified(true);
  }
    
  public Vector getLines()
  {
    // Guards against a call during construction, before the cache field is assigned.
    if ( cache == null ) return new Vector<>();
    return cache.getAllLines();
  }
  
  void save() throws IDEError
  {
    ProgressTask gp = new ProgressTask(){
      public void run(Progress progress) throws IDEError
      {
        attach(progress);
        ResourceDB.this.writeFile(false);
        finish();
      }
    };
    try
    {
      gp.showProgress(ide.getString("ResourceDBSavingMsg"),false);
    }
    catch(Throwable t)
    {
      reportError(t);
    }
  }
  
  /** 
   * Clears the lines of rFile and merges the database entries
   * for the lines of origFile into it.
   * @return true if there was a change, false if not.
   **/
  boolean overwriteFile(ResourceFile rFile, ResourceFile origFile)
  {
    // The root locale is never overwritten; it returns false and its lines stay untouched.
    if ( rFile.isRootLocale() )
        return false;

    // Clearing first means that only lines found in the database survive, so a locale with no
    // matches ends up empty.
    rFile.getLines().clear();
    boolean changed = mergeLines(rFile, origFile, true);
    if ( changed )
    {
        rFile.setModified(true);
        rFile.setUpdated(true);
    }
    return changed;
  }

  private void moveMatchedLines(ResourceFile rFile, ResourceFile origFile)
  {
    if ( ( rFile == null ) || ( origFile == null ) )
      return;
    Vector oLines = origFile.getLines();
    
    int count = oLines.size();
    for ( int i=0; i<count;i++)
    {
      ResourceLine oLine = (ResourceLine)oLines.elementAt(i);
      // Lines of origFile with an empty value are skipped, so they never move or change version in
      // rFile.
      if ( oLine.getValue().toString().length() != 0 )
      {
        ResourceLine rLine = syncVersion(rFile,oLine);
        if ( rLine == null ) continue;
        
        // A matched line is moved to the end of rFile unless it is a null entry with an empty
        // value. Matched lines therefore end up after the unmatched ones, in origFile's order.
        if ( !rLine.isNullEntry() || (rLine.getValue().toString().length() != 0) )
        {
            rFile.getLines().remove(rLine);
            rFile.getLines().add(rLine);
        }
      }
    }
  }
  
  /** 
   * Given the original and new resource files, removes the lines of
   * the new file whose version differs from the original one.
   * Shows errors if there is a problem.
   **/
  private void checkVersions(ProgressTask gp, ResourceFile rFile, ResourceFile origFile)
  {
    if ( ( rFile == null ) || ( origFile == null ) )
      return;

    Vector oLines = origFile.getLines();
    // This holds the keys in rFile's order; a key's position plus one is the line number reported
    // to the user.
    Vector lines = rFile.getLineKeys();
    
    int count = oLines.size();
    for ( int i=0; i<count;i++)
    {
      ResourceLine oLine = (ResourceLine)oLines.elementAt(i);
      if ( oLine.getValue().toString().length() != 0 )
      {
        reportBadVersion(gp,rFile,oLine,lines);
      }
    }
  }
  
  /**
   * Shows an error if there is a bad version collision.
   **/
  private void reportBadVersion(ProgressTask gp, ResourceFile rFile,ResourceLine oLine,Vector lines)
  {
    ResourceLine rLine = rFile.getLine(oLine);
    if ( rLine == null )
    {
        return;
    }
   
    // Versions are compared with ==, so this relies on getVersion returning a primitive.
    if ( rLine.getVersion() == oLine.getVersion() )
        return;

    String path = rFile.getPath();
    int index = lines.indexOf(rLine.getKey());
    if ( index == -1 )
    {
        // not found
        return;
    }
    // Converts the zero-based index to a one-based line number; key at index 0 is reported as line
    // 1.
    index++;
    
    // Remove the line whose version differs and report it
    rFile.getLines().remove(rLine);
    gp.logMessage(Util.format3(ide.getString("RdbContentsCantLoadBadVersionError"),path,""+index,rLine.getKey()));    
  }
  
  /**
   * Finds the line of rFile matching oLine and gives it oLine's version.
   **/
  private ResourceLine syncVersion(ResourceFile rFile, ResourceLine oLine)
  {
    ResourceLine rLine = rFile.getLine(oLine);
    // This changes rFile's line in place; callers rely on it so that a later version check finds
    // no mismatch.
    if ( rLine != null )
        rLine.setVersion(oLine.getVersion());
    return rLine;
  }
  
  /** 
   * Merges the database entries for the lines of origFile into rFile.
   * @return true if there was a change, false if not.
   **/
  boolean merge(ResourceFile rFile, ResourceFile origFile)
  {
    return mergeLines(rFile, origFile, false);
  }
  
  boolean mergeLines(ResourceFile rFile, ResourceFile origFile, boolean deleteAll)
  {
    if ( ( rFile == null ) || ( origFile == null ) )
      return false;
    Hashtable updates = new Hashtable();
    // The moved lines keep their identity, so the Hashtable keys collected below still match lines
    // in rFile.
    moveMatchedLines(rFile, origFile);
    
    Vector lines = rFile.getLines();
    Vector oLines = origFile.getLines();

    boolean hasChanged = false;
    int size = oLines.size();
    
    for ( int i=0; i<size; i++)
    {
      ResourceLine oLine = (ResourceLine)oLines.elementAt(i);
      ResourceLine rLine = syncVersion(rFile,oLine);
      // findUpdate changes rLine itself, so newLine is normally the same object as rLine and the
      // map pairs a line with itself.
      ResourceLine newLine = findUpdate(rLine);
      if ( newLine == null ) continue;
      
      if ( newLine.getValue().toString().length() != 0 )
      {
        // A Hashtable collapses duplicate lines, so each line is added back at most once.
        // Iteration order is that of the Hashtable, not the file order.
        updates.put(rLine,newLine);
      }
    }
    
    Enumeration enu = updates.keys();
    
    // With deleteAll, rFile is cleared only when at least one update exists; with no updates the
    // existing lines stay.
    if ( ( deleteAll ) 
         && ( enu.hasMoreElements() ) )
        rFile.getLines().clear();
    
    while ( enu.hasMoreElements() )
    {
      ResourceLine origLine = (ResourceLine)enu.nextElement();
      ResourceLine newLine = (ResourceLine)updates.get(origLine);
      
      if ( !deleteAll )
      {
          // Remove, then add, so an updated line moves to the end and is never duplicated.
          rFile.getLines().remove( origLine );
      }
      // The value was non-empty when collected, so this test uses getText and can drop lines added
      // as blank null entries.
      if ( ( newLine.isNullEntry() ) 
           && ( newLine.getText().length() == 0 ) )
      {
          // A null entry with a blank value is skipped.
          continue;
      }
      
      rFile.getLines().add( newLine );
      hasChanged = true;
    }
    
    if ( hasChanged )
    {
        rFile.setModified(true);
        rFile.setUpdated(true);
    }
    return hasChanged;
  }
  
  /**
   * Looks up the database entry matching the given line
   * and applies it to the line.
   * @param rLine - the line for which to look up the db entry
   * @return the updated line.  Null on no match or when the value is unchanged.
   **/
  ResourceLine findUpdate(ResourceLine rLine)
  {
    if ( rLine == null ) return null;
    
    RdbLine newLine = new RdbLine(ide,this,rLine);
    Vector matchedLines = cache.findMatches(newLine);
    
    int size = matchedLines.size();
    if ( size < 1 ) 
    {
        return null;
    }
    RdbLine rdbLine = null;
    if ( size == 1 )
        rdbLine = (RdbLine)matchedLines.elementAt(0);
    else 
    {
      // Headless runs cannot show the chooser, so the first match wins. Since findMatches returns
      // at most one entry, this branch is reached only if that changes.
      if ( ide.isBatchMode() )
      {
        Util.printlnObject("*** Warning. Multiple possible entries. Taking first.");
        rdbLine = (RdbLine)matchedLines.elementAt(0);
      } 
      else
          rdbLine = chooseLine(matchedLines);
    }
    
    // An equal value means nothing to apply; returning null keeps the line out of the updates and
    // leaves the change flag alone.
    if ( rdbLine.getValue().equals(newLine.getValue()) )
    {
        return null;
    }
    
    // applyEntry can still return null if the database value is empty.
    return applyEntry(rdbLine,rLine);
  }
    
  /**
   * Given an RdbLine, applies its parameters to a resource line.
   * @param source - the source line from the RDB
   * @param dest - the resource line to which to add the entries.
   * @return - the dest with modifications.
   **/
  ResourceLine applyEntry(RdbLine source, ResourceLine dest)
  {
    if ( ( source == null ) || ( dest == null ) )
        return null;
    // An empty database value never overwrites a line, so blank entries cannot erase translations.
    if ( "".equals(source.getValue().toString()) )
        return null;
    
    dest.setValue(source.getValue());
    dest.setComments(source.getComments(true),true);
    dest.setVersion(source.getVersion());
    return dest;
  }
  
  /** 
   * Shows the user the line chooser dialog and returns the chosen line.
   **/
  RdbLine chooseLine(Vector lines)
  {
    RdbLineChooser rc = new RdbLineChooser(this,lines);
    rc.showCentered();
    // Null if the dialog is closed without OK or with nothing selected; findUpdate would then fail
    // on getValue.
    return rc.getSelected();
  }
  
  static class RdbLineChooser extends OptionsPanel
  {
    private final ResourceDB owner;
    JList list;
    JScrollPane scrollPane;
    RdbLine selected;
    Hashtable linesByText;
    
    RdbLineChooser(ResourceDB rdb, Vector lines)
    {
      owner = rdb;
      JLabel instruct = new JLabel(owner.ide.getString("ResourceDBChooseTxt"));

      linesByText = new Hashtable();
      Vector strList = new Vector<>();
      int size = lines.size();
      for ( int i=0; i<size; i++ )
      {
        RdbLine rdbLine = (RdbLine)lines.elementAt(i);
        String val = rdbLine.getValue().toString();
        // Lines with the same value text share one map entry, and the later line wins. Either
        // choice gives the same value.
        linesByText.put(val,rdbLine);
        strList.add(val);
      }
      list = new JList(strList);
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      // One visible row per candidate; the scroll pane's maximum size limits a long list.
      list.setVisibleRowCount(lines.size());
      scrollPane = new JScrollPane(list);
      scrollPane.setMinimumSize(new Dimension(20,100));
      scrollPane.setMaximumSize(new Dimension(500,200));
      scrollPane.setPreferredSize(new Dimension(450,100));
      
      JComponent comp[] = { instruct, scrollPane };
      
      JComponent[][] contents = { comp };
      boolean[] addFiller = { true };
      String[] titles = { "ResourceDB" };
      initDialogWithFiller(
          owner.ide,
          "ResourceDBName",
          owner.ide.getString("ResourceDBDialogTitle"), 
          "GeneralPropertiesPanel", 
          titles, 
          contents, 
          addFiller);
    }
  
    @Override
    public void confirm()
    {
      String txt = (String)list.getSelectedValue();
      if ( txt != null )
          selected = (RdbLine)linesByText.get(txt);
      cancel();
    }
    
    RdbLine getSelected()
    {
      return selected;
    }
  }
  
  /**
   * Loads the contents of the rdb using all the available
   * open resource hierarchies.
   **/
  void load()
  {
    final Hashtable rs = ide.getResourceSets();
    // No open hierarchies means nothing to load, and setModified is not called.
    if ( rs == null ) return;
    
    final Vector rrhList = new Vector(rs.keySet());
    final int size = rrhList.size();
    final ProgressTask gp = new ProgressTask()
    {
      public void run(Progress progress) throws IDEError
      {
        attach(progress);
        setTotal(size);        
        // Counts and output are reset per load so the totals reflect this run only.
        cache.clearCounts();
        clearOutput();
        // Cancellation is checked before each hierarchy; a partly loaded cache is kept.
        for ( int i=0; !isCancelled() && ( i<size ); i++ )
        {
          try
          {
            setDone(i);
            String rrhPath = (String)rrhList.elementAt(i);
            Vector rrc = new Vector<>();
            IDEResourceBundle rb = ide.getResourceBundle(rrhPath);
            ResourceFile rrhFile = ide.compileResourceBundle(rb,rrc);
            // The bundle is skipped when its files fail to load; rrc may be partly filled but is
            // ignored.
            if ( rrhFile == null ) continue;
            loadFiles(this,rrc,rb.getRootFile());
          }
          catch(Throwable t)
          {
            // A failure in one hierarchy is reported and the loop goes on with the next.
            ResourceDB.this.reportError(t);
          }
        }
        finish();
      }
    };
    try
    {
      gp.start(ide.getString("ResourceDBLoadingMsg"));
    }
    catch(Throwable t)
    {
      reportError(t);
      return;
    }
    finally
    {
        // Marked modified even when starting the task fails, so a later save is offered.
        setModified(true);
    }
  }
  
  /**
   * Goes through the list of resource files from a single hierarchy
   * and delegates the work, namely adding to the rdb.
   **/
  private void loadFiles(ProgressTask gp, Vector rrc, ResourceFile origFile)
  {
    if ( ( rrc == null ) 
         || ( rrc.size() < 1 ) )
      return;
    
    int size = rrc.size();
    for ( int i=0; i<size; i++)
    {
      ResourceFile rFile = (ResourceFile)rrc.elementAt(i);

      if ( rFile.isRootLocale() )
      {
        // The root locale is the reference in origFile and is never added to the database itself.
        continue;
      }

      if ( rFile.needsReload() )
      {
        gp.logMessage(Util.format1(ide.getString("RdbContentsReloading") , rFile.getName()));
        rFile.reload();
      }
      if ( origFile == null )
      {
        // Reports the .rrh header that has no root locale.
        String path = rFile.getParentResource().getPath();
        Util.reloadEditor();
        System.err.println(Util.format1(ide.getString("RdbContentsCantLoadNoLocaleError"),path));        
        gp.logMessage(Util.format1(ide.getString("RdbContentsCantLoadNoLocaleError"),path));
        // Return, not continue: the rest of this hierarchy's files are skipped, since they share
        // the missing origFile.
        return;
      }
      moveMatchedLines(rFile,origFile); 
      // Moving first syncs each matched line's version to origFile's, so this check only removes
      // lines that sync could not reach.
      checkVersions(gp,rFile,origFile);
      if ( addLines(gp,rFile) )
      {
      }
    }
  }
  
  /**
   * Adds each line of the resource file to the Rdb.  
   **/
  private boolean addLines(ProgressTask gp, ResourceFile rFile)
  {
    Vector lines = rFile.getLines();
    int size = lines.size();

    boolean fileAdded = false;
    for ( int i=0; i<size; i++ )
    {
      boolean added = addLine(gp, rFile, (ResourceLine)lines.elementAt(i));
      if ( added ) 
          fileAdded = true;
    }
    return fileAdded;
  }
  
  /**
   * Adds a line of the resource file to the Rdb as an RdbLine.
   * Lines with an empty value are skipped.
   **/
  private boolean addLine(ProgressTask gp, ResourceFile rFile, ResourceLine rLine)
  {
    Locale locale = null;
    String bundleName = null;
              
    if ( rLine.getValue().toString().length() == 0 )
        return false;

    RdbLine rdbLine = new RdbLine(ide, this, rLine);
    // Counts as added only for a new key or a changed value; an identical duplicate returns false.
    return cache.addLine(gp,rdbLine);
  }
  
  /**
   * Reads the lines of the stream into v and sets them as the lines of this file.
   **/
  void importFile(FileInputStream in, Vector v)
    throws IDEError
  {
    IDEFile.readSourceLines(ide,this,in,v);
    setLines(v);
  }
    
  /**
   * Returns a vector of strings of the keys of the lines contained in the database
   **/
  Vector getLineKeys()
  {
    Vector v = new Vector<>();
    Vector lines = cache.getAllLines();
    int size = lines.size();
    for ( int i=0; i<size; i++ )
        v.add(((RdbLine)lines.elementAt(i)).getKey());
    return v;
  }
  
  RdbFile getDatabase()
  {
    return database;
  }
  
  void loadFromDatabase()
    throws IDEError
  {
    cache.clearCounts();
    Vector dbLines = database.getRecords();
    int count = dbLines.size();
    for ( int i=0; i<count; i++)
    {
      RdbRecord rItem = (RdbRecord)dbLines.elementAt(i);
      // A null task means replaced values are counted but not logged.
      cache.addSilently(toRdbLine(rItem,this));
    }
  }
  
  boolean isReadOnly()
  {
    return false;
  }
  
  private RdbLine toRdbLine(RdbRecord rdb, ResourceDB db)
  {
    RdbLine rLine = new RdbLine(ide, db);
    rLine.setKey(rdb.getKey(),false);
    rLine.setText(rdb.getText(),false);
    rLine.setVersion(rdb.getVersion());
    rLine.setDescription(rdb.getDescription());
    rLine.setComments(rdb.getComments(),false);
    rLine.setLocale(rdb.getLocale());
    rLine.setBundle(rdb.getBundle());
    rLine.setIde(ide);
    rLine.refresh();
    return rLine;
  }
  
  int getAddedCount()
  {
    return cache.getAddedCount();
  }
  
  int getUnchangedCount()
  {
    return cache.getUnchangedCount();
  }
  
  int getChangedCount()
  {
    return cache.getChangedCount();
  }
  
  static class LineCache extends Hashtable
  {
    private final ResourceDB owner;
    private int added;
    private int unchanged;
    private int changed;
    
    LineCache(ResourceDB owner)
    {
      this.owner = owner;
      added = 0;
      unchanged = 0;
      changed = 0;
    }
    
    public boolean addSilently(RdbLine rdbLine)
    {
      return addLine(null,rdbLine);
    }
    
    public boolean addLine(ProgressTask gp, RdbLine rdbLine)
    {
      Hashtable bundleTable = getBundleTable(rdbLine);
      Hashtable ht = bundleTable;
      if ( ht == null )
      {
        String loc = rdbLine.getLocaleString() + "#" + rdbLine.getBundleString();
        ht = new Hashtable();
        put(loc,ht);
      }
      // The previous entry is always overwritten, so the last line for a key wins.
      Object prev = ht.put(rdbLine,rdbLine);
      if ( ( prev != null ) 
           && !( ((RdbLine)prev).getValue().equals(rdbLine.getValue()) ) )
      {
          // they're the same key, but have different values.
          changed++;
          if ( gp != null )
          {
              RdbLine prevLine = (RdbLine)prev;
              String msg = formatMessage(
                  "RdbContentsReplace", 
                        prevLine.toString()+":"+prevLine.getValue(),
                        rdbLine.toString()+":"+rdbLine.getValue());
              gp.logMessage(msg);
          }
          
          return true;
      }
      if ( prev == null )
          added++;
      else
          unchanged++;
      // Each call bumps exactly one of added, changed or unchanged.
      return ( prev == null);
    }
    
    String formatMessage(String res, String add)
    {
      return Util.format1(owner.ide.getString(res),add);
    }
    
    String formatMessage(String res, String add, String add1)
    {
        return Util.format2(owner.ide.getString(res),add,add1);
    }
    
    private Hashtable getBundleTable(RdbLine rdbLine)
    {
      String loc = rdbLine.getLocaleString() + "#" + rdbLine.getBundleString();
      return (Hashtable)get(loc);
    }
    
    int getAddedCount()
    {
      return added;
    }
    
    int getUnchangedCount()
    {
      return unchanged;
    }
    
    int getChangedCount()
    {
      return changed;
    }
    
    void clearCounts()
    {
        added = 0;
        unchanged = 0;
        changed = 0;
    }
    
    
    Vector getAllLines()
    {
      Vector allLines = new Vector<>();
      Enumeration enu = elements();
      while ( enu.hasMoreElements() )
      {
        Hashtable ht = (Hashtable)enu.nextElement();
        // Lines are gathered in hash order across bundles, not in file order.
        allLines.addAll(ht.values());
      }
      return allLines;
    }
    
    Vector findMatches(RdbLine rdbLine)
    {
      Vector matches = new Vector<>();
      Hashtable ht = getBundleTable(rdbLine);
      if ( ht == null ) return matches;
      
      // The key is the line's key and version within its bundle, so there is at most one match.
      if ( ht.containsKey(rdbLine) )
          matches.add(ht.get(rdbLine));
        
      return matches;
    }
    
    // Unused
    private boolean sameContent(RdbLine one, RdbLine two)
    {
      if ( !one.getName().equals( two.getName() ) )
          return false;
      if ( !one.getVersionString().equals( two.getVersionString() ) )
          return false;
      if ( !one.getValue().equals( two.getValue() ) )
          return false;
      return true;
    }
  }
  
  class ProgressTask implements ProgressRunnable, Runnable
  {
    /**
     * Stays -1 until setTotal, so progress before then reports an unknown total.
     */
    int total = -1;
    int done;
    boolean cancelled;
    Progress progress;
    OutputMessages messages;
    
    ProgressTask()
    {
    }
  
    public void start(String msg)
      throws IDEError
    {
      showProgress(msg, true);
    }
    
    public void showProgress(String msg, boolean cancel)
      throws IDEError
    {
      // Headless mode runs the task later on the event thread with no Progress and no messages, so
      // logMessage prints instead. Any IDEError is reported there, not thrown to the caller.
      if ( ide.isBatchMode() )
      {
        SwingUtilities.invokeLater(this);
      }
      else
      {
        messages = ide.getPrimaryOutput();
        ide.setOutputIndex(0);
        new Progress(
            ide,
            msg,
            this,
            cancel).show();
      }
    }

    void logMessage(String msg)
    {
      if ( msg == null ) return;
      if ( messages != null )
        messages.addLine(msg);
      else
        Util.printlnObject(msg);
    }
    
    void clearOutput()
    {
      if ( messages != null )
        messages.resetOutput();
    }

    public void run(Progress progress) throws IDEError
    {
      this.progress = progress;
    }
    
    public void attach( Progress progress)
    {
      this.progress = progress;
    }
    
    public void run()
    {
      try {
        run(null);
      }
      catch( Throwable t)
      {
        reportError(t);
      }
    }
    
    public void stop()
    {
      cancelled = true;
      // Cancelling also closes the dialog at once; the running loop stops at its next isCancelled
      // check.
      finish();
    }
    
    public boolean isCancelled()
    {
      return cancelled;
    }
    
    public void setTotal(int total)
    {
      this.total = total; 
    }

    public void setDone(int done)
    {
      this.done = done;
      notifyProgress();
    }

    public void notifyProgress()
    {
      if ( progress != null )
        progress.setProgress(done, total);
    }
    
    public void finish()
    {
      flushOutput();
      if ( progress != null )
        progress.finish();
    }
    
    public void flushOutput()
    {
      if ( messages != null )
        messages.refreshOutputContents();
    }
  }

  // ---- members the database window calls ----

  void loadResourceDB()
  {
    load();
  }

  void saveResourceDB() throws IDEError
  {
    save();
  }

  void clearResourceDB()
  {
    reset();
  }

  int getAdded()
  {
    return getAddedCount();
  }

  int getNotAdded()
  {
    return getUnchangedCount();
  }

  int getUpdated()
  {
    return getChangedCount();
  }

  boolean canEdit()
  {
    return !isReadOnly() && ( !exists() || canWrite() );
  }

  void writeFile(boolean explicit) throws IDEError
  {
    setChanged(true);
    save(explicit);
  }

}
