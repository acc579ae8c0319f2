package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

class AdStateHandler extends Handler
{
    final AdBannerController owner;

    AdStateHandler(AdBannerController adbannercontroller)
    {
        // Binds to the looper of the thread that creates it, so setState runs on that thread.
        super();
        owner = adbannercontroller;
    }

    @Override
    public void handleMessage(Message message)
    {
        // message.what is passed straight through as the state value.
        owner.setState(message.what);
    }
}
