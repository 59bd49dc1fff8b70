package net.rim.ide.core;

import net.rim.ide.DebugAddress;

import net.rim.dwarf.DebugMethod;

/**
 * A code address in the profile: a caller of a method (in the method's callers list), or the
 * target of a call made from a bytecode. Its ticks are those of the calls between the two.
 */
public class ProfileAddress extends ProfileItem {
    private DebugAddress address;
    private DebugMethod method;
    private int line;

    ProfileAddress(DebugAddress address, DebugMethod method, int line) {
        // Starts at zero; add sums every call record for the same pair.
        super(0, 0);
        this.address = address;
        this.method = method;
        this.line = line;
    }

    void add(long ticks, int count) {
        this.ticks += ticks;
        this.count += count;
    }

    public DebugAddress getDebugAddress() {
        return address;
    }

    public ProfileAddress getAddressHandle() {
        return this;
    }

    public Object getMethodHandle() {
        return method;
    }

    public String toString() {
        // Without a method, the raw address is shown.
        if (method == null) {
            return address.toString();
        }
        // Line -1 means no line is known, and the number is left out.
        return method.getFullName() + (line == -1 ? "" : " (" + line + ")");
    }
}
