package net.rim.ide.core;

/**
 * A named profile entry without children: GC, idle, code execution, and the heading rows.
 */
public class ProfileSimpleItem extends ProfileItem {
    private Object name;

    public ProfileSimpleItem(long ticks, int count, Object name) {
        super(ticks, count);
        this.name = name;
    }

    public String toString() {
        // String.valueOf shows a null name as "null" instead of throwing.
        return String.valueOf(name);
    }
}
