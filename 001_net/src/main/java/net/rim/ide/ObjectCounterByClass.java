/*
 * Keeps one ObjectCounter per runtime class name in a single table shared by all instances. Each
 * counter is created on first use, and the given delta is added to it.
 */
package net.rim.ide;

import java.util.Hashtable;

class ObjectCounterByClass {
    private static Hashtable counters = new Hashtable();
    synchronized void adjustCount(Object o, int i) {
        synchronized( counters ) {
            String name = o.getClass().getName();
            ObjectCounter c = (ObjectCounter)counters.get(name);
            if(c == null) {
                c = new ObjectCounter(name);
                counters.put(name, c);
            }
            c.add(i);
        }
    }
}
