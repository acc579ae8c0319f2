/*
 * Runs as an Android service that keeps a list of scheduled tray notifications, saved to the file
 * "onm" in the data path, plus an enabled flag saved in "onm_on". onCreate publishes the static
 * instance, loads the list and starts the ticker thread, and shutdown or onDestroy clear the
 * instance again. handleCommand takes integer command codes to add, remove, clear, post at once,
 * toggle or query notifications, returning 1 or 0. tick compares each record's trigger and expire
 * times with the current time: it posts due records and drops spent ones. GluOfflineNotify decides
 * when to start or stop the service and calls tick when the screen turns on. Both handleCommand
 * and tick are synchronized on the instance because they edit the same list.
 */
package com.nordanix.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;

public class OfflineNotificationManager extends Service
{

    /**
     * Set in onCreate and cleared by shutdown and onDestroy; static callers use it to tell whether
     * the service exists and whether the cached flag can be trusted.
     */
    public static OfflineNotificationManager instance = null;
    /**
     * Written by isEnabled only while an instance exists, and by commands 10 and 11; shutdown and
     * onDestroy leave it as it is, which is why isEnabled also checks instance.
     */
    public static int cachedEnabled = -1;

    /**
     * Holds the message of the last due record tick handled, even if it was not shown; commands 6
     * and 7 read it and command 8 clears it.
     */
    private String lastMessage = null;
    /**
     * Stays null until loadNotifications runs in onCreate; handleCommand and tick rely on it being
     * loaded.
     */
    Vector notifications = null;
    /**
     * Built along with the service but only started in onCreate.
     */
    Thread ticker = new TickerThread(this);

    static public void broadcastGameQuit()
    {
        // Goes straight through handleIntent instead of a system broadcast, so the service is shut
        // down in this same call when the flag reads disabled.
        Intent intent = new Intent("com.nordanix.android.GAME_QUIT");
        GluOfflineNotify.handleIntent(GluApplication.instance, intent);
    }

    // Starts the service if it isn't running yet.
    static public void ensureRunning(Context context) {
        // A start request is only made while no instance exists; onCreate then sets instance.
        if (instance == null)
            context.startService(new Intent(context, OfflineNotificationManager.class));
    }

    private void traceNotification(NotificationRecord record, String message)
    {
        // Tracing is disabled.
    }

    // Stops the ticker and the service.
    static public void shutdown()
    {
        // Clearing instance makes later isEnabled calls go to disk and lets ensureRunning start a
        // new service.
        if (instance != null)
        {
            instance.stopTicker();
            instance.stopSelf();
            instance = null;
        }
    }

    // cachedEnabled is -1 if invalid, 0 for disabled and nonzero for enabled.
    static public String getEnabledFilePath()
    {
        // The file name is appended straight to the data path, with no separator added here.
        return(GluFiles.getDataPath() + "onm_on");
    }

    /**
     * A missing or empty file means enabled, a read error means disabled, and otherwise any
     * nonzero int means enabled.
     */
    static public boolean isEnabled()
    {
        // The cached value is only valid if instance is non-null.
        if ((instance!=null) && (cachedEnabled != -1))
            return(cachedEnabled != 0);

        // Cached value not loaded...or OfflineNotificationManager doesn't exist,
        //  so we go to the disk. Default is this gets enabled if there is no file. 
        boolean retval = true;
        File file = new File(getEnabledFilePath());
        if ((!file.exists()) || (file.length() == 0))
        {
            retval = true;
        }
        else
        {
            FileInputStream fileIn = null;
            try
            {
                fileIn = new FileInputStream(file);
                // The file holds a single int in the format GluFiles writes with writeInt.
                int value = GluFiles.readInt(fileIn);
                if (instance != null)
                    cachedEnabled = value;
                retval = (value != 0);
            }
            catch (Exception e)
            {
                GluLog.logException("Exception reading onm enabled file.", e);
                // on failure, assume it's disabled...
                retval = false;
            }

            try
            {
                // If opening the stream failed, fileIn is still null and the exception from close
                // is swallowed here.
                fileIn.close();
            }
            catch (Exception e) {  }  // ignore failure
        }

        return(retval);
    }

