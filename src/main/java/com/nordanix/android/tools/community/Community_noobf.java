/*
 * Static entry points that forward community events, achievement reports and leaderboard scores to
 * the shared GluOpenFeint object, creating it on first use. Each call first runs initIfNeeded, so
 * the object exists before anything is forwarded. The destroy event drops that object, and the
 * next call builds a new one whose queued game name, key, secret and id start out null again.
 * Community events return a char array whose first element carries the result.
 */
package com.nordanix.android.tools.community;

import android.app.Activity;

public class Community_noobf extends Activity {
	public static final int COMMUNITY_EVENT_SHOW_DASH = 1;
	public static final int COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS = 2;
	public static final int COMMUNITY_EVENT_DISPLAY_LEADERBOARDS = 3;
	public static final int COMMUNITY_EVENT_IS_SUPPORTED = 4;
	public static final int COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME = 5;
	public static final int COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME = 6;
	public static final int COMMUNITY_EVENT_INITIALIZE = 7;
	public static final int COMMUNITY_EVENT_DESTROY = 8;
	public static final int COMMUNITY_EVENT_IS_INIT = 9;
	public static final int COMMUNITY_EVENT_QUEUE_GAME_NAME = 10;
	public static final int COMMUNITY_EVENT_QUEUE_KEY = 11;
	public static final int COMMUNITY_EVENT_QUEUE_SECRET = 12;
	public static final int COMMUNITY_EVENT_QUEUE_ID = 13;
	public static final int COMMUNITY_EVENT_IS_USER_LOGGED_IN = 14;
	public static final int COMMUNITY_EVENT_OPEN_USER_PROFILE = 15;
	public static final int COMMUNITY_EVENT_GET_USER_ID = 16;

	/**
	 * Returned for the destroy event: one NUL char, which reads as a result of 0.
	 */
	public static char[] DUMMY_CA_RETURN = { '\0' };

	/**
	 * The GluOpenFeint constructor stores itself in GluOpenFeint.instance, so the object created
	 * here can be discarded.
	 */
	private static void initIfNeeded() {
		if(GluOpenFeint.instance == null) {
			new GluOpenFeint();
		}
	}

	private static void onNativeShutdown() {
		GluOpenFeint.instance = null;
	}


	public static char[] communityEvent(int event, int nID2, String nID)
	{
		initIfNeeded();
		char rc[];

		// The destroy event is handled here and not forwarded; the other event types go to the
		// instance method.
		if( event == COMMUNITY_EVENT_DESTROY ) {
			GluOpenFeint.instance = null;
			rc = DUMMY_CA_RETURN;
		} else {
			rc = GluOpenFeint.instance.communityEvent(event, nID2, nID); 
		}

		return rc;
	}

	/**
	 * Returns 1 once reported, or 0 if OpenFeint is not initialized or no user is logged in.
	 */
	public static int achievementEvent( int nID, int complete, int earnedPoints, int scorePoints )
	{
		initIfNeeded();

		return GluOpenFeint.achievementEvent(nID, complete, earnedPoints, scorePoints);
	}

	public static int leaderboardEvent( int leaderboardId, long scoreValue, float decScoreValue )
	{
		initIfNeeded();

		return GluOpenFeint.leaderboardEvent(leaderboardId, scoreValue, decScoreValue);
	}
}
