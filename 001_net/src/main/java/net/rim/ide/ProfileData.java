/*
 * Builds a tree of profile data from raw samples and call edges: module, then method, then source
 * line, then bytecode instruction. addSample and addEdge wrap each raw record in an
 * AddressProfile, which resolves its method and source line through debugApi. The record is then
 * routed down through getModule and the nested nodes, and each level adds ticks or counts in its
 * own way. After feeding, rebuildMethodIndex flattens the methods of all modules into methodIndex,
 * which getProfileMethod and asItemSource read. The tree is exposed through ProfileItemSource with
 * one comparator per level, and the garbage-collection and idle items are kept apart and only
 * added into getTotalTicks.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Module;

/**
 * Aggregated profile data for a profile entity.  
 * 
 */
class ProfileData implements ProfileItemSource {
    /**
     * The three special items come from the caller and are never fed by addSample or addEdge; they
     * only contribute to getTotalTicks.
     */
    private ProfileItem gcRamItem;
    private ProfileItem gcFullItem;
    private ProfileItem idleItem;
    /**
     * Sum of the ticks of every record passed to addSample; edges do not change it.
     */
    private long totalTicks;

    /**
     * Used by the nested classes to resolve modules, methods, source lines and bytecode text.
     */
    DebugAPI debugApi;

    ProfileData(DebugAPI debugAPI, ProfileItem gcRam, ProfileItem gcFull, ProfileItem idle) {
        debugApi = debugAPI;
        gcRamItem = gcRam;
        gcFullItem = gcFull;
        idleItem = idle;
    }

    ProfileItem getGcRamItem() {
        return gcRamItem;
    }
    
    ProfileItem getGcFullItem() {
        return gcFullItem;
    }
    
    ProfileItem getIdleItem() {
        return idleItem ;
    }
    
    long getTotalTicks() {
        // Sampled ticks plus the three special items; for example 900 sampled with items of 50, 30
        // and 20 gives 1000. getTicks leaves the special items out.
        return (totalTicks + gcRamItem.getTicks() + gcFullItem.getTicks() + idleItem.getTicks());
    }
    long getTicks() {
        return (totalTicks);
    }

    /**
     * Top level of the tree: keys are Module objects and values are the ModuleProfile nodes
     * created by getModule.
     */
    public ProfileItem get(Object key) {
        return (ProfileItem)modules.get(key);
    }
    public Enumeration getChildrenKeys() {
        return modules.keys();
    }
    public int getChildCount() {
        return modules.size();
    }
    public Comparator getComparator() {
        return byTicks;
    }
    
    /**
     * Reads methodIndex, which stays null until rebuildMethodIndex has run, so that call must come
     * first; a method with no recorded data gives null.
     */
    public MethodProfile getProfileMethod(DebugMethod method) {
    	return (MethodProfile)methodIndex.get(method);
    }
    
    /**
     * Flat view of every method across all modules, read from methodIndex when called; it also
     * needs rebuildMethodIndex first and sees only the latest rebuild.
     */
    ProfileItemSource asItemSource() {
        return new ProfileItemSource() {
            public ProfileItem get(Object key) {
                return (ProfileItem)methodIndex.get(key);
            }
            public Enumeration getChildrenKeys() {
                return methodIndex.keys();
            }
            public int getChildCount() {
                return methodIndex.size();
            }
            public Comparator getComparator() {
                return byTicks;
            }
        };
    }
    
    /**
     * Building the AddressProfile resolves module, method and source line through debugApi and can
     * throw IDEError before anything is recorded; the sample then flows through ModuleProfile,
     * MethodProfile, LineProfile and ByteCodeProfile.
     */
    void addSample(int module, int ip, long ticks, int count) throws IDEError {
        AddressProfile addr = new AddressProfile(ticks, count, module, ip);
        getModule(addr.getModule()).addSample(addr);
        totalTicks += ticks;
    }
        
