/*
 * A save record written in a fixed order: version and slot as big-endian ints, a 32-byte
 * signature, 216 reserved bytes, then two entry lists. The signature is derived from GameLet's
 * uniqueId. load returns true only when the stored signature matches the one recomputed for the
 * current id.
 */
package com.nordanix.android;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PointsData
{
    public int version = 0;
    public int slot = 0;
    public byte[] signature = new byte[32];
    public byte[] reserved = new byte[216];
    public EntryList entries = new EntryList();
    public EntryList secondaryEntries = new EntryList();

    public PointsData()
    {
        reset();
    }

    private byte[] computeSignature()
    {
        byte[] tmp = new byte[signature.length];
        GameUtils.clearBytes(tmp);
        char[] uniqueId = GameLet.instance.uniqueId.toCharArray();
        for (int i = 0; i < uniqueId.length && i < tmp.length; ++i)
        {
            // Each byte is the id character plus 2i+1; index 0 adds 1 and index 2 adds 5. Ids
            // longer than 32 characters are cut, and shorter ones leave the rest zero.
            tmp[i] = (byte)(uniqueId[i] + ((i + 1) + i));
        }
        return tmp;
    }

    private void reset()
    {
        version = 0;
        slot = 0;
        GameUtils.clearBytes(reserved);
        updateSignature();
    }

    public void updateSignature()
    {
        signature = computeSignature();
    }

    public void save(FileOutputStream os) throws IOException
    {
        GameUtils.writeBigEndianInt(os, version);
        GameUtils.writeBigEndianInt(os, slot);
        GameUtils.writeBytes(os, signature);
        GameUtils.writeBytes(os, reserved);
        entries.save(os);
        secondaryEntries.save(os);
    }

    /**
     * Any exception returns false, leaving the fields partly overwritten.
     */
    public boolean load(FileInputStream is)
    {
        try
        {
            version = GameUtils.readBigEndianInt(is);
            slot = GameUtils.readBigEndianInt(is);
            GameUtils.readFully(is, signature);
            GameUtils.readFully(is, reserved);

            // On a mismatch the entry lists are still read, so the fields hold the stored data
            // even though false is returned.
            boolean success = verifySignature();

            // the entry lists are read whatever the signature check returned
            entries.load(is);
            secondaryEntries.load(is);
            return success;
        }
        catch(Exception ex)
        {
            // Do nothing
        }
        return false;
    }

    public boolean verifySignature()
    {
        byte[] sig = computeSignature();
        // Compares byte by byte over the shorter of the two arrays.
        for (int i = 0; i < sig.length && i < signature.length; ++i)
        {
            if (signature[i] != sig[i])
            {
                return false;
            }
        }
        return true;
    }

    /**
     * reset alone keeps the entry lists; clearAll also empties both of them.
     */
    public void clearAll()
    {
        reset();
        entries.clear();
        secondaryEntries.clear();
    }
}
