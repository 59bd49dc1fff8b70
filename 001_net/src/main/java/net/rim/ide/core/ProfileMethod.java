package net.rim.ide.core;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import net.rim.dwarf.DebugMethod;
import net.rim.ide.DebugAddress;

/**
 * A profiled method (or the "no method" entry of a module): the ticks spent in it, its
 * cumulative ticks as the VM reports them, its source lines as children, and its callers.
 */
public class ProfileMethod extends ProfileItem {
    private DebugMethod method;
    private Hashtable callers = new Hashtable();

    ProfileMethod(DebugMethod method) {
        super(0, 0);
        this.method = method;
    }

    public Object getHandle() {
        // The "no method" entry has no DebugMethod, so the item itself is its handle.
        return method == null ? (Object) this : method;
    }

    public Object getMethodHandle() {
        return method;
    }

    void addCumulative(long ticks, int count) {
        // The first cumulative record replaces the -1 marker with 0 before summing.
        if (cumulativeTicks < 0) {
            cumulativeTicks = 0;
        }
        cumulativeTicks += ticks;
        // Only cumulative records add to a method's count; flat samples never do.
        this.count += count;
    }

    void addCaller(DebugAddress from, DebugMethod fromMethod, int line, long ticks, int count) {
        // Callers are keyed by the calling address, so repeated calls from one address sum into
        // one item.
        ProfileAddress caller = (ProfileAddress) callers.get(from);
        if (caller == null) {
            // Callers are not children, so their parent stays null.
            caller = new ProfileAddress(from, fromMethod, line);
            callers.put(from, caller);
        }
        caller.add(ticks, count);
    }

    /** The addresses that called this method, with the ticks of those calls. */
    public ProfileItemSource getCallers() {
        return new ProfileItemSource() {
            public Enumeration getChildrenKeys() {
                return callers.keys();
            }
            public ProfileItem getChild(Object key) {
                return (ProfileItem) callers.get(key);
            }
            public ProfileItem[] sortedChildren() {
                return sortedChildren(byTicks);
            }
            public ProfileItem[] sortedChildren(Comparator c) {
                return sort(callers, c);
            }
        };
    }

    public String toString() {
        return method == null ? Resources.get("ProfileNoMethod") : method.getFullName();
    }
}
