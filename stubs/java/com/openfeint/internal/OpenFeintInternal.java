// Stand-in for the OpenFeint SDK: no social sign-in service. Initialising keeps the settings;
// login signs in the user that a test's own setTestUser call set up (with none, no user is
// logged in); achievements and scores of the session are kept in memory.
package com.openfeint.internal;

import android.content.Context;

import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OpenFeintInternal {

	private static OpenFeintInternal instance = null;
	private static User testUser = null;

	public final OpenFeintSettings settings;
	public final OpenFeintDelegate delegate;
	/** Achievement id to its last reported progress in percent. */
	public final Map<String, Float> achievementProgress = new HashMap<String, Float>();
	public final Set<String> unlockedAchievements = new HashSet<String>();
	/** Leaderboard id to the scores submitted to it, in order. */
	public final Map<String, List<Long>> scores = new HashMap<String, List<Long>>();

	private User currentUser = null;

	private OpenFeintInternal(OpenFeintSettings settings, OpenFeintDelegate delegate) {
		this.settings = settings;
		this.delegate = delegate;
	}

	/** Test set-up: the user that login signs in; null for none. */
	public static void setTestUser(String userId, String name) {
		testUser = (userId == null) ? null : new User(userId, name);
	}

	public static void initializeWithoutLoggingIn(Context context, OpenFeintSettings settings, OpenFeintDelegate delegate) {
		instance = new OpenFeintInternal(settings, delegate);
	}

	/** Null until initialised. */
	public static OpenFeintInternal getInstance() {
		return instance;
	}

	public void login(boolean spotlight) {
		currentUser = testUser;
	}

	public boolean isUserLoggedIn() {
		return currentUser != null;
	}

	public User getCurrentUser() {
		return currentUser;
	}
}
