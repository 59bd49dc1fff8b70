/*
 * Holds the ticks, count and name of one profile entry, and doubles as an empty ProfileItemSource
 * so leaf entries can be navigated like nodes with children.
 */
package net.rim.ide;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Information about an item on the profile.
 * Used together with ProfileItemSource to provide a
 * generic mechanism for navigating the profile.
 * 
 */
class ProfileItem implements ProfileItemSource {
    /**
     * Static and shared by every item: while true getTicks returns self ticks, and while false it
     * returns total ticks.
     */
    private static boolean cumulative = true;
    protected long selfTicks;
    protected long totalTicks;
    protected int count;
    protected Object name;
    
    static void setCumulative(boolean cumulative) {
        ProfileItem.cumulative = cumulative;
    }

    /**
     * Both tick fields start at the given ticks, so a new item reports the same value either way.
     */
    ProfileItem(long ticks, int count, Object name) {
        this.selfTicks = ticks;
        this.totalTicks = ticks;
        this.count = count;
        this.name = name;
    }
    long getSelfTicks() { return selfTicks; }
    long getTotalTicks() { return totalTicks; }
    long getTicks() { return cumulative ? selfTicks : totalTicks; }
    int getCount() { return count; }
    
    Object getName() { return name; }
    
    public String toString() {
        // For example, 120 ticks and a count of 3 give "120 (3)".
        return Long.toString(getTicks()) + " (" + Integer.toString(getCount())+ ")"; 
    }
    
    /**
     * Leaf defaults: no children, a null key enumeration and no comparator; node subclasses
     * override these.
     */
    public ProfileItem get(Object key) { return null; }
    public int getChildCount() { return 0; }
    public Enumeration getChildrenKeys() { return null; }
    public Comparator getComparator() {return null; }
}
