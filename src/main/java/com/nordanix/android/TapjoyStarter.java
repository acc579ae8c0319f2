package com.nordanix.android;

/** Helper thread that hands the Tapjoy manager to the Tapjoy library, then clears the manager's thread reference. */
class TapjoyStarter extends Thread
{
    final TapjoyManager owner;

    TapjoyStarter(TapjoyManager activity)
    {
        owner = activity;
    }

    @Override
    public void run()
    {
        // Runs off the calling thread; clearing refreshThread afterwards marks the manager as free
        // to start another run.
        com.tapjoy.bk.a(GameLet.instance).a(TapjoyManager.instance);
        owner.refreshThread = null;
    }
}
