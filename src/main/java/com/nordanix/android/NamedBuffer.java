package com.nordanix.android;

import java.util.Arrays;

public class NamedBuffer
{
	public NamedBuffer(String label, int size)
	{
		this.label = label;
		this.size = size;
		
		// size is only recorded. data always stays 32 bytes.
		Arrays.fill(data, (byte) 0);
	}
	
	public byte[] data = new byte[32];
	public String label = null;
	public int size = 0;
}
