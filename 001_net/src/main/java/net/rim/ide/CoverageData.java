/*
 * Builds the coverage model for loaded modules and records which code addresses ran. addModule
 * walks each class and method of a module and creates one line entry per source line. The same
 * entry object is added to the module, class and method summaries and to the totals, so marking it
 * covered once shows at every level. markCovered and isCovered look lines up through the module
 * summary, the only level whose lines are sorted by address, and computeTotals then fills in
 * counts and percents from the totals down.
 */
package net.rim.ide;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;
import net.rim.dwarf.Type;

class CoverageData {
    private Hashtable methodSummaries = new Hashtable();
    private Hashtable classSummaries = new Hashtable();
    private Hashtable moduleSummaries = new Hashtable();
    CoverageSummaryData totals = new CoverageSummaryData("Totals");

    /**
     * Summaries are kept per key, so a module, class or method seen again reuses its summary.
     */
    CoverageSummaryData getOrCreateSummary(Hashtable hash, Object key) {
        CoverageSummaryData summary;
        summary = (CoverageSummaryData) hash.get(key);
        if (summary != null) {
            return summary;
        }
        summary = new CoverageSummaryData(key);
        hash.put(key, summary);
        return summary;
    }

    void print(PrintStream out) {
        totals.dump(out, 0);
    }

    void addModule(Module module) {
        CoverageSummaryData moduleSummary = getOrCreateSummary(moduleSummaries, module);
        for (int i1 = 0; i1 < module.getTypeCount(); ++i1) {
            Type t = module.getType(i1);
            // skip everything but classes
            if (t instanceof DebugClass) {
                DebugClass cls = (DebugClass) t;
                // Classes with no methods and methods with no lines get no summary and no child
                // entry.
                if (cls.getMethodCount() == 0) {
                    continue;
                }
                CoverageSummaryData classSummary = getOrCreateSummary(classSummaries, cls);
                for (int j1 = 0; j1 < cls.getMethodCount(); ++j1) {
                    DebugMethod method = cls.getMethod(j1);
                    if (method.getLineCount() == 0) {
                        continue;
                    }
                    CoverageSummaryData methodSummary = getOrCreateSummary(methodSummaries, method);
                    int numLines = method.getLineCount();
                    {
                        if (numLines != 0) {
                            LineNumber debugLine = method.getLine(0);
                            int methodStart = method.getScope().getStart();
                            int lineStart = debugLine.getAddress();
                            // When the first line does not start at the method entry, an extra
                            // entry covers the bytes from the entry up to that line. Without it,
                            // an address there would fall to the previous line in address order.
                            // Example: entry 0x40, first line at 0x48 gives an entry at address
                            // 0x40 that carries the first line's source line number.
                            if (lineStart != methodStart) {
                                CoverageLineData line = new CoverageLineData(cls, method, debugLine.getLineNumber(), methodStart);
                                moduleSummary.addLine(line);
                                classSummary.addLine(line);
                                methodSummary.addLine(line);
                                totals.addLine(line);
                            }
                        }
                        for (int k1 = 0; k1 < numLines; ++k1) {
                            LineNumber debugLine = method.getLine(k1);
                            CoverageLineData line = new CoverageLineData(cls, method, debugLine.getLineNumber(), debugLine.getAddress());
                            moduleSummary.addLine(line);
                            classSummary.addLine(line);
                            methodSummary.addLine(line);
                            totals.addLine(line);
                        }
                        // Children are linked bottom up: each method goes under its class, each
                        // class under its module, and each module under the totals.
                        classSummary.addChild(methodSummary);
                    }
                }
                moduleSummary.addChild(classSummary);
            }
        }
        // Only the module summary sorts its lines, which its address lookups need.
        moduleSummary.sortLines();
        totals.addChild(moduleSummary);
    }

    /**
     * The module must have been passed to addModule first. Otherwise get returns null and the call
     * throws a NullPointerException.
     */
    void markCovered(Module module, int address) {
        ((CoverageSummaryData) moduleSummaries.get(module)).markCovered(address);
    }

    Vector getLines(Module module) {
        return ((CoverageSummaryData) moduleSummaries.get(module)).getLines();
    }

    /**
     * Counts come from the covered flags as they stand when this runs, so it belongs after all
     * marking.
     */
    void computeTotals() {
        totals.computeCoverage();
    }

    CoverageSummaryData getTotals() {
        return totals;
    }
	
    boolean isCovered(Module module, int address) {
        return ((CoverageSummaryData) moduleSummaries.get(module)).isCovered(address);
    }
}
