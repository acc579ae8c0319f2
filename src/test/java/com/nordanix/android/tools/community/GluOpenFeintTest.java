/*
 * Drives the OpenFeint bridge only through Community_noobf's static event entry points, the way
 * the native engine calls them, and checks what reaches the OpenFeintInternal test double and the
 * Dashboard record. Each test that needs a running bridge calls initialise, which queues the game
 * name, key, secret and id through events 10 to 13 and then fires event 7. The first queued
 * setting creates GluOpenFeint.instance and the rest fill it in. String answers come back as char
 * arrays ending in a NUL, which text strips. The statics of GluOpenFeint and the Dashboard record
 * outlive a test, so the @Before method resets them.
 */
package com.nordanix.android.tools.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nordanix.android.gunbros_free.GameHarness;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OpenFeint driven through Community_noobf's statics, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class GluOpenFeintTest {

	@Before
	public void notInitialised() throws Exception {
		// m_initialized is private and static, so reflection is the only way to clear it; a value
		// left true by an earlier test would carry into the next one.
		Field f = GluOpenFeint.class.getDeclaredField("m_initialized");
		f.setAccessible(true);
		f.setBoolean(null, false);
		GluOpenFeint.instance = null;
		Dashboard.opened().clear();
	}

	/** Starts the game, queues the settings and initialises as the engine does, with the given user (null: none). */
	private static OpenFeintInternal initialise(String userId, String name) throws Exception {
		// The test user must be set before the game starts; a null id and name stand for no
		// logged-in user, which the last test relies on.
		OpenFeintInternal.setTestUser(userId, name);
		GameHarness.startGame();
		event(10, 0, "Squad Arena");
		event(11, 0, "key");
		event(12, 0, "secret");
		event(13, 0, "42");
		// Event 7 only begins initialisation and must answer 0; the idle that follows runs the
		// queued main-thread work, so initialisation has finished before the instance is read.
		assertEquals(0, event(7, 0, null)[0]);
		GameHarness.idle();
		return OpenFeintInternal.getInstance();
	}

	private static char[] event(int event, int nID2, String nID) {
		return Community_noobf.communityEvent(event, nID2, nID);
	}

	private static String text(char[] ca) {
		// Every string answer carries a trailing NUL: the assertion fails if it is missing, and
		// the length minus one drops it, so {'A','n','n',0} gives "Ann".
		assertEquals(0, ca[ca.length - 1]);
		return new String(ca, 0, ca.length - 1);
	}

	@Test
	public void initialiseLogsInAndAnswersTheUser() throws Exception {
		OpenFeintInternal of = initialise("4711", "Ann");
		assertNotNull(of);
		assertEquals(List.of("Squad Arena", "key", "secret", "42"), List.of(of.settings.name, of.settings.key, of.settings.secret, of.settings.id));
		// The bridge instance itself is installed as OpenFeint's delegate.
		assertSame(GluOpenFeint.instance, of.delegate);
		assertEquals(1, event(9, 0, null)[0]);
		assertEquals(1, event(14, 0, null)[0]);
		assertEquals(1, event(4, 0, null)[0]);
		assertEquals("Ann", text(event(5, 0, null)));
		assertEquals("Ann", text(event(6, 0, null)));
		assertEquals("4711", text(event(16, 0, null)));
	}

	@Test
	public void screensOpenOnTheDashboard() throws Exception {
		initialise("4711", "Ann");
		event(1, 0, null);
		event(2, 0, null);
		event(3, 0, "7");
		event(15, 4711, null);
		assertEquals(List.of("dashboard", "achievements", "leaderboards", "user:4711"), Dashboard.opened());
	}

	@Test
	public void achievementProgressAndUnlockReachOpenFeint() throws Exception {
		OpenFeintInternal of = initialise("4711", "Ann");
		// earnedPoints is the current value, scorePoints the goal
		assertEquals(1, Community_noobf.achievementEvent(5, 0, 10, 100));
		// Item 6 reports 40 against a goal of 0, so it records progress but is not unlocked; item
		// 7 reaches its goal of 100 and does both.
		assertEquals(1, Community_noobf.achievementEvent(6, 0, 40, 0));
		assertEquals(1, Community_noobf.achievementEvent(7, 0, 100, 100));
		// Item 8, at 200 past its goal of 100, still answers 1 but leaves no entry in either
		// record, while item 9, with second argument 1, is unlocked without any progress.
		assertEquals(1, Community_noobf.achievementEvent(8, 0, 200, 100));
		assertEquals(1, Community_noobf.achievementEvent(9, 1, 0, 0));
		assertEquals(Map.of("5", 10f, "6", 40f, "7", 100f), of.achievementProgress);
		assertEquals(Set.of("7", "9"), of.unlockedAchievements);
	}

	@Test
	public void leaderboardScoreIsSubmitted() throws Exception {
		OpenFeintInternal of = initialise("4711", "Ann");
		assertEquals(1, Community_noobf.leaderboardEvent(3, 1234L, 0f));
		// When the float is not zero it is submitted in place of the long, truncated: 12.9 reaches
		// OpenFeint as 12, not 13.
		assertEquals(1, Community_noobf.leaderboardEvent(3, 1234L, 12.9f));
		// A 0 long with a 0 float still answers 1 but submits nothing.
		assertEquals(1, Community_noobf.leaderboardEvent(3, 0L, 0f));
		assertEquals(Map.of("3", List.of(1234L, 12L)), of.scores);
	}

	@Test
	public void shutdownDropsTheInstanceAndItsQueuedSettings() throws Exception {
		initialise("4711", "Ann");
		GluOpenFeint first = GluOpenFeint.instance;
		// Event 8 shuts the bridge down, answers 0 and clears the instance.
		assertEquals(0, event(8, 0, null)[0]);
		assertNull(GluOpenFeint.instance);
		// A setting queued after shutdown builds a fresh instance, and its null OF_KEY shows that
		// the key queued before shutdown did not carry over.
		event(10, 0, "Squad Arena");
		assertNotSame(first, GluOpenFeint.instance);
		assertNull(GluOpenFeint.instance.OF_KEY);
		// onNativeShutdown is private, so reflection calls it the way the native side does; it too
		// must leave no instance.
		Method shutdown = Community_noobf.class.getDeclaredMethod("onNativeShutdown");
		shutdown.setAccessible(true);
		shutdown.invoke(null);
		assertNull(GluOpenFeint.instance);
	}

	@Test
	public void eventsBeforeInitialiseAnswerZeroAndInitialiseNeedsAllSettings() {
		assertEquals(0, event(4, 0, null)[0]);
		assertEquals(0, event(1, 0, null)[0]);
		assertEquals(0, Community_noobf.achievementEvent(5, 1, 10, 100));
		assertEquals(0, Community_noobf.leaderboardEvent(3, 1234L, 0f));
		assertTrue(Dashboard.opened().isEmpty());
		event(10, 0, "Squad Arena");
		try {
			// With only the name queued, initialize throws rather than starting OpenFeint with
			// partial settings, and event 9 afterwards still answers 0.
			GluOpenFeint.instance.initialize();
			fail();
		} catch (RuntimeException e) {
			assertEquals("Insufficient info to initialize openfeint.", e.getMessage());
		}
		assertEquals(0, event(9, 0, null)[0]);
	}

	@Test
	public void noUserLoggedInGivesDefaultsAndDropsResults() throws Exception {
		OpenFeintInternal of = initialise(null, null);
		assertNotNull(of);
		assertEquals(0, event(9, 0, null)[0]);
		assertEquals(0, event(14, 0, null)[0]);
		// Without a user, the name falls back to "Player" and the id to "0"; achievement and score
		// events answer 0 and record nothing.
		assertEquals("Player", text(event(5, 0, null)));
		assertEquals("0", text(event(16, 0, null)));
		assertEquals(0, Community_noobf.achievementEvent(5, 1, 10, 100));
		assertEquals(0, Community_noobf.leaderboardEvent(3, 1234L, 0f));
		assertTrue(of.achievementProgress.isEmpty() && of.unlockedAchievements.isEmpty() && of.scores.isEmpty());
	}
}
