/*
 * Checks the static queries the native engine makes for resource downloads: integer query 2
 * answers 1 for pack0.dat and 0 for another name, string query 1 returns the local save directory,
 * and other query numbers answer 0 or null.
 */
package com.nordanix.platform.android.resdl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.nordanix.android.gunbros_free.GameHarness;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResDLNativeCallbackTest {

	@Test
	public void engineAsksForResourceFilesAndTheirPath() throws Exception {
		GameHarness.startGame();
		assertEquals(1, ResDLNativeCallback.resdlEvent(2, 0, "pack0.dat".getBytes(StandardCharsets.UTF_8)));
		assertEquals(0, ResDLNativeCallback.resdlEvent(2, 0, "other.dat".getBytes(StandardCharsets.UTF_8)));
		// The path comes back as NUL-terminated UTF-8 bytes.
		byte[] path = (GluUtil.getLocalSaveDirectory() + "\0").getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(path, ResDLNativeCallback.resdlStringEvent(1, 0, null));
	}

	@Test
	public void unknownQueriesAnswerNothing() {
		assertEquals(0, ResDLNativeCallback.resdlEvent(1, 0, "pack0.dat".getBytes(StandardCharsets.UTF_8)));
		assertNull(ResDLNativeCallback.resdlStringEvent(2, 0, null));
	}
}
