/*
 * Implements ServiceBridge with fixed answers: both status checks report true, getCount is 0,
 * lookups return constants or echo their input, and every other method does nothing except start,
 * which only writes a debug log line. All overrides are final, so a subclass such as DummyOverlay
 * inherits these answers unchanged.
 */
package com.nordanix.android;

public class BaseActivity implements ServiceBridge
{

    @Override
    public final boolean isActive()
    {
        return true;
    }

    @Override
    public final boolean isReady()
    {
        return true;
    }

    @Override
    public final void start()
    {
        android.util.Log.d("GluGame", "init (Dummy IAP)");
    }

    @Override
    public final void stop()
    {
    }

    @Override
    public final void reset()
    {
    }

    @Override
    public final void release()
    {
    }

    @Override
    public final void pause()
    {
    }

    @Override
    public final int getCount()
    {
        return 0;
    }

    @Override
    public final void setMode(int i)
    {
    }

    @Override
    public final void setLevel(int i)
    {
    }

    @Override
    public final String getName()
    {
        return "$";
    }

    @Override
    public final void onEvent(int i)
    {
    }

    /**
     * Returns the key itself rather than a stored value, so callers get their input echoed back.
     */
    @Override
    public final String getValue(String s)
    {
        return s;
    }

    @Override
    public final String resolveString(int i, String s)
    {
        return "?";
    }

    @Override
    public final int getIndex(String s)
    {
        return 1;
    }

    @Override
    public final boolean hasKey(String s)
    {
        return true;
    }

    @Override
    public final void removeKey(String s)
    {
    }

    @Override
    public final void notifyMessage(String s)
    {
    }

    public BaseActivity()
    {
    }
}
