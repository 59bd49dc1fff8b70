/*
 * Parses Java source files on one worker thread and delivers the results to listeners on the Swing
 * event thread. Work arrives in two ways: seed queues a debug file whose source-file list, read
 * through DebugInfoParser, is turned into parse requests, and parseFile queues single files,
 * merging repeats through entriesByFile. The queue object is the lock for all shared state and the
 * monitor the worker waits on, so every producer calls queue.notify after changing it.
 * pendingCallbacks counts listener callbacks that have been posted but have not yet run, and
 * runWhenDone holds tasks back until loading has finished and that count is zero.
 */
package net.rim.ide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.SwingUtilities;

class BackgroundJavaParser {
  private java.lang.Thread thread;
  /**
   * Pending ParseRequests, with urgent ones at the front; this object is also the lock and wait
   * monitor for every field here.
   */
  private LinkedList queue = new LinkedList();
  /**
   * Maps each queued File to its request, so a repeated request adds its listener to that request
   * instead of parsing the file twice; the entry is dropped when the worker takes it.
   */
  private Hashtable entriesByFile = new Hashtable();
  /**
   * While true, takeNext hands out no requests, but the worker still processes seed files, since
   * it checks pendingFiles first.
   */
  private boolean paused;
  /**
   * True from the moment a request is taken until the next loop pass, so isLoading covers the
   * parse in progress.
   */
  private boolean working;
  private int pendingCallbacks;
  /**
   * pendingFiles and pendingListeners are parallel: the listener at index i belongs to the seed
   * file at index i.
   */
  private Vector pendingFiles = new Vector();
  private Vector pendingRunnables = new Vector();
  private Vector pendingListeners = new Vector();
  DebugInfoParser debugInfoParser = new DebugInfoParser();

  // Ctor.
  BackgroundJavaParser() {
    // The worker is started here and runs an endless loop; it only ends if a Throwable escapes to
    // its outer catch.
    thread = new Thread(new ParserWorker());
    thread.start();
  }

  void pause() {
    synchronized (queue) {
      paused = true;
    }
  }

  void resume() {
    synchronized (queue) {
      paused = false;
      queue.notify();
    }
  }

  class ParseRequest {
    private File file;
    private boolean debugInfoOK;
    private boolean parseNow;
    private Vector listeners;

    ParseRequest(File f, boolean debugInfoOK, boolean now) {
      this.file = f;
      this.debugInfoOK = debugInfoOK;
      parseNow = now;
      listeners = new Vector();
    }

    File getFile() {
      return file;
    }

    boolean isDebugInfoOK() {
      return debugInfoOK;
    }

    boolean isParseNow() {
      return parseNow;
    }

    /**
     * A request can only lose debug-info use: if any caller asks for a real parse, the source file
     * is read.
     */
    void setDebugInfoOK(boolean debugInfoOK) {
      // Note: you can't promote this later.
      if (!debugInfoOK) {
        this.debugInfoOK = false;
      }
    }

    // Can only be promoted, never demoted.
    void requestNow(boolean now) {
      if (now) {
        parseNow = true;
      }
    }

    void addListener(BackgroundJavaParserListener listener) {
      listeners.add(listener);
    }

    class ParseDoneTask implements Runnable {
      BackgroundJavaParserListener listener;
      JavaBrowseInfo browseInfo;

      ParseDoneTask(BackgroundJavaParserListener listener, JavaBrowseInfo browseInfo) {
        this.listener = listener;
        this.browseInfo = browseInfo;
      }

      public void run() {
        listener.parseDone(browseInfo);
        callbackDone();
      }
    }

    class ParseFailedTask implements Runnable {
      BackgroundJavaParserListener listener;
      Throwable error;

      ParseFailedTask(BackgroundJavaParserListener listener, Throwable e) {
        this.listener = listener;
        error = e;
      }

      public void run() {
        listener.parseFailed(file, error);
        callbackDone();
      }
    }

    /**
     * When the count reaches zero, threads waiting on the parser object are woken. The lock order
     * is queue first, then this, the same order runWhenDone uses.
     */
    void callbackDone() {
      synchronized (queue) {
        if (--pendingCallbacks == 0) {
          synchronized (BackgroundJavaParser.this) {
            BackgroundJavaParser.this.notifyAll();
          }
        }
      }
    }

    void notifyParsed(JavaBrowseInfo browseInfo) {
      synchronized (queue) {
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements()) {
          // The counter rises before invokeLater, so isLoadingOrHavePendingUIUpdates stays true until each listener has run
          // on the event thread.
          ++pendingCallbacks;
          SwingUtilities.invokeLater(
              new ParseDoneTask((BackgroundJavaParserListener) enumeration.nextElement(), browseInfo));
        }
      }
    }