    static public void saveEnabledState()
    {
        // Only writes a value that has been loaded or set while the service runs; commands 10 and
        // 11 set cachedEnabled just before calling this.
        if ((instance == null) || (cachedEnabled == -1))
        {
            GluLog.info("Invalid call to saveONMEnabled()");
            return;
        }

        File file = new File(getEnabledFilePath());
        FileOutputStream fileOut = null;
        try
        {
            // Append is false, so the single int replaces whatever the file held.
            fileOut = new FileOutputStream(file, false);
            GluFiles.writeInt(fileOut, cachedEnabled);
        }  // end try
        catch (Exception e)
        {
            GluLog.logException("Exception saving onm enabled file.", e);
        }  // end catch

        try
        {
            fileOut.close();
        }
        catch (Exception e) {  }  // ignore failure
    }

    private void loadNotifications()
    {
        // Each record is a trigger-time long, an expire-time long, the track name and the message,
        // repeated until no bytes remain.
        File file = new File(GluFiles.getDataPath() + "onm");
        // The list is created even when the file is missing, so it is empty rather than null after
        // this call.
        notifications = new Vector();

        GluLog.debug("Loading notification file...");

        if ( !file.exists() )
            GluLog.debug("...is what this would say if the file existed.");
        else {
            FileInputStream fileIn = null;
            try
            {
                fileIn = new FileInputStream(file);
                while (fileIn.available() > 0)
                {
                    long time = GluFiles.readLong(fileIn);
                    long expire = GluFiles.readLong(fileIn);
                    String trackName = GluFiles.readString(fileIn);
                    String msg = GluFiles.readString(fileIn);

                    notifications.addElement(new NotificationRecord(time, expire, trackName, msg));
                }  // end while
            }  // end try
            catch (Exception e)
            {
                // Records read before the failure stay in the list; reading stops at the failing
                // record.
                GluLog.logException("Exception reading onm: " + e, e);
            }  // end catch
                 
            try
            {
                fileIn.close();
            } 
            catch (Exception e) {  }  // ignore failure
        }  // end else
    }

    /**
     * Rewrites the whole file with every record, in list order and in the same field order
     * loadNotifications reads back.
     */
    private void saveNotifications()
    {
        File file = new File(GluFiles.getDataPath() + "onm");
        FileOutputStream fileOut = null;

        GluLog.debug("Saving notification file...");

        try
        {
            fileOut = new FileOutputStream(file, false);
            int total = notifications.size();
            for (int i = 0; i < total; i++)
            {
                GluFiles.writeLong(fileOut, ((NotificationRecord)(notifications.elementAt(i))).triggerTime);
                GluFiles.writeLong(fileOut, ((NotificationRecord)(notifications.elementAt(i))).expireTime);
                GluFiles.writeString(fileOut, ((NotificationRecord)(notifications.elementAt(i))).trackName);
                GluFiles.writeString(fileOut, ((NotificationRecord)(notifications.elementAt(i))).message);
            }  // end for
        }
        catch (Exception e)
        {
            GluLog.logException("Exception writing onm: " + e, e);
        }

        try
        {
            fileOut.close();
        }
        catch (Exception e) {  }  // ignore failure
    }

