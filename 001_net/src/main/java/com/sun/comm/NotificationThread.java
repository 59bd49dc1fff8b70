package com.sun.comm;

import java.io.IOException;

/**
 * Delivers serial port events to the port's listener until the port is closed or the listener is
 * removed, then clears the port's reference to this thread.
 */
class NotificationThread extends Thread {

    Win32SerialPort port;

    NotificationThread(String name, Win32SerialPort port) {
        super(name);
        this.port = port;
    }

    // ========================================================================
    // Private constants
    // ========================================================================

    // Comm event mask bits
    //
    private static int EVENT_RX_CHAR =     0x0001;  // Receive
    /**
     * Event mask bits are tested one by one below, so several events returned by a single wait are
     * all dispatched.
     */
    private static int EVENT_RX_FLAG =     0x0002;  // Receive
    private static int EVENT_TX_EMPTY =    0x0004;  // Transmit
    private static int EVENT_CTS =         0x0008;  // Modem Status
    private static int EVENT_DSR =         0x0010;  // Modem Status
    private static int EVENT_CD =          0x0020;  // Modem Status
    private static int EVENT_BREAK =       0x0040;  // Line Status
    private static int EVENT_ERR =         0x0080;  // Line Status error
    private static int EVENT_RING =        0x0100;  // Modem Status

    // Flags in status byte corresponding to error events
    private static int ERR_OVERRUN =       0x0002;
    /**
     * These flags are read from the high word of the event value, so ERR_PARITY in the status byte
     * appears as 0x00040000 in the event.
     */
    private static int ERR_PARITY =        0x0004;
    private static int ERR_FRAME =         0x0008;
    private static int ERR_BREAK_DETECT =  0x0010;

    // ========================================================================
    // Serial Events Thread
    // ========================================================================

    public void run() {

        while (true) {
            // Checked before blocking so a thread started after close or listener removal exits at
            // once.
            if (port.closed || port.eventListener == null)
                break;

            // Blocks on event; Return event mask (low word) and
            // status flag byte (high word)
            //
            int event = port.waitForEvent();

            // Checked again after the wait returns, because the port may have been closed or the
            // listener removed while blocked.
            if (port.closed || port.eventListener == null)
                break;

            //
            // Process the events and send to eventListener
            //

            if ((event & EVENT_CTS) == EVENT_CTS)
                port.sendCTSevent();

            if ((event & EVENT_DSR) == EVENT_DSR)
                port.sendDSRevent();

            if ((event & EVENT_CD) == EVENT_CD)
                port.sendCDevent();

            if ((event & EVENT_RING) == EVENT_RING)
                port.sendRIevent();

            if ((event & EVENT_BREAK) == EVENT_BREAK)
                port.sendBIevent();

            // Only with EVENT_ERR set is the high word inspected; an event of 0x00020080 gives
            // errors 0x0002 and so one overrun event.
            if ((event & EVENT_ERR) == EVENT_ERR) {

                // Error events are indicated by bits in high word
                int errors = event >> 16;

                if ((errors & ERR_OVERRUN) == ERR_OVERRUN)
                    port.sendOEevent();

                if ((errors & ERR_PARITY) == ERR_PARITY)
                    port.sendPEevent();

                if ((errors & ERR_FRAME) == ERR_FRAME)
                    port.sendFEevent();
            }

            if ((event & EVENT_TX_EMPTY) == EVENT_TX_EMPTY)
                port.sendOutputEmptyEvent();

            if ((event & EVENT_RX_CHAR) == EVENT_RX_CHAR) {

                // Wake up any stream read threads blocked on reads
                synchronized (port.readSignal) {
                    port.readSignal.notifyAll();
                }

                // Report data available only if bytes are waiting
                try {
                    // A receive event can arrive with nothing left to read, so no data available
                    // event is sent on zero bytes; an IOException skips the event.
                    if (port.available() > 0) {
                        port.sendDataAvailEvent();
                    }
                } catch (IOException e) {}
            }

            if ((event & EVENT_RX_FLAG) == EVENT_RX_FLAG) {

                // Wake up any stream read threads blocked on reads
                port.framingByteReceived = true;
                synchronized (port.readSignal) {
                    port.readSignal.notifyAll();
                }
            }
        }
        // Runs on every exit path of the loop, letting the port see that no notification thread is
        // running.
        port.notificationThread = null;
    }
}
