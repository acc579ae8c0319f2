package com.nordanix.android;

import java.util.Hashtable;

/** Dictionary implementation that supports populating dictionary through call chaining. */
public class ChainedMap extends Hashtable
{
    /**
     * Returns this so several puts can be chained; Hashtable rejects null keys and values.
     */
    public ChainedMap with(Object key, Object value)
    {
        put(key, value);
        return this;
    }
}