    /**
     * Codes 5 and 13 add with a trigger time relative to now, and 13 also rejects duplicates. Code
     * 9 removes every record with the given message. Codes 1 and 2 add or remove an exact match, 3
     * clears the list, 4 posts at once, 10 and 11 enable or disable, 6 reports whether a last
     * message exists, 7 returns it, 8 clears it and 12 reads the flag. Unknown codes return 0.
     */
    synchronized public int handleCommand(int e, long time, long expire, char trackName[], char msg[])
    {
        boolean retval = false;
        
        String trackNameStr = (trackName == null) ? "" : new String(trackName);
        // When msg is null the message defaults to the track name, so both strings are non-null
        // from here on.
        String msgStr = (msg == null) ? trackNameStr : new String(msg);
        
        // An expire time of 0 becomes Long.MAX_VALUE, so tick never treats that record as expired.
        if (expire == 0)
            expire = Long.MAX_VALUE;

        if (e == 5 || e == 13)
        {
            // Example: time=60000 with the clock at 1,000,000 gives a trigger time of 1,060,000.
            time += System.currentTimeMillis();  // relative time -> absolute.
            if (e == 13)
            {
                // Weed out duplicates.
                int total = notifications.size();
                for (int i = 0; i < total; i++)
                {
                    NotificationRecord record = (NotificationRecord)notifications.elementAt(i);
                    // A record with the same track name or the same message is enough to reject
                    // the add; this returns 1 even though nothing is stored.
                    if ((record.trackName.equals(trackNameStr)) || (record.message.equals(msgStr)))
                        return(1);
                } 
            }
            e = 1;  // handled as an add from here on.
        }

        if (e == 9)
        {
            for (int i = 0; i < notifications.size(); i++)
            {
                NotificationRecord record = (NotificationRecord) notifications.elementAt(i);
                if (record.message.equals(msgStr))
                {
                    notifications.removeElementAt(i);   // remove it and go around again!
                    // Stepping back one keeps the record that slid into slot i from being skipped.
                    i--;
                }
            }
        }

        else if (e == 1 || e == 2)
        {
            // The check is on the raw trackName array, so a null msg alone does not reject the
            // request.
            if (trackName == null)
            {
                GluLog.info("Null message when adding/removing notification.  e=" + e);
                return(0);
            }

            int match = -1;
            synchronized (this)
            {
                int total = notifications.size();
                for (int i = 0; i < total; i++)
                {
                    NotificationRecord record = (NotificationRecord)(notifications.elementAt(i));
                    // A match needs the same track name, trigger time and expire time; after codes
                    // 5 and 13 the stored trigger is absolute, so code 2 must be given that
                    // absolute time to remove it.
                    if ((record.trackName.equals(trackNameStr)) && (time == record.triggerTime) && (expire == record.expireTime))
                    {
                        match = i;
                        break;
                    }
                }
            }

            if (match != -1 && e == 2)
            {
                GluLog.info("Removing a notification..." + trackNameStr);
                notifications.removeElementAt(match);
                retval = true;
                saveNotifications();
            }

            else if (match == -1 && e == 1)
            {
                GluLog.info("Adding a notification..." + trackNameStr);
                notifications.addElement(new NotificationRecord(time, expire, trackNameStr, msgStr));
                retval = true;
                saveNotifications();
            }

            else if (e == 2)
            {
                GluLog.info("Attempting to remove notification that doesn't exist.");
                retval = false;
            }
            else
            {
                // erroneous/pointless request...record it and do nothing.
                GluLog.info("Attempting to add a duplicate notification.");
                retval = false;
            }
        }

        else if (e == 3)
        {
            // Returns 1 only when there was something to clear; an empty list is not rewritten.
            if (notifications.size() > 0)
            {
                // Kill everything!
                notifications.removeAllElements();
                saveNotifications();

                retval = true;
            }

            else
            {
                retval = false;
            }
        }

        else if (e == 4)  // put msg into the tray immediately.
        {
            retval = false;

            if (trackName == null)
            {
                GluLog.info("Null message when attempting instant notification.");
                retval = false;
            }
            else
            {
                // Instant notifications always use notification ID 123.
                GluFiles.postNotification(trackNameStr, msgStr, 123);
                retval = true;
            }
        }

        else if (e == 10 || e == 11)   // enable / disable notifications.
        {
            // Code 10 stores 1 and code 11 stores 0; both paths return 0.
            cachedEnabled = (e == 10) ? 1 : 0;  // refresh the cache.
            saveEnabledState();
            
            // Make one more sweep of the ONM enable state, since it may have been turned on.
            Intent intent = new Intent("com.nordanix.android.ONM_TOGGLED_BY_USER");
            // The toggle action starts the service when enabled and shuts it down when disabled,
            // and a shutdown clears instance while this call is still running.
            GluOfflineNotify.handleIntent(GluApplication.instance, intent);
            
            retval = false;
        }

        else if (e == 6)  // was there a recent notification?
        {
            // This can be null anyhow, which means there was no notification.
            retval = (lastMessage != null) ? true : false;
        }

        else if (e == 7)  // fetch last notification msg.
        {
            retval = false;
            if (lastMessage != null)
            {
                byte encodedTemp[] = GluFiles.encodeString(lastMessage);
                // Returns the result of GluJNI.systemEvent unchanged instead of the 1 or 0 used
                // elsewhere.
                return GluJNI.systemEvent(11, 0, encodedTemp);
            }
        }

        else if (e == 8)  // clear last notification.
        {
            retval = false;
            lastMessage = null;
        }

        else if (e == 12)  // determine state of ONM enabled flag.
        {
            // An unloaded cache (-1) is loaded from the file, which is enabled by default.
            retval = isEnabled();
        }          

        return (retval)?1:0;
    }

