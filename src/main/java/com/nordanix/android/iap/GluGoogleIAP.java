/*
 * Sells in-app products through the Market billing service, running as an Android Service that
 * binds to that service and sends it request bundles. Each request is a BillingRequest subclass
 * that runs at once when m_billingService is bound, or is queued in m_pendingRequests while a bind
 * starts, and tick later drains that queue. Billing callbacks reach GluPurchaseObserver, which
 * sets m_purchasingState under ITEM_MANAGEMENT_LOCK and records purchased or refunded items in two
 * GIAPSaveFile logs kept on disk. The host calls tick(ms) repeatedly; tick settles the purchase in
 * progress from m_purchasingState or a 60-second timeout, hands logged items to native code
 * through IAPJava callback events, and starts a restore once billing support is verified. All
 * state is static: the constructor taking IAP resets it, and init then registers the observer and
 * checks billing and subscription support.
 */
package com.nordanix.android.iap;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.nordanix.googleiap.Consts;
import com.nordanix.googleiap.Consts.PurchaseState;
import com.nordanix.googleiap.Consts.ResponseCode;
import com.nordanix.googleiap.PurchaseObserver;
import com.nordanix.googleiap.ResponseHandler;
import com.nordanix.googleiap.Security;
import com.nordanix.platform.android.resdl.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * Google in-app billing (Market Billing) implementation of the IAP interface.
 * Runs as a Service bound to MarketBillingService.
 */
public class GluGoogleIAP extends Service implements ServiceConnection, IAP.IAPObject {

	/**
	 * Passed to GluPurchaseObserver when init creates it; initStatics resets it to null and no
	 * code in this class assigns another value.
	 */
	private static Handler m_handler = null;

	/**
	 * Set by the constructor that takes an IAP; the static nested classes, such as BillingRequest
	 * and GIAPSaveFile, reach the service's instance methods through it, so it must be set before
	 * any request runs or any item is given.
	 */
	public static GluGoogleIAP instance = null;

	// registered with ResponseHandler to receive billing callbacks
	private static GluPurchaseObserver m_purchaseObserver;

	// connection to MarketBillingService, null while not bound
	private static IMarketBillingService m_billingService;

  /**
   * Requests created while m_billingService was null; runRequest adds at the tail and
   * runPendingRequests runs them from the head, in the order they were made.
   */
  private static LinkedList<BillingRequest> m_pendingRequests;
  /**
   * Requests that got a non-negative request id, keyed by that id so checkResponseCode can find
   * the request when a RESPONSE_CODE intent arrives; each entry is removed once its response is
   * handled.
   */
  private static HashMap<Long, BillingRequest> m_sentRequests;
  
  /**
   * Handing an item over marks its entry consumed rather than removing it, so the file also
   * remembers transactions that were already given.
   */
  private static GIAPSaveFile m_purchasedItemLog;  // purchased items not yet given to the user
  private static GIAPSaveFile m_refundedItemLog;  // refunded items not yet taken from the user

  private static boolean m_billingSupported;  //true = Billing is supported and at least v2.0
  private static boolean m_subscriptionSupported;  //true = Subscriptions are supported
  /**
   * tick waits for this flag before it starts restoring transactions.
   */
  private static boolean m_billingVerified;  // true means we have received an "onBillingSupported" message from the phone
                                              // even in the event of failure, that should enable all init logic
  private static final String DB_INITIALIZED = "db_initialized";
  
  private static final String DEFAULT_LANGUAGE = "en";
  /**
   * Returned by getAttribute for every attribute id and product.
   */
  private static final String GOOGLE_IAP_FAILED_STRING = "~";

  /**
   * init sets this to 10000 when a support check could not be issued; otherwise it holds the
   * stopped marker.
   */
  private static int m_initRetryTimer;
  /**
   * Any value other than the stopped marker means transactionInProgress is true; tick counts it
   * down only in that case.
   */
  private static int m_purchaseTimeoutTimer;  //if we haven't heard back from Google after 60 seconds of trying to buy,
                                  //it's certainly not coming and we should assume it's a failure.
  private static int m_asynchronousItemGiveTimer;  //completely artificial wait time, to amortize the cost of having to use an IO operation
                                  //on the UI thread.
  private static int m_asynchronousItemRemoveTimer;  // completely artificial wait time, sames as above

  // 1: purchase succeeded and item should be given to user
  // 2: purchase either failed or couldn't be reached
  // 3: purchase was canceled by the customer
  private static int m_purchasingState;

  /**
   * Non-null while a purchase thread is alive; buyProduct drops new purchases until the thread
   * clears it after doBuyProduct returns.
   */
  private static Thread m_buyProductThread;
  // true once restoring transactions was requested or is known to be done
  private static boolean m_restoredTransactions;
  /**
   * Stops managedCallRestoreTransactions from starting a second restore.
   */
  private static boolean m_restoreTransactionsInProgress;
  /**
   * Lower-cased real id of the purchase in progress; each outcome handler reads it to notify
   * native code and then clears it.
   */
  private static String m_savedProductId;

  /**
   * Set at the end of init; init creates and registers the observer only while this is false, and
   * onAppStart and onAppStop act only once it is true.
   */
  private static boolean m_initialized;

  // Only one lock object. All m_purchasingState functionality lies here.
  private static final Object ITEM_MANAGEMENT_LOCK = new Object();
  
  // a way to persistently store data
  private static final class GIAPSaveFile {

    /**
     * Work with Google's timing out by confirmNotifications()ing even duplicate purchases. Test here for duplicates offline.
     */
    private final class GIAPSingleItem
    {                   
      private String productId = null;  
      /**
       * Set once the item has been handed to or taken from the user; consumed entries stay in the
       * file.
       */
      private boolean consumed = false;  
      /**
       * Duplicate key for addItem; storeItemToAdd and storeItemToRemove fill it with the
       * releaseDate passed to onPurchaseStateChange.
       */
      private long longId = 0L;
      private byte[] reserved = new byte[32];  // read/written as a whole, don't change its size
      public GIAPSingleItem()
      {
        for ( int i=0; i<reserved.length; i++ )
          reserved[i] = 0;
      }
    }

    /**
     * In-memory copy of the file, filled by the first loadFile call.
     */
    private Vector<GIAPSingleItem> m_items = new Vector<GIAPSingleItem>();
    /**
     * Set at the start of the first loadFile, even if reading then fails, so each GIAPSaveFile
     * reads its file at most once.
     */
    private boolean m_loaded = false;
    private String m_filename = null;
    /**
     * Records whether the most recent saveFile threw; isValid reports the inverse.
     */
    private boolean m_exceptionOnSave = false;

