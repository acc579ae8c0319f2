/*
 * Bridge between numeric community events and OpenFeint that queues login settings, starts
 * OpenFeint and reports achievements and scores. The queue events store the game name, key, secret
 * and id as strings. initialize() needs all four before it builds the settings, logs in and sets
 * the static m_initialized flag. The INITIALIZE event only posts message 7 to the activity's
 * handler. Until m_initialized is set, the achievement, score and query events all report 0.
 * Integer results come back as the first char of the shared DUMMY_CA_RETURN array. Name and
 * user-id queries return a new NUL-terminated array.
 */
package com.nordanix.android.tools.community;

import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.resdl.Debug;
import com.openfeint.api.OpenFeintDelegate;
import com.openfeint.api.OpenFeintSettings;
import com.openfeint.api.resource.Achievement;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;
import com.openfeint.internal.OpenFeintInternal;

public final class GluOpenFeint extends OpenFeintDelegate {

	/**
	 * Reused for every integer result of communityEvent, so each call overwrites the value
	 * returned by the previous one.
	 */
	public char[] DUMMY_CA_RETURN;
	
	public String OF_GAME_NAME;
	public String OF_KEY;
	public String OF_SECRET;
	public String OF_ID;
	
	/**
	 * Static, so it outlives the instance. It is set only at the end of initialize().
	 */
	private static boolean m_initialized = false;
	
	/**
	 * Points at the most recently constructed object, because the constructor assigns it.
	 */
	public static GluOpenFeint instance = null;
	
	public GluOpenFeint()
	{
		DUMMY_CA_RETURN = new char[1];
		
		OF_GAME_NAME = null;
		OF_KEY = null;
		OF_SECRET = null;
		OF_ID = null;
		
		instance = this;
	}

	/**
	 * Copies the string and appends a NUL terminator, e.g. "abc" becomes {'a','b','c','\0'} with
	 * length 4.
	 */
	private static char[] stringToNativeCharArray(String s)
	{
		char charArray[] = s.toCharArray();
		char nativeCharArray[] = new char[charArray.length + 1];

		int i;
		for (i = 0; i < charArray.length; ++i)
			nativeCharArray[i] = charArray[i];

		nativeCharArray[charArray.length] = '\0';

		return nativeCharArray;
	}

	/**
	 * Returns 0 and reports nothing unless OpenFeint is initialized and a user is logged in.
	 * Otherwise it may report progress, may unlock the achievement, and returns 1.
	 */
	public static int achievementEvent( int nID, int complete, int earnedPoints, int scorePoints )
	{
		int rc = 1;

		String achievementId = Integer.toString( nID );

		if( (!m_initialized) || (!(OpenFeintInternal.getInstance().isUserLoggedIn())) ) {
			return 0;
		}

		Debug.log("Achievement event: " + achievementId + " unlocked=" + complete + " currentValue=" + earnedPoints + " goalValue=" + scorePoints);

		Achievement achievement = new Achievement( achievementId );

		// Progress is reported as a percentage; out of range values are not reported
		if( earnedPoints != 0 )
		{
			float percentComplete;

			// With no goal, earnedPoints is taken as the percentage itself, so 40 gives 40
			// percent.
			if( scorePoints == 0 )
			{
				percentComplete = (float)earnedPoints;
			}
			else
			{
				// The ratio is earnedPoints (current) over scorePoints (goal), so earnedPoints 5 and
				// scorePoints 10 give 50 percent; a result at or below 0 or above 100 is not reported.
				percentComplete = ((float)earnedPoints/(float)scorePoints) * 100.0f;
			}

			if( (percentComplete <= 100.0f) && (percentComplete > 0.0f) )
			{
				achievement.updateProgression$45f61eed( percentComplete );

				// Reaching exactly 100 percent unlocks the achievement even if complete was 0,
				// e.g. earnedPoints 10 with scorePoints 10.
				if( percentComplete == 100.0f )
				{
					complete = 1;
				}
			}
		}

		if( complete != 0 )
		{
			achievement.unlock$26d5f281();
		}

		return rc;
	}


	/**
	 * Returns 1 whenever OpenFeint is initialized and a user is logged in, even if the score is 0
	 * and nothing is submitted.
	 */
	public static int leaderboardEvent( int leaderboardId, long lScoreValue, float fScoreValue )
	{
		int rc = 0;

		String leaderboardIdStr = Integer.toString( leaderboardId );

		// Confirm that OpenFeint is ready for user score submissions
		if( (!m_initialized) || (!(OpenFeintInternal.getInstance().isUserLoggedIn())) ) {
			return 0;
		}
		
		rc = 1;
		
		Debug.log("Leaderboard event: " + leaderboardIdStr + " lScore=" + lScoreValue + " fScore=" + fScoreValue );
		
		long scoreValue;

		// A nonzero float score takes precedence over the long one. The cast truncates toward
		// zero, so 12.9f submits 12 and 0.5f becomes 0 and is not submitted.
		if( fScoreValue != 0.0f ) {
			scoreValue = (long)fScoreValue;
		} else {
			scoreValue = lScoreValue;
		}

		if( scoreValue != 0 ) {
			Leaderboard lb;
			lb = new Leaderboard( leaderboardIdStr );
			new Score( scoreValue ).submitTo$487f3c2c(lb);
		}

		return rc;
	}

