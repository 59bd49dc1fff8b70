package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.IOException;

/**
 * A byte-level link to a target; calls are blocking and errors surface as exceptions.
 */
interface Transport
{
    /**
     * This method is expected to connect to the device or simulator and return when the connection is established.
     * If the connection cannot be established, an IDEError should be thrown.
     */
    void init(IDE ide) throws IDEError;

    /**
     * This method is expected to disconnect from the device or simulator.
     * If the disconnection occurs normally, no exception should be thrown.
     * If there is any problem with the disconnection, an IDEError should be thrown.
     * If a disconnection has already begun in another thread, the disconnection should still be considered successful.
     */
    void fini() throws IDEError;

    /**
     * This method is expected to return the class object of the exception that will occur if something goes wrong
     * during use of the connection. For example, the serial transport uses IOException and the socket transport
     * uses SocketException.
     */
    Class getExceptionClass();

    /**
     * This method is expected to interrupt the target while it's executing.
     * Any exceptions that result should be ignored.
     */
    void interrupt();

    /**
     * This method is expected to write one byte from the low 8 bits of b.
     * Any problems should be thrown as exceptions.
     */
    void writeByte(int b) throws IOException;

    /**
     * This method is expected to cause all prior writeByte calls to complete in a blocking, synchronous fashion.
     * Any problems should be thrown as exceptions.
     */
    void flush() throws IOException;

    /**
     * This method is expected to read one byte, block; a number in the range 0-255 should be returned.
     * Any problems should be thrown as exceptions.
     */
    int readByte() throws IOException;
}
