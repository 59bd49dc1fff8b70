/*
 * Error object whose type name is fixed to "InternalError" and which takes only a message.
 */
package net.rim.c.c;

public class InternalErrorObject extends am {
    public InternalErrorObject(final String message) {
        super("InternalError", message);
    }
}
