package com.nordanix.platform.android;

/**
 * One entry of an asset enumeration, returned by EnumNext. Native code reads the fields by name.
 */
public class EnumResult
{
	/**
	 * Renaming either field breaks the native lookup.
	 */
	public String m_Filename;
	public long m_Length;
}
