package net.rim.interpreter;

/**
 * An active try block of a frame: where its handler starts and the scope to restore there.
 * Records are stacked through next.
 */
class TryRecord
{
    TryRecord next;
    /**
     * The scope chain put back before the handler runs.
     */
    Scope scope;
    int handlerIp;

    TryRecord(TryRecord next, Scope scope, int handlerIp)
    {
        this.next = next;
        this.scope = scope;
        this.handlerIp = handlerIp;
    }
}