    void addEdge(int moduleFrom, int ipFrom, int moduleTo, int ipTo, long ticks, int count) throws IDEError {
        // A zero target module together with a zero target ip marks a record with no call target.
        if (moduleTo == 0 && ipTo == 0) {
        
            // address without target only sets the method totals
            AddressProfile addr = new AddressProfile(ticks, count, moduleFrom, ipFrom);
            // Sets, rather than adds to, the method's count and self ticks, so a second such
            // record for the same method replaces the first.
            getModule(addr.getModule()).addAddressOnly(addr);
        } else {
            AddressProfile from = new AddressProfile(ticks, count, moduleFrom, ipFrom);
            AddressProfile to = new AddressProfile(ticks, count, moduleTo, ipTo);   
            // The edge is recorded twice: under the caller's instruction, and in the callee
            // method's target table keyed by the calling address.
            getModule(from.getModule()).addEdge(from, to);
            getModule(to.getModule()).addTarget(from, to);
        }
    }

    /**
     * Replaces the whole index, so it must be rerun after later records add methods. All modules
     * share one table; when two modules hold the same key, such as the shared noMethod
     * placeholder, the module enumerated last wins.
     */
    void rebuildMethodIndex() {
        methodIndex = new Hashtable();
        
        Enumeration e = modules.keys();
        while (e.hasMoreElements()) {
            ModuleProfile mod = (ModuleProfile)modules.get(e.nextElement());
            
            Enumeration e2 = mod.getChildrenKeys();
            while (e2.hasMoreElements()) {
                Object key = e2.nextElement();
                MethodProfile method = (MethodProfile)mod.get(key);
                methodIndex.put(key, method);
            }
        }
    }

    private Hashtable modules = new Hashtable();
    private Hashtable methodIndex;

    /**
     * Creates and stores an empty ModuleProfile the first time a module is seen, so later records
     * for it accumulate on the same node.
     */
    private ModuleProfile getModule(Module module) {
        ModuleProfile result = (ModuleProfile)modules.get(module);
        if (result == null) {
            result = new ModuleProfile(module);
            modules.put(module, result);
        }
        return result;
    }
    
    
    /* A utility to sort by sample ticks
     */
    static private Comparator byTicks = 
    new Comparator() {
        // Orders by descending ticks: ticks 5 for o1 and 9 for o2 return 1, putting the 9-tick
        // item first.
        public int compare(Object o1, Object o2) {
            long c1 = ((ProfileItem)o1).getTicks();
            long c2 = ((ProfileItem)o2).getTicks();
            if (c2 > c1) {
                return 1;
            }
            else if (c2 < c1) {
                return -1;
            }
            else {
                return 0;
            }
        }
    };

    
    /* A utility to sort by source line
     */
     static private Comparator bySourceLine =
        new Comparator() {
            public int compare(Object o1, Object o2) {
                
                // Line nodes are named either by a SourceLineEntry or by the noSource placeholder.
                Object oo1 = ((LineProfile)o1).getName();
                Object oo2 = ((LineProfile)o2).getName();
                
                if (oo1 instanceof SourceLineEntry) {
                    if (oo2 instanceof SourceLineEntry) {
                        return  ((SourceLineEntry)oo1).getLine() - ((SourceLineEntry)oo2).getLine();
                    } else {
                        return -1;
                    }

                } else if (oo2 instanceof SourceLineEntry) {
                    return 1;
                } else {
                	return 0;
                }
            }
        };

    /* A utility to sort by bytecode offset
     */
        static private Comparator byAddress =
            new Comparator() {
                public int compare(Object o1, Object o2) {
					// Bytecode nodes are named by the AddressProfile of the sample that created
					// them, so this orders instructions by ascending offset.
					AddressProfile pa1 = (AddressProfile)((ByteCodeProfile)o1).getName();
					AddressProfile pa2 = (AddressProfile)((ByteCodeProfile)o2).getName();
					return pa1.getAddress().getOffset() - pa2.getAddress().getOffset();
            	}
            };

