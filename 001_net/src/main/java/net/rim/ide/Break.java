/*
 * Breakpoint state shared by subclasses: an enabled flag, an optional condition, a hit threshold
 * and a hit counter. shouldBreak counts a hit and reports whether the threshold has been reached.
 * The status and tooltip methods return null here.
 */
package net.rim.ide;

class Break
{
    private boolean enabled;

    private String condition;
    private int threshold;
    private int hits;

    public final static int NONE = 0;
    public final static int DISABLED = 1;
    public final static int ENABLED = 2;

    private static ObjectCounter counter = new ObjectCounter( "Break" );

    public void finalize()
      throws Throwable
    {
        counter.add( -1 );
        super.finalize();
    }

    Break()
    {
        counter.add( 1 );

        // Defaults are enabled, threshold 1 and no condition, so the first hit breaks.
        enabled = true;
        threshold = 1;
        condition = null;
    }

    void copyFrom( Break other )
    {
        enabled = other.enabled;
        condition = other.condition;
        threshold = other.threshold;
        hits = other.hits;
    }

    boolean isEnabled()
    {
        return enabled;
    }

    void setEnabled( boolean on )
    {
        enabled = on;
    }

    String getCondition()
    {
        return condition;
    }

    void setCondition( String cond )
    {
        // Counters reset only when one non-null condition is replaced by a different non-null one;
        // setting a condition to or from null keeps them.
        if ( condition != null && cond != null && !condition.equals( cond ) )
        {
            hits = 0;
            threshold = 1;
        }

        condition = cond;
    }

    int getThreshold()
    {
        return threshold;
    }

    void setThreshold( int count )
    {
        threshold = count;

    }

    boolean shouldBreak()
    {
        // Counts the hit before comparing. With threshold 3, hits 1 and 2 return false and hit 3
        // returns true, as do all later hits, because nothing here resets hits.
        return ++hits >= threshold;
    }

    int getHitCount()
    {
        return hits;
    }

    void setHitCount( int count )
    {
        hits = count;
    }

    /**
     * The saved state of the break that follows a subclass's identifier: ";enabled;threshold;
     * condition", the fields SourceBreak saves, with "%none%" for no condition.
     */
    String breakQualifierString()
    {
        // Example: enabled, threshold 1 and no condition give ";true;1;%none%".
        return ";" + enabled + ";" + threshold + ";" + ( condition != null ? condition : "%none%" );
    }

    String getStatusText( DebugAPI api )
    {
        return null;
    }

    String getTooltip( DebugAPI api )
    {
        return null;
    }
}
