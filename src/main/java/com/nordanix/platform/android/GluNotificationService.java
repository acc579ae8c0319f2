/*
 * Keeps a saved list of local notifications, each due a set number of seconds after it was added,
 * plus a list of pending push alerts, and changes both only in response to actions on intents sent
 * to this started service. handleCommand dispatches on the action. Every change to the
 * notification list is written to notifications.txt and followed by resetTimer, which schedules
 * one FireTask for the earliest record on a single-thread executor. That task posts the record's
 * index to m_fireHandler, which shows the record, removes it, saves and reschedules. Push records
 * wait in pushes.txt until HANDLE_PUSH_NOTIFICATIONS passes each one to native code and clears
 * them.
 */
package com.nordanix.platform.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.nordanix.android.gunbros_free.R;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GluNotificationService extends Service 
{
	/**
	 * A scheduled local notification; Serializable so that saveNotifications and loadNotifications
	 * can write and read it with object streams.
	 */
	private static final class NotificationRecord implements Serializable
	{
		public NotificationRecord()
		{
		}
		public NotificationRecord(
				int when,
				String title,
				String message,
				int badge,
				int icon)
		{
			m_when = when;
			m_title = title;
			m_message = message;
			m_badge = badge;
			m_icon = icon;
		}
		/**
		 * Only title and message are compared, so an ADD with the same text but a different delay
		 * counts as a duplicate, and REMOVE can find a record from its text alone. other.m_title
		 * must be non-null, or this throws NullPointerException.
		 */
		public final boolean equal(NotificationRecord other)
		{
			return other.m_title.equals(m_title) && other.m_message.equals(m_message);
		}
		
		/**
		 * Delay in seconds from the moment the record was added.
		 */
		public int m_when;
		public String m_title;
		public String m_message;
		public int m_badge;
		public int m_icon;
		public long	m_addedAt;
		/**
		 * Wall-clock milliseconds, set to m_addedAt + m_when*1000; for example, added at 1,000,000
		 * with m_when 60 gives 1,060,000.
		 */
		public long m_fireAt;
	}
	/**
	 * A push id and alert payload held until native code handles them.
	 */
	private static final class PushRecord implements Serializable
	{
		public PushRecord()
		{
		}
		public PushRecord(int id, String alert)
		{
			m_id = id;
			m_alert = alert;
		}

		public int m_id;
		public String m_alert;
	};
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// Binding is not supported; callers reach the service only through start intents.
		return null;
	}

	@Override
	public void onCreate()
	{
		// The saved list is restored before scheduling, so a service recreated by the system after
		// START_STICKY still fires the records saved earlier.
		loadNotifications(getApplicationContext());
		resetTimer();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
		// A sticky restart can deliver a null intent, so both entry points skip it rather than
		// read an action from it.
		if (null != intent)
			handleCommand(intent);
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		if (null != intent)
			handleCommand(intent);
		return START_STICKY;
	}
	/**
	 * Reads the flag written by ENABLE_NOTIFICATIONS and yields false when it was never stored.
	 */
	public static boolean AreNotificationsEnabled(Context context)
	{
		SharedPreferences preferences = context.getSharedPreferences("com.nordanix.platform.android.NotificationService", Context.MODE_PRIVATE);
		if (null != preferences)
			return preferences.getBoolean("com.nordanix.platform.android.NotificationServiceEnabled", false);
		return false;
	}
	
	public void onDestroy()
	{
		// The executor and a fire message it already queued are released, so nothing fires after
		// the service is gone; onCreate reschedules the saved records when it is created again.
		if (null != m_executor)
		{
			m_executor.shutdownNow();
			m_executor = null;
		}
		m_fireHandler.removeMessages(1);
	}
	
	private void dumpNotifications()
	{
		Iterator<NotificationRecord> it = m_notifications.iterator();
		while (it.hasNext())
		{
			NotificationRecord record = it.next();
			String details = "when: " + record.m_when + ", title: " + record.m_title + ", message: " + record.m_message + ", badge: " + record.m_badge + ", icon: " + record.m_icon;
		}
	}
	
	/**
	 * Linear search using equal; returns the index of the first match, or -1 when none matches or
	 * the list is empty.
	 */
	private int findNotification(NotificationRecord target)
	{
		Iterator<NotificationRecord> it = m_notifications.iterator();
		int index = 0;
		int res = -1;
		while (it.hasNext())
		{
			NotificationRecord record = it.next();
			if (target.equal(record))
			{
				res = index;
				String msg = "Found - index: " + index;
				break;
			}
			index++;
			String msg = "3 - index: " + index;
		}
		
		String msg = "Exited - res: " + res;
		return res;
	}
	
	private void handleCommand(Intent intent)
	{
		String action = intent.getAction();
		String msg = "Entered - Action: " + action;

		if (action.equals("com.nordanix.platform.android.ENABLE_NOTIFICATIONS"))
		{
			// This action only stores the flag. Disabling also stops the service, and onDestroy
			// then cancels the timer, but the saved records stay on disk.
			boolean enable = intent.getBooleanExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false);
			String details = "enable: " + enable;
			
			Context context = getApplicationContext();
			SharedPreferences preferences = context.getSharedPreferences("com.nordanix.platform.android.NotificationService", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("com.nordanix.platform.android.NotificationServiceEnabled", enable);
			// commit writes synchronously, so AreNotificationsEnabled sees the new value as soon
			// as this returns.
			editor.commit();

			if (!enable)
			{
				stopSelf();
			}			
		}
		else if (action.equals("com.nordanix.platform.android.START_NOTIFICATIONS"))
		{
			// Replaces the in-memory list with the file, then drops records that came due while
			// nothing was running; the dropped records stay in the file until the next save.
			loadNotifications(getApplicationContext());
			removeDeadNotifications();
			// resetTimer shuts down the executor that onCreate scheduled with, so the record fires once.
			resetTimer();
		}
		else if (action.equals("com.nordanix.platform.android.STOP_NOTIFICATIONS"))
		{
			if (null != m_eventFuture)
			{
				// cancel(false) does not interrupt a task that is already running. get() waits for
				// such a task, or throws CancellationException if the task was cancelled, and that
				// exception is swallowed here.
				m_eventFuture.cancel(false);
				try
				{
					m_eventFuture.get();
				}
				catch (Exception e)
				{
					
				}
				m_eventFuture = null;
			}
			// A second stop finds no executor.
			if (null != m_executor)
			{
				m_executor.shutdownNow();
				m_executor = null;
			}
			// Both lists are persisted so a later START action or onCreate can restore them.
			saveNotifications(getApplicationContext());
			savePushes(getApplicationContext());
		}
		else if (action.equals("com.nordanix.platform.android.ADD_NOTIFICATION"))
		{
			int when = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_WHEN", 0);
			String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE"); 
			String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");
			int badge = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_BADGE", 0);
			int icon = intent.getIntExtra("com.nordanix.platform.android.NOTIFICATION_ICON", 0);

			NotificationRecord target = new NotificationRecord(when, title, message, badge, icon);

			// Repeating an ADD with the same title and message changes nothing, and the first
			// record's fire time is kept.
			if (-1 == findNotification(target))
			{
				target.m_addedAt = System.currentTimeMillis();
				// The 1000L makes this a long multiplication: a when of 3,000,000 gives
				// 3,000,000,000 ms, which would overflow an int.
				target.m_fireAt = target.m_addedAt + when*1000L;
				m_notifications.addElement(target);
				saveNotifications(getApplicationContext());
				resetTimer();				
			}
		}
		else if (action.equals("com.nordanix.platform.android.REMOVE_NOTIFICATION"))
		{
			String title = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_TITLE"); 
			String message = intent.getStringExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE");

			// equal reads only title and message, so the other fields are left zero.
			NotificationRecord target = new NotificationRecord(0, title, message, 0, 0);

			int index = findNotification(target);
			if (-1 != index)
			{
				// Removing shifts the indexes of later records, which is why resetTimer must
				// follow.
				m_notifications.remove(index);
				saveNotifications(getApplicationContext());
				resetTimer();				
				dumpNotifications();
			}
		}
		else if (action.equals("com.nordanix.platform.android.REMOVE_ALL_NOTIFICATIONS"))
		{
			m_notifications.clear();
			saveNotifications(getApplicationContext());
			resetTimer();				
		}
		else if (action.equals("com.nordanix.platform.android.APP_STATE"))
		{
			// m_fireHandler treats 1 as a broadcast to the running app and 2 as a status-bar
			// notification; 2 is used when the extra is absent.
			m_state = intent.getIntExtra("com.nordanix.platform.andoird.APP_STATE_STATE", 2);
		}
		else if (action.equals("com.nordanix.platform.android.ADD_PUSH_NOTIFICATION"))
		{
			GluNotificationConstants.logIntent(intent);
			
			int id = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
			String alert = intent.getStringExtra("com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD");
			
			PushRecord push = new PushRecord(id, alert);
			// Loading first replaces m_pushes with the file's contents, so the save below keeps
			// pushes stored earlier instead of overwriting them.
			loadPushes(getApplicationContext());
			m_pushes.addElement(push);
			savePushes(getApplicationContext());
		}
		else if (action.equals("com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATIONS"))
		{
			GluNotificationConstants.logIntent(intent);
			
			m_pushes.clear();
			savePushes(getApplicationContext());
		}
		else if (action.equals("com.nordanix.platform.android.CLEAR_PUSH_NOTIFICATION_OPENED"))
		{
			GluNotificationConstants.logIntent(intent);
			
			int id = intent.getIntExtra("com.urbanairship.push.NOTIFICATION_ID", 0);
			String alert = intent.getStringExtra("com.nordanix.platform.android.PUSH_NOTIFICATION_PAYLOAD");
			
			PushRecord push = new PushRecord(id, alert);
			String details = "New push, id: " + id + ", alert: " + alert;
						
			loadPushes(getApplicationContext());
			
			m_pushes.addElement(push);
			savePushes(getApplicationContext());
			
			Intent startup = new Intent(Intent.ACTION_MAIN);
			startup.setClass(getApplicationContext(), ((GluApplication)getApplication()).getMainActivityClass());
			startup.addCategory(Intent.CATEGORY_LAUNCHER);
			// A service context has no task of its own, and Android requires
			// FLAG_ACTIVITY_NEW_TASK to start an activity from it.
			startup.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getApplicationContext().startActivity(startup);
		}
		else if (action.equals("com.nordanix.platform.android.HANDLE_PUSH_NOTIFICATIONS"))
		{
			// Each stored push is passed to native code once, then the list is cleared and saved,
			// so the next HANDLE call does not repeat them.
			loadPushes(getApplicationContext());
			
			Iterator<PushRecord> it = m_pushes.iterator();
			while (it.hasNext())
			{
				PushRecord push = it.next();
				handlePushNotification(push.m_id, push.m_alert);
			}
			m_pushes.clear();
			savePushes(getApplicationContext());
		}
		else if (action.equals("com.nordanix.platform.android.ENABLE_PUSH_NOTIFICATIONS"))
		{
			boolean enable = intent.getBooleanExtra("com.nordanix.platform.android.ENABLE_NOTIFICATIONS_ENABLE", false);

			// The push library is toggled only when its state differs from the request; disabling
			// also discards any stored pushes.
			PushPreferences preferences = PushManager.shared().getPreferences();
			if (enable)
			{
				if (!preferences.isPushEnabled())
				{
					PushManager.enablePush();
				}
			}
			else
			{
				if (preferences.isPushEnabled())
				{
					PushManager.disablePush();
					m_pushes.clear();
					savePushes(getApplicationContext());
				}
			}
		}
		dumpNotifications();
	}
 	
	/**
	 * The file holds an int count followed by that many records. The list is cleared only after
	 * the count is read, so a missing file (such as on first run) leaves it unchanged. Any error
	 * is swallowed, and an error partway through leaves only the records read so far.
	 */
	private void loadNotifications(Context context)
	{
		ObjectInputStream objectInputStream = null;
		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = context.openFileInput("notifications.txt");
			if (null != fileInputStream)
			{
				objectInputStream = new ObjectInputStream(fileInputStream);

				int count = objectInputStream.readInt();

				m_notifications.clear();
				for (int index = 0; index < count; index++)
				{
					NotificationRecord entry = (NotificationRecord)objectInputStream.readObject();
					m_notifications.add(entry);
				}
			}
		}
		catch(ClassNotFoundException e)
		{
		}
		catch(FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{	
			try
			{
				if (null != objectInputStream)
					objectInputStream.close();
				if (null != fileInputStream)
					fileInputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * openFileOutput in MODE_PRIVATE replaces the file, which is rewritten in the same
	 * count-then-records layout that loadNotifications reads; write errors are silently ignored.
	 */
	private void saveNotifications(Context context)
	{
		ObjectOutputStream objectOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = context.openFileOutput("notifications.txt", Context.MODE_PRIVATE);
			if (null != fileOutputStream)
			{
				objectOutputStream = new ObjectOutputStream(fileOutputStream);

				objectOutputStream.writeInt(m_notifications.size());

				Iterator<NotificationRecord> it = m_notifications.iterator();
				while (it.hasNext())
				{
					NotificationRecord entry = it.next();
					objectOutputStream.writeObject(entry);
				}
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{	
			try
			{
				if (null != objectOutputStream)
					objectOutputStream.close();
				if (null != fileOutputStream)
					fileOutputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	/**
	 * Same layout and error handling as loadNotifications, but for pushes.txt.
	 */
	private void loadPushes(Context context)
	{
		ObjectInputStream objectInputStream = null;
		FileInputStream fileInputStream = null;
		try
		{
			fileInputStream = context.openFileInput("pushes.txt");
			if (null != fileInputStream)
			{
				objectInputStream = new ObjectInputStream(fileInputStream);

				int count = objectInputStream.readInt();

				m_pushes.clear();
				for (int index = 0; index < count; index++)
				{
					PushRecord entry = (PushRecord)objectInputStream.readObject();
					m_pushes.add(entry);
				}
			}
		}
		catch(ClassNotFoundException e)
		{
		}
		catch(FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{	
			try
			{
				if (null != objectInputStream)
					objectInputStream.close();
				if (null != fileInputStream)
					fileInputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Same layout and error handling as saveNotifications, but for pushes.txt.
	 */
	private void savePushes(Context context)
	{
		ObjectOutputStream objectOutputStream = null;
		FileOutputStream fileOutputStream = null;
		try
		{
			fileOutputStream = context.openFileOutput("pushes.txt", Context.MODE_PRIVATE);
			if (null != fileOutputStream)
			{
				objectOutputStream = new ObjectOutputStream(fileOutputStream);

				objectOutputStream.writeInt(m_pushes.size());

				Iterator<PushRecord> it = m_pushes.iterator();
				while (it.hasNext())
				{
					PushRecord push = it.next();
					objectOutputStream.writeObject(push);
				}
			}
		}
		catch(FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
		finally
		{	
			try
			{
				if (null != objectOutputStream)
					objectOutputStream.close();
				if (null != fileOutputStream)
					fileOutputStream.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	/**
	 * Only records due strictly before now are dropped, so a record due exactly now is kept and
	 * fires with zero delay. Removal goes through the iterator so the loop can keep walking the
	 * Vector.
	 */
	private void removeDeadNotifications()
	{
		long now = System.currentTimeMillis();
		
		Iterator<NotificationRecord> it = m_notifications.iterator();
		while (it.hasNext())
		{
			NotificationRecord entry = it.next();
			if (entry.m_fireAt < now)
			{
				it.remove();
			}
		}
	}
	
	/**
	 * Picks the record with the smallest delay; the strict < keeps the lower index on ties. For
	 * example, with now 1000 and fire times [5000, 3000], the delays are 4000 and 2000, so index 1
	 * is scheduled 2000 ms out. An overdue record gives a negative delay, which the executor runs
	 * at once.
	 */
	private void resetTimer()
	{
		long now = System.currentTimeMillis();
		
		long soonestDelay = Long.MAX_VALUE;
		int soonestIndex = -1;
		
		for (int index = 0; index < m_notifications.size(); index++)
		{
			NotificationRecord record = m_notifications.elementAt(index);
			long delay = record.m_fireAt - now;
			if (delay < soonestDelay)
			{
				soonestIndex = index;
				soonestDelay = delay;
			}
		}
		
		if (null != m_executor)
		{
			// shutdownNow drops any pending FireTask; a task that has already run may have posted
			// its message, so queued fire messages with an index into the old list are dropped too.
			m_executor.shutdownNow();
			m_fireHandler.removeMessages(1);
		}
		// A fresh executor is created even when the list is empty, so m_executor is non-null after
		// every call.
		m_executor = new ScheduledThreadPoolExecutor(1);
		
		if (-1 != soonestIndex)
		{
			// Only the earliest record is ever scheduled; the rest wait until the handler fires
			// this one and calls resetTimer again.
			m_eventFuture = m_executor.schedule(new FireTask(soonestIndex), soonestDelay, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Runs on the executor thread and never touches the list; it only hands the index to
	 * m_fireHandler, so all list access happens on the handler's thread.
	 */
	private final class FireTask implements Runnable
	{
		private int m_index;
		public FireTask(int index)
		{
			m_index = index;
		}
		public final void run()
		{
			String msg = "Triggered - index: " + m_index;			
			Message message = m_fireHandler.obtainMessage(1, m_index, 0);
			m_fireHandler.sendMessage(message);
		}
	}	
	/**
	 * Future of the single pending FireTask; STOP_NOTIFICATIONS cancels it.
	 */
	private ScheduledFuture m_eventFuture;

	private ScheduledThreadPoolExecutor m_executor;
	
	/**
	 * new Handler() binds to the Looper of the thread that constructs the service, so
	 * handleMessage runs there.
	 */
	private Handler m_fireHandler = new Handler()
	{
		public final void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
				{
					// arg1 is the index captured when the task was scheduled. It is valid only
					// because every change to the list calls resetTimer, which shuts down the old
					// executor, drops its queued messages and reschedules against the new indexes.
					NotificationRecord record = m_notifications.elementAt(msg.arg1);
					switch(m_state)
					{
						// app in foreground: let the running app show it
						case 1:
						{
							Intent intent = new Intent("com.nordanix.platform.android.NOTIFICATION_FIRED");
							intent.putExtra("com.nordanix.platform.android.NOTIFICATION_TITLE", record.m_title);
							intent.putExtra("com.nordanix.platform.android.NOTIFICATION_MESSAGE", record.m_message);
							sendBroadcast(intent);
						}
						break;

						// app in background: post a status bar notification
						case 2:
						{
							Context context = getApplicationContext();
							String ns = Context.NOTIFICATION_SERVICE;
							NotificationManager notificationManager = (NotificationManager)context.getSystemService(ns);

							String tickerText = record.m_title;
							String details = record.m_message;
							int badge = record.m_icon;
							long when = System.currentTimeMillis();

							@SuppressWarnings("deprecation")
							Notification notification = new Notification(badge, tickerText, when);
							
							Intent notificationIntent = new Intent(context, ((GluApplication)getApplication()).getMainActivityClass());
							// 16 is no PendingIntent flag; FLAG_IMMUTABLE is required from Android 12.
							PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 16 | PendingIntent.FLAG_IMMUTABLE);
							
							// Ids run 2 through 5000 and then wrap to 1, so each firing gets its
							// own status-bar entry until an id is reused and replaces the older
							// entry.
							m_notificationId++;
							if (m_notificationId > 5000)
								m_notificationId = 1;
							
							String noticeText = record.m_message;
							String noticeTickerText = record.m_title;
							
							// Prefers the running activity's context and falls back to the
							// application instance; if both are null, nothing is posted, but the
							// record is still removed below.
							Context activityContext = GluPlatformActivity.instance;
							if (null == activityContext)
							{
								activityContext = GluApplication.instance;
							}
							if (null != activityContext)
							{
								PendingIntent pendingIntent = PendingIntent.getActivity(activityContext, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
								String contentTitle = activityContext.getResources().getString(R.string.app_name);
								Notification n = new Notification(R.drawable.icon, noticeTickerText, System.currentTimeMillis()+500);
								n.setLatestEventInfo(activityContext, contentTitle, noticeText, pendingIntent);
								
								// FLAG_AUTO_CANCEL clears the entry when the user taps it.
								n.flags = Notification.FLAG_AUTO_CANCEL;
								
								String svcName = Context.NOTIFICATION_SERVICE;
								NotificationManager nm = (NotificationManager)activityContext.getSystemService(svcName);
								nm.notify(m_notificationId, n);
							}
						}
						break;
						
						default:
						{
							assert(false);
						}
						break;
					}

					// The fired record is removed and saved whatever m_state was, so each record
					// fires at most once.
					m_notifications.remove(msg.arg1);
					saveNotifications(getApplicationContext());
					resetTimer();
					dumpNotifications();

				}
				break;
				
				default:
				{
					assert(false);
				}
				break;
			}
		}
	};
	
	/**
	 * Implemented in native code; calling it before a library defining it is loaded throws
	 * UnsatisfiedLinkError.
	 */
	private native void handlePushNotification(int id, String alert);
	
	/**
	 * Insertion order is the index space that FireTask and the handler use.
	 */
	private Vector<NotificationRecord> m_notifications = new Vector<NotificationRecord>();	
	private Vector<PushRecord> m_pushes = new Vector<PushRecord>();
	/**
	 * Starts at 2, so until an APP_STATE action arrives, fired records become status-bar
	 * notifications.
	 */
	private int m_state = 2;
	private int m_notificationId = 1;
}
