/*
 * Exercises local notifications and push handling end to end. The game activity asks
 * GluNotificationService for work through started intents, and feed() hands those intents to a
 * single ServiceController, so the service acts in the order the game issued them. A notification
 * that fires while the game has focus reaches the engine as LocalEvent; while the game is paused
 * it is posted to the status bar instead. Pending notifications are saved in notifications.txt,
 * whose leading int saved() reads, and they survive a shutdown broadcast and a reboot. Urban
 * Airship pushes are broadcast to PushManager's receiver and must reach the engine's
 * handlePushNotification once, on the next focus gain.
 */
package com.nordanix.platform.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.nordanix.android.gunbros_free.R;
import com.urbanairship.push.PushManager;

import java.io.ObjectInputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class GluNotificationServiceTest {

	private ActivityController<GunBros> game;
	private GunBros activity;
	private ServiceController<GluNotificationService> service;

	/** The running game, its notification service, and local notifications started as the engine starts them. */
	@Before
	public void startGameAndNotifications() throws Exception {
		game = GameHarness.startGame();
		activity = game.get();
		// The service is created before the game asks for notifications, so the intents from
		// StartLocalNotificationService have a live instance to run on.
		service = Robolectric.buildService(GluNotificationService.class).create();
		activity.StartLocalNotificationService();
		feed();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Delivers pending broadcasts, then hands every intent the program started for the service to it, in order. */
	private void feed() {
		GameHarness.idle();
		// Every started service intent is drained, not just the first, and only those naming
		// GluNotificationService are delivered; intents for other services are taken off the queue
		// and dropped.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if (GluNotificationService.class.getName().equals(i.getComponent().getClassName())) {
				// startCommand passes flags 0 and start id 1 for each intent.
				service.withIntent(i).startCommand(0, 1);
			}
		}
	}

	private boolean waitFor(GameHarness.Condition condition) throws InterruptedException {
		// frameUntil runs the game's frames until the condition holds or 5000 ms pass and returns
		// whether it held, which gives delayed fires time to arrive.
		return GameHarness.frameUntil(activity, condition, 5000);
	}

	/** The number of pending notifications in the service's saved list. */
	private static int saved() throws Exception {
		// The list is read back as a Java object stream whose first int is the record count, and
		// try-with-resources closes the file before the test goes on.
		try (ObjectInputStream in = new ObjectInputStream(app().openFileInput("notifications.txt"))) {
			return in.readInt();
		}
	}

	private static List<Notification> posted() {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void firesInTheForegroundAsLocalEvent() throws Exception {
		// Focus is cycled first, so the game counts as focused when the notification fires.
		refocus();
		activity.AddLocalNotification(0, 3, "Reward", "Your crate is ready");
		feed();
		assertTrue(waitFor(() -> !EngineRecord.calls("LocalEvent").isEmpty()));
		GameHarness.idle();
		List<Object[]> events = EngineRecord.calls("LocalEvent");
		assertEquals(1, events.size());
		// The fired notification arrives with a leading 1 before its title and message, and once
		// it has fired in the foreground nothing is posted and nothing stays saved.
		assertArrayEquals(new Object[] {1, "Reward", "Your crate is ready"}, events.get(0));
		assertTrue(posted().isEmpty());
		assertEquals(0, saved());
	}

	@Test
	public void firesWhilePausedInTheStatusBarAndOpensTheGame() throws Exception {
		game.pause();
		activity.AddLocalNotification(0, 3, "Reward", "Your crate is ready");
		activity.AddLocalNotification(2, 0, "Energy", "Energy is full");
		feed();
		assertTrue(waitFor(() -> !posted().isEmpty()));
		Notification n = posted().get(0);
		// The posted notification's title is the app name rather than the notification's own
		// title, and its text is the message.
		assertEquals(app().getString(R.string.app_name), shadowOf(n).getContentTitle());
		assertEquals("Your crate is ready", shadowOf(n).getContentText());
		assertTrue(EngineRecord.calls("LocalEvent").isEmpty());
		// Sending the content intent must start the GunBros activity again.
		n.contentIntent.send();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(GunBros.class.getName(), opened.getComponent().getClassName());
		assertTrue("the second shows beside the first", waitFor(() -> posted().size() == 2));
	}

	@Test
	public void removeDropsOnlyTheMatchingNotification() throws Exception {
		activity.AddLocalNotification(60, 0, "Reward", "Your crate is ready");
		// A remove must match both title and message: the same title with other text leaves the
		// saved count at 1.
		activity.RemoveLocalNotification("Reward", "another text");
		feed();
		assertEquals(1, saved());
		activity.RemoveLocalNotification("Reward", "Your crate is ready");
		feed();
		assertEquals(0, saved());
	}

	@Test
	public void cancelAllDropsEveryNotification() throws Exception {
		activity.AddLocalNotification(60, 0, "Reward", "Your crate is ready");
		activity.AddLocalNotification(90, 0, "Energy", "Energy is full");
		feed();
		assertEquals(2, saved());
		activity.CancelAllLocalNotifications();
		feed();
		assertEquals(0, saved());
	}

	@Test
	public void pendingNotificationSurvivesShutdownAndBootAndOverdueOneIsDropped() throws Exception {
		activity.AddLocalNotification(5, 0, "Energy refilled", "Your energy is full");
		activity.AddLocalNotification(2, 0, "Flash sale", "Half price today");
		feed();
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		feed();
		// The records were added with first arguments 5 and 2; the 2500 ms sleep falls between the
		// two, so at boot one is overdue and the other is still pending.
		Thread.sleep(2500);
		// A new controller stands for the service after the reboot; it is not created yet, so the
		// boot broadcast is handled first.
		service = Robolectric.buildService(GluNotificationService.class);
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		GameHarness.idle();
		service.get().onCreate(); // not create(), whose idle would handle a fire message that comes in time
		Thread.sleep(500); // onCreate fires the overdue record at once; its message is queued before START
		service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
		assertTrue(waitFor(() -> !posted().isEmpty()));
		GameHarness.idle();
		// Only the still-pending notification is posted, and afterwards the saved list is empty,
		// so the overdue one was dropped rather than posted late.
		assertEquals(1, posted().size());
		assertEquals("Your energy is full", shadowOf(posted().get(0)).getContentText());
		assertEquals(0, saved());
	}

	@Test
	public void aSecondStopKeepsTheSavedNotification() throws Exception {
		activity.AddLocalNotification(60, 0, "Reward", "Your crate is ready");
		feed();
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		// The second shutdown must not overwrite the saved file with an empty list, which would
		// lose the pending record.
		app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		feed();
		assertEquals(1, saved());
	}

	@Test
	public void aDestroyedServiceFiresNothingUntilItIsCreatedAgain() throws Exception {
		game.pause();
		activity.AddLocalNotification(1, 0, "Reward", "Your crate is ready");
		feed();
		// Destroying the service must stop its timer: the sleep passes the record's due time, yet
		// nothing is posted and the record stays saved.
		service.destroy();
		Thread.sleep(1500);
		GameHarness.idle();
		assertTrue(posted().isEmpty());
		assertEquals(1, saved());
		// A newly created service picks up the saved record and fires it.
		Robolectric.buildService(GluNotificationService.class).create();
		assertTrue(waitFor(() -> !posted().isEmpty()));
	}

	private static void push(String action, int id, String alert) {
		// The receiver class comes from PushManager itself, and each push carries its id, its
		// alert text and a push id built from the id, "p7" for id 7.
		Intent push = new Intent(action).setClass(app(), PushManager.shared().getIntentReceiver())
				.putExtra(PushManager.EXTRA_NOTIFICATION_ID, id).putExtra(PushManager.EXTRA_ALERT, alert).putExtra(PushManager.EXTRA_PUSH_ID, "p" + id);
		app().sendBroadcast(push);
	}

	/** Focus lost to a dialog and gained again, as the game view gets it. */
	private void refocus() {
		game.windowFocusChanged(false).windowFocusChanged(true);
		feed();
	}

	@Test
	public void receivedPushIsHandedToTheEngineOnTheNextFocus() throws Exception {
		push(PushManager.ACTION_PUSH_RECEIVED, 7, "Double coins today");
		feed();
		// A received push is held rather than handed over at once; the first focus gain delivers
		// it, and a second gain finds nothing left to deliver.
		assertTrue(EngineRecord.calls("handlePushNotification").isEmpty());
		refocus();
		List<Object[]> handed = EngineRecord.calls("handlePushNotification");
		assertEquals(1, handed.size());
		assertArrayEquals(new Object[] {7, "Double coins today"}, handed.get(0));
		refocus();
		assertEquals(1, EngineRecord.calls("handlePushNotification").size());
	}

	@Test
	public void openedPushOpensTheGameAndIsHandedToTheEngineOnce() throws Exception {
		shadowOf(app()).clearNextStartedActivities();
		push(PushManager.ACTION_PUSH_RECEIVED, 412, "Weekend double gold");
		// The same push id arrives as received and then as opened; the opened action starts the
		// game, and the engine still gets only one call for it.
		push(PushManager.ACTION_NOTIFICATION_OPENED, 412, "Weekend double gold");
		feed();
		Intent opened = shadowOf(app()).getNextStartedActivity();
		assertEquals(GunBros.class.getName(), opened.getComponent().getClassName());
		refocus();
		List<Object[]> handed = EngineRecord.calls("handlePushNotification");
		assertEquals(1, handed.size());
		assertArrayEquals(new Object[] {412, "Weekend double gold"}, handed.get(0));
	}

	@Test
	public void pushTurnsOffAndOn() throws Exception {
		push(PushManager.ACTION_PUSH_RECEIVED, 7, "Double coins today");
		feed();
		// While push is disabled, the push received earlier is not handed over on focus, and
		// enabling again must turn the preference back on.
		activity.EnablePushNotifications(false);
		feed();
		assertFalse(PushManager.shared().getPreferences().isPushEnabled());
		refocus();
		assertTrue(EngineRecord.calls("handlePushNotification").isEmpty());
		activity.EnablePushNotifications(true);
		feed();
		assertTrue(PushManager.shared().getPreferences().isPushEnabled());
	}
}
