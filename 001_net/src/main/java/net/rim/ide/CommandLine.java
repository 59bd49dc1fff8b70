package net.rim.ide;

import java.util.ArrayList;
import java.util.Vector;

// -----------------------------------------------------------------
// CommandLine
// -----------------------------------------------------------------

class CommandLine extends Vector {

  private static ObjectCounter instanceCounter =
    new ObjectCounter("CommandLine");

  // ****************************************************************
  // *                       LIFE CYCLE                             *
  // ****************************************************************
  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  /**
   * A null line counts as empty. rawLine keeps the text so added and removed arguments can be
   * found by tokenizing it again.
   */
  CommandLine(String line) {
    instanceCounter.add(1);
    if(line == null) line = "";
    this.rawLine = line;
    tokenize(line, this);
  }

  // the original line passed to the constructor. Used to see which
  //   options have been added or removed

  private String rawLine;

  // return the index of entry in these command line args, or return
  //   -1 if not found

  int indexOfArg(String entry) {
    if(entry == null) return -1;

    int size = size();
    for(int i = 0; i < size; i++) {
      String flag = (String)elementAt(i);
      if(flag.equals(entry)) return i;
    }
    return -1;
  }

  String argAt(int idx) {
    if( (idx < 0) || (idx > (size() - 1)) ) return null;
    return (String)elementAt(idx);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < size(); i++) {
      sb.append(elementAt(i));
      sb.append(" ");
    }
    String res = sb.toString().trim();
    return res;
  }

  Vector getAddedArgs() {
    Vector orig = new Vector();
    tokenize(rawLine, orig);
    return CommandLine.difference(this, orig);
  }

  Vector getRemovedArgs() {
    Vector orig = new Vector();
    tokenize(rawLine, orig);
    return CommandLine.difference(orig, this);
  }

  void addLine(String line) {
    if(line == null) return;
    Vector args = new Vector();
    tokenize(line, args);
    for(int i = 0; i < args.size(); i++) {
      addEntry( args.elementAt(i).toString());
    }
  }

  // add entry to these arguments unless it is already present

  void addEntry(String entry) {
    // for a name=value entry only the name is checked against
    //   the existing entries

    int eq = entry.indexOf("=");
    String fullArg = null;
    if(eq != -1) {
      fullArg = entry;
      entry = entry.substring(0, eq);
    }
    if(!hasEntry(entry)) {
      if(fullArg != null)
        add(fullArg);
      else
        add(entry);
    }
  }

  /**
   * Stores the trimmed string form. Null is ignored and returns false.
   */
  public boolean add(Object o) {
    if(o == null) return false;
    return super.add(o.toString().trim());
  }

  boolean hasEntry(String tok) {
    // Case-insensitive prefix test: "run" finds "runtime".
    String[] array = this.findPrefixed(tok);
    return (array.length > 0);
  }

  // see if an exact entry (not a prefix) exists
  //   "run", returns true for "run", false for "runtime"

  boolean hasExactEntry(String tok) {
    String[] array = this.findExact(tok);
    return (array.length > 0);
  }

  String[] findExact(String tok) {
    return filterArgs(new ExactFilter(tok));
  }

  // retrieve entries beginning with one string, ending with another
  //   for example:
  //     get the entry that begins with -Dsun.io.useCanonCaches and
  //     ends with true

  String[] findBetween(String startsWith, String endsWith) {
    return filterArgs(new StartsEndsFilter(startsWith, endsWith));
  }

  // remove any entries that begin with that prefix
  //   "runtime", 'runt' . 'r', etc

  boolean removePrefixed(String tok) {
    String[] array = filterArgs(new PrefixFilter(tok));
    boolean res = false;
    for(int i = 0; i < array.length; i++) {
      // Each call removes the first equal element, so duplicates returned by the filter are each
      // removed once.
      boolean done = this.remove(array[i]);
      if(done) res = true;
    }
    return res;
  }

  // remove ONLY exact match

  boolean removeExact(String tok) {
    String[] array = filterArgs(new ExactFilter(tok));
    if(array.length == 0) return false;

    // only remove the first match
    return remove(array[0]);
  }

  // remove an entry between starts and ends

  void removeBetween(String start, String end) {
    String[] array = filterArgs(new StartsEndsFilter(start, end));
    for(int i = 0; i < array.length; i++) {
      remove(array[i]);
    }
  }

  // get the value of a command line flag
  //   i.e. "-Dfoo" would return "foo" if  flag == "-D"
  String getFlagValue(String flag) {
    String[] matches = findPrefixed(flag);
    if(matches.length > 0) {
      String match = matches[0];
      // Flag "-D" with entry "-Dfoo" gives "foo", and entry "-D" gives "". Matching is a
      // case-insensitive prefix test, and only the first match is used.
      if (match.length() == flag.length()) return "";
      int end = flag.length();
      return match.substring(end, match.length());
    }
    else {
      return null;
    }
  }

  // filter for those entries that begin with tok

  String[] findPrefixed(String tok) {
    return filterArgs(new PrefixFilter(tok));
  }

  // filter for those entries that end with tok

  String[] findSuffixed(String tok) {
    return filterArgs(new SuffixFilter(tok));
  }

  // ****************************************************************
  // *                       FILTERING                              *
  // ****************************************************************

  //
  // class ArgFilter

  abstract class ArgFilter {
    String prefix;
    String suffix;

    ArgFilter(String pre) {
      this(pre, "");
    }

    ArgFilter(String pre, String post) {
      // Both strings are lowercased once here, and matches() lowercases each candidate.
      prefix = pre.toLowerCase();
      suffix = post.toLowerCase();
    }

    String getPrefix() { return prefix; }

    abstract boolean matches(String tok);
  }

  //
  // class StartsEndsFilter

  class StartsEndsFilter extends ArgFilter {

    StartsEndsFilter(String start, String end) {
      super(start, end);
    }

    boolean matches(String tok) {
      tok = tok.toLowerCase();
      return (tok.startsWith(prefix) && tok.endsWith(suffix));
    }
  }

  //
  // class PrefixFilter

  class PrefixFilter extends ArgFilter {
    PrefixFilter(String tok) {
      super(tok);
    }

    boolean matches(String tok) {
      return tok.toLowerCase().startsWith(getPrefix());
    }
  }

  // suffix filter matches entries that end with the filter string

  class SuffixFilter extends ArgFilter {
    SuffixFilter(String tok) {
      super(tok);
    }

    boolean matches(String tok) {
      // The single filter string is stored in prefix, so the suffix test compares against
      // getPrefix().
      return tok.toLowerCase().endsWith(getPrefix());
    }
  }


  // Exact filter matches entries that are the exact filter string

  class ExactFilter extends ArgFilter {
    ExactFilter(String tok) {
      super(tok);
    }

    boolean matches(String tok) {
      return tok.equalsIgnoreCase(getPrefix());
    }
  }

  // filter these args into a String array with the filter. Return array
  //   will be of size 0 if no matches found

  private String[] filterArgs(ArgFilter filter) {
    ArrayList matches = new ArrayList();
    for(int i = 0; i < size(); i++) {
      String tok = (String)elementAt(i);
      if(filter.matches(tok)) {
        matches.add(tok);
      }
    }
    String[] retArray = new String[matches.size()];
    return (String[])matches.toArray(retArray);
  }

  // ****************************************************************
  // *                       LINE PARSING                           *
  // ****************************************************************

  private static void tokenize(String line, Vector list) {
    int len = line.length();
    int i = 0, start, end;
    // Splits on spaces only. A double-quoted span keeps its spaces and quotes: a "b c" d gives a,
    // "b c", d. An unclosed quote runs to the end of the line.
    while(i < len) {
      while(i < len && line.charAt(i) == ' ') i++;
      if(i == len) break;
      start = end = i;
      scan:
      while(end < len) {
        char ch = line.charAt(end);
        switch(ch) {
        case ' ':
          break scan;
        case '"':
          end++;
          while(end < len) {
            if(line.charAt(end++) == '"') break;
          }
          continue;
        default:
          end++;
          continue;
        }
      }
      list.addElement(line.substring(start, end));
      i = end;
    }
  }

  // ****************************************************************
  // *                      UTILITY METHODS                         *
  // ****************************************************************

  // return the difference between two vectors, or return a vector of size 0
  //   if the vectors are the same

  static Vector difference(Vector one, Vector other) {
    Vector diff = new Vector();
    // Returns elements of one not contained, by exact equals, in other, in one's order. Duplicates
    // in one are all listed.
    if(one.equals(other)) return diff;
    Vector v1 = (Vector)one.clone();
    Vector v2 = (Vector)other.clone();
    for(int i = 0; i < v1.size(); i++) {
      Object o = v1.elementAt(i);
      if(!v2.contains(o)) {
        diff.add(o);
      }
    }
    return diff;
  }
}
