/*
 * Exercises the Facebook bridge by sending it engine events the way the native side would, then
 * reading back what it reported through the recorded javaToNativeFacebook calls, flattened into
 * comma-joined strings. Events go through the static facebookEvent entry, and the main looper is
 * idled after each one, so login, logout and their callbacks finish before the next step. The
 * bridge keeps its state in static fields (the singleton instance, its session object and
 * m_facebookState). Several tests set that state or call the dialog callbacks directly to produce
 * what the SDK would report. Picture downloads run on a separate thread and are answered by a
 * local HTTP proxy.
 */
package com.nordanix.platform.android.facebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.nordanix.platform.android.resdl.GluUtil;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class GluFBConnectTest {

	/** An engine event, then the main looper idled (login and logout run there). */
	private static void event(int type, String text) {
		// Text is sent as a char array, or null when there is none; the second and third arguments
		// are always 0 and null here.
		GluFBConnect.facebookEvent(type, 0, null, text == null ? null : text.toCharArray());
		GameHarness.idle();
	}

	/** What the engine heard through javaToNativeFacebook: "event,status[,text...]". */
	private static List<String> heard() {
		List<String> out = new ArrayList<String>();
		for (Object[] a : EngineRecord.calls("javaToNativeFacebook")) {
			// Arguments 1 and 2 are joined first, then the optional byte text, then each char
			// array; for example, a call with 6, 0, the bytes "100" and no arrays reads "6,0,100".
			StringBuilder s = new StringBuilder(a[1] + "," + a[2]);
			if (a[3] != null) {
				s.append(',').append(new String((byte[]) a[3]));
			}
			// A null array counts as empty, so a call with only event and status gives two fields.
			for (char[] c : a[4] == null ? new char[0][] : (char[][]) a[4]) {
				s.append(',').append(c);
			}
			// NUL characters are removed so that string terminators do not take part in the
			// comparison.
			out.add(s.toString().replace("\0", ""));
		}
		return out;
	}

	/** The game started with a user set up in the stand-in, then app id, can-login file and login as the engine sends them. */
	private static GunBros loggedIn() throws Exception {
		// The user is 100, named Ann Lee, followed by the friend id and name pairs 101 Bob and 102
		// Cy.
		Facebook.setTestUser("100", "Ann Lee", "101", "Bob", "102", "Cy");
		GunBros activity = GameHarness.startGame().get();
		// The app id and the can-login step come before login; the failure test shows what happens
		// when either is missing.
		event(GluFBConnect.FACEBOOK_EVENT_SET_APP_ID, "1234");
		event(GluFBConnect.FACEBOOK_EVENT_SET_OK_TO_LOGIN_TO_FACEBOOK, null);
		event(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		return activity;
	}

	@Test
	public void loginReportsTheUserThenLoggedIn() throws Exception {
		loggedIn();
		// Login reports the user id, then the name, then event 4 with status 1.
		assertEquals(List.of("6,0,100", "8,0,Ann Lee", "4,1"), heard());
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_IN, GluFBConnect.m_facebookState);
	}

	@Test
	public void loginWithoutCanLoginFileRefusedOrCancelledIsReportedAsFailed() throws Exception {
		Facebook.setTestUser(null, null);
		GameHarness.startGame();
		// A login before the can-login step is refused at once: status 5 is reported and the state
		// stays logged out.
		event(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_OUT, GluFBConnect.m_facebookState);
		event(GluFBConnect.FACEBOOK_EVENT_SET_OK_TO_LOGIN_TO_FACEBOOK, null);
		event(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		// No app id yet, so the dialog is not shown; the user cancels it as the SDK would report.
		GluFBConnect.instance.onCancel();
		// A cancel that arrives while nothing is being posted counts as a failed login.
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGIN_FAILED, GluFBConnect.m_facebookState);
		event(GluFBConnect.FACEBOOK_EVENT_SET_APP_ID, "1234");
		event(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);   // no user: the service refuses
		// Each of the three failures reports event 4 with status 5.
		assertEquals(List.of("4,5", "4,5", "4,5"), heard());
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGIN_FAILED, GluFBConnect.m_facebookState);
	}

	@Test
	public void friendsReachTheEngineAsIdNamePairsThenANameByUid() throws Exception {
		loggedIn();
		EngineRecord.clear();
		// The friends arrive in one report as flat id and name pairs following status 2.
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		// A known uid reports its name as event 10; the unknown uid that follows reports nothing.
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID, "102");
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID, "999");   // no such friend: nothing
		assertEquals(List.of("9,2,101,Bob,102,Cy", "10,0,Cy"), heard());
	}

	@Test
	public void failedFriendsRequestTellsNothingAndAllowsAnother() throws Exception {
		GunBros activity = loggedIn();
		GluFBConnect.instance.m_facebook.logout(activity);   // the session ends at the service
		EngineRecord.clear();
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		// With the session ended, the friends request fails without sending any report to the
		// engine.
		assertEquals(List.of(), heard());
		// Logging in again lets the next friends request succeed, so one failure does not block
		// later requests.
		event(GluFBConnect.FACEBOOK_EVENT_LOGIN, null);
		EngineRecord.clear();
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		assertEquals(List.of("9,2,101,Bob,102,Cy"), heard());
	}

	/** Requests the friend picture of uid through a local server set as the HTTP proxy; the server answers a PNG for 101, else 404. Returns the requests it saw. */
	private static List<String> requestPicture(String uid, byte[] png) throws Exception {
		List<String> seen = new ArrayList<String>();
		// Port 0 picks a free port; the handler answers every path and records the request target,
		// which through a proxy is the absolute URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			seen.add(ex.getRequestURI().toString());
			boolean ok = ex.getRequestURI().getPath().equals("/101/picture");
			// A length of -1 tells the server there is no body, so 404 answers are empty.
			ex.sendResponseHeaders(ok ? 200 : 404, ok ? png.length : -1);
			ex.getResponseBody().write(ok ? png : new byte[0]);
			ex.close();
		});
		server.start();
		// The previous proxy settings are kept so that the finally block can put them back for
		// other tests.
		String host = System.getProperty("http.proxyHost"), port = System.getProperty("http.proxyPort");
		// Sending plain HTTP through this server lets the real picture URL reach it without any
		// network access.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		try {
			event(GluFBConnect.FACEBOOK_EVENT_REQUEST_FRIEND_PICS, uid);
			// Waits at most 10 s for the picture thread to clear RUNNING.
			long end = System.currentTimeMillis() + 10000;
			while (GluFBConnect.instance.RUNNING && System.currentTimeMillis() < end) {
				// A failed try waits 5 s before the next: wake the picture thread when it sleeps.
				for (Thread t : Thread.getAllStackTraces().keySet()) {
					StackTraceElement[] st = t.getStackTrace();
					// A thread is woken only when its top frame is a sleep call and its stack
					// includes GluFBConnect.run; the length check skips threads with almost no
					// frames.
					if (st.length > 2 && st[0].getMethodName().startsWith("sleep") && List.of(st).toString().contains("GluFBConnect.run")) {
						t.interrupt();
					}
				}
				Thread.sleep(10);
			}
			// The thread must have ended within the limit, so every try has been made before the
			// recorded requests are returned.
			assertFalse(GluFBConnect.instance.RUNNING);
		} finally {
			// The server is stopped and the properties reset even when the test fails, because the
			// proxy properties apply to the whole JVM.
			server.stop(0);
			if (host == null) System.clearProperty("http.proxyHost"); else System.setProperty("http.proxyHost", host);
			if (port == null) System.clearProperty("http.proxyPort"); else System.setProperty("http.proxyPort", port);
		}
		return seen;
	}

	@Test
	public void friendPicturesAreSavedInTheFacebookFolder() throws Exception {
		loggedIn();
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Serves a valid 2 by 2 PNG image.
		ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
		// When the download succeeds, a single request for the small picture is made.
		assertEquals(List.of("http://graph.facebook.com/101/picture?type=small"), requestPicture("101", png.toByteArray()));
		String dir = GluUtil.getFacebookSaveDirectory();
		// The same bytes are stored as both 101_small.png and 101.png in the Facebook save
		// directory.
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(dir + "101_small.png").toPath()));
		assertArrayEquals(png.toByteArray(), Files.readAllBytes(new File(dir + "101.png").toPath()));
	}

	@Test
	public void failedPictureDownloadIsTriedFiveTimesAndSavesNothing() throws Exception {
		loggedIn();
		event(GluFBConnect.FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS, null);
		// Uid 102 always gets 404, so five requests means five tries, and none of them leaves a
		// file behind.
		assertEquals(5, requestPicture("102", new byte[0]).size());
		assertEquals(0, new File(GluUtil.getFacebookSaveDirectory()).list().length);
	}

	@Test
	public void queuedFeedAndFriendPostArePublishedToTheWall() throws Exception {
		loggedIn();
		EngineRecord.clear();
		// The prompt, header and body are queued separately and are published only on submit.
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_PROMPT, "Play now");
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_HEADER, "Squad Arena Weekly");
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FEED_BODY, "I scored 10");
		event(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FEED, null);
		// After a successful post the state returns to logged in.
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_IN, GluFBConnect.m_facebookState);
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE, "Hi Bob");
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_UID, "101");
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK, "Join my squad");
		event(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED, null);
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_IN, GluFBConnect.m_facebookState);
		assertEquals(List.of("5,1", "5,1"), heard());   // each post reported as a success

		List<Bundle> wall = Facebook.getWall();
		assertEquals(2, wall.size());
		Bundle feed = wall.get(0), friend = wall.get(1);
		assertEquals("Play now", feed.getString("user_message_prompt"));
		// The header and the body travel inside the attachment JSON, which also carries one image
		// media entry.
		JSONObject attachment = new JSONObject(feed.getString("attachment"));
		assertEquals("Squad Arena Weekly", attachment.getString("name"));
		assertEquals("I scored 10", attachment.getString("description"));
		assertEquals("image", attachment.getJSONArray("media").getJSONObject(0).getString("type"));
		// The prompt is also the text of the first action link.
		assertEquals("Play now", new JSONArray(feed.getString("action_links")).getJSONObject(0).getString("text"));
		assertEquals("Hi Bob", friend.getString("message"));
		assertEquals("101", friend.getString("target_id"));
		// The friend post targets uid 101 and carries its message, an image attachment with an
		// http source, and the link text as its action.
		assertTrue(new JSONObject(friend.getString("attachment")).getJSONArray("media").getJSONObject(0).getString("src").startsWith("http://"));
		assertEquals("Join my squad", new JSONArray(friend.getString("action_links")).getJSONObject(0).getString("text"));
	}

	@Test
	public void cancelledOrFailedPostIsReportedAndReturnsToLoggedIn() throws Exception {
		GunBros activity = loggedIn();
		EngineRecord.clear();
		// The user cancels the dialog, or it fails, as the SDK would report while posting.
		GluFBConnect.m_facebookState = GluFBConnect.FACEBOOK_LOGIN_POSTING_TO_WALL;
		// A cancel is reported as event 5 with status 2, and an error as status 3.
		GluFBConnect.instance.onCancel();
		GluFBConnect.m_facebookState = GluFBConnect.FACEBOOK_LOGIN_POSTING_TO_WALL;
		GluFBConnect.instance.onError(new DialogError("No network"));
		GluFBConnect.instance.m_facebook.logout(activity);   // the session ends at the service
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE, "Hi Bob");
		event(GluFBConnect.FACEBOOK_EVENT_QUEUE_FRIEND_UID, "101");
		// Submitting after the session has ended fails like a dialog error, with status 3, and the
		// state still ends logged in.
		event(GluFBConnect.FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED, null);
		assertEquals(List.of("5,2", "5,3", "5,3"), heard());
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_IN, GluFBConnect.m_facebookState);
	}

	@Test
	public void logoutEndsLoggedOut() throws Exception {
		loggedIn();
		// Logout runs on the main looper, which event idles, so the state is final when event
		// returns.
		event(GluFBConnect.FACEBOOK_EVENT_LOGOUT, null);
		assertEquals(GluFBConnect.FACEBOOK_LOGIN_LOGGED_OUT, GluFBConnect.m_facebookState);
	}
}
