package com.nordanix.android;

public class NamedBuffer
{
	public NamedBuffer(String label, int size)
	{
		this.label = label;
		this.size = size;
		
		// size is only recorded. data always stays 32 bytes.
		FileUtils.clearBytes(data);
	}
	
	public byte[] data = new byte[32];
	public String label = null;
	public int size = 0;
}
