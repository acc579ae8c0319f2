/*
 * Drives the resource-download screen from start to finish. Each test creates the game activity
 * with a small resource set, serves it over local HTTP and points the download URL at that server.
 * It then frames the activity and taps the screen's buttons until the expected texts appear.
 * Scripted sockets from holdingServer hold back or drop a response mid-body to produce partial
 * downloads, resumes and failures, while the resource server records the Range headers it
 * receives. Results are checked through the downloaded files, compared slice by slice with the
 * served blob, the Range requests made, and the notifications and dialogs. Static download state
 * is reset after every test.
 */
package com.nordanix.platform.android.resdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;

import com.nordanix.android.gunbros_free.GameHarness;
import com.nordanix.android.gunbros_free.GunBros;
import com.nordanix.android.gunbros_free.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.ResourceServer;

@RunWith(RobolectricTestRunner.class)
public class ResFileDownloadViewTest {
	private ResourceServer server;
	private ActivityController<GunBros> c;
	private GunBros a;

	/** Ends as the activity's destroy would (stops a running download, closes the dialog), so no static state outlives the test. */
	@After
	public void stopServer() {
		ResDL.onActivityDestroy();
		server.stop();
		// Some tests set a primary size or checksum; both are put back to -1 for the next test.
		GameLet.RES_FILE_SIZE_TO_USE = GameLet.RES_FILE_CHECKSUM_TO_USE = -1;
	}

	/** Creates the activity with the small resource set, serves blob (if given) and points the special URL at url (or at the server). */
	private byte[] create(byte[] blob) throws Exception {
		c = GameHarness.create();
		a = c.get();
		// The set is the special files joined in order; assertFilesWhole slices it again by their
		// sizes.
		byte[] all = GameHarness.smallResourceSet();
		File root = Files.createTempDirectory("served").toFile();
		GameHarness.write(new File(root, "special.bin"), blob != null ? blob : all);
		// Port 0 lets the server pick a free port.
		server = ResourceServer.start(root, 0);
		url("http://127.0.0.1:" + server.port() + "/special.bin");
		return all;
	}

	private static void url(String url) {
		// The URL is read from the native properties on each connection, so tests change it
		// between tries to switch servers.
		GameLet.m_nativeProperties.put(GameLet.KEY_SPECIAL_FILE_URL, url);
	}

	private void showUntil(String text) throws Exception {
		GameHarness.show(c);
		frameUntil(text);
	}

	private void frameUntil(String text) throws Exception {
		// Frames the activity for up to 10 s; the failure message lists every text on screen.
		assertTrue(text + " not shown: " + GameHarness.texts(), GameHarness.frameUntil(a, () -> GameHarness.texts().contains(text), 10000));
	}

	private String s(int id, Object... args) {
		return String.format(a.getString(id), args);
	}

