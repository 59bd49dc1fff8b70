package net.rim.ide;

/**
 * Named counter of live objects.
 */
class ObjectCounter {
    /**
     * Each counter registers itself with the IDE on creation. describe prints "name: count".
     */
    private int count;
    private String name;
    ObjectCounter(String name) {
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
