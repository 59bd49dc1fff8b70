package net.rim.ide.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One entry of the profile: ticks and count, and its children keyed by what they stand for.
 * A method keeps two tick values: the ticks spent in the method itself, and the cumulative
 * ticks including the methods it called. The tick mode, shared by all items, picks which one
 * getTicks returns.
 */
public abstract class ProfileItem implements ProfileItemSource {
    /**
     * Static: one setting for every item of every profile.
     */
    private static boolean cumulative = true;
    protected long ticks;
    /**
     * -1 marks no cumulative ticks, so getTicks falls back to ticks.
     */
    protected long cumulativeTicks = -1;
    protected int count;
    protected ProfileItem parent;
    protected Hashtable children = new Hashtable();

    protected ProfileItem(long ticks, int count) {
        this.ticks = ticks;
        this.count = count;
    }

    /** true: cumulative ticks where an item has them; false: ticks in the item itself only. */
    public static void setTickMode(boolean cumulative) {
        ProfileItem.cumulative = cumulative;
    }

    public long getTicks() {
        // In cumulative mode, items without a cumulative value still show their own ticks.
        return cumulative && cumulativeTicks >= 0 ? cumulativeTicks : ticks;
    }

    public int getCount() {
        return count;
    }

    /** The key under which the window keeps the expanded state of this item. */
    public Object getHandle() {
        return this;
    }

    /** The DebugMethod this item stands for or was called from, else null. */
    public Object getMethodHandle() {
        return null;
    }

    /** The source line of this item, else null. */
    public ProfileSourceLine getLineHandle() {
        return null;
    }

    /** The code address this item stands for, else null. */
    public ProfileAddress getAddressHandle() {
        return null;
    }

    public int getChildCount() {
        return children.size();
    }

    public Enumeration getChildrenKeys() {
        return children.keys();
    }

    public ProfileItem getChild(Object key) {
        return (ProfileItem) children.get(key);
    }

    public ProfileItem[] sortedChildren() {
        return sortedChildren(byTicks);
    }

    public ProfileItem[] sortedChildren(Comparator c) {
        return sort(children, c);
    }

    static ProfileItem[] sort(Hashtable items, Comparator c) {
        ProfileItem[] result = new ProfileItem[items.size()];
        int i = 0;
        for (Enumeration e = items.elements(); e.hasMoreElements();) {
            result[i++] = (ProfileItem) e.nextElement();
        }
        // Equal ticks keep the hashtable's enumeration order, which is arbitrary.
        Arrays.sort(result, c);
        return result;
    }

    /** Returns the child under key, adding the one made by create when there is none. */
    protected ProfileItem child(Object key, ProfileItem create) {
        ProfileItem result = (ProfileItem) children.get(key);
        if (result == null) {
            result = create;
            // The parent is set only when the item is added; an unused create is dropped.
            result.parent = this;
            children.put(key, result);
        }
        return result;
    }

    /** Largest ticks first. */
    static final Comparator byTicks = new Comparator() {
        public int compare(Object o1, Object o2) {
            long t1 = ((ProfileItem) o1).getTicks();
            long t2 = ((ProfileItem) o2).getTicks();
            // Compares instead of subtracting, so a large long difference cannot overflow the int
            // result.
            return t2 > t1 ? 1 : t2 < t1 ? -1 : 0;
        }
    };
}
