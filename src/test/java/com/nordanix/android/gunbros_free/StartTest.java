/*
 * Checks the two ways a launch can go. Without resource files the download prompt shows its
 * storage options and the engine never gets onCreate. With files in place the game view appears,
 * and the engine's start-up calls come in a fixed order.
 */
package com.nordanix.android.gunbros_free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nordanix.platform.android.resdl.ResDL;
import com.nordanix.platform.android.resdl.ResFileDownloadView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.EngineRecord;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsTheDownloadPromptWithItsTexts() throws Exception {
		ActivityController<GunBros> c = GameHarness.create();
		// This only fills GameLet's tables and writes no files, so the resources count as missing.
		GameHarness.smallResourceSet();
		GunBros activity = GameHarness.show(c);
		// Frames run for up to 10 seconds until the phone-memory option is among the prompt's
		// texts.
		assertTrue(GameHarness.frameUntil(activity, () -> ResFileDownloadView.instance != null
				&& !GameHarness.texts().isEmpty() && GameHarness.texts().contains(activity.getString(R.string.IDS_DOWNLOAD_OPTION_PHONE_MEMORY)), 10000));
		List<String> texts = GameHarness.texts();
		assertTrue(texts.toString(), texts.contains(activity.getString(R.string.IDS_DOWNLOAD_OPTION_SD_CARD)));
		assertFalse(ResDL.isResDLDone());
		assertNull(GameHarness.gameView(activity));
		assertFalse(EngineRecord.names().contains("onCreate"));
	}

	@Test
	public void resourcesInPlaceGoStraightToTheGame() throws Exception {
		ActivityController<GunBros> c = GameHarness.startGame();
		assertTrue(ResDL.isResDLDone());
		assertNotNull(GameHarness.gameView(c.get()));
		List<String> order = new ArrayList<String>();
		for (String name : EngineRecord.names()) {
			// Only the first call of each name is kept, so later repeats such as a second onResume
			// cannot upset the order check.
			if (name.matches("initialise|setWindow|onCreate|onStart|onResume") && !order.contains(name)) {
				order.add(name);
			}
		}
		assertEquals(List.of("initialise", "setWindow", "onCreate", "onStart", "onResume"), order);
	}
}
