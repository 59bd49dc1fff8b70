package net.rim.ide.core;

import net.rim.ide.DebugAddress;

import java.util.Vector;

/**
 * One bytecode instruction of a profiled line: the samples taken at it, and as children the
 * addresses it called.
 */
public class ProfileByteCode extends ProfileItem {
    private BaseDebugAPI api;
    private DebugAddress address;
    private String text;

    ProfileByteCode(BaseDebugAPI api, DebugAddress address) {
        super(0, 0);
        this.api = api;
        this.address = address;
    }

    public DebugAddress getDebugAddress() {
        return address;
    }

    /** The disassembled instruction, looked up once; the address if that fails. */
    public String toString() {
        // The text is cached, so a failed lookup is not retried and the address stays shown.
        if (text == null) {
            text = address.toString();
            try {
                Vector v = api.getByteCode(address.getModule(), address.getOffset(), 10);
                // Only the first instruction returned is used; an empty result keeps the address.
                if (v.size() > 0) {
                    text = v.elementAt(0).toString();
                }
            } catch (IDEError e) {
                // keep the address
            }
        }
        return text;
    }
}
