/*
 * A module node of the profile tree, named and keyed by its Module, or by its number when there is
 * none.
 */
package net.rim.ide.core;

import net.rim.dwarf.Module;

/**
 * A profiled module; its children are its methods.
 */
public class ProfileModule extends ProfileItem {
    private Module module;
    private int moduleNum;

    ProfileModule(Module module, int moduleNum) {
        super(0, 0);
        this.module = module;
        this.moduleNum = moduleNum;
    }

    /**
     * Same key that ProfileData files this module under.
     */
    public Object getHandle() {
        return module == null ? (Object) new Integer(moduleNum) : module;
    }

    public String toString() {
        return module == null ? Integer.toString(moduleNum) : module.getName();
    }
}