    /**
     * Placeholder name whose toString returns the fixed string it was built with.
     */
    class NamedItem {
    	private String name;
    	NamedItem(String name) { this.name = name; }
        public String toString() { return name; }
    }
    
    /**
     * One instance each per ProfileData: all records without a resolved method share noMethod as
     * their method key, and all without a source line share noSource as their line key.
     */
    private NamedItem noMethod = new NamedItem("ProfileNoMethod");
    private NamedItem noSource = new NamedItem("ProfileNoSource");

    
    /**
     * Static, so one flag is shared by every ProfileData; while a source line is being looked up,
     * any nested toString on a SourceLineEntry returns an empty string instead of recursing.
     */
    private static boolean inToString = false;
    class SourceLineEntry {
        private DebugAddress address;
        private int line;
        private SourceLineEntry(DebugAddress addr, int index) {
            address = addr;
            line = index;
        }
        
        public String toString() {
            
            if (ProfileData.inToString) {
                return "";
            } else {
                ProfileData.inToString = true;
                SourceLine sourceLine = getSourceLine();
                // The flag is cleared before the result is checked, and nothing is cached, so each
                // call looks the line up again.
                ProfileData.inToString = false;
                if (sourceLine != null) {
                    return sourceLine.toString();
                }
            }
            return "";
        }
        
        int getLine() {
            return line;
        }
        
        /**
         * Looks up the line only while the debugger is stopped at a break; otherwise, or when the
         * lookup raises IDEError, it returns null and toString yields an empty string.
         */
        SourceLine getSourceLine() {
            try {
                if (debugApi.isStoppedAtBreak()) {
                    return debugApi.sourceLineAt(address);
                }
            } catch (IDEError e1) {
            }
            return null;
        }
    }

    /**
     * Maps each DebugMethod to a table from line number to its SourceLineEntry.
     */
    private Hashtable lineIndex = new Hashtable();
    /**
     * Returns null when debugApi reports line -1; otherwise it returns one shared entry per method
     * and line, built from the first address seen on that line, so all instructions of a line
     * group under one LineProfile key.
     */
    SourceLineEntry getLineEntry(DebugMethod method, DebugAddress addr) {
        int line = debugApi.lineAt(method, addr.getOffset());
        if (line == -1) {
    		return null;
        }
        
        Hashtable methodLines = (Hashtable)lineIndex.get(method);
        if (methodLines == null) {
            methodLines = new Hashtable();
            lineIndex.put(method, methodLines);
        }
        
        Integer lineKey = new Integer(line);
        SourceLineEntry sourceLine = (SourceLineEntry)methodLines.get(lineKey);
        if (sourceLine == null) {
            sourceLine = new SourceLineEntry(addr, line);
            methodLines.put(lineKey, sourceLine);
        }

        return sourceLine;
    }


    
    /* A profile item and associated data for an instruction	
     */
    class AddressProfile extends ProfileItem {
        private Module module;
        private DebugAddress address;
		private Object target;
		private Object item;
		private String text;

		/**
		 * Every sample and edge endpoint is built here, with the ticks copied into both self and
		 * total ticks. The target is the DebugMethod at the address, or noMethod; the item is its
		 * SourceLineEntry, or noSource when either lookup fails. The name is the target, so method
		 * nodes are keyed by it.
		 */
		AddressProfile(long ticks, int count, int moduleId, int ip) throws IDEError {
            super(ticks, count, null);
		    module = debugApi.getLoadedModule(moduleId);
		    address = new DebugAddress(moduleId, ip);
			target = debugApi.methodAt(address);
			if (target == null) {
				target = noMethod;
				item = noSource;
			} else {
				item = getLineEntry((DebugMethod)target, address);
				if (item == null) {
				    item = noSource;
				}
			}
			name = target;
		}