	/** Taps the button with this label as a finger would: down and up inside its bounds. */
	private static void tap(String label) {
		// The first button whose label matches is tapped at its centre; if none matches, the test
		// fails.
		for (ResFileDownloadView.GluWidget w : ResFileDownloadView.instance.m_widgets) {
			if (w instanceof ResFileDownloadView.GluButton && ((ResFileDownloadView.GluButton) w).m_label.equals(label)) {
				Rect r = ((ResFileDownloadView.GluButton) w).m_rectBounds;
				for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
					ResFileDownloadView.instance.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, r.centerX(), r.centerY(), 0));
				}
				return;
			}
		}
		fail(label + " not shown: " + GameHarness.texts());
	}

	private void gameShows() throws Exception {
		// Waits up to 20 s for the game view to appear, after which the download must be marked
		// done.
		assertTrue(GameHarness.texts().toString(), GameHarness.frameUntil(a, () -> GameHarness.gameView(a) != null, 20000));
		assertTrue(ResDL.isResDLDone());
	}

	private static void assertFilesWhole(byte[] all, String dir) throws Exception {
		// at is the offset in the blob where file i starts; for example, the part fetched as
		// bytes=3000-6999 is a file that starts at 3000 and has size 4000.
		for (int i = 0, at = 0; i < GameLet.SPECIAL_RES_FILENAME_ARRAY.length; at += GameLet.SPECIAL_RES_FILESIZE_ARRAY[i], i++) {
			byte[] got = Files.readAllBytes(new File(dir, GameLet.SPECIAL_RES_FILENAME_ARRAY[i]).toPath());
			assertArrayEquals(GameLet.SPECIAL_RES_FILENAME_ARRAY[i], Arrays.copyOfRange(all, at, at + GameLet.SPECIAL_RES_FILESIZE_ARRAY[i]), got);
		}
	}

	@Test
	public void downloadWhilePausedNotifiesAndOpensTheGame() throws Exception {
		byte[] all = create(null);
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		// The prompt states the full download size in kilobytes.
		assertTrue(GameHarness.texts().contains(s(R.string.IDS_DOWNLOAD_PROMPT_WITH_SPECIAL, GluUtil.getKilobyteString(all.length))));
		Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
		a.getWindow().getDecorView().draw(canvas);
		// The drawing must contain the muted logo before the title bar, in that order.
		assertTrue(shadowOf(canvas).getDescription().matches("(?s).*drawable/glu_logo_muted.*drawable/titlebar.*"));
		tap(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		// The download continues while the activity is paused; one frame brings up the wifi
		// warning dialog.
		c.pause();
		GameHarness.frame(a);
		assertEquals(a.getString(R.string.IDS_DOWNLOAD_WIFI_WARNING), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
		// Success while paused is announced by a notification whose intent reopens the game
		// activity.
		assertTrue(GameHarness.frameUntil(a, () -> !shadowOf(nm).getAllNotifications().isEmpty(), 10000));
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(a.getString(R.string.IDS_NOTIFICATION_DOWNLOAD_SUCCESS_SHORT), shadowOf(n).getContentText());
		assertEquals(GunBros.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		c.resume();
		gameShows();
		assertFilesWhole(all, GluUtil.getLocalSaveDirectory());
		// A fresh download makes no Range request.
		assertEquals(List.of(), server.ranges());
	}

	/**
	 * A one-request server: answers with the status and the body's length, sends the body up to cut,
	 * waits for go, then sends the rest, or drops the connection when drop is set; returns its port.
	 */
	private static int holdingServer(String status, byte[] body, int cut, CountDownLatch go, boolean drop) throws Exception {
		ServerSocket listening = new ServerSocket(0);
		Thread serve = new Thread(() -> {
			try (ServerSocket l = listening; Socket s = l.accept()) {
				InputStream in = s.getInputStream();
				// Reads byte pairs until a newline is followed by a carriage return, which first
				// happens at the blank line that ends the request headers; the final newline is
				// left unread.
				while (in.read() != '\n' || in.read() != '\r') {
					// read the request up to its empty line
				}
				OutputStream out = s.getOutputStream();
				// Content-Length always states the whole body, so a cut or dropped reply looks
				// short to the client.
				out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("US-ASCII"));
				out.write(body, 0, cut);
				out.flush();
				// The first part is flushed before the wait, so the client can show progress for
				// it.
				go.await();
				if (drop) {
					// A linger of 0 makes the close at the end of the try block abortive (a
					// reset), so the client sees a dropped connection rather than a clean end of
					// stream.
					s.setSoLinger(true, 0);
				} else {
					out.write(body, cut, body.length - cut);
				}
			} catch (Exception e) {
				// the test sees what the client saw
			}
		});
		// Daemon, so a server still waiting on its latch does not keep the JVM running.
		serve.setDaemon(true);
		serve.start();
		// The socket is already bound, so the client can connect before the thread reaches accept.
		return listening.getLocalPort();
	}

	@Test
	public void droppedDownloadResumesWithARange() throws Exception {
		byte[] all = create(null);
		int cut = 4500;
		CountDownLatch drop = new CountDownLatch(1);
		url("http://127.0.0.1:" + holdingServer("200 OK", all, cut, drop, true) + "/special.bin");
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		tap(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		// Progress is 100 * bytes / total with integer division, shown here for the 4500 bytes
		// sent.
		frameUntil(s(R.string.IDS_DOWNLOADING, (100 * cut / all.length) + "%"));
		// Later connections go to the resource server, which records the Range it is sent.
		url("http://127.0.0.1:" + server.port() + "/special.bin");
		// Releasing the latch drops the held connection.
		drop.countDown();
		frameUntil(a.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED));
		tap(a.getString(R.string.IDS_RETRY));
		frameUntil(s(R.string.IDS_DOWNLOAD_RESUME_PROMPT, a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY)));
		// The resume prompt also offers a restart.
		assertTrue(GameHarness.texts().contains(a.getString(R.string.IDS_RESTART)));
		tap(a.getString(R.string.IDS_RESUME));
		gameShows();
		// The resume asks only for the bytes after the 4500 already written.
		assertEquals(List.of("bytes=" + cut + "-"), server.ranges());
		assertFilesWhole(all, GluUtil.getLocalSaveDirectory());
	}

	/** A server that ignores the resume's Range and answers 200 with the whole set: the files are written again from the first. */
	@Test
	public void resumeAnsweredWithTheWholeSetStartsOver() throws Exception {
		byte[] all = create(null);
		CountDownLatch drop = new CountDownLatch(1);
		url("http://127.0.0.1:" + holdingServer("200 OK", all, 4500, drop, true) + "/special.bin");
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		tap(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		frameUntil(s(R.string.IDS_DOWNLOADING, (100 * 4500 / all.length) + "%"));
		// The cut equals the body length, so the whole body is sent before the latch, which is
		// released next and never holds; this server never reads the Range header.
		url("http://127.0.0.1:" + holdingServer("200 OK", all, all.length, drop, false) + "/special.bin");
		drop.countDown();
		frameUntil(a.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_DROPPED));
		tap(a.getString(R.string.IDS_RETRY));
		frameUntil(a.getString(R.string.IDS_RESUME));
		tap(a.getString(R.string.IDS_RESUME));
		gameShows();
		assertFilesWhole(all, GluUtil.getLocalSaveDirectory());
	}

	@Test
	public void fileFailingItsCheckIsFetchedAgainByRange() throws Exception {
		byte[] all = create(null);
		byte[] bad = all.clone();
		// Flipping one bit at 3100 spoils only the file that spans bytes 3000 to 6999.
		bad[3100] ^= 1;
		GameHarness.putResourcesInPlace(bad);
		// With the files already present, the screen offers Resume with the after-update message
		// instead of the storage choice.
		showUntil(a.getString(R.string.IDS_RESUME));
		assertTrue(GameHarness.texts().contains(s(R.string.IDS_DOWNLOAD_AFTER_UPDATE, a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY))));
		tap(a.getString(R.string.IDS_RESUME));
		gameShows();
		// Only the spoilt file is fetched again, in a single Range request.
		assertEquals(List.of("bytes=3000-6999"), server.ranges());
		assertFilesWhole(all, GluUtil.getLocalSaveDirectory());
	}

	/** The part (3000-6999) is spoilt again on its first re-fetch; the retry counts it from 0%, not on top of the failed try. */
	@Test
	public void partFailingAgainIsCountedOnceOnRetry() throws Exception {
		byte[] bad = GameHarness.smallResourceSet();
		bad[3100] ^= 1;
		// The server also serves the spoilt blob, so the first re-fetch fails its check again.
		byte[] all = create(bad);
		GameHarness.putResourcesInPlace(bad);
		showUntil(a.getString(R.string.IDS_RESUME));
		tap(a.getString(R.string.IDS_RESUME));
		frameUntil(a.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC));
		CountDownLatch rest = new CountDownLatch(1);
		// A 206 reply carrying the good 4000 bytes of that file, which sends 2000 bytes and then
		// waits.
		url("http://127.0.0.1:" + holdingServer("206 Partial Content", Arrays.copyOfRange(all, 3000, 7000), 2000, rest, false) + "/special.bin");
		tap(a.getString(R.string.IDS_RETRY));
		frameUntil(a.getString(R.string.IDS_RESUME));
		tap(a.getString(R.string.IDS_RESUME));
		// 2000 of 4000 bytes shows 50%; the bytes from the failed try would have pushed the figure
		// higher.
		frameUntil(s(R.string.IDS_DOWNLOADING, "50%"));
		rest.countDown();
		gameShows();
		assertFilesWhole(all, GluUtil.getLocalSaveDirectory());
	}

	/** With a primary size and checksum, a corrupt main resource is deleted and the storage prompt tells of it. */
	@Test
	public void corruptMainResourceIsCaught() throws Exception {
		byte[] all = create(null);
		GameHarness.putResourcesInPlace(all);
		CRC32 crc = new CRC32();
		// The checksum is that of a single 0 byte while the file holds a 1 byte, so the size of 1
		// matches and only the checksum fails.
		crc.update(0);
		GameLet.RES_FILE_CHECKSUM_TO_USE = crc.getValue();
		GameLet.RES_FILE_SIZE_TO_USE = 1;
		GameHarness.write(new File(GluUtil.getDiskFilename()), new byte[] {1});
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		// The second shown text starts with the generic failure message.
		assertTrue(GameHarness.texts().get(1).startsWith(a.getString(R.string.IDS_DOWNLOAD_FAILED_GENERIC)));
		assertTrue(!new File(GluUtil.getDiskFilename()).exists());
	}

	/** Choosing the SD card checks the card's free space, not phone memory's, and downloads there. */
	@Test
	public void sdCardDownloadChecksTheCardsFreeSpace() throws Exception {
		byte[] all = create(null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		String phone = Environment.getDataDirectory().getAbsolutePath();
		// The card has 2 free blocks out of 100000, too few for the set.
		ShadowStatFs.registerStats("/sdcard/", 100000, 2, 2);
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
		tap(a.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD));
		// The message names the size needed and the card's 2 blocks of space.
		frameUntil(s(R.string.IDS_DOWNLOAD_FAILED_INSUFFICIENT_STORAGE_DETAILED, GluUtil.getBytesStringNice(all.length), GluUtil.getBytesStringNice(2 * ShadowStatFs.BLOCK_SIZE)));
		// Now phone memory is short and the card is large, so success on retry shows that it is
		// the card's space that is checked.
		ShadowStatFs.registerStats(phone, 100000, 2, 2);
		ShadowStatFs.registerStats("/sdcard/", 100000, 100000, 100000);
		tap(a.getString(R.string.IDS_RETRY));
		frameUntil(s(R.string.IDS_DOWNLOAD_RESUME_PROMPT, a.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD)));
		tap(a.getString(R.string.IDS_RESUME));
		gameShows();
		assertFilesWhole(all, GluUtil.getResourceSDDir().getPath());
	}

	@Test
	public void refusedConnectionAndWrongSizeShowTheirMessages() throws Exception {
		byte[] all = create(new byte[13000]);
		// The port is bound and then closed, leaving no listener, so the connection is refused.
		ServerSocket free = new ServerSocket(0);
		url("http://127.0.0.1:" + free.getLocalPort() + "/special.bin");
		free.close();
		showUntil(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		tap(a.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY));
		frameUntil(a.getString(R.string.IDS_DOWNLOAD_FAILED_CONNECTION_FAILED));
		assertTrue(GameHarness.texts().containsAll(List.of(a.getString(R.string.IDS_RETRY), a.getString(R.string.IDS_EXIT))));
		url("http://127.0.0.1:" + server.port() + "/special.bin");
		tap(a.getString(R.string.IDS_RETRY));
		frameUntil(a.getString(R.string.IDS_RESUME));
		tap(a.getString(R.string.IDS_RESUME));
		// The 13000 served bytes do not match the set, which gives the bad-size message with the
		// app name and version.
		frameUntil(s(R.string.IDS_DOWNLOAD_FAILED_BAD_SIZE, a.getString(R.string.app_name), GameLet.m_fullVersion));
		assertTrue(GameHarness.texts().contains(a.getString(R.string.IDS_EXIT)));
	}

	@Test
	public void playOrDeleteDeletesTheData() throws Exception {
		create(null);
		GameHarness.putResourcesInPlace(GameHarness.smallResourceSet());
		// Marking the secondary files as passed brings up the play-or-delete screen with its
		// Delete button.
		GluDownloadResMgr.instance.setSecondaryFilesPassed(true);
		showUntil(a.getString(R.string.IDS_DELETE));
		tap(a.getString(R.string.IDS_DELETE));
		frameUntil(a.getString(R.string.IDS_YES));
		tap(a.getString(R.string.IDS_YES));
		frameUntil(a.getString(R.string.IDS_DELETE_SUCCESS));
		// Both the main disk file and events.dat in the save directory are gone.
		assertTrue(!new File(GluUtil.getDiskFilename()).exists() && !new File(GluUtil.getLocalSaveDirectory() + "events.dat").exists());
		// A touch near the top left corner after the delete message makes the activity finish
		// within 5 s.
		ResFileDownloadView.instance.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertTrue(GameHarness.frameUntil(a, a::isFinishing, 5000));
	}
}
