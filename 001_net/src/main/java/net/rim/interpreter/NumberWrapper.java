package net.rim.interpreter;

/**
 * Base class for Number objects containing wrapped numbers.
 */
public class NumberWrapper extends ScriptObject {
    private double value;

    /**
     * Initialize from number to wrap
     * 
     * @param value
     *            to wrap
     */
    public NumberWrapper(double value) {
        // Takes the current global's Number prototype, so one must be active.
        super("Number", ScriptGlobal.current().numberPrototype);
        this.value = value;
    }

    /**
     * Initialize from a number to wrap and a flag to see if the prototype can
     * be null
     * 
     * @param value
     *            to be wrapped
     * @param nullProtoOK
     *            is null ok as prototype
     */
    NumberWrapper(double value, boolean nullProtoOK) {
        // nullProtoOK is passed on so that construction can proceed before the Number prototype
        // exists.
        super("Number", ScriptGlobal.current().numberPrototype, nullProtoOK);
        this.value = value;
    }

    /**
     * @return primitive value
     */
    public double getValue() {
        return value;
    }
}
