/*
 * Handler that, for a message whose what is 1, asks the given ResDownloadViewGroup for a new
 * layout on the thread whose Looper the handler was created on; it ignores every other message.
 */
package com.nordanix.android;

import android.os.Handler;
import android.os.Message;

import com.nordanix.platform.android.resdl.ResDownloadViewGroup;

public class LayoutHandler extends Handler
{
	final ResDownloadViewGroup layoutTarget;

    public LayoutHandler(ResDownloadViewGroup viewGroup)
    {
        super();
        layoutTarget = viewGroup;
    }

    @Override
    public void handleMessage(Message message)
    {
        if(message.what == 1)
            layoutTarget.requestLayout();
    }
}
