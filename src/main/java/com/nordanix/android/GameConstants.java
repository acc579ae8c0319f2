/*
 * Holds fixed game data: a table of product code strings, the in-app product ids with their
 * support masks, two store keys and the genre tag strings.
 */
package com.nordanix.android;

import java.util.Hashtable;

/**
 * Class to store game specific constants
 *
 */
public class GameConstants
{
	public static final String[]  productCodes = 
	{
		"0", 
		"701412", "701422", "701432", "701442", "701452", "701462", "701472",
		"701482", "701492", "701502", "701512", "701522", "701532", "701542",
		"701552", "701562", "701572", "701582", "701592", "701602", "701612",
		"701622", "701632", "704612", "701652", "701662", "701672"
	};
          
	/**
	 * Maps each of the twelve coin and buck product ids to a support mask.
	 * IapManager.hasProductFlag ANDs the mask with the handler's supported-products value, so 15
	 * (binary 1111) counts a product as supported if any of the lowest four bits is set.
	 * initPayment registers every key of this map with the chosen handler.
	 */
	public static final Hashtable coinPackages = new ChainedMap()
	.with("com.nordanix.gunbros.COIN_PACKAGE_1", 15L)	
	.with("com.nordanix.gunbros.COIN_PACKAGE_2", 15L)	
	.with("com.nordanix.gunbros.COIN_PACKAGE_3", 15L)	
	.with("com.nordanix.gunbros.COIN_PACKAGE_4", 15L)
	.with("com.nordanix.gunbros.COIN_PACKAGE_5", 15L)	
	.with("com.nordanix.gunbros.COIN_PACKAGE_6", 15L)	
	.with("com.nordanix.gunbros.BUCK_PACKAGE_1", 15L)	
	.with("com.nordanix.gunbros.BUCK_PACKAGE_2", 15L)	
	.with("com.nordanix.gunbros.BUCK_PACKAGE_3", 15L)	
	.with("com.nordanix.gunbros.BUCK_PACKAGE_4", 15L)
	.with("com.nordanix.gunbros.BUCK_PACKAGE_5", 15L)	
	.with("com.nordanix.gunbros.BUCK_PACKAGE_6", 15L);	
	
	public static final String storeKeyA = null;
	public static final String storeKeyB = null;
	
	/**
	 * Each entry is a comma-separated tag list with plus signs in place of spaces.
	 */
	public static final String[] genreTags = {
			"shooter,guns,top+down",
			"shoot+em+up,military,sci+fi",
			"alien,weapons,war",
			"friends,bullets,army",
			"navy,marines,fighting",
			"shooting,social,facebook",
			"google,android,acme+games",
			"acme+mobile,acme,action",
			"adventure,fps",
	};

    
}