    /**
     * Only stores the name; nothing is read until a method calls loadFile.
     */
    public GIAPSaveFile(String filename)
    {
      m_filename = filename;
    }
    
    /**
     * Appends an unconsumed entry and rewrites the whole file, unless an entry with the same
     * longId already exists, consumed or not. Example: two PURCHASED callbacks for the same
     * product, both with releaseDate 1000, leave one entry, so a repeated notification for one
     * transaction is not given twice.
     */
    public final void addItem(String productId, long longId) {
      loadFile();
      for (int i=0; i<m_items.size(); i++)
      {
        if (m_items.elementAt(i).longId == longId)
        {
          //already saved this
          return;
        }
      }
      
      GIAPSingleItem newItem = new GIAPSingleItem();
      newItem.productId = productId;
      newItem.longId = longId;
      newItem.consumed = false;
      m_items.add( newItem );

      saveFile();
    }
    
    /**
     * Loads the file if needed and reports whether any entry is still unconsumed; a missing or
     * empty file gives false.
     */
    public final boolean hasUnhandledItems() {
      loadFile();
      for (int i=0; i<m_items.size(); i++)
        if (!m_items.elementAt(i).consumed)
        	return true;
      return false;
    }
    
    /*
     * must only be called IMMEDIATELY after Google calls onPurchaseStateChange,
     * otherwise giving out more than one product of the same productId is dicey.
     */
    public final boolean immediatelyGiveSpecificItem(String productId) {
      // hasUnhandledItems also forces the file to load before the search below.
      if (!hasUnhandledItems())
      {
        Debug.log();
        return false;
      }
      
      GIAPSingleItem item = null;
      
      // Takes the first unconsumed entry with a matching product id, so with two unconsumed
      // entries for the same product the older one is given first.
      for (int i = 0; i < m_items.size(); i++)
      {
        if (m_items.elementAt(i).productId.equals(productId) && !m_items.elementAt(i).consumed)
        {
          item = m_items.elementAt(i);
          break;
        }
      }
      
      if (item == null) {
    	  Debug.log();
    	  return false;
      }
      
      Debug.log("immediatelyGiveSpecificItem " + productId);
      
      // Sends event 2 with the native id mapped from the real id, then marks the entry consumed
      // and saves, so tryGivingOneItem will not offer it again.
      IAPJava.iapCallbackEventS(2, 0, IAP.m_realToNativeProductIdHash.get(item.productId));
      item.consumed = true;
      saveFile();
        
      return true;

    }
    
    /**
     * purchaseStateChanged confirms notifications only while this is true, so they are left
     * unconfirmed while the log cannot be written.
     */
    public final boolean isValid() {
      return !m_exceptionOnSave;
    }
    
    /**
     * Returns the oldest unconsumed entry in file order; callers check hasUnhandledItems first,
     * since null comes back when none is left.
     */
    private GIAPSingleItem getTopItem() {
      for (int i=0; i<m_items.size(); i++)
      {
        if (!m_items.elementAt(i).consumed)
          return m_items.elementAt(i);
      }
      Debug.log();
      return null;
    }
    
    /**
     * Marks the same entry that getTopItem picks and saves; it assumes an unconsumed entry exists.
     */
    private void removeTopItem() {
      getTopItem().consumed = true;
      saveFile();
    }
    
    /**
     * Offers the oldest unconsumed item to native code and marks it consumed only when the
     * callback returns non-zero; a zero result leaves the entry for a later try. nonSynchronous
     * goes through as the event's second argument, 1 or 0.
     */
    public final boolean tryGivingOneItem(boolean nonSynchronous) {
      if (!hasUnhandledItems())
      {
    	  Debug.log();
        return false;
      }
      
      if ( instance.asynchronousGiveUserItem( getTopItem().productId, nonSynchronous ) )
      {
        removeTopItem();
        
        return true;
      }
      return false;
    }
    
    /**
     * Same as tryGivingOneItem but through asynchronousRemoveUserItem, which sends event 6 to take
     * the oldest refunded item back.
     */
    public final boolean tryRefundingOneItem() {
      if (!hasUnhandledItems())
      {
    	  Debug.log();
        return false;
      }
      
      if (instance.asynchronousRemoveUserItem(getTopItem().productId) )
      {
        removeTopItem();
        
        return true;
      }
      return false;
    }
    
    /**
     * File layout after an 8-byte header: each entry holds a string product id, a long id, one
     * consumed byte (1 means true) and the 32 reserved bytes, repeated until the stream has no
     * bytes left.
     */
    private void loadFile() {

      if (m_loaded)
        return;
      m_loaded = true;

      Debug.log("Loading " + m_filename);
      try {
        File file = new File( GluUtil.getSecureSaveDirectory() + m_filename );

        // A missing file leaves the list empty, which is the first-run state.
        if ( file.exists() == false )
          return;
        
        FileInputStream fis = new FileInputStream(file);
        // Becomes true once at least one entry is read, so a file holding only the header skips
        // the integrity check.
        boolean opaqueData = false;
        
        //skip security block
        fis.skip(8);

        while (fis.available() > 0) {
          opaqueData = true;
          
          GIAPSingleItem item = new GIAPSingleItem();
          
          item.productId = GluUtil.readString(fis);
          item.longId = GluUtil.readLong(fis);
          // Any byte other than 1 reads as not consumed.
          item.consumed = (fis.read() == 1);
          fis.read(item.reserved);
          
          m_items.add(item);
          Debug.log("Loading " + item.productId + " " + item.longId + " " + item.consumed);
        }
      
        fis.close();
        
        // On a failed check the file is deleted and every loaded entry dropped, so none of them is
        // handed out.
        if ( opaqueData && GluUtil.verifySecureFile( file ) == false )
        {
          Debug.log("File " + m_filename + " integrity failed.");
          file.delete();
          m_items.removeAllElements();
        }
      } catch (Exception e) {
    	Debug.log("Exception loading file " + m_filename+". Come on, you can be cleaner than that.");
      }
    }
    
