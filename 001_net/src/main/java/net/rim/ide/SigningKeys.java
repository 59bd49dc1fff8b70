package net.rim.ide;

/**
 * The signing keys that protect classes, as the browser asks about them: whether the classes of
 * a key may be browsed, and the key's name. The IDE holds the key list and the browsing
 * settings; this answers from them.
 */
class SigningKeys
{
    private final IDE ide;

    private SigningKeys(IDE ide)
    {
        this.ide = ide;
    }

    /**
     * Each call makes a new wrapper over IDE.instance, read at the time of the call; nothing is
     * held here but that IDE.
     */
    static SigningKeys getSigningKeys()
    {
        return new SigningKeys(IDE.instance);
    }

    boolean getAllowKey(int keyId)
    {
        return ide.isBrowsingAllowed(keyId);
    }

    String keyName(int keyId)
    {
        return ide.getKeyName(keyId);
    }
}
