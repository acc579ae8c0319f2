/*
 * Downloads a primary resource file and a set of "special" files stored beside it, and keeps
 * download state in a small status file. The special files are treated as one stream: their sizes
 * from the arrays, laid end to end, give each file's offset. This lets one download be split
 * across the files, or lets a failed file be fetched again by byte range. A background checksum
 * pass fills m_splitSpecialDownloads with the files that fail, and downloadSpecialResFile then
 * fetches only those; with no list, it streams the whole set and resumes from what is on disk.
 * Worker threads report through fields of the ResFileDownloadView singleton, and the constructor
 * registers the object as the static instance.
 */
package com.nordanix.platform.android.resdl;

import android.os.Environment;
import android.os.StatFs;

import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Vector;

public final class GluDownloadResMgr
{
	/**
	 * Persisted as the first byte of the status file. It is set when a primary download fails but
	 * leaves a non-empty file, and cleared when a primary download succeeds.
	 */
	public boolean m_mainResFileInterrupted = false;

	/**
	 * Persisted as the second byte; when setSecondaryFilesPassed sets it to true, the current
	 * version is stamped into m_prevVerifiedVersion.
	 */
	public boolean m_secondaryFilesPassedOnce = false;
	/**
	 * Holds the low byte of each of the four version parts that were last verified;
	 * performSpecialChecksumAsync skips the checksum pass when all four match the running version.
	 */
	public byte [] m_prevVerifiedVersion = new byte [4];

	/**
	 * Written and read back unchanged after the version, so the status file has a fixed layout: 2
	 * flag bytes, 4 version bytes and 251 reserved, 257 bytes in all.
	 */
	public byte [] m_reserved = new byte [251];
	
	/**
	 * Set to the worker started by downloadResFile or downloadSpecialResFile, and set back to null
	 * by that worker when it ends.
	 */
	public Thread m_downloadThread = null;
	/**
	 * Relative name of the special file now being written; the streaming loop updates it each time
	 * output moves on to the next file.
	 */
	public String m_specialCurrentFilename = null;

	/**
	 * Holds the special files whose checksum failed. The checksum thread fills it and
	 * downloadSpecialResFile drains it; an empty list makes specialChecksumPassed report success.
	 */
	private Vector<SplitDownloadSpec> m_splitSpecialDownloads = new Vector<SplitDownloadSpec>();
	/**
	 * Volatile because the checksum thread writes these flags while other threads poll them.
	 */
	private volatile boolean m_specialFilesChecksummed = false;
	private volatile boolean m_specialFilesBeingChecksummed = false;
	/**
	 * Bytes of range parts that have been fetched and verified; getSpecialFilePartDownloaded adds
	 * the view's live counter to this.
	 */
	private int m_specialFilePartCompletedSoFar = 0;
	/**
	 * Sum of downloadLength over the failing parts, added up by the checksum thread.
	 */
	private int m_specialFilePartTotal = 0;
	private Thread m_specialChecksumThread = null;
	
	/**
	 * Reports whether the special files are intact, or returns true when none are defined. After a
	 * checksum pass it uses that pass's result. Otherwise it checks only that each file exists
	 * with its expected length, not its content. Each file that fails sets the result to false,
	 * but a missing file returns false at once. Because of this, files after a missing one are not
	 * checked.
	 */
	public final boolean verifySpecialFileIntegrity()
	{
		boolean result = false;

		if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
		{
			result = true;
		}
		else if (m_specialFilesChecksummed)
		{
			result = specialChecksumPassed();
		}
		else
		{
			// The special files sit in the resource file's directory, so without that file nothing
			// can be checked and the result stays false.
			final File f = GluUtil.findResourceFile();
			
			if (f == null)
			{
				Debug.log("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
			}
			else
			{
				final String extPath = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
				boolean theyIntegral = true;
				File f2;
				for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) 
				{
					f2 = new File(extPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
					if (!f2.exists() || f2.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i])
					{
						Debug.log("File " + GameLet.SPECIAL_RES_FILENAME_ARRAY[i] + " failed. f.exists()=" + f2.exists());
						
						if (f2.exists())
						{
							Debug.log("length=" + f2.length() + "  expected=" + GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]);
							
							// A file longer than its expected size cannot be a partial download to
							// resume, so it is deleted; a shorter file is kept so a later download
							// can append to it.
							if (f2.length() > GameLet.SPECIAL_RES_FILESIZE_ARRAY[i])
							{
								f2.delete();
							}
						}
						else
						{
							return result;
						}
						
						theyIntegral = false;
					}
				}
				
				result = theyIntegral;
			}
		}
		
