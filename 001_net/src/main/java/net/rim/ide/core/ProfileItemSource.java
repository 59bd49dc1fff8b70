package net.rim.ide.core;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * A node of the profile tree that can list its children: the profile itself (its modules), a
 * module (its methods), a method (its source lines), a line (its bytecodes), a method's callers.
 */
public interface ProfileItemSource {
    Enumeration getChildrenKeys();
    ProfileItem getChild(Object key);
    /** Children sorted by ticks, largest first. */
    ProfileItem[] sortedChildren();
    /**
     * c decides the order; the form without argument orders by ticks.
     */
    ProfileItem[] sortedChildren(Comparator c);
}
