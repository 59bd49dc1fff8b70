package net.rim.ide.core;

/**
 * The name the core classes use for net.rim.ide.ObjectCounter: ObjectCounter.add(this) and
 * ObjectCounter.remove(this) count the live objects of each class.
 */
public class ObjectCounter extends net.rim.ide.ObjectCounter
{
    /**
     * Private, so the class is never instantiated; null goes to the base constructor.
     */
    private ObjectCounter()
    {
        super( null );
    }
}
