/*
 * Stores data as an eight-byte checksum header followed by the data itself, kept in a private app
 * directory. Callers first fill the temporary file from getTmpSecureFile, using writeString and
 * writeLong. saveSecureFile then writes a CRC32 of those bytes plus the bytes into the target file
 * and deletes the temporary file. verifySecureFile recomputes the CRC32 over everything after the
 * header and compares it with the stored value. IAPJava.m_activity must be set before any path is
 * built.
 */
package com.nordanix.android.iap;

import android.content.Context;

import com.nordanix.platform.android.resdl.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;

/*
 * +---------------------+
 * | Secure file format: |
 * +---------+-----------+
 * | CRC 8b  | File data |
 * +---------+-----------+
 */
public final class GluUtil
{
	// Constants...
	private static final int FILE_BUFFER_MAX_SIZE = 8*1024;
		
	public GluUtil()
    {	
        // Nothing for now
    }
	
	// Helpers
	public static String getSecureSaveDirectory()
	{
		// Private app directory
		String dirLocation = IAPJava.m_activity.getDir("etc", Context.MODE_PRIVATE).getAbsolutePath();
		// Strips one trailing slash and falls back to "." when the path is empty, then appends a
		// single slash, so "/a/b" and "/a/b/" both give "/a/b/".
		StringBuilder saveFileDirectory = new StringBuilder();
		
		if ((dirLocation != null) && !(dirLocation.equals("")))
		{			
			if (dirLocation.endsWith("/")) dirLocation = dirLocation.substring(0, dirLocation.length()-1);
			if ((dirLocation == null) || dirLocation.equals("")) dirLocation = ".";
		}
		else dirLocation = ".";
		
		saveFileDirectory.append(dirLocation).append("/");
		return saveFileDirectory.toString();
	}
	
	public static File getTmpSecureFile()
    {		
		return new File(getSecureSaveDirectory() + "tmp");
    }
	
	/**
	 * Writes each char as two bytes, low byte first, then two zero bytes as a terminator. For
	 * example, "Hi" becomes 48 00 69 00 00 00, and a null string writes only the terminator.
	 */
	public static void writeString(FileOutputStream fileDescriptor, String source_s) throws Exception
	{	
		if (source_s != null)
		{		
			char[] source_ch = source_s.toCharArray();
			byte[] source = new byte[source_ch.length << 1];
			for (int i = 0; i < source_ch.length; i++)
			{				
				source[i << 1] = (byte)((int)source_ch[i] & 0x00FF);
				source[i << 1 | 1] = (byte)((int)source_ch[i] >> 8);
			}
			fileDescriptor.write(source);
		}
		fileDescriptor.write(0);
		fileDescriptor.write(0);
	}
	
	/**
	 * Reads low/high byte pairs until a zero char or the end of the stream, reversing writeString.
	 * Chars gather in a 100-char buffer that is appended to the result and reset each time it
	 * fills.
	 */
	public static String readString(FileInputStream fileDescriptor) throws Exception
	{	
		char[] buffer = new char[100];
		String str = "";
		int i = 0;
		
		int lowByte = 0, highByte = 0;
		while (true)
		{
			if ((lowByte = fileDescriptor.read()) == -1)
			{
				break;
			}
			
			if ((highByte = fileDescriptor.read()) == -1)
			{									
				break;
			}
			
			buffer[i] = (char)(lowByte | (highByte << 8));
			
			if (buffer[i] == 0)
			{
				break;
			}
			i++;
			
			if (i == buffer.length)
			{	
				str += new String(buffer);
				i = 0;
			}
		}

		if (i != 0)
		{	
			str += new String(buffer, 0, i);
		}

		// An empty result, from a null or empty written string or an immediate end of stream,
		// comes back as null.
		if (str.equals("")) return null;
		return str;
	}
	
	/**
	 * Writes the value big-endian, most significant byte first, which is the order readLong
	 * reassembles.
	 */
	public static void writeLong(FileOutputStream fileDescriptor, long source) throws Exception
	{	
		fileDescriptor.write((int)((source >> 56) & 0xFF));
		fileDescriptor.write((int)((source >> 48) & 0xFF));
		fileDescriptor.write((int)((source >> 40) & 0xFF));
		fileDescriptor.write((int)((source >> 32) & 0xFF));
		
		fileDescriptor.write((int)((source >> 24) & 0xFF));
		fileDescriptor.write((int)((source >> 16) & 0xFF));
		fileDescriptor.write((int)((source >> 8) & 0xFF));
		fileDescriptor.write((int)(source & 0xFF));
	}

