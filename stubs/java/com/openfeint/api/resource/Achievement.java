// Stand-in for the OpenFeint SDK: an achievement of the signed-in player, recorded in
// OpenFeintInternal's session. The method names are the shrunk forms that the game calls.
package com.openfeint.api.resource;

import com.openfeint.internal.OpenFeintInternal;

public class Achievement {

	public final String resourceID;

	public Achievement(String id) {
		resourceID = id;
	}

	/** Records the progress in percent; ignored with no player logged in. */
	public void updateProgression$45f61eed(float percentComplete) {
		OpenFeintInternal session = OpenFeintInternal.getInstance();
		if (session != null && session.isUserLoggedIn()) {
			session.achievementProgress.put(resourceID, percentComplete);
		}
	}

	/** Ignored with no player logged in. */
	public void unlock$26d5f281() {
		OpenFeintInternal session = OpenFeintInternal.getInstance();
		if (session != null && session.isUserLoggedIn()) {
			session.unlockedAchievements.add(resourceID);
		}
	}
}
