/*
 * Holds an ordered list of NamedBuffer records and streams each one as a label, a big-endian int,
 * then its raw data bytes. load appends to whatever is already held, so call clear first to
 * replace the list.
 */
package com.nordanix.android;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class EntryList
{
    public Vector entries = new Vector();

    public void clear()
    {
        entries.removeAllElements();
    }

    public void load(FileInputStream is) throws IOException
    {
        // Reading stops at an empty label or when available() reports no bytes left. The int after
        // the label is handed to NamedBuffer before its data array is filled from the stream.
        while(is.available() > 0)
        {
            String tmpLabel = GameUtils.readCString(is);
            if(tmpLabel.equals(""))
            {
                break;
            }
            final int ix = GameUtils.readBigEndianInt(is);
            NamedBuffer e = new NamedBuffer(tmpLabel, ix);
            GameUtils.readFully(is, e.data);
            entries.addElement(e);
        }
    }

    public void save(FileOutputStream os) throws IOException
    {
        // An empty list still writes one zero byte, so it never leaves nothing in the stream.
        if(entries.size() == 0)
        {
            os.write(0);
        }

        for (int i = 0; i < entries.size(); ++i)
        {
            GameUtils.writeUtf8(os, ((NamedBuffer)entries.elementAt(i)).label);
            GameUtils.writeBigEndianInt(os, ((NamedBuffer)entries.elementAt(i)).index);
            GameUtils.writeBytes(os, ((NamedBuffer)entries.elementAt(i)).data);
        }
    }
}
