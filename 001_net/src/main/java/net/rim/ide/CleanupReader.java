/*
 * Turns Java source into a character stream that keeps only code tokens. Comments and string and
 * character literals each become one space, and any run of whitespace becomes one space. readRaw
 * strips comments and literals, using a one-character pushback after a '/'. read collapses
 * whitespace, using a second one-character slot, and counts newlines for getLineCount.
 */
package net.rim.ide;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/*
  Reader wrapper that translates comments, whitespace, string & character literals to whitespace.
*/

class CleanupReader extends FilterReader {

  // pushback mechanism

  int pendingChar;
  /**
   * Filled only when a '/' is not followed by '/' or '*'; the next readRaw consumes it first, so a
   * quote directly after '/' still starts a literal.
   */
  boolean hasPending;

  // character already cleaned by readRaw, returned as is by read()
  int processedChar;
  /**
   * Holds the first non-whitespace character found after a whitespace run, so read can return the
   * single space first and that character on the next call; it may hold -1.
   */
  boolean hasProcessed;

  /**
   * Counts '\n' characters, including those inside block comments and the one ending a line
   * comment, which readRaw replaces with a space so read does not count it again.
   */
  int lineCount = 0;

  CleanupReader(Reader reader) {
    super(reader);
  }

  private void pushBack(int ch) {
    pendingChar = ch;
    hasPending = true;
  }

  private int readRaw() throws IOException {
    int r;

    if(hasPending) {
      hasPending = false;
      r = pendingChar;
    }
    else {
      r = super.read();
    }

    switch(r) {

    case '/':
      // check for comment
      r = super.read();
      switch (r) {
      // A line comment ends at its newline, or at end of input, where -1 is returned.
      case '/': {
        for(;;) {
          r = super.read();
          if(r == '\n') {
            lineCount++;
            return ' ';
          }
          if(r == -1) return r;
        }
      } // end of case '//'
      case '*': {
        boolean previousWasStar = false;
        for(;;) {
          r = super.read();
          if(r == '*') {
            previousWasStar = true;
            continue;
          }
          if(r == '/' && previousWasStar) {
            return ' ';
          }
          if(r == -1) return r;
          if(r == '\n') {
            lineCount++;
          }
          previousWasStar = false;
        }
      } // end of case '*/'
      default:
        pushBack(r);
        return '/';
      } // switch

    // After a backslash the next character is skipped, so '\'' and "\"" do not end the literal
    // early. Reaching end of input returns -1.
    case '\'': {
      for(;;) {
        r = super.read();
        if(r == '\'') return ' ';
        if(r == '\\') {
          r = super.read();
          continue;
        }
        if(r == -1) return r;
      }
    } // end of case '\''
    case '"': {
      for(;;) {
        r = super.read();
        if(r == '"') return ' ';
        if(r == '\\') {
          r = super.read();
          continue;
        }
        if(r == -1) return r;
      }
    } // end of case '"'
    } // end of switch
    return r;
  }

  public int read() throws IOException {
    if(hasProcessed) {
      hasProcessed = false;
      return processedChar;
    }
    int r = readRaw();
    // (char)-1 is not whitespace, so end of input also ends a run. For example, "a \n b" reads as
    // 'a', ' ', 'b'.
    if(Character.isWhitespace((char)r)) {
      if(r == '\n') lineCount++;
      for(;;) {
        r = readRaw();
        if(!Character.isWhitespace((char)r)) {
          processedChar = r;
          hasProcessed = true;
          return ' ';
        }
        if(r == '\n') lineCount++;
      }
    }
    return r;
  }

  /**
   * Fills the buffer with read one character at a time. It returns -1 only if the first character
   * is end of input. An IOException after that is swallowed, and the count read so far is
   * returned.
   */
  public int read(char[] cbuf, int off, int len) throws IOException {
    if(len <= 0) return 0;
    int r;
    int c = read();
    if(c == -1) return -1;
    cbuf[off] = (char)c;
    r = 1;
    try {
      for(; r < len; r++) {
        c = read();
        if(c == -1) break;
        cbuf[off+r] = (char)c;
      }
    }
    catch(IOException x) {
      // return what was read so far
    }
    return r;
  }

  int getLineCount() { return lineCount; }
}