		/**
		 * Matches equals by using only module and offset, so two profiles of one address share a
		 * hash table slot; module 3 at offset 40 hashes to 43.
		 */
		public int hashCode() {
            return address.getModule() + address.getOffset();
        }
        
        /**
         * Any object that is not an AddressProfile gives false through the caught
         * ClassCastException.
         */
        public boolean equals(Object o2) {
            try {
                DebugAddress addr = ((AddressProfile)o2).getAddress();
                return addr.getModule() == address.getModule() 
                	&& addr.getOffset() == address.getOffset();
            } catch (ClassCastException e) {
            }
            
            return false;
        }
        
        DebugAddress getAddress() { return address; }
        Object getTarget() { return target; }
        Module getModule() { return module; }
        Object getItem() { return item; } 

        /**
         * Computed once and cached in text. The fallback of the address followed by " IDE Error"
         * stays if IDEError is thrown or if no code line of the method has a matching offset. A
         * method target scans its whole bytecode listing; any other target disassembles at the
         * address and takes the first line.
         */
        public String toString() {
            if (text == null) {
                text = address.toString() + " IDE Error";
                try {
                    if (target instanceof DebugMethod) {
                        Vector byteCode = debugApi.getMethodCode((DebugMethod)target);
                        for (int i = 0; i < byteCode.size(); i++) {
                            DebugByteCodeLine dbcl = (DebugByteCodeLine)byteCode.elementAt(i);
                            if (dbcl.getAddress().getOffset() == address.getOffset()) {
                                text = dbcl.toString();
                                break;
                            }
                        }
                    } else {
                        DebugByteCodeLine dbcl = (DebugByteCodeLine)
                        	debugApi.disassemble(address.getModule(), address.getOffset(), 10).elementAt(0);
                        text = dbcl.toString();
                    }
                } catch (IDEError e) {
                }
            }
            return text;
        }
    }

    abstract class ProfileNode extends ProfileItem {
    	/**
    	 * Child keys are AddressProfile objects for lines and bytecodes, line entries for methods,
    	 * and method targets for modules.
    	 */
    	protected Hashtable children = new Hashtable();
        ProfileNode(Object name) {
            // Nodes start at zero ticks and zero count and collect them from the records routed to
            // them.
            super(0, 0, name);
        }

        /**
         * Creates and stores the child on the first lookup of a key, so get grows the tree as a
         * side effect.
         */
        public ProfileItem get(Object key) {
            ProfileItem result = (ProfileItem)children.get(key);
            if (result == null) {
                result = createChild(key);
                children.put(key, result);
            }
            return result;
        }
        protected void putChild(Object key, Object value) {
        	children.put(key, value);
        }
        protected abstract ProfileItem createChild(Object key);

        public int getChildCount() {
            return children.size();
        }

        public Enumeration getChildrenKeys() {
            return children.keys();
        }
        
        public Comparator getComparator() {
            return byTicks;
        }
    }
    
    /* A node to represent a bytecode instruction
     */
    class ByteCodeProfile extends ProfileNode {
        ByteCodeProfile(Object addr) {
            super(addr);
        }
        /**
         * The count is summed here, while LineProfile keeps the largest count instead.
         */
        void addSample(AddressProfile addr) {
            selfTicks += addr.getTicks();
            totalTicks += addr.getTicks();
            count += addr.getCount();
        }
        /**
         * The edge's ticks go into self ticks only; the target address becomes a child keyed by
         * itself, so repeated edges to the same address keep one child.
         */
        void addEdge(AddressProfile from, AddressProfile to) {
            selfTicks += to.getTicks();
            putChild(to, to);
        }
        /**
         * Children of an instruction are only added through putChild in addEdge.
         */
        protected ProfileItem createChild(Object key) {
            return null;
        }
    }
    
