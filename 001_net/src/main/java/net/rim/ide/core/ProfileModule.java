package net.rim.ide.core;

import net.rim.tools.compiler.debug.DebugModule;

/**
 * A profiled module; its children are its methods.
 */
public class ProfileModule extends ProfileItem {
    private DebugModule module;
    private int moduleNum;

    ProfileModule(DebugModule module, int moduleNum) {
        super(0, 0);
        this.module = module;
        this.moduleNum = moduleNum;
    }

    public Object getHandle() {
        return module == null ? (Object) new Integer(moduleNum) : module;
    }

    public String toString() {
        return module == null ? Integer.toString(moduleNum) : module.getName();
    }
}
