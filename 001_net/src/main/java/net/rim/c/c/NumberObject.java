/*
 * Object holding one double, created with class name "Number" and prototype g.D().bn. The second
 * constructor also passes nullPrototypeOK on to p.
 */
package net.rim.c.c;

public class NumberObject extends p {
    private double value;
    
    public NumberObject(final double value) {
        super("Number", g.D().bn);
        this.value = value;
    }

    NumberObject(final double value, boolean nullPrototypeOK) {
        super("Number", g.D().bn, nullPrototypeOK);
        this.value = value;
    }
    
    public double getValue() {
        return value;
    }
}
