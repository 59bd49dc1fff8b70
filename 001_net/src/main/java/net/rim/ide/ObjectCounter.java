package net.rim.ide;

/**
 * Named counter of live objects. The static add and remove count the live objects of each class
 * (net.rim.ide.core.ObjectCounter is the same class under the name the core classes use).
 */
public class ObjectCounter {
    private static ObjectCounterByClass byClass = new ObjectCounterByClass();

    public static void add(Object o) {
        byClass.adjustCount(o, 1);
    }

    public static void remove(Object o) {
        byClass.adjustCount(o, -1);
    }

    /**
     * Each counter registers itself with the IDE on creation. describe prints "name: count".
     */
    private int count;
    private String name;
    protected ObjectCounter(String name) {
        this.name = name;
        IDE.registerCounter(this);
    }
    
    /**
     * Synchronized because counts change from constructors and from the finalizer thread.
     */
    synchronized void add(int i) {
        count += i;
    }
    
    synchronized String describe() {
        return name + ": " + count;
    }

    public String toString() {
        return name;
    }
}
