package net.rim.ide.core;

import net.rim.ide.DebugAddress;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;

/**
 * The profile read from the VM: the GC and idle items, and a tree of modules, methods, source
 * lines and bytecodes built from the flat records (ticks and count per address) and the call
 * records (ticks and count per caller/callee pair; a pair without callee carries the method's
 * cumulative ticks).
 */
public class ProfileData implements ProfileItemSource {
    private BaseDebugAPI api;
    private ProfileItem gcRam;
    private ProfileItem gcFull;
    private ProfileItem idle;
    private ProfileItem codeExecution;
    private Hashtable modules = new Hashtable();
    private Hashtable methods = new Hashtable();
    private long executionTicks;

    public ProfileData(BaseDebugAPI api, ProfileItem gcRam, ProfileItem gcFull, ProfileItem idle) {
        this.api = api;
        this.gcRam = gcRam;
        this.gcFull = gcFull;
        this.idle = idle;
    }

    public ProfileItem getGCRam() {
        return gcRam;
    }

    public ProfileItem getGCFull() {
        return gcFull;
    }

    public ProfileItem getIdle() {
        return idle;
    }

    public ProfileItem getCodeExecution() {
        // Built on first use if summarize has not run; records added afterwards do not change it.
        if (codeExecution == null) {
            summarize();
        }
        return codeExecution;
    }

    public long getTotalExecutionTicks() {
        return executionTicks;
    }

    /** Execution plus GC plus idle. */
    public long getTotalTicks() {
        // Uses getTicks of each item, so the shared tick mode applies to all four parts.
        return executionTicks + gcRam.getTicks() + gcFull.getTicks() + idle.getTicks();
    }

    /** Samples at one address. */
    public void addFlat(int module, int ip, long ticks, int count) throws IDEError {
        ProfileMethod method = method(module, ip);
        ProfileLine line = line(method, module, ip);
        ProfileByteCode byteCode = (ProfileByteCode) line.child(key(module, ip),
                new ProfileByteCode(api, new DebugAddress(module, ip)));
        // The ticks go to the bytecode, line, method, module and total alike, so each level sums
        // those below it.
        byteCode.ticks += ticks;
        byteCode.count += count;
        line.ticks += ticks;
        // A line's count is the largest count among its samples, not their sum.
        if (count > line.count) {
            line.count = count;
        }
        method.ticks += ticks;
        // The method's parent is its module, set when child added it.
        method.parent.ticks += ticks;
        executionTicks += ticks;
    }

    /**
     * Calls from (module, ip) to (toModule, toIp); with toModule and toIp 0 the ticks and count
     * are the cumulative ones of the method at (module, ip).
     */
    public void addCall(int module, int ip, int toModule, int toIp, long ticks, int count) throws IDEError {
        ProfileMethod method = method(module, ip);
        // A record without callee carries the method's cumulative ticks; its count is the only
        // count a module ever receives.
        if (toModule == 0 && toIp == 0) {
            method.addCumulative(ticks, count);
            method.parent.count += count;
            return;
        }
        ProfileLine line = line(method, module, ip);
        ProfileByteCode byteCode = (ProfileByteCode) line.child(key(module, ip),
                new ProfileByteCode(api, new DebugAddress(module, ip)));
        DebugAddress to = new DebugAddress(toModule, toIp);
        DebugMethod toMethod = api.getDebugMethod(to);
        // One target per calling bytecode and callee address; its line is -1 when the callee has
        // no method.
        ProfileAddress target = (ProfileAddress) byteCode.child(key(toModule, toIp),
                new ProfileAddress(to, toMethod, toMethod == null ? -1 : api.getLine(toMethod, toIp)));
        target.add(ticks, count);
        DebugMethod fromMethod = (DebugMethod) method.getMethodHandle();
        // The same call is also recorded on the callee as a caller, so its ticks appear under both
        // methods.
        method(toModule, toIp).addCaller(new DebugAddress(module, ip), fromMethod,
                fromMethod == null ? -1 : api.getLine(fromMethod, ip), ticks, count);
    }

