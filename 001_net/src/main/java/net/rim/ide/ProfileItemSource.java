package net.rim.ide;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * A node of the IDE-side profile tree (ProfileData and its items): its children by key, and the
 * order to list them in.
 */
interface ProfileItemSource {
    /**
     * Looks up one child of this node by a key.
     */
    ProfileItem get(Object key);
    Enumeration getChildrenKeys();
    int getChildCount();
    /**
     * Children are listed in the order this comparator gives.
     */
    Comparator getComparator();
}
