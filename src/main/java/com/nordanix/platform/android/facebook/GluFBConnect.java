package com.nordanix.platform.android.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.nordanix.platform.android.GluPlatformActivity;
import com.nordanix.platform.android.resdl.Debug;
import com.nordanix.platform.android.resdl.GluUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GluFBConnect extends Thread implements Facebook.DialogListener {
	
	// This can be used to test the functionality of the friend menu and chooser for large numbers of friends.
	public static boolean FIVE_THOUSAND_FRIENDS_TEST = false;
	
	// --------------------------------------------------
	// MEMBER VARIABLES
	// --------------------------------------------------
	public static GluFBConnect instance = null;
	
    // ---- FACEBOOK STUFF ----
    // Facebook object.
    public Facebook m_facebook = null;

    private String m_appID = null;
    private String m_secretID = null;
    public String[] m_friendInfo = null;
    /**
     * UID to name. It is filled only by a real friend load, not by the test path.
     */
    public Hashtable<String, String> m_quickAccessFriendInfo = new Hashtable<String, String>();
    private AsyncFacebookRunner m_loadFriendsRunner = null;
    private AsyncFacebookRunner m_getUserInfoRunner = null;
    
    // Feed resources in queued form.
    public String m_prompt = null;
    public String m_header = null;
    public String m_body = null;
    // Friend feed itme queued form.
    public String m_friendMessage = null;
    public String m_friendUID = null;
    public String m_friendLink = null;
    public String m_friendLinkText = null;
    public String m_friendLinkImageURL = null;
    
    // Track the states of communication with Facebook.
    // NOTE: For the most part, this facebook logging system only allows for logging into and out of one account
    // at a time.
    public static int m_connectionState;
    public static int m_facebookState;
    
    // File that tells us whether or not logging in to Facebook is allowed on this device.
    public static final String FB_CHECK_FILE = "fbcheck230";    // Changing this name will reset the check.
    
    // ---- PRIMARY TABLE FRIEND INFO DATA STRUCTURE ----
    // This is the primary array for friend info.  Starts out null, but set to size 2 * num_friends upon reception
    // of friend list.
    // Example m_friendInfo array data:
    // ... [0]         [1]                                           [2]         [3]                                            [4]
    // ... UID_1       "Ted Fail"                                    UID_2       "Jed Jail"                                     ...
    
    // ---- QUICK ACCESS HASH DATA STRUCTURE ----
    // Example hash table:
    //      UID_1   =>   "Ted Fail"
    //      UID_2   =>   "Jed Jail"

    // Event types, coming from the platform side.
    public static final int FACEBOOK_EVENT_LOGIN              = 1;
    public static final int FACEBOOK_EVENT_LOGOUT             = 2;
    public static final int FACEBOOK_EVENT_REQUEST_USER_INFO  = 3;
    public static final int FACEBOOK_EVENT_SEND_FEED          = 4;
    public static final int FACEBOOK_EVENT_SEND_INVITE        = 5;
    public static final int FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS = 6;
    public static final int FACEBOOK_EVENT_SET_APP_ID         = 7;
    public static final int FACEBOOK_EVENT_REQUEST_FRIEND_PICS= 8;
    public static final int FACEBOOK_EVENT_FREE_ALL_FRIEND_PICS=9;
    public static final int FACEBOOK_EVENT_QUEUE_FEED_PROMPT         = 10;
    public static final int FACEBOOK_EVENT_QUEUE_FEED_HEADER         = 11;
    public static final int FACEBOOK_EVENT_QUEUE_FEED_BODY           = 12;
    public static final int FACEBOOK_EVENT_SUBMIT_QUEUED_FEED        = 13;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE      = 14;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_UID          = 15;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_LINK         = 16;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK = 17;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_IMAGE_URL    = 18;
    public static final int FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED = 19;
    public static final int FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID = 20;
    public static final int FACEBOOK_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE = 21;
    public static final int FACEBOOK_EVENT_SET_SECRET_ID                = 22;
    public static final int FACEBOOK_EVENT_QUEUE_FEED_CAPTION           = 23;
    public static final int FACEBOOK_EVENT_QUEUE_FRIEND_CAPTION         = 24;
    public static final int FACEBOOK_EVENT_SET_OK_TO_LOGIN_TO_FACEBOOK  = 25;
    
    // Event types, returning from the platform side.
    public static final int NATIVE_FACEBOOK_EVENT_ERROR_CODE          = 1;
    public static final int NATIVE_FACEBOOK_EVENT_ERROR_DESCRIPTION   = 2;
    public static final int NATIVE_FACEBOOK_EVENT_ERROR_REASON        = 3;
    public static final int NATIVE_FACEBOOK_EVENT_REPORT_UID          = 6;
    public static final int NATIVE_FACEBOOK_EVENT_REPORT_SID          = 7;
    public static final int NATIVE_FACEBOOK_EVENT_REPORT_USERNAME     = 8;
    public static final int NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS        = 9;
    public static final int NATIVE_FACEBOOK_EVENT_REPORT_FRIEND_NAME  = 10;
    public static final int NATIVE_FACEBOOK_EVENT_LOGIN_STATUS        = 4;
    public static final int NATIVE_FACEBOOK_EVENT_DIALOG_STATUS       = 5;

    public static final int FACEBOOK_LOGIN_LOGGED_IN      = 1;
    public static final int FACEBOOK_LOGIN_LOGGING_IN     = 2;
    public static final int FACEBOOK_LOGIN_LOGGING_OUT    = 3;
    public static final int FACEBOOK_LOGIN_LOGGED_OUT     = 4;
    public static final int FACEBOOK_LOGIN_LOGIN_FAILED   = 5;        // To be used by login system upon login failure.
    public static final int FACEBOOK_LOGIN_LOGOUT_FAILED  = 6;
    public static final int FACEBOOK_LOGIN_POSTING_TO_WALL= 7;        // Set to this while posting feed to wall.
    
    private static final int MESSAGE_SUBMIT_QUEUED_FEED = 1;
    private static final int MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE = 2;
    
    public static final int FACEBOOK_DIALOG_SUCCESS       = 1;
    public static final int FACEBOOK_DIALOG_CANCELLED     = 2;
    public static final int FACEBOOK_DIALOG_FAILURE       = 3;
    
    // Constants for referencing friend list array info.
    public static final int FACEBOOK_NUM_FL_INDEXES = 2;
    public static final int FACEBOOK_FL_UID_INDEX   = 0;
    public static final int FACEBOOK_FL_NAME_INDEX  = 1;
    
    public static final int CNGS_CONNECTION_IDLE          = 0;   // Idle state
    public static final int CNGS_CONNECTION_CONNECTING    = 1;   // Connecting (GAME ==> SERVICE)
    public static final int CNGS_CONNECTION_COMPLETE      = 2;   // Work complete (there was no "work" for this service, so this really is just "connection complete")
    public static final int CNGS_CONNECTION_FAIL          = 3;   // Connection failed
    public static final int CNSG_CONNECTION_CANCEL        = 4;   // Connection cancelled or similar
    
    public static final String[] NGS_TEMP_FILES = {"Credentials.dat", "ActiveCred.dat", "Session.dat"};

    public static int sm_actualWidth = 1;
    public static int sm_actualHeight = 1;
    
    public static final long[] FIVE_THOUSAND_UIDS = { 1520127098, 1541113634, 1564604708, 1625827744, 1720142423, 1720742598, 1723022388, 1734572441, 1759472461, 1779332415, 100000480510456L, 100000496050451L, 100000556844939L, 100000675844419L, 100001476931041L, 100001622937929L, 100001733488574L, 100001749721546L, 100001751577431L,
    	100001766876036L, 100001793274756L, 100001817067960L, 100002008093439L, 100002240411329L, 100002245451705L };
    
    public static final String[] FIVE_THOUSAND_NAMES = { "Sample Friend 01", "Sample Friend 02", "Sample Friend 03", "Sample Friend 04", "Sample Friend 05", "Sample Friend 06", "Sample Friend 07", "Sample Friend 08", "Sample Friend 09", "Sample Friend 10", "Sample Friend 11", "Sample Friend 12", "Sample Friend 13",
    	"Sample Friend 14", "Sample Friend 15", "Sample Friend 16", "Sample Friend 17", "Sample Friend 18", "Sample Friend 19", "Sample Friend 20", "Sample Friend 21", "Sample Friend 22", "Sample Friend 23", "Sample Friend 24", "Sample Friend 25" };
    
    // Friend picture request queue, serviced by a single background download thread.
    // The queue stores the size and UID of each picture to be downloaded.
    public boolean RUNNING = false;
    /**
     * Each entry's size is taken from m_nextImageSize when it is queued, so changing the size
     * later does not affect pending entries.
     */
    public Vector<FBItem> m_friendRequestQueue = new Vector<FBItem>();
    public String m_nextImageSize = "small";   // The size of the next friend image to request.  User can switch if desired.

    
    // --------------------------------------------------
    // MEMBER FUNCTIONS
    // --------------------------------------------------
    
    // --------------------------------------------------
    // HANDLERS
    // --------------------------------------------------
    private Handler m_viewManipulationHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            // Builds the queued feed or friend message and posts it through a stream.publish dialog.
          if (msg.what == MESSAGE_SUBMIT_QUEUED_FEED)
            {
                // Queued feed
                m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
                
                MixedHash attachment = new MixedHash();
                Debug.log();
                attachment.putString("name", m_header);
                attachment.putString("href", "https://market.android.com/details?id=");
                attachment.putString("description", m_body);
                
                // For some reason media has to be array
                MixedHash media = new MixedHash();
                media.putString("type", "image");
                media.putString("src", "http://assets.example/images/gunbros2.0_ANDROID_114icon.PNG");
                media.putString("href", "https://market.android.com/details?id=");

                Vector<MixedHash> mediaArray = new Vector<MixedHash>();
                mediaArray.addElement(media);
                attachment.putMixedHashVector("media", mediaArray);
                
                // Action link created from the prompt
                MixedHash action = new MixedHash();
                action.putString("text", m_prompt);
                action.putString("href", "https://market.android.com/details?id=");

                Bundle params = new Bundle();
                params.putString("user_message_prompt", m_prompt);
                params.putString("attachment", attachment.toJSON());
                params.putString("action_links", "[" + action.toJSON() + "]");
                m_facebook.dialog(GluPlatformActivity.instance, "stream.publish", params, GluFBConnect.this);

                // The queued feed fields are cleared after use, so each feed must be queued again
                // before the next submit.
                m_prompt = null;
                m_header = null;
                m_body = null;
          }
          else if (msg.what == MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE)
            {
                // Queued friend message
                m_facebookState = FACEBOOK_LOGIN_POSTING_TO_WALL;
                
                // The attachment object to be attached to the POST.
                MixedHash attachment = new MixedHash();
                Debug.log();
                
                // For some reason media has to be array
                MixedHash media = new MixedHash();
                media.putString("type", "image");
                // A null image URL or link falls back to the default asset and store link.
                // submitQueuedFriendFeed turns empty strings into null so that they also take
                // these defaults.
                media.putString("src", (m_friendLinkImageURL == null) ? "http://assets.example/images/gunbros2.0_ANDROID_114icon.PNG" : m_friendLinkImageURL);
                media.putString("href", (m_friendLink == null) ? "https://market.android.com/details?id=" : m_friendLink);

                Vector<MixedHash> mediaArray = new Vector<MixedHash>();
                mediaArray.addElement(media);
                attachment.putMixedHashVector("media", mediaArray);
                
                // Action link for the friend message
                MixedHash action = new MixedHash();
                action.putString("text", (m_friendLinkText == null) ? "Gun Bros" : m_friendLinkText);
                action.putString("href", (m_friendLink == null) ? "https://market.android.com/details?id=" : m_friendLink);

                Bundle params = new Bundle();
                params.putString("message", m_friendMessage);
                params.putString("target_id", m_friendUID);
                params.putString("attachment", attachment.toJSON());
                params.putString("action_links", "[" + action.toJSON() + "]");
                m_facebook.dialog(GluPlatformActivity.instance, "stream.publish", params, GluFBConnect.this);

                // All friend feed fields are cleared after each submit, whether or not they were
                // set.
                m_friendMessage = null;
                m_friendUID = null;
                m_friendLink = null;
                m_friendLinkText = null;
                m_friendLinkImageURL = null;
            }
        }
    }; 

    
    /**
     * The file's presence is what matters; it holds one zero byte. Write failures are only logged,
     * which leaves login blocked.
     */
    public static void createFBCanLoginFile() {
        String filename = GluUtil.getSecureSaveDirectory() + FB_CHECK_FILE;
        File fbFile = new File(filename);
        try {
            FileOutputStream fileOS = new FileOutputStream(fbFile, false);
            fileOS.write(0);
            fileOS.close();
        } catch (Exception e) { Debug.log(); }
    }

    /**
     * The constructor makes this the static instance that facebookEvent dispatches to. Creating a
     * second one replaces it.
     */
    public GluFBConnect () {
        if (FIVE_THOUSAND_FRIENDS_TEST) {
            Debug.relDie("Set FIVE_THOUSAND_FRIENDS_TEST to false.");
        }
        instance = this;
        m_connectionState = CNGS_CONNECTION_IDLE;
        m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
    }
    
    /**
     * This is the entry point from native. Events 1 and 2 are handed to the activity's
     * m_Terminator handler as messages 2 and 3. Text arguments arrive as char arrays; a null array
     * becomes a null string.
     */
    public static void facebookEvent(int eventType, int intVal, byte[] byteArrayVal, char[] charArrayVal) {
        String msg = "in facebookEvent event:" + eventType;
        Debug.log();
        
        if (eventType == FACEBOOK_EVENT_LOGIN) {
            GluPlatformActivity.instance.m_Terminator.sendEmptyMessage(2);
        }
        
        else if (eventType == FACEBOOK_EVENT_LOGOUT) { 
            GluPlatformActivity.instance.m_Terminator.sendEmptyMessage(3);
        }
        
        else if (eventType == FACEBOOK_EVENT_REQUEST_USER_INFO) {
            // Not handled.
        }

        else if (eventType == FACEBOOK_EVENT_SEND_FEED) {
            // Not handled.
        }

        else if (eventType == FACEBOOK_EVENT_SEND_INVITE) {
            // Not handled.
        }

        else if (eventType == FACEBOOK_EVENT_REQUEST_LOAD_FRIENDS) {
            instance.loadFriends();
        }
        
        else if (eventType == FACEBOOK_EVENT_SET_APP_ID) {
            Debug.log();
            instance.setAppID("YOUR_FACEBOOK_APP_ID");
           Debug.log();
        }
        
        else if (eventType == FACEBOOK_EVENT_REQUEST_FRIEND_PICS) {
            // This path does not check for a null array, unlike the other text events.
            instance.requestFriendPicsStartingWith(new String(charArrayVal));
        }
        else if (eventType == FACEBOOK_EVENT_FREE_ALL_FRIEND_PICS) {
            instance.freeAllFriendPics();
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_PROMPT) {
          instance.queueFeedPrompt(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_HEADER) {
            instance.queueFeedHeader(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FEED_BODY) {
            instance.queueFeedBody(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_SUBMIT_QUEUED_FEED) {
            instance.submitQueuedFeed();
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_MESSAGE) {
            instance.queueFriendMessage(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_UID) {
            instance.queueFriendUID(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_LINK) {
            instance.queueFriendLink(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_TEXT_FOR_LINK) {
            instance.queueFriendLinkText(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_QUEUE_FRIEND_IMAGE_URL) {
            instance.queueFriendImageURL(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_SUBMIT_QUEUED_FRIEND_FEED) {
            instance.submitQueuedFriendFeed();
        }
        else if (eventType == FACEBOOK_EVENT_REQUEST_FRIEND_NAME_FROM_UID) {
            instance.requestFriendNameFromUID(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_SET_NEXT_FRIEND_REQUEST_SIZE) {
            instance.setNextFriendRequestSize(charArrayVal != null ? new String(charArrayVal) : null);
        }
        else if (eventType == FACEBOOK_EVENT_SET_SECRET_ID) {
            Debug.log();
            // The argument's content is not used; it only decides between the fixed ID and null.
            String secretID = charArrayVal != null ? "YOUR_FACEBOOK_APP_ID" : null;
            Debug.log();
            instance.setSecretID(secretID);
        }
        else if (eventType == FACEBOOK_EVENT_SET_OK_TO_LOGIN_TO_FACEBOOK) {
            createFBCanLoginFile();
        }
        
        
        return;
    }
    
    // ---------------------------------------------------------------------------------------------
    // ---- FACEBOOK ----
    // ---------------------------------------------------------------------------------------------
    public void init() {
      m_appID = null;
    }
    
    public void setAppID(String appID) {
        m_appID = appID;
        m_facebook = new Facebook(m_appID);
    }
    
    public void setSecretID(String secretID) {
        m_secretID = secretID;
    }
    
    @Override
    public void onComplete(Bundle values) {
        Debug.log();
        m_connectionState = CNGS_CONNECTION_COMPLETE;
        // The same completion callback serves login, logout and wall posting; the current state
        // decides which one finished. Only a completed login goes on to fetch user info, and
        // native hears LOGGED_IN only after that fetch succeeds.
        if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;

            Debug.log();
            getUserInfo();
        }
        else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_SUCCESS, null);
        }
    }
    
    @Override
    public void onError(DialogError e) {
         m_connectionState = CNGS_CONNECTION_FAIL;
         Debug.log();
        // Native is told when a login attempt or a post fails. A failed logout still counts as
        // logged out, and a failed post returns to logged in.
        if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
        {
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null);
        }
     }

    @Override
    public void onFacebookError(FacebookError error) {
        m_connectionState = CNGS_CONNECTION_FAIL;
        Debug.log();
        if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
        {
            // To be synced up with the login event listener code in main.
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_FAILURE, null);
        }
    }

    @Override
    public void onCancel() {
        m_connectionState = CNSG_CONNECTION_CANCEL;
        Debug.log();
        // A cancelled login also deletes the WebView databases found by replacing "/cache" with
        // "/databases" in the cache path. Cancels during logout or posting do not touch them.
        if (m_facebookState == FACEBOOK_LOGIN_LOGGING_IN)
        {
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
            m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
            
            // Be proactive about killing the webview cache.
            File cacheDir = GluPlatformActivity.instance.getCacheDir();
            // filePathNoEnder is assumed to strip a trailing separator, so the path ends in
            // "/cache" and the replace can match it.
            File webviewDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webview.db"));
            File webviewCacheDB = new File(GluUtil.filePathNoEnder(cacheDir.getAbsolutePath()).replace("/cache", "/databases/webviewCache.db"));
            if (webviewDB.exists()) webviewDB.delete();
            else Debug.log();
            if (webviewCacheDB.exists()) webviewCacheDB.delete();
            else Debug.log();

        }
        else if (m_facebookState == FACEBOOK_LOGIN_LOGGING_OUT)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_OUT;
        }
        else if (m_facebookState == FACEBOOK_LOGIN_POSTING_TO_WALL)
        {
            m_facebookState = FACEBOOK_LOGIN_LOGGED_IN;
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_DIALOG_STATUS, FACEBOOK_DIALOG_CANCELLED, null);
        }
    }

    public void login() {
        // Login is refused, and native is told it failed, unless the check file written by
        // createFBCanLoginFile exists.
        if (!testFBCanLoginFile()) {
            Debug.log();
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
        } else {
            Debug.log();
            m_connectionState = CNGS_CONNECTION_CONNECTING;
            m_facebookState = FACEBOOK_LOGIN_LOGGING_IN;
            // With no app ID, m_facebook was never created, so authorize is skipped and native
            // is told the login failed.
            if(m_appID == null){
                Debug.log();
                GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
                m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
            } else {
                m_facebook.authorize(GluPlatformActivity.instance, this);
                Debug.log();
            }
        }
    }
    
    /**
     * The SDK logout calls no listener, so the logout is completed here through onComplete, which
     * sees LOGGING_OUT. Exceptions from the SDK logout are only logged.
     */
    public void logout() {
        m_connectionState = CNGS_CONNECTION_CONNECTING;
        m_facebookState = FACEBOOK_LOGIN_LOGGING_OUT;
        try {
            String resultsFromLogout = "Logged out with response: " + m_facebook.logout(GluPlatformActivity.instance);
            Debug.log();
        } catch (Exception e) {
            String failMsg = "FB logout exception (probably harmless): " + e;
            Debug.log();
        }
        onComplete(null);
    }
    
    /**
     * Tells us whether or not the file indicating that logging in to Facebook is allowed exists.
     * @return true if file exists, false otherwise.
     */
    public static boolean testFBCanLoginFile() {
        String filename = GluUtil.getSecureSaveDirectory() + FB_CHECK_FILE;
        File fbFile = new File(filename);
        boolean returnVal = fbFile.exists();
        return returnVal;
    }
    
    /**
     * Currently does nothing.
     */
    private void displayPostingToWallFailureModal() {
    }
    
    public void loadFriends() {
        Debug.log();
        // Friends load only when logged in. A second request while one is in flight is ignored,
        // and the non-null runner field is the in-flight marker.
        if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
            return;
        } else if (m_loadFriendsRunner != null) {
            Debug.log();
        } else {
            m_loadFriendsRunner = new AsyncFacebookRunner(m_facebook);
            AsyncRequestListener listener = new AsyncRequestListener() {
                @Override
                public void onComplete(JSONObject response) {
                    try {
                        JSONArray friends = response.getJSONArray("data");
                        char[][] nativeFriendInfo = null;
                        int numFriends = friends.length();
                        
                        // The test path repeats 25 sample entries 200 times: 5000 / 25 = 200. Each
                        // pass adds i to the UID and appends a character for passes after the
                        // first, so the entries stay distinct. The constructor aborts if this flag
                        // is on.
                        if (FIVE_THOUSAND_FRIENDS_TEST) {
                            numFriends = 5000;
                            nativeFriendInfo = new char[numFriends * FACEBOOK_NUM_FL_INDEXES][];
                            m_friendInfo = new String[nativeFriendInfo.length];
                            for (int i = 0; i < (numFriends / FIVE_THOUSAND_UIDS.length); i++) {
                                for (int j = 0; j < FIVE_THOUSAND_UIDS.length; j++) {
                                    String uid = "" + (FIVE_THOUSAND_UIDS[j] + i);
                                    String name = FIVE_THOUSAND_NAMES[j] + ((i == 0) ? "" : (char)(i+289));
                                    String logMsg = "uid[" + (i * FIVE_THOUSAND_UIDS.length + j) + "] = " + uid + ", name[" + (i * FIVE_THOUSAND_UIDS.length + j) + "] = " + name;
                                    Debug.log();
                                    m_friendInfo[(i * FIVE_THOUSAND_UIDS.length + j) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = uid;
                                    m_friendInfo[(i * FIVE_THOUSAND_UIDS.length + j) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = name;
                                    nativeFriendInfo[(i * FIVE_THOUSAND_UIDS.length + j) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = GluUtil.stringToNativeCharArray(uid);
                                    nativeFriendInfo[(i * FIVE_THOUSAND_UIDS.length + j) * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = GluUtil.stringToNativeCharArray(name);
                                }
                            }
                        } else {   // FIVE_THOUSAND_FRIENDS_TEST == false
                            // With zero friends, nativeFriendInfo stays null and native receives a
                            // count of 0 with a null array.
                            if (numFriends > 0) {
                                nativeFriendInfo = new char[numFriends * FACEBOOK_NUM_FL_INDEXES][];
                            }
                            // Entries are laid out in pairs: entry i has its UID at i * 2 + 0 and
                            // its name at i * 2 + 1. For example, friend 3 uses indexes 6 and 7.
                            m_friendInfo = new String[numFriends * FACEBOOK_NUM_FL_INDEXES];
                            // The lookup table is rebuilt from scratch on each load; duplicate
                            // UIDs keep the last name seen.
                            m_quickAccessFriendInfo.clear();
                            for (int i = 0; i < numFriends; i++) {
                                JSONObject friend = friends.getJSONObject(i);
                                String fid = friend.getString("id");
                                String fna = friend.getString("name");
                                String logMsg = "uid[" + i + "] = " + fid + ", name[" + i + "] = " + fna;
                                Debug.log();
                                m_friendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = fid;
                                m_friendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = fna;
                                nativeFriendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_UID_INDEX] = GluUtil.stringToNativeCharArray(fid);
                                nativeFriendInfo[i * FACEBOOK_NUM_FL_INDEXES + FACEBOOK_FL_NAME_INDEX] = GluUtil.stringToNativeCharArray(fna);
                                m_quickAccessFriendInfo.put(fid, fna);
                            }
                        }
                        
                        // The runner is released before native is notified, so a new load may be
                        // requested from within the native handler.
                        wrapUp(true);
                        
                        // Java to C++ bridge for the event.
                        Debug.log();
                        GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOAD_FRIENDS, numFriends, null, nativeFriendInfo);
                    } catch (Exception e) {
                        // wrap-up will happen in this catch.
                        Debug.logException();
                        wrapUp(false);
                    }
                }
                
                @Override
                public void wrapUp(boolean value) {
                    m_loadFriendsRunner = null;
                }
            };
            m_loadFriendsRunner.request("me/friends", listener);
        }
    }
    
    public void getUserInfo() {
        Debug.log();
        if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
            Debug.log();
        } else if (m_getUserInfoRunner != null) {
            Debug.log();
        } else {
            m_getUserInfoRunner = new AsyncFacebookRunner(m_facebook);
            AsyncRequestListener listener = new AsyncRequestListener() {
                @Override
                public void onComplete(JSONObject response) {
                    try {
                        // optString yields an empty string for a missing key, so a reply without
                        // id or name still reports success, with empty values.
                        char[] uid = response.optString("id").toCharArray();
                        char[] username = response.optString("name").toCharArray();

                        Debug.log();
                        GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_UID, 0, GluUtil.stringToNativeByteArray(String.valueOf(uid)));
                        GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_USERNAME, 0, GluUtil.stringToNativeByteArray(String.valueOf(username)));
                        
                        GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGGED_IN, null);
                        wrapUp(true);
                    } catch (Exception e) {
                        // wrap-up will happen in this catch.
                        Debug.logException();
                        wrapUp(false);
                    }
                }
                
                @Override
                public void wrapUp(boolean value) {
                    // A failed user info fetch turns the completed login into LOGIN_FAILED for
                    // native as well as locally.
                    if (!value) {
                        GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_LOGIN_STATUS, FACEBOOK_LOGIN_LOGIN_FAILED, null);
                        m_facebookState = FACEBOOK_LOGIN_LOGIN_FAILED;
                    }
                    m_getUserInfoRunner = null;
                }
            };
            m_getUserInfoRunner.request("/me", listener);
        }
    }
    
    /**
     * Builds the feed parameters for the given message; nothing is posted.
     */
    public void sendFeed(String jsonFacebookFeed) {
        String msg = "GluFBConnect.sendFeed: " + jsonFacebookFeed;
        Debug.log();
        
        Bundle params = new Bundle();
        params.putString("message", jsonFacebookFeed);
    }
    
    /**
     * Builds the invite parameters; nothing is shown or sent.
     * @param message_and_recipientUIDs The message, a '~', then a comma-delimited list of the recipient UIDs.
     */
    public void sendInvite(String message_and_recipientUIDs) {
        String msg = "GluFBConnect.sendInvite: " + message_and_recipientUIDs;
        Debug.log();
        
        // The request ends at the ENDERCHAR and the receipient UID's follow.
        final char ENDERCHAR = (char)0x7E;   // ASCII tilde.
        // The text before the first '~' is the message, and everything after it is the UID list.
        // For "Hi~1,2" that gives "Hi" and "1,2".
        int charPos = message_and_recipientUIDs.indexOf(ENDERCHAR);
        if (charPos == -1) {
            // Without an enderchar the string can't be split.
            Debug.log();
        } else {
            Bundle params = new Bundle();
            params.putString("message", message_and_recipientUIDs.substring(0, charPos));
            params.putString("uid", message_and_recipientUIDs.substring(charPos + 1));
        }
    }
    
    /**
     * Frees up all resources used by the friends pictures folder.
     */
    public void freeAllFriendPics () {
        File folderToRemove = new File(GluUtil.getFacebookSaveDirectory());
        GluUtil.rmrf(folderToRemove);
    }
    
    private void deleteSingleUserFile(String directory, String uid) {
        String fullPath = directory + uid + ".png";
        File deleteFile = new File(fullPath);
        deleteFile.delete();
        
        fullPath = directory + uid + ".jpg";
        deleteFile = new File(fullPath);
        deleteFile.delete();
    }
    
    /**
     * A UID needs replacing when neither a .png nor a .jpg exists, or when either one is at or
     * before the cutoff.
     */
    private boolean shouldFileBeReplaced(String directory, String uid, long cutoffMillis) {
        String fullPathPNG= directory + uid + ".png";
        File pngFile = new File(fullPathPNG);
        
        String fullPathJPG= directory + uid + ".jpg";
        File jpgFile = new File(fullPathJPG);
        
        if (!pngFile.exists() && !jpgFile.exists()) return true;
        if (pngFile.exists() && pngFile.lastModified() <= cutoffMillis) return true;
        return (jpgFile.exists() && jpgFile.lastModified() <= cutoffMillis);
    }
    
    /**
     * Returns null if the file is missing or older than the cutoff and should be requested again,
     * otherwise the extension of the existing file.
     */
    private String shouldFileBeReplacedIfNotGetExtension(String directory, String uid, long cutoffMillis) {
        String fullPathPNG= directory + uid + ".png";
        File pngFile = new File(fullPathPNG);
        
        String fullPathJPG= directory + uid + ".jpg";
        File jpgFile = new File(fullPathJPG);
        
        // The checks run in the same order as shouldFileBeReplaced, so a null here means exactly
        // the case where that method returns true.
        if (!pngFile.exists() && !jpgFile.exists()) return null;
        if (pngFile.exists() && pngFile.lastModified() <= cutoffMillis) return null;
        if (jpgFile.exists() && jpgFile.lastModified() <= cutoffMillis) return null;
        
        // PNG wins when both extensions exist and are fresh.
        if (pngFile.exists()) return ".png";
        if (jpgFile.exists()) return ".jpg";
        
        return ".wtf";    // This should never occur.
    }
        
    
    /**
     * Queues a picture request for the given friend UID at the current request size and starts the
     * download thread if it isn't already running.
     */
    public void requestFriendPicsStartingWith (String uid) {
        // If friends loaded, store the request in the queue, and launch a thread if one isn't already running.
        if (m_friendInfo == null) {
            Debug.log();
        } else {
            // The add and the RUNNING check share the queue lock with the removal in run(). If a
            // loop is still running, it picks up the new item and no second thread is started.
            synchronized(m_friendRequestQueue) {
                m_friendRequestQueue.addElement(new FBItem(m_nextImageSize, uid));
                
                // A request is already in progress; it will service this one too.
                if (RUNNING) {
                    return;
                }
            }
            // RUNNING is set before the thread starts, so a request arriving before run() begins
            // will not start a second thread.
            RUNNING = true;
            // A Thread can only be started once, so run the download loop on a fresh thread each time.
            new Thread(this).start();
        }
    }
    
    /**
     * Sets the size to be used for the next friend picture request.
     */
    public void setNextFriendRequestSize(String size) {
        m_nextImageSize = size;
    }

    /**
     * The lookup only covers friends loaded by the latest loadFriends. An unknown UID reports nothing.
     */
    public void requestFriendNameFromUID(String uid) {
        // Reports the cached name to native, as the user's own name is reported.
        String name = m_quickAccessFriendInfo.get(uid);
        if (name != null) {
            GluPlatformActivity.instance.javaToNativeFacebook(NATIVE_FACEBOOK_EVENT_REPORT_FRIEND_NAME, 0, GluUtil.stringToNativeByteArray(name));
        }
    }
    
    public void queueFeedPrompt (String message) {
      m_prompt = message;
    }
    public void queueFeedHeader (String message) {
      m_header = message;
    }
    public void queueFeedBody (String message) {
      m_body = message;
    }
    
    public void queueFriendMessage (String message) {
      m_friendMessage = message;
    }
    public void queueFriendUID (String message) {
      m_friendUID = message;
    }
    public void queueFriendLink (String message) {
      m_friendLink = message;
    }
    public void queueFriendLinkText (String message) {
      m_friendLinkText = message;
    }
    public void queueFriendImageURL (String message) {
      m_friendLinkImageURL = message;
    }
    
    /**
     * For queueing of feed prior to message transmission.  prompt, header, and body must be actualized before calling this function.
     */
    public void submitQueuedFeed() {
      // These should already exist before this point, but just to be safe.
      if (m_body == null) {
          Debug.log();
      } else if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
          Debug.log();
      } else {
          String msg = "GluFBConnect.submitQueuedFeed: " + m_body;
          Debug.log();
          // Building the payload is posted to the Handler, so it runs on the thread that owns that
          // Handler, not on the caller's thread.
          m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FEED);
      }
    }
    
    /**
     * For queueing of friend feed prior to message transmission.    link, text, img_url, message, and uid must be actualized before calling this function.
     */
    public void submitQueuedFriendFeed() {
      // These should already exist before this point, but just to be safe.
      if ((m_friendMessage == null) || (m_friendUID == null)) {
          Debug.log();
      } else if (m_facebookState != FACEBOOK_LOGIN_LOGGED_IN) {
          Debug.log();
      } else {
          String msg = "GluFBConnect.submitQueuedFriendFeed: " + m_friendMessage;
          Debug.log();
          
          // Empty strings from the native side become null here, which makes the handler use its
          // default link, text and image.
          if (m_friendLink != null) {
              if (m_friendLink.equals("")) {
                  m_friendLink = null;
              }
          }
          
          if (m_friendLinkText != null) {
              if (m_friendLinkText.equals("")) {
                  m_friendLinkText = null;
              }
          }
          
          if (m_friendLinkImageURL != null) {
              if (m_friendLinkImageURL.equals("")) {
                  m_friendLinkImageURL = null;
              }
          }
          
          m_viewManipulationHandler.sendEmptyMessage(MESSAGE_SUBMIT_QUEUED_FRIEND_MESSAGE);
          }
      }
    
    // --------------------------------------------------
    // NESTED CLASSES
    // --------------------------------------------------
    public final static class FBItem {
        public String imageSize = null;
        public String imageUser = null;
        
        public FBItem (String newSize, String newUser) {
            imageSize = newSize;
            imageUser = newUser;
        }
    }
    
    /**
     * Downloads the queued friend pictures in the background.
     */
    @Override
    public void run() {
        String facebookDir = GluUtil.filePathWithEnder(GluUtil.getFacebookSaveDirectory());    // Get the directory where the pics are stored.
        // The friend list reference is captured once at thread start, so a reload of m_friendInfo
        // while this runs does not affect this pass.
        String[] friendInfo = m_friendInfo;
        long currentMillis = System.currentTimeMillis();
        // Cutoff is three days back: 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms before now. A cached
        // picture whose last-modified time is at or before this is fetched again.
        long cutoffMillis = currentMillis - 1000L * 60L * 60L * 24L * 3L;   // Download only if the file has not been updated in the past 3 days.
        
        // RUNNING is set true in requestFriendPicsStartingWith before this thread starts. Here it
        // is recomputed from the queue, so an empty queue ends the loop at once.
        RUNNING = (m_friendRequestQueue.size() > 0) ? true : false;
        while (RUNNING) {
            // Handle the requests in the order they were queued.
            FBItem fbItem = m_friendRequestQueue.elementAt(0);
                
            // Load the FRIENDS
            {
                // Get the pieces needed to download the file.
                String uid = fbItem.imageUser;
                String size = fbItem.imageSize;
                String generalSizeName = uid + "_" + size;
                String fileExtension = null;
                
                // A null result means the picture is missing or older than the cutoff and must be
                // downloaded. Otherwise the existing file's extension is reused and no download
                // happens.
                fileExtension = shouldFileBeReplacedIfNotGetExtension(facebookDir, generalSizeName, cutoffMillis);
                if (fileExtension == null) {
                    // Up to five attempts. A null or under-4-byte reply counts as a failure and
                    // waits before retrying. Any reply of 4 or more bytes ends the loop, even when
                    // the format is not kept.
                    int tries = 5;
                    File newFile = null;
                    
                    // Try up to five times to download the file.
                    while (tries > 0) {
                        // Get the contents of the file from the server.
                        String fileURL = "http://graph.facebook.com/" + uid + "/picture?type=" + size;
                        String msg = "Checking URL: " + fileURL;
                        Debug.log();
                        byte[] fbStream = GluUtil.getByteArrayContentsFromURL(fileURL);
                        // Fewer than 4 bytes cannot hold the signature that getMIMEType checks, so
                        // such a reply is treated as a failed download.
                        if (fbStream == null || fbStream.length < 4) {
                            String failMsg = "Failed, will retry in 5sec: " + fileURL;
                            Debug.log();
                            // Wait before retrying.
                            GluUtil.sleep();
                            tries--;
                        } else {
                            // Save out the file if it's ok to do so.
                            int type = GluUtil.getMIMEType(fbStream);
                            // Only PNG and JPEG are saved. GIF, BMP and unknown types leave
                            // newFile null, so nothing is written and fileExtension stays null.
                            if (type == 0x89504E47 || type == 0xFFD8) {   // PNG or JPEG signature
                                fileExtension = GluUtil.mimeTypeToExtension(type);
                                newFile = new File(facebookDir + generalSizeName + fileExtension);
                            } else if (type == 0x47494638) {   // GIF signature
                                Debug.log();
                            } else if (type == 0x424D) {   // BMP signature
                               Debug.log();
                            } else {
                                String unknownFormMsg = "Unknown file type..." + GluUtil.getFourByteHexNice(fbStream) + " ...using filler pic.";
                               Debug.log();
                            }
                            
                            if (newFile != null) {
                                try {
                                    // Delete all of the old faces for this one before postig the new ones.
                                    deleteSingleUserFile (facebookDir, uid);
                                    
                                    FileOutputStream fos = new FileOutputStream(newFile);
                                    GluUtil.writeByteArray(fos, fbStream);
                                    fos.close();
                                    
                                    String successMsg = "Successfully changed: " + newFile.getAbsolutePath();
                                    Debug.log();
    
                                } catch (Exception e) {
                                   Debug.log();
                                }
                            }
                            // Setting tries to 0 leaves the retry loop after any usable reply,
                            // whether or not a file was written.
                            tries = 0;
                        }
                    }
                }
                
                // Copy the sized picture to the plain UID name for native.
                if (fileExtension != null) {
                    File newFile = new File(facebookDir + generalSizeName + fileExtension);
                    File synchFile = new File(facebookDir + uid + fileExtension);
                    if (GluUtil.copyFile(newFile, synchFile)) {
                        String okMsg = "Copied successfully for native. OLD=" + newFile.getAbsolutePath() + "  NEW=" + newFile.getAbsolutePath();
                        Debug.log();
                    } else {
                        String failMsg = "Failed to copy file over for friend pic.   UID=" + uid + "   SIZE=" + size;
                        Debug.log();
                    }
                }
            }
                
            // Removing the head and recomputing RUNNING happen under the same lock that
            // requestFriendPicsStartingWith takes to add an item. An item added during the last
            // download is then either seen here or starts a new thread, and is never left
            // unserviced.
            synchronized (m_friendRequestQueue) {
                m_friendRequestQueue.removeElementAt(0);
                RUNNING = (m_friendRequestQueue.size() > 0) ? true : false;
            }
        }
    }
    
}
