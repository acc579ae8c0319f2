package com.nordanix.googleiap;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks the Market's signed purchase data: the RSA/SHA1 signature against the app's public key,
 * and the nonce against the ones this app sent.
 */
public class Security
{
	// The app's public key (X.509, base 64), set by the engine (IAPJava event 19).
	public static String BASE64_ENCODED_PUBLIC_KEY;

	private static final SecureRandom RANDOM = new SecureRandom();
	private static final HashSet<Long> m_knownNonces = new HashSet<Long>();

	public static class VerifiedPurchase
	{
		public Consts.PurchaseState purchaseState;
		public String notificationId;
		public String productId;
		public long purchaseTime;
	}

	/**
	 * A nonce stays known until a verified purchase consumes it or removeNonce drops it.
	 */
	public static synchronized long generateNonce()
	{
		long nonce = RANDOM.nextLong();
		m_knownNonces.add(nonce);
		return nonce;
	}

	public static synchronized void removeNonce(long nonce)
	{
		m_knownNonces.remove(nonce);
	}

	/**
	 * Returns the purchases in the signed data, or null when the key is missing, the signature
	 * does not verify, the data does not parse or its nonce was not sent by this app.
	 */
	public static ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
	{
		if (signedData == null || signature == null || BASE64_ENCODED_PUBLIC_KEY == null)
			return null;
		try {
			// The key is decoded and parsed again on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(BASE64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the exact UTF-8 bytes of signedData, so it is checked before
			// any parsing.
			sig.update(signedData.getBytes("UTF-8"));
			if (!sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return null;

			JSONObject data = new JSONObject(signedData);
			// optLong gives 0 when "nonce" is missing, and that passes only if 0 was generated.
			long nonce = data.optLong("nonce");
			synchronized (Security.class) {
				// remove both checks and consumes the nonce, so the same signed data is accepted
				// only once. It is consumed before the orders are read, so malformed orders still
				// use it up.
				if (!m_knownNonces.remove(nonce))
					return null;
			}
			JSONArray orders = data.optJSONArray("orders");
			ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
			// A missing "orders" array gives an empty list, not null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				VerifiedPurchase vp = new VerifiedPurchase();
				vp.purchaseState = Consts.PurchaseState.valueOf(order.getInt("purchaseState"));
				vp.notificationId = order.has("notificationId") ? order.getString("notificationId") : null;
				vp.productId = order.getString("productId");
				vp.purchaseTime = order.getLong("purchaseTime");
				purchases.add(vp);
			}
			return purchases;
		} catch (Exception e) {
			return null;
		}
	}
}
