/*
 * A checked exception type with no fields, constructors or methods of its own.
 */
package net.rim.c.c;

class ControlException extends Exception {
}