    /* A node to represent a source line
     */
    class LineProfile extends ProfileNode {
        LineProfile(Object line) {
            super(line);
        }
        void addSample(AddressProfile addr) {
            ByteCodeProfile byteCode = getByteCode(addr);
            byteCode.addSample(addr);
            selfTicks += addr.getTicks();
            totalTicks += addr.getTicks();
            // Keeps the largest count of any sample rather than a sum: samples with counts 3 and 5
            // leave 5.
            if (addr.getCount() > count) {
            	count = addr.getCount();
            }
        }
        void addEdge(AddressProfile from, AddressProfile to) {
            ByteCodeProfile byteCode = getByteCode(from);
        	byteCode.addEdge(from, to);
            // Edges add to self ticks but not to total ticks, as ByteCodeProfile.addEdge does.
            selfTicks += to.getTicks();
        }
        private ByteCodeProfile getByteCode(AddressProfile addr) {
            return (ByteCodeProfile)super.get(addr);
        }
        protected ProfileItem createChild(Object key) {
            return new ByteCodeProfile(key);
        }
        public Comparator getComparator() {
	       return byAddress;
        }
    }

    /* A node to represent a method
     */
    class MethodProfile extends ProfileNode {
        /**
         * Calling addresses that reached this method, keyed and valued by the caller's
         * AddressProfile; a repeated call site replaces the earlier entry.
         */
        private Hashtable targets = new Hashtable();
        MethodProfile(Object method) {
            super(method);
        }
        void addSample(AddressProfile addr) {
        	LineProfile line = getLineProfile(addr.getItem());
            line.addSample(addr);
            // Samples only grow total ticks here; self ticks and count come from setTotals on
            // address-only records.
            totalTicks += addr.getTicks();
        }
        void addEdge(AddressProfile from, AddressProfile to) {
            LineProfile line = getLineProfile(from.getItem());
            line.addEdge(from, to);
        }
        void addTarget(AddressProfile from, AddressProfile to) {
        	// Only the caller is stored; the callee address is not kept.
        	targets.put(from, from);
        }
        void setTotals(AddressProfile addr) {
            count = addr.getCount();
            selfTicks = addr.getTicks();
        }
        ProfileItemSource getTargets() {
            return new ProfileItemSource() {
                public ProfileItem get(Object key) {
                    return (ProfileItem)targets.get(key);
                }
                public Enumeration getChildrenKeys() {
                    return targets.keys();
                }
                public int getChildCount() {
                    return targets.size();
                }
                public Comparator getComparator() {
                    return byTicks;
                }
            };
        }
        private LineProfile getLineProfile(Object line) {
            return (LineProfile)super.get(line);
        }
        protected ProfileItem createChild(Object key) {
            return new LineProfile(key);
        }
        public Comparator getComparator() {
            return bySourceLine;
        }
    }
    
    /* A node to represent a module
     */
    class ModuleProfile extends ProfileNode {
        ModuleProfile(Module module) {
            super(module);
        }
        void addSample(AddressProfile addr) {
            // Samples add to both self and total ticks at module level, whereas edges leave the
            // module totals unchanged.
            MethodProfile method = getMethodProfile(addr.getTarget());
            method.addSample(addr);
            selfTicks += addr.getTicks();
            totalTicks += addr.getTicks();
        }
        void addEdge(AddressProfile from, AddressProfile to) {
            MethodProfile method = getMethodProfile(from.getTarget());
            method.addEdge(from, to);
        }
        void addTarget(AddressProfile from, AddressProfile to) {
            MethodProfile method = getMethodProfile(to.getTarget());
            method.addTarget(from, to);
        }
        void addAddressOnly(AddressProfile addr) {
            MethodProfile method = getMethodProfile(addr.getTarget());
            method.setTotals(addr);
            // The module count accumulates address-only counts, while the method's count is
            // overwritten by setTotals.
            count += addr.getCount();
        }
        private MethodProfile getMethodProfile(Object method) {
            return (MethodProfile)super.get(method);
        }
        protected ProfileItem createChild(Object key) {
            return new MethodProfile(key);
        }
    }
    
}
