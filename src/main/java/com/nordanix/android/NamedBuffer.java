package com.nordanix.android;

import java.util.Arrays;

public class NamedBuffer
{
	public NamedBuffer(String label, int index)
	{
		this.label = label;
		this.index = index;
		
		// index is only recorded. data always stays 32 bytes.
		Arrays.fill(data, (byte) 0);
	}
	
	public byte[] data = new byte[32];
	public String label = null;
	public int index = 0;
}
