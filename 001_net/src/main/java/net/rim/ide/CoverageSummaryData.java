/*
 * Aggregates line entries under a key (a module, class, method or label) and nests child summaries
 * to form the coverage tree. Lines are added in any order. sortLines snapshots them by address so
 * markCovered and isCovered can use a binary search. computeCoverage counts covered lines, sets
 * the fraction and recurses into the children, sorting them by name. toString and dump present the
 * result as a tree label or as nested tag-style text.
 */
package net.rim.ide;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;

/**
 * A class for holding coverage data, which can be nested, for summaries.
 * Look at CoverageLineData for a leaf
 */
class CoverageSummaryData {
    private static Comparator byAddress = new Comparator() {
        public int compare(Object o1, Object o2) {
            return ((CoverageLineData) o1).getAddress() - ((CoverageLineData) o2).getAddress();
        }
    };

    private static Comparator byName = new Comparator() {
        public int compare(Object o1, Object o2) {
            String s1 = ((CoverageSummaryData) o1).key.toString();
            String s2 = ((CoverageSummaryData) o2).key.toString();
            return s1.compareToIgnoreCase(s2);
        }
    };

    private static Comparator byCoverage = new Comparator() {
        public int compare(Object o1, Object o2) {
            double p1 = ((CoverageSummaryData) o1).coverage;
            double p2 = ((CoverageSummaryData) o2).coverage;
            if (p1 > p2) {
                return 1;
            }
            if (p1 < p2) {
                return -1;
            }
            return 0;
        }
    };

    /**
     * One shared probe whose address is overwritten before each search, so no entry is created per
     * lookup.
     */
    private static CoverageLineData lookupLine = new CoverageLineData();

    /**
     * The percent pattern multiplies by 100 and keeps one decimal, so 0.25 prints as 25.0%.
     */
    private static DecimalFormat percentFormat = new DecimalFormat("####0.0%");

    private int coveredCount;
    private double coverage;
    private Vector lines = new Vector();
    private Object[] sortedLines;
    private Object key;
    private Vector children = new Vector();

    CoverageSummaryData(Object key) {
        this.key = key;
    }

    void addLine(CoverageLineData line) {
        lines.addElement(line);
    }

    void sortLines() {
        // The sorted array is a snapshot, so lines added later are not searched. Before the first
        // call sortedLines is null, and the lookups below would throw.
        sortedLines = lines.toArray();
        Arrays.sort(sortedLines, byAddress);
    }

    Vector getLines() {
        return lines;
    }


    boolean isCovered(int address) {
        lookupLine.setAddress(address);
        int index = Arrays.binarySearch(sortedLines, lookupLine, byAddress);
        // Only an address equal to a line's start address can report true; any other address gives
        // false.
        if (index < 0) {
            return false;
        }
        return ((CoverageLineData) sortedLines[index]).isCovered();
    }

    void markCovered(int address) {
        lookupLine.setAddress(address);
        int index = Arrays.binarySearch(sortedLines, lookupLine, byAddress);
        // binarySearch returns -1 when the address is below the first line, so nothing is marked.
        if (index == -1) {
            return;
        }
        // an address between lines belongs to the line starting before it
        if (index < 0) {
            // A miss returns -(insertion point)-1. With lines at 0x40, 0x48 and 0x50, address 0x4c
            // gives -3, and -(-3)-2 = 1 selects the line at 0x48.
            index = -index - 2;
        }
        if (index < 0) {
            index = 0;
        }
        ((CoverageLineData) sortedLines[index]).markCovered();
    }

    void computeCoverage() {
        int dataSize = lines.size();
        for (int i = 0; i < dataSize; ++i) {
            if (((CoverageLineData) lines.elementAt(i)).isCovered()) {
                ++coveredCount;
            }
        }
        // An empty line list also lands here, so coverage is 0.0 instead of 0/0. As an example, 3
        // covered lines out of 4 give 0.75.
        if (coveredCount == 0) {
            coverage = 0.0;
        } else {
            coverage = (double) coveredCount / (double) lines.size();
        }

        // recurse down children
        int subSize = children.size();
        if (subSize == 0) {
            return;
        }
        for (int i = 0; i < subSize; ++i) {
            ((CoverageSummaryData) children.elementAt(i)).computeCoverage();
        }

        // sort children by name
        Object[] sortedChildren = children.toArray();
        // Children are reordered by key text, ignoring case, after their own coverage is computed.
        Arrays.sort(sortedChildren, byName);
        children.removeAllElements();
        for (int i = 0; i < sortedChildren.length; ++i) {
            children.addElement(sortedChildren[i]);
        }
    }

    int getCoveredCount() {
        return coveredCount;
    }

    int getTotalCount() {
        return lines.size();
    }

    Object getKey() {
        return key;
    }

    void addChild(CoverageSummaryData child) {
        children.addElement(child);
    }

    Vector getChildren() {
        return children;
    }

    public String toString() {
        return (new StringBuffer(percentFormat.format(coverage)).append(" ").append(key.toString()).append(" (").append(getCoveredCount()).append("/").append(getTotalCount()).append(")")).toString();
    }

    void dump(PrintStream out, int indent) {
        String blanks = Util.spaces(indent * 4);
        String tag = "summmary";
        if (key instanceof Module) {
            tag = "module";
        } else
            if (key instanceof DebugClass) {
                tag = "class";
            } else
                if (key instanceof DebugMethod) {
                    tag = "method";
                }
        out.print(blanks);
        out.print("<");
        out.print(tag);
        out.print(" name=\"");
        out.print(key.toString());
        out.print("\" covered=");
        out.print(getCoveredCount());
        out.print(" total=");
        out.print(getTotalCount());
        out.println(">");
        // A summary with children prints them nested one level deeper; only a summary without
        // children prints its lines.
        if (children.size() != 0) {
            for (int i = 0; i < children.size(); ++i) {
                ((CoverageSummaryData) children.elementAt(i)).dump(out, indent + 1);
            }
        } else {
            for (int i = 0; i < lines.size(); ++i) {
                CoverageLineData line = (CoverageLineData) lines.elementAt(i);
                line.dump(out, indent + 1);
            }
        }
        out.print(blanks);
        out.print("</");
        out.print(tag);
        out.println(">");
    }
}
