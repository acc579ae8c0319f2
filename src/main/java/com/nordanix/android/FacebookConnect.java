/*
 * Tracks a login session in the static fields state and lastResult, which every instance shares;
 * the constructor publishes itself as instance and resets both. init must run before logout,
 * sendFeed, sendInvite or the load methods, because they use the facebook field it creates. The
 * four overrides of g move state out of STATE_LOGGING_IN or STATE_LOGGING_OUT and post events
 * through GluJNI; on success while logging in, they start loadUserInfo. loadFriends and
 * loadUserInfo each hold at most one request object, and a non-null field blocks a second start.
 */
package com.nordanix.android;

import android.os.Bundle;

import com.ixsavo.api.d;
import com.ixsavo.api.g;
import com.ixsavo.api.h;
import com.ixsavo.api.j;
import com.ixsavo.api.l;

import java.io.File;

public class FacebookConnect implements g
{
    public static FacebookConnect instance = null;

    public static final String CREDENTIAL_FILES[] = {
        "Credentials.dat",
        "ActiveCred.dat",
        "Session.dat"
    };
    /**
     * Values for state; the overrides below act only on the transitional STATE_LOGGING_IN and
     * STATE_LOGGING_OUT.
     */
    public static final int STATE_LOGGED_IN      = 1;
        static final int STATE_LOGGING_IN     = 2;
        static final int STATE_LOGGING_OUT    = 3;
        static final int STATE_LOGGED_OUT     = 4;
        static final int STATE_LOGIN_FAILED   = 5;
    public static int state;
    public static final int RESULT_UNDEFINED      = 0;
    public static final int RESULT_LOGGED_OUT     = 1;
    public static final int RESULT_OK             = 2;
    public static final int RESULT_ERROR          = 3;
    public static final int RESULT_ABORT          = 4;
    public static int lastResult;
    public l  facebook = null;

    private String accessToken = null;

    h friendsRequest = null;
    h userInfoRequest = null;

    public FacebookConnect()
    {
        instance    = this;
        lastResult  = RESULT_UNDEFINED;
        state       = STATE_LOGGED_OUT;
    }

    public void init(final String token)
    {
        accessToken = token;
        facebook    = new l(accessToken);
    }

    /**
     * Records an error result. When logging in, it posts (4, 5) and ends in STATE_LOGIN_FAILED;
     * when logging out, it posts (4, 6) and ends logged out. In any other state only lastResult
     * changes.
     */
    @Override
    public void a(d error) {
        lastResult = RESULT_ERROR;
        Log.debug("facebook ~~onError");

        if (state == STATE_LOGGING_IN) {
        	GluJNI.postEvent(4, 5, null);
            state = STATE_LOGIN_FAILED;
            
        } else if (state == STATE_LOGGING_OUT) {
            GluJNI.postEvent(4, 6, null);
            state = STATE_LOGGED_OUT;
        }
    }

    /**
     * Makes the same transitions as a(d) above; only the logged text differs.
     */
    @Override
    public void a(j error) {
        lastResult = RESULT_ERROR;
        Log.debug("facebook ~~onFacebookError");
        if (state == STATE_LOGGING_IN) {
            GluJNI.postEvent(4, 5, null);
            state = STATE_LOGIN_FAILED;
        } else if (state == STATE_LOGGING_OUT) {
            GluJNI.postEvent(4, 6, null);
            state = STATE_LOGGED_OUT;
        }
    }