		return result;
	}
	
	/**
	 * Stores the flag and always writes the status file. Passing false leaves the old version
	 * stamp in place. Each version string is parsed and cast to a byte, so only its low eight bits
	 * are kept; for example, 300 is stored as 44.
	 */
	public final void setSecondaryFilesPassed(boolean b)
	{
		m_secondaryFilesPassedOnce = b;
		
		if (m_secondaryFilesPassedOnce)
		{
			m_prevVerifiedVersion[0] = (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMajor);
			m_prevVerifiedVersion[1] = (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMinor);
			m_prevVerifiedVersion[2] = (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMicro);
			m_prevVerifiedVersion[3] = (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionNano);
		}
		
		saveFile();
	}
	
	/**
	 * Deletes each special file found beside the resource file; it does nothing when no special
	 * files are defined or the resource file is not found.
	 */
	public static void deleteSpecialFiles()
	{
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
		{
			final File f = GluUtil.findResourceFile();
			
			if (f != null)
			{
				// The exception is thrown and caught only so the log entry carries the caller's
				// stack trace.
				try
				{
					throw new Exception();
				}
				catch(Exception e) 
				{
					Debug.log("Deleting special resource files.", e);
				}
				
				final String extPath = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
				File f2;
				
				for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) 
				{
					f2 = new File(extPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
					if (f2.exists())
					{
						f2.delete();
					}
				}
			}
		}
	}
	
	/**
	 * Returns true when no checksum pass is needed: the version is already verified, there are no
	 * special files, a pass has already finished, or there is no resource file. Otherwise it
	 * starts a background pass and returns false. Callers can then poll
	 * specialFilesChecksumInProgress and wereSpecialFilesChecksummed until the pass finishes.
	 */
	public final boolean performSpecialChecksumAsync()
	{
		boolean noChecksumRequired = false;
		
		final boolean isUpToDate = m_prevVerifiedVersion[0] == (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMajor) &&
									m_prevVerifiedVersion[1] == (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMinor) &&
									m_prevVerifiedVersion[2] == (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionMicro) &&
									m_prevVerifiedVersion[3] == (byte)GluUtil.safeStringToInt(GameLet.instance.m_versionNano);
		
		if (isUpToDate)
		{
			noChecksumRequired = true;
			Debug.log("Verified version is current, so no checksumming special resources.");
		}
		else if (GameLet.SPECIAL_RES_FILENAME_ARRAY == null)
		{
			noChecksumRequired = true;
			Debug.log("No special resources to checksum.");
		}
		else
		{
			if (m_specialFilesChecksummed)
			{
				noChecksumRequired = true;
				Debug.log("Special files already checksummed, but not fully downloaded. Not checksumming again.");
			}
			else
			{
				final File f = GluUtil.findResourceFile();
				
				if (f == null)
				{
					noChecksumRequired = true;
				}
				else
				{
					// The list must be empty before the thread fills it, or parts would be added
					// twice; devDie flags the misuse and the list is cleared.
					if (m_splitSpecialDownloads.size() > 0)
					{
						Debug.devDie("Reset m_splitSpecialDownloads before refilling it.");
						m_splitSpecialDownloads.removeAllElements();
					}
					
					// This is set before the thread starts, so a caller that polls right after
					// this method returns already sees the pass as running.
					m_specialFilesBeingChecksummed = true;
					
					m_specialChecksumThread = new Thread()
					{
						@Override
						public void run()
						{
							final File f = GluUtil.findResourceFile();
							
							if (f == null)
							{
								Debug.devDie("Res file can't be null at this point. Fix it.");
							}
							else
							{
								final String extPath = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
								
								// Offsets come from laying the file sizes end to end: with sizes
								// 100, 50 and 70, the parts start at 0, 100 and 150.
								int lastDownloadEnd = 0;
								for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) 
								{
									m_splitSpecialDownloads.addElement(new SplitDownloadSpec(extPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i], 
																							GameLet.SPECIAL_RES_CHECKSUM_ARRAY[i], 
																							lastDownloadEnd, 
																							GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]));
									
									lastDownloadEnd += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i];
								}
		
								File ff;
								// Walks backwards so that removing a passing part does not shift
								// the indexes still to be visited. A failing part's file is
								// deleted so the range download rewrites it from the start, and
								// its length is added to m_specialFilePartTotal.
								for (int i = m_splitSpecialDownloads.size() - 1; i >= 0; i--)
								{
									if (!m_splitSpecialDownloads.elementAt(i).checksumPassed())
									{
										ff = new File(m_splitSpecialDownloads.elementAt(i).fullFilename);
										if (ff.exists())
										{
											ff.delete();
										}
										
										m_specialFilePartTotal += m_splitSpecialDownloads.elementAt(i).downloadLength;
									}
									else
									{
										m_splitSpecialDownloads.removeElementAt(i);
									}
								}
							}
							
							// Reached on both branches, so a pass that found no resource file
							// still counts as finished, with an empty list.
							m_specialFilesChecksummed = true;
							m_specialFilesBeingChecksummed = false;
							m_specialChecksumThread = null;
						}
					};
					
					m_specialChecksumThread.start();
				}
			}
		}
		
		return noChecksumRequired;
	}
	
	/**
	 * Total bytes of the special set, the sum of every expected file size, or zero when there are
	 * no special files.
	 */
	public static int getSpecialFileSize()
	{
		return (areThereSpecialFiles()) ? GluUtil.sumIntArray(GameLet.SPECIAL_RES_FILESIZE_ARRAY) : 0;
	}
	
	/**
	 * Creates or truncates the file at fullPath so it holds a single zero byte; a failure is only
	 * logged.
	 */
	public static void createDummyPrimaryResource(final String fullPath)
	{
		try
		{
			final File f = new File(fullPath);
			final FileOutputStream fos = new FileOutputStream(f, false);
			fos.write(0);
			fos.close();
		}
		catch(Exception e)
		{
			Debug.log("Cannot create a 1 byte file. That's not good. Filename=" + fullPath, e);
		}
	}
	
	/**
	 * True when the files on disk form a clean prefix of the list: complete files first, then at
	 * most one file of the wrong size, then nothing. For example, complete, complete, partial,
	 * missing gives true, while complete, missing, complete gives false. It is false when no
	 * special files are defined or the resource file is missing.
	 */
	public static boolean areSpecialFilesSequential()
	{
		boolean result = false;
		
		if (GameLet.SPECIAL_RES_FILENAME_ARRAY != null)
		{
			final File f = GluUtil.findResourceFile();
			
			if (f != null)
			{
				final String extPath = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
				File f2;
				boolean soFarSo = true;
				
				for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) 
				{
					f2 = new File(extPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
					if (f2.exists())
					{
						if (soFarSo)
						{
							if (f2.length() != GameLet.SPECIAL_RES_FILESIZE_ARRAY[i])
							{
								soFarSo = false;
							}
						}
						else
						{
							return result;
						}
					}
					else
					{
						soFarSo = false;
					}
				}
				
				result = true;
			}
		}
		
		return result;
	}
	
	public static boolean areThereSpecialFiles()
	{
		return GameLet.SPECIAL_RES_FILENAME_ARRAY != null;
	}
	
	public final boolean wereSpecialFilesChecksummed()
	{
		return m_specialFilesChecksummed;
	}
	
	/**
	 * An empty list also means no pass has run yet, so this returns true before any checksum pass.
	 */
	public final boolean specialChecksumPassed()
	{
		return m_splitSpecialDownloads.size() == 0;
	}
	
	/**
	 * Fills s, which needs at least three elements, with resume stats: s[0] is the bytes on disk
	 * up to where the scan stops, s[1] is the count of complete files, and s[2] is the length of
	 * the partial file. The scan stops at the first missing file or the first non-empty partial
	 * file. For example, sizes 100, 50 and 70 with files on disk of 100 and 20 bytes give {120, 1,
	 * 20}. SPECIAL_RES_FILENAME_ARRAY must be non-null whenever the resource file exists.
	 */
	public static void getSpecialStartPosition(final int [] s)
	{
		int specialBytesAlreadyDownloaded = 0;
		int specialNthFile = 0;
		int specialBytesSingleFile = 0;
		
		final File f = GluUtil.findResourceFile(); 
		File f2;
		
		if (f != null)
		{
			final String extPath = GluUtil.getFileDirectoryWithEnder(f.getAbsolutePath());
			for (int i = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; i++) 
			{
				f2 = new File(extPath + GameLet.SPECIAL_RES_FILENAME_ARRAY[i]);
				if (f2.exists())
				{
					final int fileLength = (int)f2.length();
					specialBytesAlreadyDownloaded += fileLength;
					if (fileLength == GameLet.SPECIAL_RES_FILESIZE_ARRAY[i])
					{
						++specialNthFile;
					}
					else
					{
						specialBytesSingleFile = fileLength;
						
						// an empty partial file does not stop the scan
						if (specialBytesSingleFile != 0)
						{
							break;
						}
					}
				}
				else
				{
					break;
				}
			}
		}

		s[0] = specialBytesAlreadyDownloaded;
		s[1] = specialNthFile;
		s[2] = specialBytesSingleFile;

		Debug.log("stats[SPECIAL_STAT_BYTE_START] = " + specialBytesAlreadyDownloaded);
		Debug.log("stats[SPECIAL_STAT_NTH_FILE_START] = " + specialNthFile);
		Debug.log("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + specialBytesSingleFile);
	}
	
	/**
	 * Set by the constructor to the most recently built object.
	 */
	public static GluDownloadResMgr instance = null;
	
	private static File getDataFile()
	{
		return new File(GluUtil.getLocalSaveDirectory() + "dlstatus.dat");
	}
	
	/**
	 * Loads the two flags, the version stamp and the reserved bytes from the status file. If the
	 * file is missing, the arrays are zeroed and a fresh file is written. Any read error also
	 * re-initializes and overwrites the file.
	 */
	public GluDownloadResMgr()
	{
		super();
		
		instance = this;
		
		final File f = getDataFile();
	
		if (f.exists())
		{
			FileInputStream fis = null;
			try
			{
				// A one-byte file is treated as an older layout. Its second read hits end of
				// stream and returns -1, which leaves m_secondaryFilesPassedOnce false, and the
				// arrays are not read. The file is then rewritten in the full layout.
				final boolean convertFromTemplate = !f.exists() || f.length() != 1 ? false : true;
				// Clears the arrays without saving, because the file is about to be read.
				initialize(false);
				
				fis = new FileInputStream(getDataFile());
	
				m_mainResFileInterrupted = fis.read() == 1;
				m_secondaryFilesPassedOnce = fis.read() == 1;
				
				if (!convertFromTemplate)
				{
					fis.read(m_prevVerifiedVersion);
					fis.read(m_reserved);
				}
				
				fis.close();				
				
				Debug.log("Read resource download data file.");
				
				if (convertFromTemplate)
				{
					Debug.log("Updating old template dlstatus.dat");
					saveFile();
				}
			}
			catch(Exception e)
			{
				Debug.log("Error reading resource download data file. Will initialize.", e);
				
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e2) {
					}
				}
				
				initialize(true);
			}
		}
		else
		{
			initialize(true);
		}
	}
	
	public final void initialize()
	{
		initialize(true);
	}
	
	/**
	 * Zeroes only the arrays; the two flags keep their current values and are included when the
	 * file is saved.
	 */
	private void initialize(boolean save)
	{
		GluUtil.zero(m_prevVerifiedVersion);
		GluUtil.zero(m_reserved);

		if (save)
		{
			saveFile();
		}
	}
	
	/**
	 * The write order must match the order in which the constructor reads. Errors are only logged,
	 * so the file on disk may be left truncated.
	 */
	public final void saveFile()
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(getDataFile(), false);
			
			fos.write(m_mainResFileInterrupted ? 1 : 0);
			fos.write(m_secondaryFilesPassedOnce ? 1 : 0);
			
			fos.write(m_prevVerifiedVersion);

			fos.write(m_reserved);
			
			fos.close();
			
			Debug.log("Wrote resource download data file.");
		}
		catch(Exception e)
		{
			Debug.log("Error writing resource download data file.", e);
			
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e2) {
				}
			}
		}
	}
	
	/**
	 * Builds a path in the resource file's directory by cutting the path at its last '/'. It
	 * returns null when there is no resource file or the path has no slash.
	 */
	private static File getSecondaryFile(final String fileName)
	{
		File result = null;
		File f = GluUtil.findResourceFile();
		
		if (f != null)
		{
			final String fp = f.getAbsolutePath();
			final int slashIdx = fp.lastIndexOf("/");
			if (slashIdx != -1)
			{
				result = new File(fp.substring(0, slashIdx + 1) + fileName);
			}
		}				

		return result;
	}
	
	/**
	 * Downloads one resource and returns null on success, or a user-facing error message. Type 0
	 * is the primary file, which goes to the view's m_downloadFilename and resumes from
	 * m_bytesDownloaded. Type 1 is the whole special set, streamed across files and resuming from
	 * what is on disk. Type 2 is one range part written to optionalSpecialFileFullPath. A range
	 * request is used only when the offset is 0 or more and the length is positive.
	 */
	private String downloadFile(byte resource_type, String optionalSpecialFileFullPath, int optionalSpecialDownloadOffset, int optionalSpecialDownloadLength)
	{
		final boolean isPrimary = resource_type == 0;
		String downloadError = null;
	
		ResFileDownloadView rv = ResFileDownloadView.instance;
		// The view holds the progress counter and the cancel flag, so without it no download is
		// attempted.
		if (rv == null)
		{
			downloadError = "app done";
		}
		else
		{
			String url = null;
			InputStream is = null;
			FileOutputStream fos = null;
			File fTmp;
			File fDest;
			int [] specialStats = null;
	
			if (resource_type == 1)
			{
				specialStats = new int [3];
				getSpecialStartPosition(specialStats);
				rv.m_bytesDownloaded = specialStats[0];
				
				url = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);
				
				// Finds the file that holds the first byte not yet on disk. With sizes 100, 50 and
				// 70 and 120 bytes downloaded, the running sums are 100 and then 150, so the
				// second file is chosen. If everything is already on disk, the last file is used.
				int glue = 0;
				int sfs;
				String startingResFileName = null;
				for (int spot = 0; spot < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; spot++)
				{
					sfs = GameLet.SPECIAL_RES_FILESIZE_ARRAY[spot];
					glue += sfs;
					
					if (glue > rv.m_bytesDownloaded)
					{
						startingResFileName = GameLet.SPECIAL_RES_FILENAME_ARRAY[spot];
						break;
					}
				}
				
				if (startingResFileName == null)
				{
					startingResFileName = GameLet.SPECIAL_RES_FILENAME_ARRAY[GameLet.SPECIAL_RES_FILENAME_ARRAY.length - 1];
				}
				
				m_specialCurrentFilename = GluUtil.getRelativeFilename(startingResFileName);
				
				fDest = getSecondaryFile(startingResFileName);
			}
			else if (resource_type == 2)
			{
				url = GameLet.instance.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL);
				m_specialCurrentFilename = GluUtil.getRelativeFilename(optionalSpecialFileFullPath);
				
				fDest = new File(optionalSpecialFileFullPath);
				
				// A range part always starts fresh, so its counter begins at zero.
				rv.m_bytesDownloaded = 0;
			}
			else
			{
				url = GameLet.instance.m_nativeProperties.get(GameLet.RES_FILE_URL_KEY_TO_USE);
				
				final String filePath = rv.m_downloadFilename;
				fDest = new File(filePath);
			}
			
			fTmp = new File(rv.m_tempFilename);	
	
			HttpURLConnection connection = null;
			Debug.log("Downloading " + (resource_type == 0 ? "main" : resource_type == 1 ? "special" : resource_type == 2 ? "special_part" : resource_type == 3 ? "DLC" : "unknown") + " file from URL: " + url);
	
			int count = -1;
			int statusCode = -1;
			
			// append to the existing destination file when resuming
			boolean doPartialSave = rv.m_bytesDownloaded != 0;
			
			// The special set appends only when its starting file already holds bytes; a range
			// part always overwrites its file.
			if (resource_type == 1)
			{
				doPartialSave = !(!fDest.exists() || fDest.length() <= 0);
			}
			else if (resource_type == 2)
			{
				doPartialSave = false;
			}
			
			try
			{
				Debug.log(fDest.getAbsolutePath());

				// Free space is measured on external storage when the target path contains
				// /sdcard/, and on the data directory otherwise.
				int root_index = fDest.getAbsolutePath().indexOf("/sdcard/");
				
				final StatFs targetStatFs = new StatFs(root_index == -1 ? Environment.getDataDirectory().getAbsolutePath() : "/sdcard/");
				final StatFs rootStatFs = new StatFs(Environment.getDataDirectory().getAbsolutePath());
				final StatFs sdcardStatFs = new StatFs("/sdcard/");

				Debug.printStatFs("root FS", rootStatFs);
				Debug.printStatFs("sdcard FS", sdcardStatFs);
				Debug.printStatFs("target FS", targetStatFs);

				final byte [] tempData = new byte[4092];
				
				// A zero block count is marked as -1, which switches to the write test below. The
				// product is taken in long so a large volume cannot overflow: 4096-byte blocks
				// times 1,000,000 blocks is more than an int can hold.
				final long spaceAvailableBytes = (targetStatFs.getBlockCount() == 0) ? -1 : ((long)(targetStatFs.getBlockSize()) * (long)targetStatFs.getAvailableBlocks());
				
				// Bytes still needed: the primary size or the special total minus what is already
				// downloaded, or the whole length of a range part.
				long remaining_space_in_bytes = GameLet.RES_FILE_SIZE_TO_USE - rv.m_bytesDownloaded;
				if (resource_type == 1)
				{
					remaining_space_in_bytes = getSpecialFileSize() - rv.m_bytesDownloaded;
				}
				else if (resource_type == 2)
				{
					remaining_space_in_bytes = optionalSpecialDownloadLength;
				}
				
				if (spaceAvailableBytes != -1)
				{
					Debug.log("Space available: " + spaceAvailableBytes);
					
					if (remaining_space_in_bytes > spaceAvailableBytes)
					{
						Debug.log("Insufficient storage. bailing...");
						downloadError = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE_DETAILED), GluUtil.getBytesStringNice(remaining_space_in_bytes), GluUtil.getBytesStringNice(spaceAvailableBytes));
						throw new Exception();
					}
				}
				else
				{
					Debug.log("Could not determine space available. Doing it the old fashioned way.");
					
					// With no free-space figure, space is tested by writing filler of the needed
					// size into the temp file. A write IOException means there is too little room.
					// The temp file is removed afterwards in either case.
					fos = new FileOutputStream(fTmp, false);
	
					// start fresh
					fTmp.delete();
					fTmp.createNewFile();
					
					int testBufferSize = 0;
					// Writes whole tempData chunks until the needed size is reached or the user
					// cancels. For 10000 bytes, three writes of 4092 reach 12276 and stop.
					while (remaining_space_in_bytes >= 0)
					{
						if (testBufferSize >= remaining_space_in_bytes || rv.m_downloadCancelled)
						{
							break;
						}
						
						try
						{
							fos.write(tempData, 0, tempData.length);
							testBufferSize += tempData.length;
						}
						catch(IOException e) 
						{
							Debug.log("Could not create temp file. Insufficient storage. bailing...");
							downloadError = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GluUtil.getBytesStringNice(remaining_space_in_bytes));
							break;
						}
					}
					
					try
					{
						fos.close();
						fos = null;
					}
					catch(Exception e) 
					{
						// no consequences
					}
	
					// clean up temp
					try
					{
						if (fTmp.exists())
						{
							fTmp.delete();
						}
					}
					catch(Exception e) 
					{
						// no consequences
					}
					
					if (downloadError != null)
					{
						throw new Exception();
					}
				}

				// Callers pass -1 and -1 for a whole-file download, which then resumes from
				// m_bytesDownloaded rather than asking for a fixed range.
				final boolean doRangeContinuationInstead = optionalSpecialDownloadOffset >= 0 && optionalSpecialDownloadLength > 0;
				
				// any I/O failure while connecting is reported as a connection failure
				try
				{
					connection = doRangeContinuationInstead ? GluUtil.createURLConnection(url, optionalSpecialDownloadOffset, optionalSpecialDownloadLength) : GluUtil.createURLConnection(url, rv.m_bytesDownloaded);

					statusCode = connection.getResponseCode();
					Debug.log("Response message: " + connection.getResponseMessage());
					Debug.log("Response method: " + connection.getRequestMethod());
					
					final int contentLength = GluUtil.getContentLength(connection);
					if (contentLength == 0)
					{
						Debug.log("Will not do file size check.");
					}
					else
					{
						Debug.log("Will do file size check, content-length=" + contentLength);
					}
					
					// Accepts the response only when the byte already on disk for a 206, or zero
					// for a 200, plus the content length adds up to the full expected size; range
					// parts, and responses of unknown length, skip this check.
					boolean sizeAccepted = true;
					// For example, with 120 bytes on disk and a 220-byte total, a 206 response
					// with a length of 100 passes, while a 200 response must carry all 220 bytes.
					if (resource_type == 1)
					{
						sizeAccepted = contentLength == 0 || ((statusCode == 206 ? rv.m_bytesDownloaded : 0) + contentLength) == getSpecialFileSize();
					}
					else if (resource_type == 0)
					{
						sizeAccepted = contentLength == 0 || ((statusCode == 206 ? rv.m_bytesDownloaded : 0) + contentLength) == GameLet.RES_FILE_SIZE_TO_USE;
					}
					else if (resource_type == 2)
					{
						sizeAccepted = true;
					}
					
					if (sizeAccepted)
					{
						if (statusCode == 206)
						{
							Debug.log("Resume successful.");
						}
						else if (statusCode == 200)
						{
							if (rv.m_bytesDownloaded != 0)
							{
								Debug.log("Resume not supported.");
								// A 200 restarts from byte zero, so the counter is reset and the
								// body overwrites the output from its start, for the special set
								// from its first file.
								rv.m_bytesDownloaded = 0;
								doPartialSave = false;
								if (resource_type == 1)
								{
									// specialStats[1] is the index of the file being written, so
									// it returns to the first file along with the byte counters.
									specialStats[0] = specialStats[1] = specialStats[2] = 0;
									m_specialCurrentFilename = GluUtil.getRelativeFilename(GameLet.SPECIAL_RES_FILENAME_ARRAY[0]);
									fDest = getSecondaryFile(GameLet.SPECIAL_RES_FILENAME_ARRAY[0]);
								}
							}
						}
						else if (statusCode == 416)
						{
							// ProtocolException is an IOException, so the handler below rethrows
							// it, and the outer handler reports the 416 as a connection failure.
							Debug.log("416: Requested range not satisfiable. The optional resource file is probably fine.");
							throw new ProtocolException("Everything's fine.");
						}
						else
						{
							throw new IOException("Response code: " + statusCode);
						}
						
						is = connection.getInputStream();
					}
					else
					{
						downloadError = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE), GluUtil.getString(R.string.app_name), GameLet.instance.m_fullVersion);
						throw new Exception();
					}
				}
				catch(UnknownHostException e)
				{
					// Both handlers rethrow as ProtocolException, so failures while connecting are
					// reported as a failed connection rather than a dropped one.
					Debug.log(e.getMessage(), e);
					throw new ProtocolException(e.getMessage());
				}
				catch(IOException e)
				{
					Debug.log(e.getMessage(), e);
					throw new ProtocolException(e.getMessage());
				}
				
				// Appends when resuming and truncates otherwise; for the special set, this opens
				// only the starting file.
				fos = new FileOutputStream(fDest, doPartialSave);
				Debug.log("Download: Starting to grab from buffer. bufferSize=" + tempData.length + " File=" + fDest.getAbsolutePath());
				
				// The cancel flag is checked after each read, so a buffer read after cancellation
				// is dropped unwritten.
				while ((count = is.read(tempData)) != -1 && !rv.m_downloadCancelled)
				{
					try
					{
						if (resource_type == 1)
						{
							// Splits each buffer at file boundaries, where dif is the room left in
							// the current file. With a 100-byte file holding 90 bytes and a
							// 30-byte read, the first 10 bytes complete that file, the next file
							// is opened, and the remaining 20 bytes go to it.
							int dataIdx = 0;
							while (count > 0)
							{
								int shardFileSize = GameLet.SPECIAL_RES_FILESIZE_ARRAY[specialStats[1]];
								int dif = shardFileSize - specialStats[2];
								if (dif == count)
								{
									fos.write(tempData, dataIdx, count);
									specialStats[1]++;
									specialStats[2] = 0;
									specialStats[0] += count;
									count = 0;
								}
								else if (dif > count)
								{
									fos.write(tempData, dataIdx, count);
									specialStats[2] += count;
									specialStats[0] += count;
									count = 0;
								}
								else
								{
									fos.write(tempData, dataIdx, dif);
									specialStats[1]++;
									specialStats[2] = 0;
									specialStats[0] += dif;
									dataIdx += dif;
									count -= dif;
								}
								
								// A new output file is opened only after one is completed and
								// while more files remain. If there is more data than the sizes
								// allow, the index runs past the array and the
								// ArrayIndexOutOfBoundsException handler below takes over.
								if (specialStats[2] == 0 && specialStats[1] < GameLet.SPECIAL_RES_FILESIZE_ARRAY.length)
								{
									fos.close();
									
									int specialFilesIdx = specialStats[1];
									m_specialCurrentFilename = GluUtil.getRelativeFilename(GameLet.SPECIAL_RES_FILENAME_ARRAY[specialFilesIdx]);
									
									fDest = getSecondaryFile(GameLet.SPECIAL_RES_FILENAME_ARRAY[specialFilesIdx]);
									fos = new FileOutputStream(fDest, false);
								}
							}
							
							rv.m_bytesDownloaded = specialStats[0];
						}
						else
						{
							fos.write(tempData, 0, count);
							
							// Only primary and range downloads advance the counter here; the
							// special set takes its count from specialStats above.
							if (isPrimary || resource_type == 2)
							{
								rv.m_bytesDownloaded += count;
							}
						}
					}
					catch(IOException e)
					{
						Debug.log("Download failed.", e);
						// A write failure is reported as lack of storage. For the primary file,
						// the counter is then set to what actually reached disk, so a resume
						// starts from there.
						downloadError = String.format(GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GluUtil.getBytesStringNice(GameLet.RES_FILE_SIZE_TO_USE));
						
						try
						{
							fos.close();
							fos = null;
							
							if (fDest.exists() && isPrimary)
							{
								rv.m_bytesDownloaded = (int)fDest.length();
							}
						}
						catch(Exception e2)
						{
							// no consequences
						}
						
						throw new Exception();
					}
				}
				
				Debug.log("Download: Finished grabbing from server.   count=" + count);
				
				fos.close();
				fos = null;
				
				if (rv.m_downloadCancelled)
				{
					downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
				}
			}
			catch (ProtocolException e) 
			{
				Debug.log("Connection failed, error: " + statusCode + "  " + e, e);
				downloadError =	GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
			}
			catch (IOException e) 
			{
				Debug.log("Filename: " + fDest.getAbsolutePath(), e);
	
				downloadError =	GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
			}
			catch(ArrayIndexOutOfBoundsException e)
			{
				Debug.log("Logic error: " + e, e);
				
				// For special downloads, this leaves the method as a RuntimeException after the
				// finally block has closed the streams; the download threads catch it and report a
				// generic failure.
				if (resource_type == 1 || resource_type == 2)
				{
					throw new RuntimeException("Your special *.gpk resource pack is the wrong URL. (filesize larger than expected) Fix it in the properties file.");
				}
			}
			catch(Exception e) 
			{
				// Messages set before a deliberate throw, such as low storage or a bad size, are
				// kept; only an exception with no message set gets the generic text.
				if (downloadError == null)
				{
					Debug.log("Unknown download error.", e); 
					downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e.toString() + ")";
				}
			}
			finally 
			{
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
				
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			
				if (connection != null) {
					try {
						connection.disconnect();
					} catch (Exception e) {
					}
				}
			}

			// An empty destination file is removed. For types 0 to 2, any file is also removed
			// when the counter ended at zero. A non-empty file that is left marks partial
			// progress.
			boolean storePartialProgress = false;

			if (fDest.exists())
			{
				if (fDest.length() == 0)
				{
					fDest.delete();
				}
				else
				{
					storePartialProgress = true;
				}	
			}
			
			if (rv.m_bytesDownloaded == 0)
			{
				if (resource_type == 0 || resource_type == 1 || resource_type == 2)
				{
					storePartialProgress = false;
					
					if (fDest.exists())
					{
						fDest.delete();
					}
				}
			}
			
			// An attempt that leaves no destination file counts as a failure, even when nothing
			// went wrong earlier.
			if (!fDest.exists())
			{
				if (downloadError == null)
				{
					Debug.log("unknown download error... file doesn't exist");
					downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
				}
			}
												
			if (downloadError == null)
			{
				// Only the primary download touches the status file. Success clears the
				// interrupted flag, while failure sets it when partial data remains; once set,
				// only a success clears it.
				if (isPrimary)
				{
					m_mainResFileInterrupted = false;
					saveFile();
				}
				else if (resource_type == 3)
				{
					throw new RuntimeException("implement me!!!");
				}
			}
			else
			{
				if (isPrimary)
				{
					m_mainResFileInterrupted = m_mainResFileInterrupted || storePartialProgress;
					saveFile();
				}
			}
		}
		
		return downloadError;
	}
	
	/**
	 * Starts a thread that downloads the primary file and sets the view's result fields. On
	 * success, the view moves to state 5 when special files still need downloading, and to state 1
	 * when special files exist and pass. Otherwise its state is left alone.
	 */
	public final void downloadResFile()
	{
		m_downloadThread = new Thread()
		{
			@Override
			public void run()
			{
				// Special-file integrity is judged before the primary download starts, from the
				// files as they are at that moment.
				final boolean requireSpecialDownload = GluDownloadResMgr.areThereSpecialFiles() && !GluDownloadResMgr.this.verifySpecialFileIntegrity();

				final ResFileDownloadView rv = ResFileDownloadView.instance;
				
				if (rv != null)
				{
					try
					{
						rv.m_downloadError = downloadFile((byte)0, null, -1, -1);
					}
					catch(Exception e) 
					{
						rv.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					
					rv.m_downloadFailed = rv.m_downloadError != null;
					
					rv.m_downloadDone = true;
					// Notifications are sent only while the app is paused. When a special download
					// is still to follow, a success is not announced, but a failure is.
					if (GluUtil.isAppPaused())
					{
						if (!requireSpecialDownload || rv.m_downloadFailed)
						{
							if (rv.m_downloadFailed)
							{
								Debug.log("===============================================================\n= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n===============================================================");
								GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT), GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));
							}
							else
							{
								Debug.log("***************************************************************\n********************** DOWNLOAD IS DONE ***********************\n***************************************************************");
								GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT), GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));
							}
						}
					}
					
					m_downloadThread = null;
					
					if (!rv.m_downloadFailed)
					{
						if (requireSpecialDownload)
						{
							rv.newState(5);
						}
						else
						{
							if (areThereSpecialFiles())
							{
								rv.newState(1);
							}
						}						
					}
				}
			}
		};
		
		m_downloadThread.start();
	}
	
	/**
	 * Starts a thread for the special files. If a checksum pass left failing parts, each is
	 * fetched by range and checked again; otherwise the whole set is streamed as type 1. Success
	 * clears all checksum state, so a later pass starts over. Failure keeps the parts still
	 * listed, so a retry fetches only those.
	 */
	public final void downloadSpecialResFile()
	{
		m_downloadThread = new Thread()
		{
			@Override
			public void run()
			{
				final ResFileDownloadView rv = ResFileDownloadView.instance;
				
				if (rv != null)
				{
					try
					{
						if (GluDownloadResMgr.this.wereSpecialFilesChecksummed() && GluDownloadResMgr.this.m_splitSpecialDownloads.size() > 0)
						{
							SplitDownloadSpec current = null;
							// Backwards again, so that removing a finished part does not shift the
							// parts still to be visited. After each part the live counter goes back
							// to zero, and a part's bytes join the completed total only once it has
							// passed its check, so a part that is fetched again is not counted twice.
							for (int i = GluDownloadResMgr.this.m_splitSpecialDownloads.size() - 1; i >= 0; i--)
							{
								current = GluDownloadResMgr.this.m_splitSpecialDownloads.elementAt(i);
								Debug.log("Downloading a file in part, offset=" + current.downloadOffset + "   length=" + current.downloadLength);
								rv.m_downloadError = downloadFile((byte)2, current.fullFilename, current.downloadOffset, current.downloadLength);
								if (rv.m_downloadError != null)
								{
									break;
								}
								
								ResFileDownloadView.instance.m_bytesDownloaded = 0;
								
								// redoChecksum reads the file again instead of using the result
								// cached during the checksum pass.
								if (!current.redoChecksum())
								{
									rv.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
									break;
								}
								else
								{
									GluDownloadResMgr.this.m_specialFilePartCompletedSoFar += current.downloadLength;
									GluDownloadResMgr.this.m_splitSpecialDownloads.removeElementAt(i);
								}
							}
						}
						else
						{
							rv.m_downloadError = downloadFile((byte)1, null, -1, -1);
						}
					}
					catch(Exception e) 
					{
						rv.m_downloadError = GluUtil.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC);
					}
					
					rv.m_downloadFailed = rv.m_downloadError != null;
					
					if (!rv.m_downloadFailed)
					{
						GluDownloadResMgr.this.m_splitSpecialDownloads.removeAllElements();
						GluDownloadResMgr.this.m_specialFilesChecksummed = false;
						GluDownloadResMgr.this.m_specialFilesBeingChecksummed = false;
						GluDownloadResMgr.this.m_specialFilePartTotal = 0;
						GluDownloadResMgr.this.m_specialFilePartCompletedSoFar = 0;
					}
					
					rv.m_downloadDone = true;
					if (GluUtil.isAppPaused())
					{
						if (rv.m_downloadFailed)
						{
							Debug.log("===============================================================\n= !!!!!!!!!!!!!!!!!!!!! DOWNLOAD FAILED !!!!!!!!!!!!!!!!!!!!! =\n===============================================================");
							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_SHORT), GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_FAILURE_TICKER));
						}
						else
						{
							Debug.log("***************************************************************\n********************** DOWNLOAD IS DONE ***********************\n***************************************************************");
							GluUtil.sendNotification(GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT), GluUtil.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_TICKER));
						}
					}
					
					m_downloadThread = null;
				}
			}
		};
		
		m_downloadThread.start();
	}
	
	public final boolean specialFilesChecksumInProgress()
	{
		return m_specialFilesBeingChecksummed;
	}
	
	/**
	 * Describes one special file as a byte range of the combined download, with its expected
	 * checksum; the first check's result is cached.
	 */
	public static final class SplitDownloadSpec
	{
		public String fullFilename = null;
		public long checksum = 0;
		public int downloadOffset = 0;
		public int downloadLength = 0;
		
		private boolean m_checksumDetermined = false;
		private boolean m_checksumResult = false;
		
		public SplitDownloadSpec(String ffname, long cs, int dlOfs, int dlLen)
		{
			fullFilename = ffname;
			checksum = cs;
			downloadOffset = dlOfs;
			downloadLength = dlLen;
		}
		
		public final boolean checksumPassed()
		{
			// Returns the cached result once any check has run; otherwise it runs the check now.
			return (m_checksumDetermined) ? m_checksumResult : redoChecksum();
		}
		
		public final boolean redoChecksum()
		{
			boolean result = false;
			
			final File f = new File(fullFilename);
			if (f.exists())
			{
				// Passes when performChecksum returns null and the length equals downloadLength; a
				// missing file fails without being checksummed.
				result = GluUtil.performChecksum(f, checksum, downloadLength) == null && f.length() == downloadLength;
			}
			
			m_checksumDetermined = true;
			m_checksumResult = result;
			
			return m_checksumResult;
		}
	}
	
	/**
	 * Progress across range parts: the bytes of verified parts plus the live counter, which is
	 * reset to zero after each part. This needs the view instance to exist.
	 */
	public final int getSpecialFilePartDownloaded()
	{
		return m_specialFilePartCompletedSoFar + ResFileDownloadView.instance.m_bytesDownloaded;
	}
	
	/**
	 * Accumulated by the checksum thread and reset only after a successful special download.
	 */
	public final int getSpecialFilePartTotal()
	{
		return m_specialFilePartTotal;
	}
}
