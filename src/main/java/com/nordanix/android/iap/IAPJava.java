/*
 * Bridges native code and the Java purchase layer. Native code calls iapEvent with an event
 * number, an integer argument and an optional byte string and gets an int back, while results flow
 * the other way through iapCallbackEvent. Events 1, 20 and 18 are answered without an IAP
 * instance, and until one exists only event 4 does work, creating and initialising it. Other
 * events go to IAP.instance or to static IAP helpers, with booleans mapped to 1 or 0.
 */
package com.nordanix.android.iap;

import android.app.Activity;

import com.nordanix.googleiap.Security;
import com.nordanix.platform.android.resdl.Debug;

public class IAPJava
{
    // C++ Hooks IAP
	public static native int iapCallbackEvent(int id, int errorcode, byte[] data);
	
	/**
	 * Narrows each char to its low byte and appends a zero byte so native code gets a terminated
	 * string; for example, "ab" becomes 61 62 00. A null param is passed on as null.
	 */
	public static int iapCallbackEventS(int id, int errorcode, String param_s) {

		String temp_s = "iapCallbackEvent - " + id + ", param - " + param_s;
		Debug.log(IAP.TO_LOG, temp_s);
		
		if (param_s != null) {
						
			char[] txt_ch = param_s.toCharArray();
			
			byte[] dataBuffer = new byte[txt_ch.length+1];
			for (int i = 0 ; i < txt_ch.length ; i++) {
				dataBuffer[i] = (byte)txt_ch[i];
			}
			dataBuffer[txt_ch.length] = (byte)0;
			
			return iapCallbackEvent(id, errorcode, dataBuffer);
		} else {
			return iapCallbackEvent(id, errorcode, null);
		}		
	}
	
	public static void iapDestroy()
	{
		IAP.destroyIAPInstance();
	}
		
	
	// Set when thread is active
	public static Activity m_activity;
	
	// OS Versions
	public static final int ANDROID_OS_1_0   = 1;
	public static final int ANDROID_OS_1_1   = 2;
	public static final int ANDROID_OS_1_5   = 3;
	public static final int ANDROID_OS_1_6   = 4;
	public static final int ANDROID_OS_2_0   = 5;
	public static final int ANDROID_OS_2_0_1 = 6;
	public static final int ANDROID_OS_2_1   = 7;
	public static final int ANDROID_OS_2_2   = 8;
	public static final int ANDROID_OS_2_3   = 9;
	public static final int ANDROID_OS_2_3_3 = 10;
	public static final int ANDROID_OS_3_0   = 11;
	public static final int ANDROID_OS_3_1   = 12;
	
	public static int iapEvent(int nodeID_Event, int nodeID_Data, byte[] paramS)
	{	
		// Get param? Let's avoid the middleman and just pull it out
		String param = null;
        
        if (paramS != null)
        {
        	// The bytes are decoded with the platform default charset and then trimmed, which also
        	// removes leading or trailing zero bytes and whitespace.
        	param = (new String(paramS)).trim();
        }
        
        // Skip logging for the frequent events
        if ((nodeID_Event != 6) &&
        	(nodeID_Event != 17) &&
			(nodeID_Event != 1) &&
			(nodeID_Event != 20))
        {        	
        	// The log line calls m_activity.toString(), so m_activity must be set before any
        	// logged event arrives.
        	Debug.log(IAP.TO_LOG, "Entering IAPJava.iapEvent(" + IAP.eventToString(nodeID_Event) + ", " + nodeID_Data + ", " + param + ") m_activity - " + m_activity.toString());
        }
        
        // Is IAP supported?
        if (nodeID_Event == 1) 
        {  
        	if (IAP.isIAPSupported())
        		return 1; 
        	else
        		return 0;
        }
        // Are subscriptions supported?
        else if (nodeID_Event == 20) 
        {  
        	if (IAP.isSubscriptionSupported())
        		return 1;
        	else 
        		return 0;
        }
        else if (nodeID_Event == 18)
        {
            return 0;
        }
                
        // No instance yet: only init is handled
        else if (IAP.instance == null)
        {            
        	// Any event other than 4 is dropped here with 0, so native code must send event 4
        	// before any event that uses the instance.
        	if (nodeID_Event == 4)
        	{	
            	IAP.createIAPInstance();
            	IAP.instance.init();
            }
        	
            return 0;
        }
        
        
        // Buy Product
        if (nodeID_Event == 2)
        {        
            IAP.instance.buyProduct(param);
        }
        else if (nodeID_Event == 3)
        {         
            IAP.instance.restoreUnclaimedItems();
        }
        
        // Purchase Stuff
        else if (nodeID_Event == 4)
        {
        	// Create a new instance when we receive this event.
        	IAP.createIAPInstance();
        	// A repeated event 4 replaces the existing instance with a new, initialised one.
        	IAP.instance.init();
        }
                
        // Transaction Status
        else if (nodeID_Event == 5)
        {        
        	// The transaction state comes from a static helper and is returned unchanged.
        	return IAP.getTransactionState();
        }
        
        // Tick update
        else if (nodeID_Event == 6)
        {
            IAP.instance.tick(nodeID_Data);
        }
        
        // Get product Type
        else if (nodeID_Event == 7)
        {
        	return IAP.instance.getProductType(param);
        }
        
        // Is the product valid?
        else if (nodeID_Event == 8)
        {
        	if (IAP.instance.isProductValid(param))
        		return 1;
        	else
        		return 0;
		}
	 	// Draw request
		else if (nodeID_Event == 9)        	
        {
            // NA on android
			IAP.doesIAPHaveButton();
            // The helper's result is ignored, and this event always returns 0.
            return 0;
        }
        else if (nodeID_Event == 10)
        {	   
			// Events 10 and 11 take their value from the integer argument rather than from the
			// string param.
			IAP.instance.setButtonCenterXY(nodeID_Data);
        }
        
        // Set visible
        else if (nodeID_Event == 11)
        {
			IAP.instance.setButtonVisible(nodeID_Data);
        }
        
        else if (nodeID_Event == 12)
        {
        	if (IAP.instance.isIAPConnected())
        		return 1;
        	else
        		return 0;
        }
        
        // Query
        else if (nodeID_Event == 13)
        {
        	IAP.instance.querySingleProduct(param);
        }
        else if (nodeID_Event == 14)
        {
           	if (IAP.nativeIsItemSupported(param))
        		return 1;
        	else
        		return 0;
        }
        else if (nodeID_Event == 15)
        {         
            if (IAP.hasInventoryLoaded())
            	return 1;
        	else
        		return 0;
        }
        else if (nodeID_Event == 16)
        {
            if (IAP.isGoogleServiceConnected())
            	return 1;
        	else
        		return 0;
        }
        else if (nodeID_Event == 17)
        {         
            IAP.instance.forceAsynchronousPurchaseAward();
        }
        // Set the public key
        else if (nodeID_Event == 19)
        {
        	// Stores param as the public key in Security, replacing any earlier value; a null byte
        	// array stores null.
        	Security.BASE64_ENCODED_PUBLIC_KEY = param;
        }
        
        // Every event without its own return, including buy, restore, query and key setting,
        // reports 0.
        return 0;
        
	}
}
