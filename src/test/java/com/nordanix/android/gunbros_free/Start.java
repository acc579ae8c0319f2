package com.nordanix.android.gunbros_free;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.nordanix.platform.android.resdl.GameLet;
import com.nordanix.platform.android.resdl.ResFileDownloadView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.ResourceServer;

/**
 * The program's start under Robolectric, its host here (README: Start); not part of the test run.
 * Boots the manifest's application and launcher activity with the stand-in resource server on the
 * port that res/raw/properties names, keeps frames going for a few seconds, then prints what the
 * download view shows and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		ActivityController<GunBros> c = GameHarness.create();
		// The server listens on the port named by the configured resource URL. URL.getPort gives
		// -1 when the URL names none.
		int port = new URL(GameLet.m_nativeProperties.get(GameLet.KEY_SPECIAL_FILE_URL)).getPort();
		// Relative to the working directory; mkdirs is harmless when the directory already exists.
		File served = new File("target/resource-server");
		served.mkdirs();
		ResourceServer server = ResourceServer.start(served, port);
		try {
			GunBros activity = GameHarness.show(c);
			// The condition never holds, so frames run for the full 3000 ms and the false result
			// is ignored.
			GameHarness.frameUntil(activity, () -> false, 3000);
			System.out.println("Resource server: http://127.0.0.1:" + server.port() + "/ serving " + served);
			System.out.println("Download view state: " + ResFileDownloadView.instance.m_state);
			for (String text : GameHarness.texts()) {
				System.out.println("Screen text: " + text);
			}
			View content = activity.getWindow().getDecorView();
			// Uses the laid-out size directly; a zero width or height would make createBitmap
			// throw.
			Bitmap shot = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
			content.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: target/start-screen.png");
		} finally {
			// Stopped even when showing the activity or writing the screenshot fails.
			server.stop();
		}
	}
}