    /** Ends loading: totals the code execution item and indexes every method. */
    public void summarize() {
        // Sums module counts, which only cumulative call records fill.
        int count = 0;
        for (Enumeration e = modules.elements(); e.hasMoreElements();) {
            count += ((ProfileItem) e.nextElement()).getCount();
        }
        codeExecution = new ProfileSimpleItem(executionTicks, count, Resources.get("ProfileExecution"));
    }

    /** The method item of a DebugMethod, or null when the profile has no data for it. */
    public ProfileMethod getProfileMethod(Object methodHandle) {
        // A null handle gives null; "no method" entries are never indexed.
        return methodHandle == null ? null : (ProfileMethod) methods.get(methodHandle);
    }

    /** Every profiled method of every module. */
    public ProfileItemSource getAllMethods() {
        return new ProfileItemSource() {
            public Enumeration getChildrenKeys() {
                return methods.keys();
            }
            public ProfileItem getChild(Object key) {
                return (ProfileItem) methods.get(key);
            }
            public ProfileItem[] sortedChildren() {
                return sortedChildren(ProfileItem.byTicks);
            }
            public ProfileItem[] sortedChildren(Comparator c) {
                return ProfileItem.sort(methods, c);
            }
        };
    }

    /** The item itself if it names a method, else the method whose line or bytecode it is. */
    public static ProfileItem findMethodItem(ProfileItem item) {
        // Walks up the parents; null when no ancestor names a method, as for a module.
        while (item != null && item.getMethodHandle() == null) {
            item = item.parent;
        }
        return item;
    }

    public Enumeration getChildrenKeys() {
        return modules.keys();
    }

    public ProfileItem getChild(Object key) {
        return (ProfileItem) modules.get(key);
    }

    public ProfileItem[] sortedChildren() {
        return sortedChildren(ProfileItem.byTicks);
    }

    public ProfileItem[] sortedChildren(Comparator c) {
        return ProfileItem.sort(modules, c);
    }

    private static Long key(int module, int ip) {
        // Module in the high 32 bits, ip in the low; the mask keeps a negative ip out of the high
        // bits. Example: module 2, ip 0x10 gives 0x200000010.
        return new Long(((long) module << 32) | (ip & 0xffffffffL));
    }

    /** The method item holding (module, ip), made on first use; "no method" when none does. */
    private ProfileMethod method(int moduleNum, int ip) throws IDEError {
        Module module = api.getDebugModule(moduleNum);
        // A module without debug info is keyed by its number.
        Object moduleKey = module == null ? (Object) new Integer(moduleNum) : module;
        ProfileModule pm = (ProfileModule) modules.get(moduleKey);
        if (pm == null) {
            pm = new ProfileModule(module, moduleNum);
            modules.put(moduleKey, pm);
        }
        DebugMethod dm = api.getDebugMethod(new DebugAddress(moduleNum, ip));
        // Addresses without a method share one entry, keyed by the module item itself; the new
        // ProfileMethod is dropped when the entry exists.
        ProfileMethod method = (ProfileMethod) pm.child(dm == null ? (Object) pm : dm, new ProfileMethod(dm));
        if (dm != null) {
            // Putting again is harmless: child returns the same item for the same DebugMethod.
            methods.put(dm, method);
        }
        return method;
    }

    /** The line item of (module, ip) in method, keyed by line number; "no source" when unknown. */
    private ProfileLine line(ProfileMethod method, int module, int ip) {
        DebugMethod dm = (DebugMethod) method.getMethodHandle();
        int line = dm == null ? -1 : api.getLine(dm, ip);
        if (line == -1) {
            // Addresses without a line share one entry, keyed by the method item itself.
            return (ProfileLine) method.child(method, new ProfileLine(null));
        }
        // The source line keeps the address of the first sample seen on it.
        return (ProfileLine) method.child(new Integer(line),
                new ProfileLine(new ProfileSourceLine(new DebugAddress(module, ip), line)));
    }
}