    /**
     * Writes every entry, consumed ones included, to a temporary secure file and then passes the
     * target to GluUtil.saveSecureFile; the 8 bytes that loadFile skips are not written by this
     * loop. Any exception sets m_exceptionOnSave, which stops notifications from being confirmed.
     */
    private void saveFile() {

      Debug.log("Saving " + m_filename);
      try {
    	File file = new File( GluUtil.getSecureSaveDirectory() + m_filename );
        
        File tmpFile = GluUtil.getTmpSecureFile();
        FileOutputStream fos;
        
        // Opening with false truncates the temporary file, so it holds only this snapshot.
        fos = new FileOutputStream( tmpFile, false );

        for (int i=0; i<m_items.size(); i++) {          
          GluUtil.writeString( fos, m_items.elementAt(i).productId);
          GluUtil.writeLong( fos, m_items.elementAt(i).longId );      

          fos.write( m_items.elementAt(i).consumed ? 1 : 0);
          fos.write( m_items.elementAt(i).reserved );
          Debug.log("Saving " + m_items.elementAt(i).productId + " " + m_items.elementAt(i).longId + " " + m_items.elementAt(i).consumed);
        }
        fos.close();
        GluUtil.saveSecureFile( file );
        
        m_exceptionOnSave = false;
      } catch (Exception e) {
    	Debug.log("Exception saving file " + m_filename+". Come on, you can be cleaner than that.");
    	m_exceptionOnSave = true;
      }
    }
  }

  /**
   * Resets all static state before publishing this object as both IAP.instance and instance, then
   * attaches the activity as base context so Context calls such as bindService and unbindService
   * go through it.
   */
  public GluGoogleIAP(IAP associatedClass) {
	  initStatics();
	  Debug.log();

    IAP.instance = this;
    instance = this;

    attachBaseContext(IAPJava.m_activity);
  }
  
  //Used when the system instantiates the service.
  public GluGoogleIAP()
  {
	  // Leaves the static state as it is; only the constructor taking IAP initializes it.
	  Debug.log();
  }
  
  /**
   * Pairs with onAppStart; both act only after init has created m_purchaseObserver, which is null
   * before that.
   */
  public void onAppStop()
  {
	  if (m_initialized)
	  {
		  ResponseHandler.unregister(m_purchaseObserver);
	  }
  }
  
  public void onAppStart()
  {
	  if (m_initialized)
	  {
		  ResponseHandler.register(m_purchaseObserver);
	  }
  }
  
  /**
   * Sets every static back to its starting value, with fresh request queues and new GIAPSaveFile
   * objects, so both logs are read from disk again on their next use.
   */
  private void initStatics() {
	  Debug.log();
	  
	m_billingService = null;
    m_pendingRequests = new LinkedList<BillingRequest>();
    m_sentRequests = new HashMap<Long, BillingRequest>();
    m_handler = null;
    m_purchaseObserver = null;
    m_billingVerified = false;
    // Both support flags start true, so purchases are allowed until a support check says
    // otherwise.
    m_billingSupported = true;
    m_subscriptionSupported = true;
    // 16435934 marks a timer as stopped
    m_initRetryTimer = 16435934;
    m_purchaseTimeoutTimer = 16435934;
    // Unlike the other timers this one starts running, so tick tries to deliver logged purchases
    // after a minute even when init finds none.
    m_asynchronousItemGiveTimer = 60 * 1000;  //start it at one minute
    m_asynchronousItemRemoveTimer = 16435934;
    m_purchasingState = 0;  //neither failure nor success until set by the buyProduct, onPurchaseStateChange, and onPurchaseResponse methods.
    m_restoredTransactions = false;
    m_restoreTransactionsInProgress = false;
    m_savedProductId = null;
    m_initialized = false;
    m_buyProductThread = null;
    m_purchasedItemLog = new GIAPSaveFile("giapa.dat");
    m_refundedItemLog = new GIAPSaveFile("giapr.dat");
  }

  @Override
  public boolean isIAPConnected() {
    return true;  // always true as far as Java is concerned
  }

	@Override
  public IBinder onBind(Intent arg0) {
	Debug.log();
    return null;
  }

  @Override
  public void buyProduct(String productId) {
    // m_savedProductId holds this lower-cased id, and the outcome events map it back to the native
    // id.
    String realProductId = getRealProductId( productId );
    
    IAP.initSingleProduct( productId );

    // One purchase runs at a time: a call while the purchase thread is alive is logged and dropped
    // with no callback.
    if (m_buyProductThread != null)
    {
      Debug.log();
    }
    else if (!m_billingSupported)
    {
      // Event 4 with the caller's id reports failure at once when a support check found billing
      // unavailable.
      IAPJava.iapCallbackEventS(4, 0, productId);
    }
    else if (forceAsynchronousPurchaseAward() == false)
    {
      // Reached only when no logged purchases were waiting; if any were,
      // forceAsynchronousPurchaseAward hands them over and this purchase is not sent.
      m_savedProductId = realProductId;
      // Arms the 60-second timeout; from here transactionInProgress is true and tick watches
      // m_purchasingState.
      m_purchaseTimeoutTimer = 60 * 1000;
      // Clears any outcome left from before, so tick acts only on one set for this purchase.
      m_purchasingState = 0;
      
      m_buyProductThread = new Thread() 
      {
        @Override
        public void run()
        {
          // short sleep before sending the purchase request
          try
          {  
            // Waits one second, then sends the request on this thread; m_savedProductId is read
            // after the wait.
            Thread.sleep(1000);
          } catch (Exception e) {
        	Debug.log();
          }
      
          doBuyProduct(m_savedProductId);
          
          // Cleared only after doBuyProduct returns, which lets buyProduct accept a purchase
          // again.
          m_buyProductThread = null;
        }
      };
      m_buyProductThread.start();
    }
  }
  
  private void doBuyProduct(String productId)
  {
      Debug.log("Requesting purchase for " + productId);

      // False means no bind could be started, so state 2 makes the next tick report failure
      // through currentItemFailed.
      if (!requestPurchase(productId)) {
    	  Debug.log();
          m_purchasingState = 2;
      }
  }

	@Override
  public void onServiceConnected(ComponentName className, IBinder iBinder) {
		Debug.log();
		// Requests queued before the connection stay in m_pendingRequests until the next tick runs
		// them.
		m_billingService = IMarketBillingService.Stub.asInterface(iBinder);
	}

	@Override
  public void onServiceDisconnected(ComponentName componentName) {
	Debug.log();
    // runIfConnected returns false from now on, so new requests are queued and a rebind is
    // started.
    m_billingService = null;
  }

  @Override
  public void onStart(Intent intent, int startId) {
	// Handles the start command only when both the IAP instance and the activity exist; otherwise
	// the intent is ignored.
	Debug.log();
    // here for edge cases
    if (instance != null && IAPJava.m_activity != null)
      handleCommand(intent, startId);
    else if (IAPJava.m_activity != null)
      Debug.log();
  }
  
