package net.rim.ide;

/**
 * Told by a TimedEditField once its text has stopped changing for the field's timeout.
 */
interface TimedEditListener {
    /**
     * The call carries no text; read it from the field.
     */
    void timedEditFired();
}
