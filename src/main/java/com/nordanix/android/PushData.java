/*
 * Holds one push record and serializes it to and from a file stream. read consumes the fields in
 * exactly the order write emits them: two booleans, the payload, then event and extra. The two
 * methods must change together.
 */
package com.nordanix.android;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class PushData
{
    public boolean refused = false;
    public boolean modal = false;
    public byte[]  payload = new byte[254];
    public String   event = null;
    public String   extra = null;

    public PushData()
    {
        GameUtils.clearBytes(payload);
    }

    public void read(FileInputStream fis) throws IOException
    {
        refused = GameUtils.readBoolean(fis);
        modal   = GameUtils.readBoolean(fis);
        // payload keeps its fixed 254-byte array; this call fills the existing array rather than
        // replacing it.
        GameUtils.readFully(fis, payload);
        event   = GameUtils.readUtf16String(fis);
        extra   = GameUtils.readUtf16String(fis);

        Log.debug("Done reading push data. refused=" + refused + "   modal=" + modal + "   event=" + GameUtils.nullToText(event) + "   extra=" + GameUtils.nullToText(extra));
    }

    public void write(FileOutputStream fos) throws IOException
    {
        GameUtils.writeBoolean(fos, refused);
        GameUtils.writeBoolean(fos, modal);
        GameUtils.writeBytes(fos, payload);
        GameUtils.writeString(fos, event);
        GameUtils.writeString(fos, extra);
    }
}
