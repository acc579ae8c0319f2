package com.nordanix.platform.android.facebook;

import com.nordanix.android.ChainedMap;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Keys mapped to strings or to lists of further MixedHash, the shape of a feed post's attachment.
 */
public class MixedHash extends ChainedMap {
	
	/**
	 * A null value leaves the key out, as Hashtable holds no nulls.
	 */
	public void putString(String key, String value) {
		if (value != null) {
			with(key, value);
		}
	}
	
	/**
	 * Unlike putString, a null value is passed on unfiltered.
	 */
	public void putMixedHashVector(String key, Vector<MixedHash> value) {
		with(key, value);
	}
	
	/**
	 * The JSON object text, lists as arrays, as a post's attachment and action links take it.
	 */
	public String toJSON() {
		return new JSONObject(this).toString();
	}
}
