/*
 * A named caret position in a source file, registered as a marker on its FileSource so it can
 * follow edits. parse reads name, file, line and column separated by ";" and registers the
 * bookmark, toSaveString writes them back through Bookmarks.encodeBookmark, navigate opens the
 * position, and release removes the marker.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.util.StringTokenizer;

class Bookmark
    implements IDEFile.Marker {
  private String name;
  private FileSource source;
  private SourceLine line;
  private int lineIndex;
  private int position;
  private IDE ide;

  final static String SEPARATOR = ";";

  private static ObjectCounter counter = new ObjectCounter("BookMark");

  public void finalize()
      throws Throwable {
    counter.add(-1);
    super.finalize();
  }

  Bookmark(IDE ide) {
    this.ide = ide;
    counter.add(1);
  }

  void navigate()
      throws IDEError {
    // If the remembered SourceLine object has left the file's line list, the line is looked up
    // again by its stored index; a null result means the line is gone, and an error is raised.
    if (!source.getLines().contains(line))
    {
      line = source.getLine(lineIndex);
      if (line == null) {
        ide.throwError("ErrorBookmarkGone");
      }
    }

    SourceContents contents = ide.openSourceLine(line);
    contents.setCaretPosition(position);
    contents.scrollToCaret();
    ide.addBookmark(this);
  }

  String getName() {
    return name;
  }

  String getFilePath() {
    return source.toString();
  }

  File getFile() {
    return source.getFile();
  }

  int getLine() {
    return lineIndex;
  }

  int getColumn() {
    return position;
  }

  /**
   * Returns null on any failure, such as a missing token or a non-numeric line or column. The
   * marker is registered only on success, and this is returned so the call can be chained.
   */
  Bookmark parse(String value) {
    StringTokenizer t = new StringTokenizer(value, SEPARATOR, false);
    try {
      name = t.nextToken();
      String file = t.nextToken();
      lineIndex = Integer.parseInt(t.nextToken());
      position = Integer.parseInt(t.nextToken());
      source = ide.getFileSource(new File(file));
      line = source.getLine(lineIndex);
    } catch (Throwable e) {
      // no match
      return null;
    }

    source.addMarker(this);

    return this;
  }

  public String toSaveString() {
    return Bookmarks.encodeBookmark(name, source.getPath(), lineIndex, position);
  }

  public String toString() {
    return name;
  }

  SourceLine getSourceLine() {
    return line;
  }

  /**
   * Called on edits to keep lineIndex equal to the tracked line's current index, re-finding the
   * line by its old index if it was removed.
   */
  public void changed() {
    if (!source.getLines().contains(line))
    {
      line = source.getLine(lineIndex);
    }
    if (line != null) {
      lineIndex = line.getIndex();
    }
  }

  void release() {
    source.removeMarker(this);
  }

  boolean matches(SourceLine line) {
    // Compares by identity, so only the exact SourceLine object matches.
    return this.line == line;
  }
}