  /**
   * Starts an asynchronous bind; true only means the bind was accepted, and m_billingService is
   * set later in onServiceConnected. Returns false without an activity, when the bind is refused
   * or when it throws SecurityException.
   */
  private boolean bindToMarketBillingService() {
	if (IAPJava.m_activity == null)
	{
		Debug.log();
		return false;
	}
    try {
    	Debug.log();

      Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");
      intent.setPackage("com.android.vending");  // service intents must be explicit from API 21
      boolean bindResult = bindService(intent, this, Context.BIND_AUTO_CREATE);

      if (bindResult) {
        return true;
      } else {
    	Debug.log();
        return false;
      }
    } catch (SecurityException e) {
    	Debug.log("Security exception: " + e);
      return false;
    }
  }

	private void cancelCurrentItem()
	{
		// Sends event 1 for the purchase in progress and returns to idle: no saved product,
		// timeout stopped, state 0.
		IAPJava.iapCallbackEventS(1, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
	      m_savedProductId = null;
	      m_purchaseTimeoutTimer = 16435934;
	      m_purchasingState = 0;
	}
	
	private void currentItemFailed()
	{
		// Same reset as cancelCurrentItem, but reports event 4.
		IAPJava.iapCallbackEventS(4, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	
	private void giveUserCurrentItem()
	{
		// Gives the entry that onPurchaseStateChange just logged for the saved product; if no
		// unconsumed entry matches, nothing is sent and the timed pass in tick delivers whatever
		// is left.
		m_purchasedItemLog.immediatelyGiveSpecificItem(m_savedProductId);

    	m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}
	
  	//Timed out.
	private void currentItemTimeout()
	{
		// Event 8 marks a purchase that got no outcome before the timeout ran out; the same reset
		// follows.
		IAPJava.iapCallbackEventS(8, 0, IAP.m_realToNativeProductIdHash.get(m_savedProductId));
		m_savedProductId = null;
		m_purchaseTimeoutTimer = 16435934;
		m_purchasingState = 0;
	}

  /**
   * Sends a start intent to the billing step that matches its action; a null intent or an unknown
   * action is ignored.
   */
  private void handleCommand(Intent intent, int startId) {
    if (intent == null) {
      if (IAPJava.m_activity != null)
      Debug.log();
      return;
    }

    String action = intent.getAction();
    Debug.log("handleCommand() action: " + action);
    if ("com.nordanix.googleiap.CONFIRM_NOTIFICATION".equals(action))
    {
      confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
    } else if ("com.nordanix.googleiap.GET_PURCHASE_INFORMATION".equals(action))
    {
      getPurchaseInformation(startId, intent.getStringExtra("notification_id"));
    } else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
    {
      purchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"),
          intent.getStringExtra("inapp_signature"));
    } else if( "com.android.vending.billing.RESPONSE_CODE".equals(action)) {
      // A missing request id gives -1, which is never stored in m_sentRequests, and a missing
      // response code maps to RESULT_ERROR.
      long requestId = intent.getLongExtra("request_id", -1);
      checkResponseCode(requestId, ResponseCode.valueOf(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
    }
  }

  private void purchaseStateChanged(int startId, String signedData, String signature) {
    Debug.log("purchaseStateChanged(" + startId + ", " + signedData + ", " + signature + ")");
    ArrayList<Security.VerifiedPurchase> purchases;
    purchases = Security.verifyPurchase(signedData, signature);
    // When verification fails (a null list) the whole notification is dropped without being
    // confirmed.
    if (purchases == null) {
      return;
    } else {
    	Debug.log();
    }

    ArrayList<String> notifyList = new ArrayList<String>();
    for (Security.VerifiedPurchase vp : purchases) {
      Debug.log("purchaseStateChanged.purchases " + vp.productId);
      if (vp.notificationId != null) {
        notifyList.add(vp.notificationId);
      }
      // Each verified purchase is passed on through ResponseHandler before any notification is
      // confirmed.
      ResponseHandler.purchaseResponse(vp.purchaseState, vp.productId, vp.purchaseTime);
    }
    if (!notifyList.isEmpty()) {
      String[] notifyArray = notifyList.toArray(new String[notifyList.size()]);
      // Confirms only while the purchase log last saved without error, so a write failure leaves
      // the notifications unconfirmed.
      if ( m_purchasedItemLog.isValid() )
      {
        confirmNotifications(startId, notifyArray);
      }
    }
  }
  
  private void checkResponseCode(long requestId, ResponseCode responseCode) {
	    Debug.log("received response for request " + requestId + ": " + responseCode);
	    // Only requests that got a non-negative id are found here; responses for other ids are
	    // logged and ignored.
	    BillingRequest request = m_sentRequests.get(requestId);

	    if (request != null) {
	      
	      synchronized( ITEM_MANAGEMENT_LOCK )
	      {
		      // A non-OK answer to a purchase request settles it: user cancel becomes state 3 and
		      // any other code state 2, for tick to report.
		      if ( request instanceof RequestPurchase && responseCode != ResponseCode.RESULT_OK )
		      {
		        if ( responseCode == ResponseCode.RESULT_USER_CANCELED )
		        {
		          m_purchasingState = 3;
		        } else
		        {
		          m_purchasingState = 2;
		        }
		      }
	      }
	      request.responseCodeReceived(responseCode);
	      // Removed after handling, so a repeated response for the same id is ignored.
	      m_sentRequests.remove(Long.valueOf(requestId));
	    }
	  }  
  
  /**
   * Sends a REQUEST_PURCHASE request to MarketBillingService. If we are not currently
   * connected, the request is queued in m_pendingRequests and a connection is requested.
   * 
   * @param productId
   * @return false if the request could not be issued
   */
  private boolean requestPurchase(String productId) {
    return requestPurchase(productId, null);
  }

  /**
   * Sends a REQUEST_PURCHASE request to MarketBillingService. If we are not currently
   * connected, the request is queued in m_pendingRequests and a connection is requested.
   * 
   * @param productId
   * @param developerPayload
   * @return false if the request could not be issued
   */
  private boolean requestPurchase(String productId, String developerPayload) {
    return new RequestPurchase(productId, developerPayload).runRequest();
  }
  
  public String getCurrencySymbol() {
    return IAP.getCurrencySymbol();
  }
  
  /**
   * Requests that the previously purchased items be restored to this device.
   * Each item is delivered asynchronously through onPurchaseStateChange.
   */
  public static final class RestoreTransactions extends BillingRequest {
    /**
     * Nonce sent with the request; kept so it can be removed from Security if sending fails.
     */
    long m_cryptographicNonce;

    public RestoreTransactions() {
      //no notificationId -> restoreTransactions, not in response to a confirmNotification
      super(-1);
    }

    @Override
    protected final long run() throws RemoteException {
      m_cryptographicNonce = Security.generateNonce();      
      Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
      request.putLong("NONCE", m_cryptographicNonce);
      Bundle response = m_billingService.sendBillingRequest(request);
      logResponseCode("restoreTransactions", response);
      // Returns the service's request id, or the invalid-id constant when the response carries
      // none.
      return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
    
    @Override
    protected final void responseCodeReceived(ResponseCode responseCode)
    {
      ResponseHandler.responseCodeReceived(responseCode);
    }

    @Override
    protected final void onRemoteException(RemoteException e)  {
      // Clears the connection as the base class does, then discards the unused nonce.
      super.onRemoteException(e);
      Security.removeNonce(m_cryptographicNonce);
    }
  }

  /**
   * Requests transaction information for all managed items. Call this only when
   * the application is first installed or after a database wipe. Do NOT call
   * this every time the application starts up.
   * 
   * @return false if we could not connect to MarketBillingService
   */
  private boolean restoreTransactions() {
    return new RestoreTransactions().runRequest();
  }

  /**
   * Wraps the single notification id in an array; the start id is kept so runPendingRequests can
   * stop the service with it.
   */
  private boolean getPurchaseInformation(int startId, String notifyId) {
    return new GetPurchaseInformation(startId, new String[]{ notifyId }).runRequest();
  }

  private boolean confirmNotifications(int startId, String[] notifyIds) {
    return new ConfirmNotifications(startId, notifyIds).runRequest();
  }

  /**
   * Checks if in-app billing is supported. Sends a CHECK_BILLING_SUPPORTED request
   * to MarketBillingService.
   * 
   * @return false if the application couldn't connect to MarketBillingService
   */
  private boolean checkBillingSupported() {
    Debug.log();
    return new CheckBillingSupported().runRequest();
  }
  
  /*
   * Exact same function as above only for subscription implementation
   */
  private boolean checkSubscriptionSupported() {
	  Debug.log();
	  return new CheckSubscriptionSupported().runRequest();
  }

/**
   * Base class of all requests sent to MarketBillingService.
   */
  public abstract static class BillingRequest {
    // start id of the service command this request belongs to, or -1
    private final int m_startId;
    /**
     * Id returned by run; negative ids are not tracked in m_sentRequests.
     */
    protected long m_requestId;

    /**
     * -1 marks a request not tied to a start command; runPendingRequests never passes it to
     * stopSelf.
     */
    public BillingRequest(int startId) {
      Debug.log();
      m_startId = startId;
    }

    /**
     * Runs the request, waiting for service connection if necessary.
     * @return 'true' if request successfully ran or was added to the pending requests queue,
     * and 'false' if the service connection failed.
     */
    public final boolean runRequest() {
      // When not connected the request is queued and a bind started, and it runs later from tick
      // through runPendingRequests. Only a refused bind returns false, and the request is then
      // dropped.
      if (!runIfConnected()) {
        if (instance.bindToMarketBillingService()) { 
          // Will retry when connection is established. 
          Debug.log();
          m_pendingRequests.add(this);
        } else {
          return false;
        }
      }
      return true;
    }

    /**
     * Tries to run the request if already connected to the service.
     * @return 'true' if connected and the request was attempted.
     */
    public final boolean runIfConnected() {
      Debug.log(this.getClass().getSimpleName());
      if (m_billingService != null) {
        try {
          m_requestId = run();
          Debug.log("request id: " + m_requestId);
          // A request that returns a negative id, such as the support checks, is not tracked, so
          // responseCodeReceived is never called for it.
          if( m_requestId >= 0 ) {
            m_sentRequests.put(m_requestId, this);
          }
          return true;
        } catch (RemoteException e) {
          // A RemoteException clears the connection and returns false, so runRequest queues the
          // request and runPendingRequests keeps it queued and rebinds.
          onRemoteException(e);
        }
      }
      return false;
    }

    protected void onRemoteException(RemoteException e) {
      Debug.log();
      m_billingService = null;
    }

    /**
     * Run a request on m_billingService.
     * @return long the requestId received back from android market.  
     * @throws RemoteException
     */
    protected abstract long run() throws RemoteException;

    /**
     * The default ignores the response; RequestPurchase and RestoreTransactions forward it.
     */
    protected void responseCodeReceived(ResponseCode responseCode) {}

    /**
     * Uses API version 1 unless a caller asks for another.
     */
    protected static Bundle makeRequestBundle(String method) {
      return makeRequestBundle(method, 1);
    }

    /**
     * Every request carries the method name, the API version and the activity's package name, so
     * IAPJava.m_activity must be set.
     */
    protected static Bundle makeRequestBundle(String method, int billingVersion) {
      Bundle request = new Bundle();
      request.putString("BILLING_REQUEST", method);
      Debug.log("makeRequestBundle.method - " + method);
      request.putInt("API_VERSION", billingVersion);
      request.putString("PACKAGE_NAME", IAPJava.m_activity.getPackageName());
      Debug.log("makeRequestBundle.package - " + IAPJava.m_activity.getPackageName());
      return request;
    }

    protected static void logResponseCode(String method, Bundle response) {
      Debug.log(method + " received " + ResponseCode.valueOf(response.getInt("RESPONSE_CODE")).toString());
    }

    public final int getStartId() {
      return m_startId;
    }
  }

  /**
   * This is really our entry point into talking to MarketBillingService.
   */
  public final static class CheckBillingSupported extends BillingRequest 
  {
    public CheckBillingSupported() 
    {
      super(-1);
      Debug.log();
    }
    
    @Override
    protected final long run() throws RemoteException {

      Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED");
      Bundle result = m_billingService.sendBillingRequest(request);
      ResponseCode response = ResponseCode.valueOf(result.getInt("RESPONSE_CODE"));
      Debug.log( "CheckBillingSupported response code: " + response + "  packageID=" + IAPJava.m_activity.getPackageName());
      ResponseCode responseCode = ResponseCode.valueOf(result.getInt("RESPONSE_CODE"));
      // Only RESULT_OK counts as supported; the answer is read from the returned bundle and passed
      // on at once, and no request id is tracked.
      boolean supported = (responseCode == ResponseCode.RESULT_OK);
      ResponseHandler.checkBillingSupportedResponse(supported);
      return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
    }
  }
  
  /**
   * This is where we check to see if subscriptions are supported
   */
  public final static class CheckSubscriptionSupported extends BillingRequest
  {
    public CheckSubscriptionSupported()
    {
      super(-1);
      Debug.log();
    }
    
    @Override
    protected final long run() throws RemoteException {
      
      // Unlike CheckBillingSupported, this asks at API version 2 for item type subs and compares
      // the raw code with RESULT_OK's ordinal.
      Bundle request = makeRequestBundle("CHECK_BILLING_SUPPORTED", 2);
      request.putString("ITEM_TYPE", "subs");
      Bundle result = m_billingService.sendBillingRequest(request);
      int responseCode = result.getInt("RESPONSE_CODE");
      Debug.log( "CheckSubSupported response code: " + ResponseCode.valueOf(responseCode) + "  packageID=" + IAPJava.m_activity.getPackageName());
      boolean supported = (responseCode == ResponseCode.RESULT_OK.ordinal());
      ResponseHandler.checkSubscriptionSupportedResponse(supported);
      return Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
    }
  }

 /**
  * Requests that a purchase be made.
  */
  public static final class RequestPurchase extends BillingRequest {
    public final String m_productId;
    public final String m_developerPayload;

    /**
     * Constructor.
     * 
     * @param productId the productId of the item to request purchase for
     */
    public RequestPurchase(String productId) {
      this(productId, null);
    }

    /**
     * Constructor. The "developer payload" is a developer-specified string that
     * is sent with the purchase and returned with the corresponding
     * transaction.
     * 
     * @param productId the productId of the item to request purchase for
     * @param developerPayload optional arguments to a purchase
     */
    public RequestPurchase(String productId, String developerPayload) {
      super(-1);
      m_productId = productId;
      m_developerPayload = developerPayload;
    }

    @Override
    protected final void responseCodeReceived(ResponseCode responseCode)
    {
      ResponseHandler.responseCodeReceived(this, responseCode);
    }
    
    @Override
    protected final long run() throws RemoteException {
      // Example: gold_monthly is sent at version 2 with ITEM_TYPE subs, while gold_pack goes at
      // version 1 with no item type.
      Bundle request;
      // products ending in "monthly" are subscriptions
      if ( m_productId.endsWith("monthly") ) {
        request = makeRequestBundle("REQUEST_PURCHASE", 2);
        request.putString("ITEM_TYPE", "subs");
      } else {
        request = makeRequestBundle("REQUEST_PURCHASE", 1);
      }
      request.putString("ITEM_ID", m_productId);
      Debug.log("run.m_productId - " + m_productId);
      if (m_developerPayload != null) {
        request.putString("DEVELOPER_PAYLOAD", m_developerPayload);
        Debug.log(m_developerPayload);
      }
      Bundle response = m_billingService.sendBillingRequest(request);
      PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
      long requestId;
      if (pendingIntent == null) {
    	Debug.log();

        // No purchase intent means the purchase cannot be shown; failure is reported at once
        // through currentItemFailed and no id is tracked.
        instance.currentItemFailed();
        requestId = Consts.BILLING_RESPONSE_INVALID_REQUEST_ID;
      } else {
        Intent intent = new Intent();
		Debug.log();

        // The pending intent goes to ResponseHandler with an empty Intent; the returned id lets
        // checkResponseCode match the later RESPONSE_CODE intent.
        ResponseHandler.buyPageIntentResponse(pendingIntent, intent);
        requestId = response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
        Debug.log("Done with RequestPurchase, requestId(this still valid?) = " + requestId);
      }
      return requestId;
    }
  }

  /**
   * Requests transaction information for the specified notification.
   * Second step in confirming a notification.
   */
  public static final class GetPurchaseInformation extends BillingRequest {
    long m_cryptographicNonce;
    final String[] m_notifyIds;

    public GetPurchaseInformation(int startId, String[] notifyIds) {
      super(startId);
      m_notifyIds = notifyIds;
    }

    @Override
    protected final long run() throws RemoteException {
      m_cryptographicNonce = Security.generateNonce();
      Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
      request.putLong("NONCE", m_cryptographicNonce);
      request.putStringArray("NOTIFY_IDS", m_notifyIds);      
      Bundle response = m_billingService.sendBillingRequest(request);
      logResponseCode("getPurchaseInformation", response);
      return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    @Override
    protected final void onRemoteException(RemoteException e) {
      super.onRemoteException(e);
      Security.removeNonce(m_cryptographicNonce);      
    }
  }

  /**
   * Acknowledges delivered notifications; purchaseStateChanged sends one after the purchases are
   * passed on, and a CONFIRM_NOTIFICATION start intent can send one too.
   */
  public final static class ConfirmNotifications extends BillingRequest {
    final String[] m_notifyIds;

    public ConfirmNotifications(int startId, String[] notifyIds) {
      super(startId);
      m_notifyIds = notifyIds;
    }

    @Override
    protected final long run() throws RemoteException {
      Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
      request.putStringArray("NOTIFY_IDS", m_notifyIds);
      Bundle response = m_billingService.sendBillingRequest(request);
      logResponseCode("confirmNotifications", response);
      return response.getLong("REQUEST_ID", Consts.BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
  }
  
  /**
   * Turns billing callbacks into static state: the support flags, m_purchasingState for the
   * purchase in progress, and entries in the two item logs. Static fields are written through
   * instance.
   */
  private static final class GluPurchaseObserver extends PurchaseObserver {

    public GluPurchaseObserver(Handler handler) {
      super(IAPJava.m_activity, handler);
    }

    @Override
    public final void onRequestPurchaseResponse(RequestPurchase request,
        ResponseCode responseCode) {
      Debug.log(request.m_productId + ": " + responseCode);
      // Only a non-OK answer changes state, cancel to 3 and other errors to 2; OK leaves state 0
      // until onPurchaseStateChange or the timeout settles the purchase.
      if (responseCode == ResponseCode.RESULT_OK) {
        Debug.log();
        // purchase was successfully sent to server
      } else if ( responseCode == ResponseCode.RESULT_USER_CANCELED ) {
        Debug.log();
        // user canceled purchase
        instance.m_purchasingState = 3;
      } else {
        Debug.log();
        // purchase failed
        instance.m_purchasingState = 2;
      }
    }
    
    @Override
    public final void onBillingSupported(boolean supported) {
      Debug.log("supported: " + supported);
      // Either answer sets m_billingVerified, which lets tick start restoring transactions.
      instance.m_billingSupported = supported;
      instance.m_billingVerified = true;
    }
    
    @Override
    public final void onSubscriptionSupported(boolean supported) {
      Debug.log("subs supported: " + supported);
      instance.m_subscriptionSupported = supported;
      instance.m_billingVerified = true;
    }

	@Override
	public final void onPurchaseStateChange(PurchaseState purchaseState,
			String productId, long releaseDate) {

      // Takes the same lock as tick, so the state set here and the new log entry are seen together
      // by the next tick.
      synchronized( ITEM_MANAGEMENT_LOCK )
      {

        if (purchaseState == PurchaseState.PURCHASED) {
        	// Counts as the current purchase only while the timeout runs and the id equals
        	// m_savedProductId; a restored purchase arriving with no purchase in progress shows
        	// the async success message instead.
        	if (instance.transactionInProgress() && productId.equals(instance.m_savedProductId))
        	{
        		instance.m_purchasingState = 1;
        	} else
        	{
        		IAP.displayAsyncSuccessMessage();
        	}

        	// Logged in every PURCHASED case; for the current purchase tick then gives it through
        	// giveUserCurrentItem, otherwise the timed pass in tick delivers it.
        	instance.storeItemToAdd(productId, releaseDate);
        } else if (purchaseState == PurchaseState.REFUNDED) {
        	// Refunds are only logged here; tick takes them back through tryRefundingOneItem when
        	// its remove timer runs out.
        	instance.storeItemToRemove(productId, releaseDate);
        } else if (purchaseState == PurchaseState.CANCELED) {
			Debug.log();
        	// A cancel during a purchase sets state 2, so tick reports it as a failure, not as a
        	// user cancel.
        	if (instance.transactionInProgress())
        	{
        		instance.m_purchasingState = 2;
        	} else
        	{
        		IAP.displayAsyncFailureMessage();
        	}
        }
      }
	}
    
    @Override
    public final void onRestoreTransactionsResponse(ResponseCode responseCode)
    {
      Debug.log("completed RestoreTransactions request = " + responseCode);
      // Only a successful restore sets DB_INITIALIZED, which later stops
      // managedCallRestoreTransactions from restoring again.
      if ( responseCode == ResponseCode.RESULT_OK )
      {
        SharedPreferences prefs = IAPJava.m_activity.getPreferences( Context.MODE_PRIVATE );
        SharedPreferences.Editor edit = prefs.edit();
        edit.putBoolean( DB_INITIALIZED, true );
        edit.commit();
      }
      //TODO : What do we do with the callback on error in this place?
    }
  }

  @Override
public void onIAPDestroy() {
    // unbind ignores the IllegalArgumentException that unbindService throws when no bind is
    // active.
    ResponseHandler.unregister(m_purchaseObserver);
    unbind();
  }

    /**
     * Ignores both arguments and always returns the failure marker.
     */
    public String getAttribute(int attributeId, String productId) {
      return GOOGLE_IAP_FAILED_STRING;
    }

    @Override
	public final boolean forceAsynchronousPurchaseAward()
	{
      // Gives every logged purchase with nonSynchronous set; a zero result from native code
      // throws, since the entry would stay unconsumed and the loop would retry it forever.
      boolean handledItems = false;
      while (m_purchasedItemLog.hasUnhandledItems())
      {
        if (!m_purchasedItemLog.tryGivingOneItem(true))
        {
          throw new RuntimeException("this MUST succeed. fix your native code.");
        }
        
        handledItems = true;
      }
      
      if (handledItems)
      {
        // Event 9 follows once for the whole batch, and returning true makes buyProduct skip the
        // new purchase.
        IAPJava.iapCallbackEvent(9, 0, null);
        return true;
      } else
      {
        return false;
      }
	}

  @Override
public final int getIAPId() {
    return 1;
  }
  
  @Override
  public final boolean hasInventoryLoaded()
  {
    // Always true; this class fetches no inventory.
    return true;
  }
  
  @Override
  public boolean isProductValid( String productId )
  {
    // Lower-cases the id but ignores the result; every product is reported valid.
    getRealProductId( productId );

    Debug.log();
    return true;
  }
  
  @Override
  public int getProductType( String productId )
  {
    getRealProductId( productId );

    Debug.log();
    return 1;
  }

  @Override
  public void init() {
	  	
    Debug.log();
    
    // must occur after instance != null;
    if (!m_initialized) {
      
      // Creates and registers the observer only on the first init; later calls only repeat the
      // support checks.
      ResponseHandler.register( (m_purchaseObserver = new GluPurchaseObserver(m_handler) ));

      // Restarts the one-minute delivery timer for purchases left over from earlier runs; the
      // refund timer stays stopped unless this check finds refunds.
      if (m_purchasedItemLog.hasUnhandledItems())
      {
        m_asynchronousItemGiveTimer = 60 * 1000;
      }
      if (m_refundedItemLog.hasUnhandledItems())
      {
        m_asynchronousItemRemoveTimer = 60 * 1000;
      }
    }
    
    // runRequest returns false only when no bind could be started; a queued check returns true,
    // and the flags keep their current values until an answer arrives.
    if (!checkBillingSupported()) {
      m_billingSupported = false;
      m_initRetryTimer = 10000;
    }
    
    if (!checkSubscriptionSupported()) {
    	m_subscriptionSupported = false;
    	m_initRetryTimer = 10000;
    }

    m_initialized = true;
  }
  
  @Override
public void restoreUnclaimedItems() {
  }
  
  
  @Override
  public void tick(int ms) {

    // Queued requests come first; the restore is tried only on a tick with an empty queue, once
    // billing is supported and verified and no restore has been recorded.
    if ( m_pendingRequests.peek() != null )
    {
      runPendingRequests();
    } else if ( !m_restoredTransactions && m_billingSupported && m_billingVerified )
    {
      managedCallRestoreTransactions();
    }
    
    synchronized( ITEM_MANAGEMENT_LOCK )
    {
    
      // Outcomes are checked in a fixed order each tick: success, failure, cancel, then timeout.
      // Example: with 60000 ms armed and tick(16), the timer reaches 0 after 3750 ticks if no
      // state was set.
      if ( m_purchaseTimeoutTimer != 16435934 )
      {
        m_purchaseTimeoutTimer -= ms;

        if (m_purchasingState == 1)
        {
          giveUserCurrentItem();
        } else if ( m_purchasingState == 2 )
        {
        	currentItemFailed();
        } else if ( m_purchasingState == 3 )
        {
          cancelCurrentItem();
        } else if ( m_purchaseTimeoutTimer <= 0 )
        {
          currentItemTimeout();
        }
      }
      
      if ( m_asynchronousItemGiveTimer != 16435934 )
      {
        m_asynchronousItemGiveTimer -= ms;
        
        if ( m_asynchronousItemGiveTimer <= 0 )
        {
          boolean handledItems = false;
          // Delivers logged purchases in file order and stops at the first one native code
          // declines; the timer is rearmed for another pass a minute later either way.
          while (m_purchasedItemLog.hasUnhandledItems() && m_purchasedItemLog.tryGivingOneItem(false))
          {
            handledItems = true;
          }
          
          m_asynchronousItemGiveTimer = 60 * 1000;
          
          if (handledItems)
          {
            // Event 9 is sent once for each pass that handed over at least one item.
            IAPJava.iapCallbackEvent(9, 0, null);          
          }
        }
      }
        
      if ( m_asynchronousItemRemoveTimer != 16435934 )
      {
        m_asynchronousItemRemoveTimer -= ms;
        
        if ( m_asynchronousItemRemoveTimer <= 0 )
        {
          // Takes back refunds one at a time; if native code declines one, the loop stops and the
          // timer is rearmed for a minute.
          while (m_refundedItemLog.hasUnhandledItems())
          {
            if (!m_refundedItemLog.tryRefundingOneItem())
            {
              // refund not taken, retry in a minute
              m_asynchronousItemRemoveTimer = 60 * 1000;
              break;
            }
          }
        }
        
        // After a pass that cleared every refund the timer is still at or below zero, so it is
        // stopped until init finds refunds again.
        if ( m_asynchronousItemRemoveTimer <= 0 )
          m_asynchronousItemRemoveTimer = 16435934;
      }
    }
  }
  
  /**
   * The purchase timeout doubles as the in-progress flag, and every outcome handler stops it.
   */
  private boolean transactionInProgress()
  {
	  return m_purchaseTimeoutTimer != 16435934;
  }
  
  /**
   * Runs at most once at a time; when the preferences already hold DB_INITIALIZED the restore is
   * marked done without sending a request.
   */
  private void managedCallRestoreTransactions() {
    if ( m_restoreTransactionsInProgress == true )
      return;
    
    Debug.log();
    m_restoreTransactionsInProgress = true;

    SharedPreferences prefs = IAPJava.m_activity.getPreferences( Context.MODE_PRIVATE );
    prefs.getBoolean( DB_INITIALIZED, false );
    if ( !prefs.getBoolean( DB_INITIALIZED, false ) ) {
      // Records whether the request was issued or queued, not whether it finished;
      // m_restoreTransactionsInProgress stays true, so tick asks for no further restore in this
      // run.
      m_restoredTransactions = restoreTransactions();
    } else {
      m_restoredTransactions = true;
      m_restoreTransactionsInProgress = false;
    }
  }

  public void unbind() {
    try {
      unbindService(this);
    } catch (IllegalArgumentException e) {
    }
  }

  @Override
  public void setButtonCenterXY(int centerXY) {
  }

  @Override
  public void setButtonVisible(int staticID) {
  }
  
  private void runPendingRequests() {
    Debug.log();
    // Tracks the largest start id among requests that ran; -1 means none came from a start
    // command, so the service is not stopped.
    int maxStartId = -1;
    BillingRequest request;
    while ((request = m_pendingRequests.peek()) != null) {
      if (request.runIfConnected()) {
        // Remove the request
        m_pendingRequests.remove();
        // We keep track of the max service id from all the 
        // requests we're running.
        if (maxStartId < request.getStartId() ) {
          maxStartId = request.getStartId();
        }
      } else {
        Debug.log();
        // Not connected; leave the rest of the pending requests until the connection is back.
        bindToMarketBillingService();
        return;
      }
    }
    if (maxStartId >= 0) {
      Debug.log("stopping service, startId: " + maxStartId);
      // stopSelf(startId) stops the service only when startId is the most recent start request, so
      // passing the largest id seen does not stop it while a newer command is pending.
      stopSelf(maxStartId);
    }
    Debug.log();
  }
  
  private void storeItemToAdd(String productId, long releaseDate) {
    // releaseDate becomes the entry's longId, the key addItem uses to drop duplicates.
    m_purchasedItemLog.addItem(productId, releaseDate);
  }

  private void storeItemToRemove(String productId, long releaseDate) {
    m_refundedItemLog.addItem(productId, releaseDate);
  }

  private boolean asynchronousGiveUserItem(String productId, boolean nonSynchronous) {
    // Falls back to the real id when no native mapping exists; a non-zero result from native code
    // means the item was accepted.
    return IAPJava.iapCallbackEventS(5, nonSynchronous ? 1 : 0, IAP.m_realToNativeProductIdHash.getOrDefault(productId, productId)) != 0;
  }

  private boolean asynchronousRemoveUserItem(String productId) {
    return IAPJava.iapCallbackEventS(6, 0, IAP.m_realToNativeProductIdHash.getOrDefault(productId, productId)) != 0;
  }

  @Override
  public String getRealProductId( String productId )
  {
    // Real ids are the lower-cased form, so Gold_Pack becomes gold_pack;
    // IAP.m_realToNativeProductIdHash is looked up with these ids.
    return productId.toLowerCase();
  }
  
  @Override
  public boolean isIAPSupported() {
    // API levels below 4 always report no support.
    return Build.VERSION.SDK_INT < 4 ? false : m_billingSupported;
  }
  
  @Override
  public boolean isSubscriptionSupported() {
	return Build.VERSION.SDK_INT < 4 ? false : m_subscriptionSupported; 
  }
  
  @Override
  public boolean isGoogleServiceConnected() {
    // Reports the billing flag, which starts true and changes only when a support check answers or
    // cannot be issued.
    return m_billingSupported;
  }
  
  @Override
  public void querySingleProduct( String productId )
  {
    // Querying a product starts a purchase of it through buyProduct.
    getRealProductId(productId);
    buyProduct( productId );
  }

@Override
public final boolean isItemAvailable(String productId) {
	return true;
}

public final void onInventoryFailure() {
}

public final void onInventoryReceived(Hashtable<String, IAP.Inventory> inventory) {
}
}
