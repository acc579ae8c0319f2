// Stand-in for the OpenFeint SDK: a score of the signed-in player, recorded in
// OpenFeintInternal's session. The method name is the shrunk form that the game calls.
package com.openfeint.api.resource;

import com.openfeint.internal.OpenFeintInternal;

import java.util.ArrayList;
import java.util.List;

public class Score {

	public final long score;

	public Score(long score) {
		this.score = score;
	}

	/** Ignored with no player logged in. */
	public void submitTo$487f3c2c(Leaderboard leaderboard) {
		OpenFeintInternal session = OpenFeintInternal.getInstance();
		if (session != null && session.isUserLoggedIn()) {
			List<Long> list = session.scores.get(leaderboard.resourceID);
			if (list == null) {
				list = new ArrayList<Long>();
				session.scores.put(leaderboard.resourceID, list);
			}
			list.add(score);
		}
	}
}