    /**
     * Records an abort; a login in progress fails as in a(d) and also deletes the webview database
     * files.
     */
    @Override
    public void f() {
        lastResult = RESULT_ABORT;
        Log.debug("FACEBOOK ~~onCancel");

        if (state == STATE_LOGGING_IN) {
            GluJNI.postEvent(4, 5, null);
            state = STATE_LOGIN_FAILED;
            File cache        = GameLet.instance.getCacheDir();
            // Both paths are built from the cache directory path with every "/cache" replaced, so
            // ".../app/cache" becomes ".../app/databases/webview.db". A missing file is only
            // logged.
            File dbFile       = new File(GameUtils.normalizePath(cache.getAbsolutePath()).replace("/cache", "/databases/webview.db"));
            File dbFileCache  = new File(GameUtils.normalizePath(cache.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db"));

            if (dbFile.exists()) {
                dbFile.delete();
            } else {
                Log.debug("No webview DB to delete.");
            }

            if (dbFileCache.exists()) {
                dbFileCache.delete();
            } else {
                Log.debug("No webview cache DB to delete.");
            }
        } else if (state == STATE_LOGGING_OUT) {
            GluJNI.postEvent(4, 6, null);
            state = STATE_LOGGED_OUT;
        }
    }

    @Override
    public void a(Bundle params) {
        Log.debug("facebook ~~onComplete");

        lastResult = RESULT_OK;

        // state must become STATE_LOGGED_IN before loadUserInfo is called, because that method
        // refuses to run otherwise; no event is posted here for a finished login.
        if (state == STATE_LOGGING_IN) {
            state = STATE_LOGGED_IN;
            Log.debug("facebook ~~onComplete getting user info now");
            loadUserInfo();
        } else if (state == STATE_LOGGING_OUT) {
            GluJNI.postEvent(4, 4, null);
            state = STATE_LOGGED_OUT;
        }
    }

    public void clearToken() {
        accessToken = null;
    }

    /**
     * Whatever the onlinePlayDisabled flag holds, this only logs and posts the (4, 5) pair that a
     * failed login also uses, leaving state and lastResult unchanged.
     */
    public void login()
    {
        if(!BuildFlags.onlinePlayDisabled) {
    	}
        Log.debug("FB connect login attempt when online play disabled. (not necessarily a bug)");
        GluJNI.postEvent(4, 5, null);
		
    }

    public void logout()
    {
        lastResult = RESULT_LOGGED_OUT;
        state      = STATE_LOGGING_OUT;

        // Any exception, including one from a facebook field that is still null before init, is
        // only logged, so (4, 4) is posted either way.
        try
        {
            Log.debug("Logged out with response: " + facebook.a(GameLet.instance));
        }
        catch(Exception e)
        {
            Log.debug("FB logout exception (probably harmless): " + e);
        }

        GluJNI.postEvent(4, 4, null);
    }

    public void sendFeed(String feedPost)
    {
        Log.debug("GluFBConnect.sendFeed: " + feedPost);

        Bundle params = new Bundle();
        params.putString("message", feedPost);

        facebook.a(GameLet.instance, "stream.publish",
                                       params, this);

    }

    public void sendInvite(String invitePost)
    {
        Log.debug("GluFBConnect.sendInvite: " + invitePost);

        // Splits at the first tilde: "Hi~42" gives message "Hi" and uid "42", and any later tildes
        // stay in the uid.
        int tilde = invitePost.indexOf('~');
        if (tilde == -1) {
            Log.debug("Facebook error: Cannot parse invite feed.");
        } else {
            String message = invitePost.substring(0, tilde);
            String uid     = invitePost.substring(tilde + 1);

            Bundle params = new Bundle();
            params.putString("message", message);
            params.putString("uid", uid);

            facebook.a(GameLet.instance, "stream.publish", params, this);
        }
    }

    public void loadFriends()
    {
        Log.debug("Getting friends");

        // Skips silently when not logged in, and logs a refusal while friendsRequest is still set.
        if(state != STATE_LOGGED_IN) {
            // Not logged in: nothing to load.
        } else if(friendsRequest != null) {
            Log.debug("Tried to run more than one load friends at a time.");
        } else {
            friendsRequest = new h(facebook);
            // Prepare the listener.
            FriendsCallback requestListener = new FriendsCallback(this);

            friendsRequest.a("me/friends", requestListener);
        }
    }

    public void loadUserInfo()
    {
        Log.debug("Getting user info");

        // Uses the same guards as loadFriends, applied to userInfoRequest.
        if(state != STATE_LOGGED_IN) {
            Log.debug("Cannot get FB user info if not logged in.");
        } else if(userInfoRequest != null) {
            Log.debug("Tried to run two FB get info runners at once.");
        } else {
            userInfoRequest = new h(facebook);
            // Prepare the listener.
            UserInfoCallback requestListener = new UserInfoCallback(this);

            userInfoRequest.a("/me", requestListener);
        }
    }
}
