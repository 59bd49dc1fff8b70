/*
 * Error object with type name "ReferenceError", the caller's message and g.D().br.
 */
package net.rim.c.c;

public class ReferenceErrorObject extends am {
    public ReferenceErrorObject(final String message) {
        super("ReferenceError", message, g.D().br);
    }
}
