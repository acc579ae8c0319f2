/*
 * Downloads the main file, a pack of consecutive special files and a list of optional media files,
 * and keeps per-file progress in a small status file in the save directory. download() does the
 * work for every type: it picks the target file and URL, works out a resume offset from saved
 * state or from what is on disk, probes storage for main and special downloads, streams the HTTP
 * body to disk, and records the outcome through saveStatus() or setFileStatus(). The constructor
 * must run first, since it sets the singleton and fills fileStatuses, which many helpers index.
 * Threads started here are given this object and share its fields, including the
 * getResumableSize() cache.
 */
package com.nordanix.android;

import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class ResourceDownloader
{
   // singleton instance
   public static ResourceDownloader instance = null;

   // status of download
   public boolean ready = false;
   // if disabled, user requested not to receive optional content
   public boolean enabled = false;

   // cached progress of getResumableSize()
   public int resumeIndex = 0;
   /**
    * Together with resumeIndex, lets getResumableSize() skip re-measuring files it has already
    * summed; resetProgress() clears both.
    */
   public long resumeBytes = 0;

   public int optionalResourceCount = 0;
   public int unusedIndex = 0;

   // fixed-size block written to the status file
   public byte []fileStatusBuffer = new byte [255];
   // status of each optional file
   public byte []fileStatuses = null;

   // the thread downloading resources
   public Thread downloadThread = null;

   // for resuming special downloads
   final private static int SPECIAL_STAT_BYTE_START = 0;
   final private static int SPECIAL_STAT_NTH_FILE_START = 1;
   final private static int SPECIAL_STAT_SINGLE_FILE_BYTE_START = 2;

   // indicates which file we are processing
   // in the special download thread
   public  String currentFileName = null;
   
   // ********************************************************************
   // Constants
   // ********************************************************************

   final static byte STATUS_NONE      = 0;
   /**
    * These are the per-file values kept in fileStatuses and written one byte each to the status
    * file.
    */
   final static byte STATUS_PENDING   = 1;
   final static byte STATUS_PARTIAL   = 2;
   final static byte STATUS_COMPLETE  = 3;

   // these are file type IDs used in application
   final public static byte TYPE_MAIN     = 0;
   final public static byte TYPE_SPECIAL  = 1;
   final public static byte TYPE_DLC      = 2;
   /**
    * TYPE_OPTIONAL has the value 3, the same as STATUS_COMPLETE, and download() passes it as the
    * status of a finished optional file.
    */
   final public static byte TYPE_OPTIONAL = 3;
   
   /**
    * Used only for the download log line; any value outside the four type IDs gives unknown.
    */
   private String typeName (byte type)
   {
      if (type == TYPE_MAIN)
         return "main";
      else if (type == TYPE_SPECIAL)
         return "special";
      else if (type == TYPE_DLC)
         return "DLC";
      else if (type == TYPE_OPTIONAL)
         return "optional";
      else
         return "unknown";
   }

   // ********************************************************************
   // Constructor / initialization
   // ********************************************************************

   public ResourceDownloader ()
   {
      // Set before the status file is touched, so the singleton exists whichever way the load
      // below turns out.
      instance = this;
      
      // An existing status file restores the flags and per-file statuses; otherwise reset(true)
      // builds zeroed statuses and writes a fresh file.
      if (statusFileExists())
      {
         loadStatus();
      }
      else
      {
         initialize();
      }
      
   }

   /**
    * Downloads one resource and returns null on success or a user-facing failure message. Only
    * optional downloads use the url and filename arguments; special and main downloads replace
    * both from the game properties and the download view. Main progress lives in the view's
    * resumeOffset, special progress is rebuilt from file lengths on disk, and optional progress is
    * the file's own length, so a later call resumes where this one stopped.
    */
   final String download (byte type, String url, String filename)
   {
      // The view supplies the main file path, the temp path, the resume offset and the waiting
      // flag that cancels the transfer.
      ResFileDownloadView app = ResFileDownloadView.current;

      // if our application has been destroyed, don't try to save to disk
      if (app == null) return "app done";
      
      // Stays null unless a step fails; it is both the return value and what decides how the
      // outcome is recorded at the end.
      String failureReason = null;

      // connection we're downloading from
      HttpURLConnection urlConnection = null;

      // file we are writing to
      FileOutputStream downloadedFile = null;

      InputStream fileUrlInputStream = null;

      // Kept outside the try so the ProtocolException handler can tell a 416 from other failures;
      // -1 means no status was read.
      int sc = -1;

      byte []transferBuffer = null;

      boolean isMain = type == TYPE_MAIN;

      File f = null;
      File tempFile = null;

      int[] specialStats = null;

      if (type == TYPE_OPTIONAL)
      {
         // An optional file lives in the same directory as the game data file.
         f = getResourceFile(filename);
      }
      else if (type == TYPE_SPECIAL)
      {
         specialStats = new int [3];
         // The resume state is rebuilt from the files on disk. specialStats[0] is the total number
         // of bytes, specialStats[1] is the index of the first file that is not complete, and
         // specialStats[2] is the number of bytes already in that file.
         computeResumeState (specialStats);
         // Resumes from the total bytes on disk. With file sizes 100 and 50 and 100 and 20 bytes
         // present, the offset is 120, and getFileNameForOffset(120) selects the second file.
         app.resumeOffset = specialStats[SPECIAL_STAT_BYTE_START];
         currentFileName = getFileNameForOffset (app.resumeOffset);
         filename = currentFileName;
         // The pack has a single URL whose body is split across the special files by their
         // expected sizes.
         url = (String) GameLet.instance.properties.get (GameLet.specialUrlKey);
         f = getResourceFile (currentFileName);
      }
      else
      {
         // The main download ignores both arguments and takes its URL from the properties and its
         // path from the view.
         url = (String) GameLet.instance.properties.get(GameLet.mainUrlKey);
         filename = app.filePath;
         f = new File(filename);
      }

      tempFile = new File(app.tempPath);

      Log.a("Downloading " + typeName(type) + " file from URL: " + url);
     
      // For main, resuming depends only on a nonzero saved offset; the optional and special
      // branches below override this from the file on disk.
      boolean resume = app.resumeOffset != 0;
      
      // determine presence of existing file and if we can resume
      int offsetBytes = app.resumeOffset;
      if (type == TYPE_OPTIONAL) // optional file
      {
         // The resume offset is the length already on disk, so an optional file holding 3000 bytes
         // resumes at byte 3000.
         offsetBytes = f.exists() ? (int)f.length() : 0;
         if (f.exists() && f.length() > 0)
         {
            resume = true;
         }
         else
         {
            resume = false;
         }
         
      } // special - resume if *.gpkXX has nonzero length
      else if (type == TYPE_SPECIAL)
      {
         // offsetBytes stays at the pack-wide total; only append mode depends on whether the
         // current file already has bytes.
         resume = f.exists() && f.length() > 0; 
      }

      try
      {
         // The probe writes this buffer's still-zero contents; the transfer loop reuses the same
         // buffer.
         transferBuffer = new byte [4092 ];

         // Main and special downloads first write dummy data as long as the remaining download to
         // a temp file; a write failure is reported as insufficient storage before any network
         // access.
         if (type != TYPE_OPTIONAL)
         {
            // reserve the full download size in a temp file to make sure there is enough storage
            downloadedFile = new FileOutputStream(tempFile, false);
            tempFile.delete();
            tempFile.createNewFile();
            // Example: a 10,000,000-byte main file resumed at 4,000,000 probes 6,000,000 bytes.
            long totalSize = GameLet.mainFileSize - offsetBytes;
            int segmentSize = 4092;
            
            if (type == TYPE_SPECIAL)
            {
               totalSize = getSpecialFilesSize() - offsetBytes;
            }
            
            try
            {
               // Whole segments are written, so the probe can exceed totalSize by up to 4091
               // bytes; a cancel stops it early.
               for (int z = 0; z < totalSize && !app.waiting; z += segmentSize)
               {
                  try
                  {
                     downloadedFile.write (transferBuffer, 0, segmentSize);
                  }
                  catch (IOException e)
                  {
                     Log.a ("Could not create temp file. Insufficient storage. bailing...");
                     failureReason = String.format (GameUtils.getResourceString (R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GameUtils.formatLongWithCommas (GameLet.mainFileSize));
                     // Thrown with failureReason already set, so the final generic handler keeps
                     // the storage message instead of the unknown-error text.
                     throw new Exception();
                  }
               }
            }
            finally
            {
               // The probe file is closed and deleted on every path, so it holds no space during
               // the real download.
               try
               {
                  downloadedFile.close();
                  downloadedFile = null;
               }
               catch (Exception e) { }

               try
               {
                  if (tempFile.exists())
                  {
                     tempFile.delete();
                  }
               }
               catch (Exception e) { }
            }
         }

         try
         {
            // 416 occurs when the requested resume offset is beyond the file size on the server.
            urlConnection = GameUtils.openConnection2 (url, offsetBytes);
            
            // Only 206 and 200 go on to read the body; every other status ends up in the
            // ProtocolException handler.
            sc = urlConnection.getResponseCode();

            if (sc == 206)
            {
               Log.a("Resume successful.");
            }
            else
            if (sc == 200)
            {
               if (offsetBytes != 0) // resume actually failed - their server ignored the Range: request
               {
                  Log.a ("Resume not supported.");
                  // On a 200 the download restarts from zero: the file is rewritten rather than
                  // appended to, and the main download's saved offset is cleared to match.
                  resume = false;
                  if (isMain)
                  {
                     // byte resuming is only used by main download
                     ResFileDownloadView.current.resumeOffset = 0;
                  }
                  else if (type == TYPE_SPECIAL)
                  {
                     // the pack starts over at its first file
                     specialStats[SPECIAL_STAT_BYTE_START] = specialStats[SPECIAL_STAT_NTH_FILE_START] = specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
                     // Writing restarts at the first special file, which is opened without append
                     // below because resume is now false.
                     currentFileName = GameLet.specialFileNames[0];
                     f = getResourceFile(currentFileName);
                  }
               }
            }
            else
            if (sc == 416)
            {
               Log.a ("416: Requested range not satisfiable. The optional resource file is probably fine.");
               // The outer handler treats a 416 on an optional file as success and leaves
               // failureReason null.
               throw new ProtocolException ("Everything's fine.");
            }
            else
            {
               // Becomes a ProtocolException in the handler just below and is reported as a
               // connection failure.
               throw new IOException ("Response code: " + sc);
            }

            // object for reading in from server
            fileUrlInputStream = urlConnection.getInputStream();
         }
         catch (UnknownHostException e)
         {
            Log.a (e.getMessage(), e);
            // Converting here makes connect-time errors report as connection failures, while
            // IOExceptions later in the transfer reach the outer handler as a dropped connection.
            throw new ProtocolException (e.getMessage());
         }
         catch (IOException e)
         {
            Log.a (e.getMessage(), e);
            throw new ProtocolException (e.getMessage());
         }

         // Appends when resuming and truncates otherwise; for special downloads this is the file
         // picked from the offset, or the first file after a restart.
         downloadedFile = new FileOutputStream(f, resume);

         int len = transferBuffer.length;

         while (true)
         {
            len = fileUrlInputStream.read(transferBuffer);

            // Cancellation is checked once per buffer; the bytes written so far stay on disk and
            // in the offset, so a later call can resume.
            if (len == -1 || (ResFileDownloadView.current.waiting))
            {
               downloadedFile.close();
               downloadedFile = null;

               if (ResFileDownloadView.current.waiting)
               {
                  failureReason = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_CANCELLED_BY_USER);
               }
               
               break;
            }

            try
            {
               if (type == TYPE_SPECIAL)
               {
                  int remaining;
                  int pos = 0;

                  // Splits each buffer across pack files by their expected sizes. With sizes 100
                  // and 50, at byte 90 of file 0, a 30-byte read finds 10 remaining: those 10
                  // finish file 0, the index moves to 1, and the other 20 go to file 1 once it is
                  // opened below.
                  while (len > 0)
                  {
                     // the bytes left in the special file
                     remaining = GameLet.specialFileSizes[specialStats[SPECIAL_STAT_NTH_FILE_START]] - specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START];
                     // The buffer ends exactly at a file boundary: the file is finished, and the
                     // next one is opened below if there is one.
                     if (remaining == len)
                     {
                        downloadedFile.write (transferBuffer, pos, len);
                        ++specialStats[SPECIAL_STAT_NTH_FILE_START];
                        specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
                        specialStats[SPECIAL_STAT_BYTE_START] = len + specialStats[SPECIAL_STAT_BYTE_START];
                        len = 0;
                     }
                     else if (remaining > len) // more data left over than what we downloaded
                     {
                        downloadedFile.write (transferBuffer, pos, len);
                        specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] += len;
                        specialStats[SPECIAL_STAT_BYTE_START] = len + specialStats[SPECIAL_STAT_BYTE_START];
                        len = 0;
                     }
                     else // we downloaded more data than we had left
                     {  // SO, advance to the next file
                        downloadedFile.write (transferBuffer, pos, remaining);
                        ++specialStats[SPECIAL_STAT_NTH_FILE_START];
                        specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = 0;
                        specialStats[SPECIAL_STAT_BYTE_START] += remaining;
                        len -= remaining;
                        pos += remaining;
                     }
                     // After each boundary the next file is opened and truncated. Past the last
                     // file nothing is opened, and any further bytes index specialFileSizes out of
                     // range, which the handler below reports as a wrong pack URL.
                     if (specialStats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] == 0 && specialStats[SPECIAL_STAT_NTH_FILE_START] < GameLet.specialFileSizes.length)
                     {
                        downloadedFile.close();
                        currentFileName = GameLet.specialFileNames [specialStats[SPECIAL_STAT_NTH_FILE_START]];
                        f = getResourceFile (currentFileName);
                        downloadedFile = new FileOutputStream (f, false);
                     }
                  }
                  // Publishes the pack-wide offset after every buffer; a nonzero value also keeps
                  // the end-of-call cleanup from deleting the file.
                  app.resumeOffset = specialStats[SPECIAL_STAT_BYTE_START];
               }
               else // increase resumeOffset by number of bytes read
               {
                  // Only main advances resumeOffset; an optional file's length on disk is its
                  // resume point.
                  downloadedFile.write(transferBuffer, 0, len);
                  if (isMain)
                  {
                     // byte resuming is only used by main download
                     ResFileDownloadView.current.resumeOffset += len;
                  }
               }
            }
            catch (IOException e)
            {
               // A write failure is reported as insufficient storage, quoting the main file size
               // whatever the type.
               failureReason = String.format (GameUtils.getResourceString (R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE), GameUtils.formatLongWithCommas (GameLet.mainFileSize));
               try
               {
                  downloadedFile.close();
                  downloadedFile = null;
                  // remember how much of the main file was written
                  if (f.exists() && isMain)
                  {
                     // Uses the real file length so the next attempt resumes right after the bytes
                     // that reached the file.
                     ResFileDownloadView.current.resumeOffset = (int)f.length();
                  }
               }
               catch (Exception e2) { }
               throw new Exception();
            }
         }
      }
      catch (ArrayIndexOutOfBoundsException arrayE)
      {
         Log.a ("Logic error: " + arrayE, arrayE);
         // Only special downloads turn this into a crash; for other types it is just logged and
         // failureReason is left as it was.
         if (type == TYPE_SPECIAL) throw new RuntimeException ("Your special *.gpk resource pack is the wrong URL. (filesize larger than expected) Fix it in the properties file.");
      }
      catch (ProtocolException e)
      {
         // A 416 on an optional file means the server has nothing past the local length, so the
         // existing file stands.
         if (sc == 416 && type == TYPE_OPTIONAL)
         {
            // nothing to do, everything is going to output OK
         }
         else
         {
            Log.a ("Connection failed, error: " + sc + "  " + e, e);
            failureReason = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED);
         }
      }
      catch (IOException e)
      {
         Log.a ("Filename: " + f.getAbsolutePath(), e);
         // IOExceptions that arrive here, from opening or creating files or from reading the body,
         // are reported as a dropped connection.
         failureReason = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED);
      }
      catch (Exception e)
      {
         // Keeps a message set before a deliberate throw; only unexpected exceptions get the
         // generic text.
         if (failureReason == null)
         {
            Log.a("Unknown download error.", e);
            failureReason = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_UNKNOWN_REASON) + " (" + e.toString() + ")";
         }
      }
      finally
      {
         // Each close swallows its own error, so one failure doesn't skip the remaining cleanup.
         if (downloadedFile != null)
         {
            // close file and disconnect (in this order)
            try
            {
               downloadedFile.close();
            }
            catch (Exception e) { }
         }

         if (fileUrlInputStream != null)
         {
            try
            {
               fileUrlInputStream.close();
            }
            catch (Exception e) { }
         }

         if (urlConnection != null)
         {
            try
            {
               urlConnection.disconnect();
            }
            catch (Exception e){ }
         }
      }

      boolean isComplete;

      // An empty output file is deleted and counts as incomplete; any non-empty file counts as
      // complete here, even a partial one.
      if (f.exists())
      {
         if (f.length() == 0)
         {
            f.delete();
            isComplete = false;
         }
         else
         {
            isComplete = true;
         }
      }
      else
      {
         isComplete = false;
      }

      // nothing was kept to resume from, so discard the main or special file
      if (app.resumeOffset == 0 && (type == TYPE_MAIN || type == TYPE_SPECIAL) && f.exists())
      {
         f.delete();
         isComplete = false;
      }

      // A missing file with no recorded failure still fails, as when an optional file with no
      // local bytes gets a 416.
      if (!f.exists() && failureReason == null)
      {
         failureReason = GameUtils.getResourceString(R.string.IDS_DOWNLOAD_FAILED_COULD_NOT_SAVE);
      }

      // update conditions for next time
      if (failureReason == null)
      {
         if (type == TYPE_MAIN)
         {
            // Success stores ready as false; on failure, below, ready turns true once a non-empty
            // main file exists, and stays true.
            ready = false;
            saveStatus();
         }
         else if (type == TYPE_SPECIAL)
         {

         }
         else if (type == TYPE_OPTIONAL)
         {
            // The value 3 passed here matches STATUS_COMPLETE, so a finished optional file is
            // recorded as complete.
            setFileStatus (TYPE_OPTIONAL, filename);
         }
         else
         if (type == TYPE_DLC)
         {
            throw new RuntimeException ("implement me!!!");
         }

      }
      else
      {
         // remains incomplete or unset
         if (type == TYPE_MAIN)
         {
             ready = ready || isComplete;
             saveStatus();
         }
         else if (type == TYPE_OPTIONAL)
         {
            // A failed optional download keeps its bytes as partial, which markFilesPending()
            // deletes later; an empty or missing file goes back to none.
            if (isComplete)
               setFileStatus (STATUS_PARTIAL, filename);
            else
            {
               setFileStatus (STATUS_NONE, filename);
            }
         }
      }

      return failureReason;
   }

   /**
    * Shows a yes/no alert that asks either to enable optional media or to delete it, quoting the
    * size on disk; it does nothing while another dialog is showing. The answer goes to a callback
    * found by class and method name, chosen by the enable flag.
    */
   private void showMediaPrompt (boolean enable)
   {
      if (!GameUtils.isDialogShowing())
      {
         String msg;
         // The size comes from getResumableSize(), which stops at the first missing optional file,
         // and appears only in the delete prompt.
         int size = getResumableSize();
         if (enable)
            msg = GameUtils.getResourceString (R.string.IDS_ENABLE_OPTIONAL_MEDIA_PROMPT);
         else
         if (size == 0)
            msg = GameUtils.getResourceString (R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT_WITH_NOTHING);
         else
            msg = String.format (GameUtils.getResourceString (R.string.IDS_DELETE_OPTIONAL_MEDIA_PROMPT), GameUtils.formatKilobytes (size));

         GameUtils.showAlert (GameUtils.getResourceString (R.string.app_name),
                              msg,
                              GameUtils.getResourceString (R.string.IDS_YES),
                              GameUtils.getResourceString (R.string.IDS_NO),
                              GameUtils.getDefaultMethod ("GluDownloadResMgr", (enable ? "enableMediaDialogCallback" : "deleteMediaDialogCallback")));
      }
   }

   /**
    * Builds the path of filename in the same directory as the game data file; returns null when
    * there is no data file or its path has no slash.
    */
   public File getResourceFile(String filename)
   {
      File f = GameUtils.findGameDataFile();
      if (f == null)
      {
         return null;
      }
      else
      {
         String path = f.getAbsolutePath();
         int n = path.lastIndexOf("/");

         if (n != -1)
         {
            path = path.substring(0, path.lastIndexOf("/") + 1) + filename;
            return new File(path);
         }

         return null;

      }
   }

   /**
    * Walks the cumulative file sizes to find the special file holding a pack-wide offset. With
    * sizes 100 and 50, offsets 0 to 99 give the first file, 100 to 149 the second, and 150 or more
    * fall through to the last file.
    */
   public String getFileNameForOffset(int offset)
   {
      int n = 0;
      int z;
      String fileName;
      
      for (z = 0; z < GameLet.specialFileNames.length; ++z)
      {
         n += GameLet.specialFileSizes[z];
         
         if (n > offset)
            return GameLet.specialFileNames[z];
      }
         
      fileName = GameLet.specialFileNames [GameLet.specialFileNames.length - 1];
         
      return fileName;
   }

   /**
    * Walks the numbered optional-file properties from 0 until the name matches or a key is
    * missing, then stores the status at that index and saves. fileStatuses must reach the matched
    * index; a name that is not listed only logs a warning.
    */
   public void setFileStatus (byte status, String fileName)
   {
      // find the index of the optional file with this name
      int z;
      String filename = null;
      Hashtable t = GameLet.instance.properties;

      for (z = 0; true; ++z)
      {
         filename = (String) t.get ("Glu-Optional-Res-File-" + z);

         if (filename == null || filename.equals (fileName))
         {
            break;
         }
      }

      if (filename == null)
      {
         Log.a ("Warning: Cannot set file status for " + fileName + " (not found)");
      }
      else
      {
         fileStatuses[z] = status;
         saveStatus();
      }

   }

   /**
    * Clears the status block and replaces fileStatuses with one zero entry per optional resource;
    * save=false lets loadStatus() fill the fresh arrays from disk before anything is written.
    */
   public void reset (boolean save)
   {
      for (int z = 0; z < fileStatusBuffer.length; ++z)
      {
         fileStatusBuffer[z] = 0;
      }

      int w = GameUtils.getOptionalResourceCount();
      fileStatuses = new byte [w];

      for (int z = 0; z < fileStatuses.length; ++z)
      {
         fileStatuses[z] = 0;
      }

      if (save) saveStatus();

   }
   
   // finds the total number of file bytes possibly downloaded by searching disk
   public void computeResumeState (int[] stats)
   {
      // Walks the special files in pack order and stops at the first missing or partial one, so
      // bytes after a gap are never counted. Sizes 100 and 50 with 100 and 20 bytes on disk give a
      // total of 120, one complete file, and 20 bytes into the next.
      File g = GameUtils.findGameDataFile();
      
      int filesDownloaded = 0;
      int totalDownloaded = 0;
      int singleFileBytes = 0;
      
      if (g != null)
      {
         String directory = GameUtils.getParentDir (g.getAbsolutePath());
         
         for (int z = 0; z < GameLet.specialFileNames.length; ++z)
         {
            File f = new File (directory + GameLet.specialFileNames [z]);
            
            if (f.exists())
            {
               singleFileBytes = (int)f.length();
               totalDownloaded += singleFileBytes;
               
               // A file longer than expected is not counted as complete and ends the scan like a
               // partial one; an empty file neither counts as complete nor stops the scan.
               if (singleFileBytes == GameLet.specialFileSizes [z])
               {
                  ++filesDownloaded;
                  singleFileBytes = 0;
               }
            }
            else
            {
               break;
            }
            
            // a partially downloaded file, so we are done right here
            if (singleFileBytes != 0)
            {
               break;
            }
         }
      }
      
      stats [SPECIAL_STAT_BYTE_START] = totalDownloaded;
      stats [SPECIAL_STAT_NTH_FILE_START] = filesDownloaded;
      stats [SPECIAL_STAT_SINGLE_FILE_BYTE_START] = singleFileBytes;
      
      Log.a ("stats[SPECIAL_STAT_BYTE_START] = " + stats [SPECIAL_STAT_BYTE_START]);
      Log.a ("stats[SPECIAL_STAT_NTH_FILE_START] = " + stats [SPECIAL_STAT_NTH_FILE_START]);
      Log.a ("stats[SPECIAL_STAT_SINGLE_FILE_BYTE_START] = " + stats [SPECIAL_STAT_SINGLE_FILE_BYTE_START]);
      
   }

   public boolean statusFileExists()
   {
      return getStatusFile().exists();
   }

   public void initialize()
   {
      reset(true);
   }

   /**
    * Creates or truncates the file at path f so it holds a single zero byte; failures are only
    * logged.
    */
   public void createPlaceholderFile(String f)
   {
      // now create a 1 byte file, dummy placeholder
      try
      {
         File newFile = new File(f);

         FileOutputStream fileOS = new FileOutputStream(newFile, false);
         fileOS.write(0);

         fileOS.close();

      }
      catch (Exception e)
      {
         Log.a("Cannot create a 1 byte file. That's not good. Filename=" + f, e);
      }
   }

   // sets whether or not we have user opt-in for optional media content
   public void setEnabled (boolean value)
   {
      // Saved immediately as the second byte of the status file.
      enabled = value;
      saveStatus();
   }

   // returns index of first incomplete file
   // or 0 if all files are complete
   public int firstIncompleteFile()
   {
      for (int z = 0; z < fileStatuses.length; ++z)
      {
         if (fileStatuses[z] != STATUS_COMPLETE)
         {
            return z;
         }
      }

      return 0;
   }

   public int getFileCount()
   {
      return fileStatuses.length;
   }

   /**
    * Clears the getResumableSize() cache, which otherwise trusts file lengths it summed earlier.
    */
   public void resetProgress()
   {
      resumeBytes = 0;
      resumeIndex = 0;
   }

   /**
    * Sums the lengths of optional files in order up to the first missing one, starting from the
    * cached index and total. With lengths 10, 20 and 30 and a fourth file missing, the first call
    * returns 60 and caches index 2 with 30 bytes, so the next call measures only the third file
    * onward.
    */
   public int getResumableSize()
   {
      long size = resumeBytes;
      Hashtable t = GameLet.instance.properties;

      for (int z = resumeIndex; true; ++z)
      {
         String filename = (String) t.get ("Glu-Optional-Res-File-" + z);

         if (filename == null)
            return (int)size;

         Log.a ("size for " + z);
         File f = getResourceFile (filename);
         if (f == null || !f.exists())
            break;
         else
         {
            // Caches the total before the current file, so the next call re-measures the last file
            // counted, which may still be growing.
            if (size != resumeBytes) // we are a new value
            {
               resumeBytes = size;
               resumeIndex = z;
            }
            size += f.length();
         }
      }

      return (int)size;
   }

   /**
    * Deletes each optional file that exists and zeroes its status; statuses of files not on disk
    * are left as they were.
    */
   public void deleteAllFiles()
   {
      Hashtable t = GameLet.instance.properties;
      String filename;
      File f;
      for (int z = 0; true; ++z)
      {
         filename = (String) t.get ("Glu-Optional-Res-File-" + z);

         if (filename == null)
         {
            break;
         }

         f = getResourceFile (filename);

         if (f != null && f.exists())
         {
            f.delete();
            fileStatuses[z] = 0;
         }
      }

      saveStatus();
   }

   /**
    * Reads the ready byte, the enabled byte, the 255-byte block and one status byte per optional
    * resource, in the order saveStatus() writes them. A one-byte file uses the old layout: enabled
    * reads as false at end of stream and the file is rewritten in the current layout. Any error
    * falls back to initialize(), which overwrites the file with zeros.
    */
   public void loadStatus()
   {
      try
      {
         File statusFile = getStatusFile();
         boolean old = statusFile.exists() && statusFile.length() == 1;

         // fileStatuses is sized from the current resource count before reading, so extra stored
         // bytes are ignored and missing ones stay zero.
         reset (false);

         FileInputStream fis = new FileInputStream (getStatusFile());

         ready = (fis.read() == 1);
         enabled = (fis.read() == 1);

         if (!old)
         {
            fis.read (fileStatusBuffer);
            fis.read (fileStatuses);
         }

         fis.close();

         Log.a ("Read resource download data file.");

         if (old)
         {
            Log.a ("Updating old template dlstatus.dat");
            saveStatus();
         }
      }
      catch (Exception e)
      {
         Log.a ("Error reading resource download data file. Will initialize.", e);
         initialize();
      }
   }

   /**
    * Rewrites the whole file each time: ready byte, enabled byte, the 255-byte block, then
    * fileStatuses; failures are only logged.
    */
   public void saveStatus()
   {
      try
      {
         FileOutputStream fos = new FileOutputStream(getStatusFile(), false);
         fos.write(ready ? 1 : 0);
         fos.write (enabled ? 1 : 0);
         fos.write (fileStatusBuffer);
         fos.write (fileStatuses);
         fos.close();

         Log.a("Wrote resource download data file.");
      }
      catch (Exception e) { Log.a("Error writing resource download data file.", e); }

   }

   /**
    * Queues every optional file that is not complete, then saves.
    */
   public void markFilesPending()
   {
      Hashtable t = GameLet.instance.properties;

      String filename;
      File f;
      for (int z = 0; true; ++z)
      {
         filename = (String) t.get ("Glu-Optional-Res-File-" + z);

         if (filename == null) break;
         
         // Partial files are deleted so they download again from zero, because an optional
         // download resumes from whatever length is on disk.
         if (fileStatuses[z] == STATUS_PARTIAL)
         {
            f = getResourceFile (filename);

            if (f != null && f.exists())
            {
               f.delete();
            }
         }

         if (fileStatuses[z] != STATUS_COMPLETE)
            fileStatuses[z] = STATUS_PENDING;
      }

      saveStatus();
   }

   public boolean hasFilesToDownload()
   {
      for (int z = 0; z < fileStatuses.length; ++z)
      {
         if (fileStatuses[z] == STATUS_PENDING)
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Adds up the optional files present on disk, skipping missing ones instead of stopping like
    * getResumableSize(); each long length is narrowed into the int total.
    */
   public int getTotalSize()
   {
      Hashtable t = GameLet.instance.properties;

      int total = 0;
      for (int z = 0; true; ++z)
      {
         String filename = (String) t.get ("Glu-Optional-Res-File-" + z);

         if (filename == null) break;
         
         
         File f = getResourceFile (filename);

         if (f != null && f.exists())
         {
            total += f.length();
         }
      }
      return total;
   }

   public File getStatusFile()
   {
      // No separator is added, so the save directory path is used exactly as returned.
      return new File (GameUtils.getSaveDirPath() + "dlstatus.dat");
   }

   /**
    * True when every status is complete or pending, and for an empty list; any none or partial
    * entry makes it false.
    */
   public boolean allFilesReady()
   {
      for (int z = 0; z < fileStatuses.length; ++z)
      {
         if (fileStatuses[z] != STATUS_COMPLETE && (fileStatuses [z] != STATUS_PENDING))
         {
            return false;
         }
      }
      return true;
   }

   /**
    * Each of the thread starters replaces downloadThread, so the field refers only to the most
    * recently started thread.
    */
   public void startDownloadThread()
   {
      downloadThread = new OptionalDownloadThread (this);
      downloadThread.start();
   }

   // one or more special files found?
   public boolean hasSpecialFiles()
   {
      return GameLet.specialFileNames != null;
   }

   // total size of all special files
   public int getSpecialFilesSize()
   {
      if (!hasSpecialFiles())
      {
         return 0;
      }
      else
      {
         return GameUtils.sumArray (GameLet.specialFileSizes);
      }
   }

   // delete all special files
   // from expansion (SD card APK directory)
   public void deleteSpecialFiles()
   {
      if (GameLet.specialFileNames == null) return;
      File f = GameUtils.findGameDataFile();
      
      if (f != null)
      {
         
         Log.a ("Deleting special resource files.");
         // Special files sit in the data file's parent directory; files that are missing are
         // skipped.
         String directory = GameUtils.getParentDir (f.getAbsolutePath());
         
         for (int z = 0; z < GameLet.specialFileNames.length; ++z)
         {
            f = new File (directory + GameLet.specialFileNames [z]);
            
            if (f.exists())
               f.delete();
         }
      }
   }

   /**
    * Verify existence and size of additional files downloaded
    * to expansion download location.
    */
   public boolean checkSpecialFilesIntegrity()
   {
      // Stays true only if every special file exists at its expected size; having no special files
      // counts as true.
      boolean exists = true;
      
      if (GameLet.specialFileNames == null)
      {
         return exists;
      }

      File f = GameUtils.findGameDataFile();
      if (f == null)
      {
         Log.a ("Special files integrity assumed failed. Not even the resource is file downloaded yet.");
         return false;
      }
      
      String directory = GameUtils.getParentDir (f.getAbsolutePath());

      for (int z = 0; z < GameLet.specialFileNames.length; ++z)
      {
         f = new File (directory + GameLet.specialFileNames [z]);

         if (!f.exists() || f.length() != GameLet.specialFileSizes [z])
         {
            Log.a ("File " + GameLet.specialFileNames [z] + " failed. f.exists()=" + f.exists());
            // A missing file ends the check at once; a file of the wrong size is logged and the
            // check moves on to the rest.
            if (!f.exists())
            {
               return false;
            }
            else
            {
               Log.a ("length=" + f.length() + "  expected=" + GameLet.specialFileSizes [z]);
               // trash the one that's larger, so we can at least start resuming our downloads
               if (f.length() > GameLet.specialFileSizes [z])
                  f.delete();
            }
            // Shorter files are kept, so computeResumeState() can resume from them.
            exists = false;
         }
      }

      return exists;
   }

   public void startVerifyThread()
   {
      downloadThread = new VerifyThread (this);
      downloadThread.start();
   }
   
   public void startRetryThread()
   {
      downloadThread = new MainDownloadThread (this);
      downloadThread.start();
   }

   /********************************
    * OPTIONAL MEDIA PROMPTS
    ********************************/

   public void promptDeleteMedia()
   {
      showMediaPrompt (false);
   }

   public void promptEnableMedia()
   {
      showMediaPrompt (true);
   }

}