    void notifyFailed(Throwable e) {
      synchronized (queue) {
        Enumeration enumeration = listeners.elements();
        while (enumeration.hasMoreElements()) {
          ++pendingCallbacks;
          SwingUtilities.invokeLater(
              new ParseFailedTask((BackgroundJavaParserListener) enumeration.nextElement(), e));
        }
      }
    }

  }

  /**
   * Only records the file and wakes the worker; the debug info is parsed on the worker thread.
   */
  void seed(File debugFile, BackgroundJavaParserListener listener) {
    synchronized (queue) {
      pendingFiles.addElement(debugFile);
      pendingListeners.addElement(listener);
      queue.notify();
    }
  }

  /**
   * Drops seed files not yet processed and resets the debug-info parser. Requests already made
   * from earlier seeds stay queued.
   */
  void closeSeedFiles() {
    synchronized (queue) {
      pendingFiles.clear();
      pendingListeners.clear();
      debugInfoParser.reset();
      queue.notify();
    }
  }

  boolean isLoadingOrHavePendingUIUpdates() {
    synchronized (queue) {
      return isLoading() || pendingCallbacks != 0;
    }
  }

  boolean isSeeding() {
    synchronized (queue) {
      return (pendingFiles.size() != 0 || debugInfoParser.hasOpenStreams());
    }
  }

  boolean isLoading() {
    synchronized (queue) {
      return pendingFiles.size() != 0 || queue.size() != 0 || working;
    }
  }

  int pendingCount() {
    synchronized (queue) {
      return pendingFiles.size() + queue.size() + pendingCallbacks;
    }
  }

  /**
   * Runs the task at once on the caller's thread when idle. Otherwise takeNext posts it with
   * invokeLater once the queue is empty; callbacks already posted run before it, since invokeLater
   * keeps order.
   */
  void runWhenDone(Runnable task) {
    if (!isLoadingOrHavePendingUIUpdates()) {
      task.run();
    } else {
      synchronized (queue) {
        synchronized (this) {
          pendingRunnables.addElement(task);
        }
        queue.notify();
      }
    }
  }

  /**
   * A new file goes to the front if urgent, else to the back; an urgent repeat is moved to the
   * front. Example: queue [A, B] and parseFile(B, …, true, …) gives [B, A].
   */
  void parseFile(File f, boolean debugInfoOK, boolean now, BackgroundJavaParserListener listener) {
    synchronized (queue) {
      ParseRequest entry = (ParseRequest) entriesByFile.get(f);
      if (entry == null) {
        entry = new ParseRequest(f, debugInfoOK, now);
        if (now) {
          queue.addFirst(entry);
        } else {
          queue.addLast(entry);
        }
        entriesByFile.put(f, entry);
      } else {
        if (now) {
          queue.remove(entry);
          queue.addFirst(entry);
        }
      }
      entry.setDebugInfoOK(debugInfoOK);
      entry.requestNow(now);
      entry.addListener(listener);
      queue.notify();
    }
  }

  /**
   * Called by the thread worker.
   */
  private ParseRequest takeNext() {
    // When there is no work, pending runnables are posted and the worker waits. Null is returned
    // if there is still no work, so the loop rechecks pendingFiles. working is set before the lock
    // is released, leaving no gap in which isLoading reads false.
    synchronized (queue) {
      // When idle or paused, deferred tasks are posted and the worker waits. Null is returned if
      // there is still nothing to take, so the loop first rechecks pendingFiles. working is set
      // before the lock is released, leaving no gap in which isLoading reads false.
      if (queue.size() == 0 || paused) {
        // Check runnables when idle
        synchronized (this) {
          for (int i = 0; i < pendingRunnables.size(); i++) {
            SwingUtilities.invokeLater((Runnable) pendingRunnables.elementAt(i));
          }
          pendingRunnables = new Vector();
          notify();
        }
        try {
          queue.wait();
        } catch (InterruptedException e) {
        }

        if (queue.size() == 0 || paused) {
          return null;
        }
      }

      working = true;
      ParseRequest result = (ParseRequest) queue.removeFirst();

      // Done with the entries
      entriesByFile.remove(result.getFile());
      return result;
    }
  }

  private class ParserWorker
      implements Runnable {
    public void run() {
      try {
        main_loop:
        do {
          File f = null;
          BackgroundJavaParserListener listener = null;
          synchronized (queue) {
            working = false;
            // Seed files are handled before any queued request, one per loop pass, at minimum
            // priority. The queue lock is held throughout, so producers block while the debug info
            // is parsed.
            if (pendingFiles.size() != 0) {
              f = (File) pendingFiles.elementAt(0);
              listener = (BackgroundJavaParserListener) pendingListeners.elementAt(0);
              pendingListeners.removeElementAt(0);
              pendingFiles.removeElementAt(0);

              thread.setPriority(Thread.MIN_PRIORITY);

              debugInfoParser.parseFile(f);

              //Parse all the source files
              Vector v = debugInfoParser.getSourceFiles(f);
              for (int i = 0; i < v.size(); i++) {
                // Each source file is queued with debug info allowed and not urgent; the call
                // re-enters the lock this thread already holds.
                parseFile((File) v.elementAt(i), true, false, listener);
              }

              continue main_loop;
            }
          }

          ParseRequest entry = (ParseRequest) takeNext();
          if (entry == null) {
            continue main_loop;
          }

          if (entry.isDebugInfoOK()) {
            // Try to parse the debug info
            JavaBrowseInfo info = debugInfoParser.getBrowseInfo(entry.getFile());
            // When the debug info yields browse info, it is delivered and the source file is never
            // read.
            if (info != null) {
              entry.notifyParsed(info);
              continue main_loop;
            }

            // If no debug info available, just parse the sourcefile

            // Restore normal priority if needed
            thread.setPriority(Thread.NORM_PRIORITY);
          } else {
            thread.setPriority(Thread.MIN_PRIORITY);
          }

          FileInputStream in = null;
          try {
            in = new FileInputStream(entry.getFile());
            Reader r =
                new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));

            JavaParser parser = new JavaParser(entry.getFile(), r, false);

            // The parser object itself is handed to listeners as the browse info.
            entry.notifyParsed(parser);
            r.close();
          } catch (Throwable e) {
            // Any Throwable from opening, reading or parsing is reported to the listeners as
            // parseFailed, and the loop continues.
            entry.notifyFailed(e);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException e) {
              }
            }
          }
        } while (true);
      } catch (Throwable th) {
        // Only a Throwable raised outside the per-file handling reaches here, and it ends the
        // worker after being reported.
        Util.reportException(th);
      }
    }
  }
}
