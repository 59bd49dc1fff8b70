/*
 * Adds byte stuffing for device links, where 0xA5 starts a two-byte control sequence. writeByte
 * sends a data byte 0xA5 as A5 01 and interrupt sends A5 02, while every other byte passes through
 * writeByteImpl unchanged.
 */
package net.rim.ide;

import java.io.IOException;

abstract class TransportDeviceBase extends TransportBase
{
    private static final byte interruptBytes[] =
            {(byte)0xA5, 0x02};
    private static final byte escapeBytes[] =
            {(byte)0xA5, 0x01};

    public void interrupt() {
        try {
            writeByteImpl(interruptBytes);
            flush();
        }
        catch (final Throwable t) {
        }
    }

    public void writeByte(final int b) throws IOException {
        // Compares the low 8 bits, so 0x1A5 is escaped too.
        if ((b & 0xff) == 0xA5) {
            if (DebugLog.isCommEnabled()) {
                DebugLog.log(">> ESC");
            }
            writeByteImpl(escapeBytes);
        }
        else {
            if (DebugLog.isCommEnabled()) {
                DebugLog.log(">>" + Util.toPrefixedHex(b, 2));
            }
            writeByteImpl(b);
        }
    }

    abstract void writeByteImpl(int b) throws IOException;

    /**
     * Does not log data.
     */
    abstract void writeByteImpl(byte[] bytes) throws IOException;
}