    /**
     * Example: a record with trigger 100 and expire 200 is posted at now=150, but at now=250 it is
     * dropped without being shown. Expiry is checked first, so a record that is both due and
     * expired is never posted.
     */
    synchronized public void tick(long currentTime)
    {
        GluLog.info("ONM ticking...now=" + currentTime);

        // Drop expired notifications and display the ones that are due.
        //  A due notification is removed whether or not it gets displayed.
        boolean changed = false;

        for (int i = 0; i < notifications.size(); i++)
        {
            NotificationRecord record = (NotificationRecord)notifications.elementAt(i);

            if (record.expireTime <= currentTime)  // expired
            {
                traceNotification(record, "Notification expired. Removing...");
                notifications.removeElementAt(i);
                i--;  // the next record moved into this slot.
                changed = true;  // need to re-serialize.
            }

            else if (record.triggerTime <= currentTime)  // time to display it?
            {
                boolean doit = true;
                String why = "Tossing out notification...";

                // Posting is held back only while a game is running and not suspended: if the
                // foreground or session state is missing, or the game disallows in-game
                // notifications.
                if (GameLet.current != null && !GameLet.current.isSuspended())
                {
                    if (ForegroundState.instance == null || SessionState.current == null)
                        doit = false;   // not active
                    else if (!GameLet.current.allowInGameNotifications)
                    {
                        doit = false;
                        why = "Tossing out notification while user in game...";
                    }
                }

                if (doit)
                {
                    traceNotification(record, "Ready to display notification...");
                    // The trigger time cast to int becomes the notification ID, so records with
                    // different trigger times usually get different tray slots.
                    GluFiles.postNotification(record.trackName, record.message, (int)record.triggerTime);
                }

                else
                    traceNotification(record, why);

                // Set whether or not the record was posted, so commands 6 and 7 also see held-back
                // messages.
                lastMessage = record.message;
                notifications.removeElementAt(i);
                i--;  // the next record moved into this slot.
                changed = true;  // need to re-serialize.
            }
        }

        // The file is rewritten once per tick, and only when at least one record was removed.
        if (changed)
            saveNotifications();
    }

    synchronized public void stopTicker()
    {
        // Only the field's reference is dropped; nothing here interrupts the thread started in
        // onCreate.
        ticker = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
		// Only the startService path is used, so binding returns no interface.
		return null;  // Not used.
	}

    @Override
    public void onCreate()
    {
        // Become the current instance, load saved notifications and start ticking.
        instance = this;
        loadNotifications(); 
        ticker.start();
    }

    @Override
    public void onDestroy()
    {
        // cachedEnabled keeps its value here; isEnabled ignores it until a new instance exists.
        instance = null;
    }
}