	@SuppressWarnings("static-access")
	public final char[] communityEvent(int eventType, int nID2, String cID)
	{
	    char retCA[] = null;
	    int retI = 0;
	    
	    // Check event type dispatch appropriately    
	    switch( eventType ) {
	    case Community_noobf.COMMUNITY_EVENT_INITIALIZE:
	    {
	    	// Hand initialization over to the activity's handler
	    	GluPlatformActivity.instance.m_Terminator.sendEmptyMessage(7);
	    	retI = 0;
	    	break;
	    }
	    
	    case Community_noobf.COMMUNITY_EVENT_QUEUE_GAME_NAME:
	    {
	    	// The string is copied; a null cID throws from the String constructor.
	    	OF_GAME_NAME = new String(cID);
	    	retI = 0;
	    	break;
	    }
	    
	    case Community_noobf.COMMUNITY_EVENT_QUEUE_KEY:
	    {
	    	OF_KEY = new String(cID);
	    	retI = 0;
	    	break;
	    }
	    
	    case Community_noobf.COMMUNITY_EVENT_QUEUE_SECRET:
	    {
	    	OF_SECRET = new String(cID);
	    	retI = 0;
	    	break;
	    }
	    
	    case Community_noobf.COMMUNITY_EVENT_QUEUE_ID:
	    {
	    	OF_ID = new String(cID);
	    	retI = 0;
	    	break;
	    }
	    
	    default :
	    {
	    	// Before initialize() has run, every event not handled above, including IS_SUPPORTED,
	    	// yields 0.
	    	if( m_initialized ) {
	    		switch( eventType ) {
	    		case Community_noobf.COMMUNITY_EVENT_GET_ACHIEVEMENT_USERNAME:
	    		case Community_noobf.COMMUNITY_EVENT_GET_LEADERBOARD_USERNAME:
	    		{
	    			if( OpenFeintInternal.getInstance().isUserLoggedIn() ) {
	    				// Name queries return a fresh NUL-terminated array directly and leave
	    				// DUMMY_CA_RETURN untouched. Without a logged-in user the name is
	    				// "Player".
	    				retCA = stringToNativeCharArray(
	    						OpenFeintInternal.getInstance().getCurrentUser().name);
	    			} else {
	    				retCA = stringToNativeCharArray( "Player" );
	    			}
	    			
	    			return retCA;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_OPEN_USER_PROFILE:
	    		{
	    			// The numeric id is turned into its decimal string, e.g. 42 becomes "42".
	    			Dashboard.openUser("" + nID2);
	    			retI = 0;
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_GET_USER_ID:
	    		{
	    			if( OpenFeintInternal.getInstance().isUserLoggedIn() ) {
	    				retCA = stringToNativeCharArray(
	    						OpenFeintInternal.getInstance().getCurrentUser().userID());
	    			} else {
	    				Debug.log("WARNING: Requested username when they're not logged in. Using default.");
	    				retCA = stringToNativeCharArray( "0" );
	    			}
	    			
	    			return retCA;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_IS_USER_LOGGED_IN:
	    		{
	    			retI = (OpenFeintInternal.getInstance().isUserLoggedIn() ? 1 : 0);
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_DISPLAY_LEADERBOARDS:
	    		{
	    			String leaderboardIdStr = new String(cID);
	    			Dashboard.openLeaderboard$552c4e01();
	    			retI = 0;
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_DISPLAY_ACHIEVEMENTS: {
	    			Dashboard.openAchievements();
	    			retI = 0;
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_SHOW_DASH: {
	    			Dashboard.open();
	    			retI = 0;
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_IS_INIT:
	    		{
	    			// Reports 1 only when initialized and a user is logged in.
	    			retI = (m_initialized && OpenFeintInternal.getInstance().isUserLoggedIn() ? 1 : 0);
	    			break;
	    		}
	    		
	    		case Community_noobf.COMMUNITY_EVENT_IS_SUPPORTED:
	    		{
	    			retI = 1;
	    			break;
	    		}
	    			    			
	    		default: {
	    			retI = 0;
	    		}
	    		
	    		}
	    	} else {
	    		retI = 0;
	    	}
	    }
	    }
	    
	    DUMMY_CA_RETURN[0] = (char)retI;
	    
	    return DUMMY_CA_RETURN; 
	}

	/**
	 * Throws a RuntimeException if any of the four queued values is missing. It starts OpenFeint
	 * with this object as the delegate, then logs in if an OpenFeint instance exists.
	 * m_initialized is set last, so a throw leaves it false.
	 */
	public final void initialize()
	{
		if( OF_GAME_NAME == null || OF_KEY == null || OF_SECRET == null || OF_ID == null ) {
			throw new RuntimeException("Insufficient info to initialize openfeint.");
		}
		
		OpenFeintSettings settings = new OpenFeintSettings(OF_GAME_NAME, OF_KEY, OF_SECRET, OF_ID);

		OpenFeintInternal.initializeWithoutLoggingIn(
				GluPlatformActivity.instance,
				settings,
				this);	
	
		OpenFeintInternal ofi = OpenFeintInternal.getInstance();
		if( ofi != null ) {
			ofi.login(false);
		}
		
		m_initialized = true;
	}
}
