// Stand-in for the OpenFeint SDK: the dashboard screens. No screen is shown; each call is
// recorded in opened() for a test to read. The shrunk method name is the form the game calls.
package com.openfeint.api.ui;

import java.util.ArrayList;
import java.util.List;

public class Dashboard {

	private static final List<String> opened = new ArrayList<String>();

	/** The screens asked for, in order: "dashboard", "achievements", "leaderboards", "user:<id>". */
	public static List<String> opened() {
		return opened;
	}

	public static void open() {
		opened.add("dashboard");
	}

	public static void openAchievements() {
		opened.add("achievements");
	}

	public static void openLeaderboard$552c4e01() {
		opened.add("leaderboards");
	}

	public static void openUser(String userId) {
		opened.add("user:" + userId);
	}
}