	public static long readLong(FileInputStream fileDescriptor) throws Exception
	{	
		long source = 0;
		source |= ((long)fileDescriptor.read()) << 56;
		source |= ((long)fileDescriptor.read()) << 48;
		source |= ((long)fileDescriptor.read()) << 40;
		source |= ((long)fileDescriptor.read()) << 32;		

		source |= ((long)fileDescriptor.read()) << 24;
		source |= ((long)fileDescriptor.read()) << 16;
		source |= ((long)fileDescriptor.read()) << 8;
		source |= ((long)fileDescriptor.read());
		
		return source;
	}
	
	/*
	 * Secure file functions
	 */
	public static boolean saveSecureFile(File secureFile)
	{				
		// Get the file
	    File tmpFile = getTmpSecureFile();
	    
	    if (!tmpFile.exists())
	    {
	    	Debug.log(IAP.TO_LOG, "GluUtil.saveSecuredFile - No temp file, and nothing to save!!!");
	    	return false;
	    }
	    
	    // Generate it
	    
	    try
	    {
		    // Read contents into byte array
	    	byte[] tmpFileData = getFileContentsAsByteArray(tmpFile, 0);
		    
		    // Generate a checksum
		    CRC32 checkSum = new CRC32();
		    // The checksum covers only the data. CRC32 values fit in 32 bits, so the upper four
		    // bytes of the eight-byte header are always zero.
		    checkSum.update(tmpFileData);

		    // Write the crc32
		    FileOutputStream fileDescriptor = new FileOutputStream(secureFile, false);
		    writeLong(fileDescriptor, checkSum.getValue());

		    // Write the file
		    fileDescriptor.write(tmpFileData);
		    // The temporary file is deleted only after the target has been written and closed, so
		    // an exception before this point leaves it in place.
		    fileDescriptor.close();
		    
		    // Remove the temp file
		    tmpFile.delete();
		}
		catch (Exception e)
		{
			Debug.log(IAP.TO_LOG, "GluUtil.saveSecuredFile - Exception saving file - " + e.toString());
			return false;
		}
	    
	    return true;
	}

	
	public static boolean verifySecureFile(File secureFile)
	{		
		// Does the file exist?
	    if (!secureFile.exists()) {
	    	Debug.log(IAP.TO_LOG, "GluUtil.verifySecuredFile - No secure file to verify!");
	    	return false;
	    }

	    boolean isValid = false;
	    
	    // Verify it
	    try
	    {
		    //Open the file and read the data inside of it.
		    byte[] secureFileData = getFileContentsAsByteArray(secureFile, 8);
		    
		    // Generate a checksum
		    CRC32 computedCheckSum = new CRC32();
		    // Offset 8 skips the stored checksum, so only the data that saveSecureFile wrote after
		    // it is hashed.
		    computedCheckSum.update(secureFileData);

		    // Open it and get the crc32 value
		    FileInputStream fileDescriptor = new FileInputStream(secureFile);
		    long checkSum = readLong(fileDescriptor);
		    fileDescriptor.close();

		    // do the check sums match?
		    isValid = (computedCheckSum.getValue() == checkSum);
		}
		catch (Exception e)
		{
			Debug.log(IAP.TO_LOG, "GluUtil.verifySecuredFile - Exception reading file - " + e.toString());
			isValid = false;
		}
	   
	   return isValid;
	}

	/**
	 * Returns the bytes after fileOffset; the size limit is only logged, not enforced. The array
	 * length is the file length minus the offset, so a 108-byte file read with offset 8 gives 100
	 * bytes.
	 */
	private static byte[] getFileContentsAsByteArray(File fileObj, int fileOffset) throws Exception
	{	
		if ((fileObj.length() - fileOffset) > FILE_BUFFER_MAX_SIZE)
		{
			Debug.log(IAP.TO_LOG, "GluUtil.getFileContentsAsByteArray - File exceeds maximum size");
		}
		
        // Open the file and read the data inside of it.
        FileInputStream fileHdl = new FileInputStream(fileObj);
        
        byte[] fileByteArray = new byte[(int)fileObj.length() - fileOffset];
        
        if (fileOffset != 0) fileHdl.skip(fileOffset);
        
        fileHdl.read(fileByteArray);
        fileHdl.close();
        
        return fileByteArray; 
	}
}
