// Stand-in for the Android Market app's billing service (in-app billing v2), bound with the action
// "com.android.vending.billing.MarketBillingService.BIND". It answers unpaid: billing checks answer
// as billingCheckResponse is set, a purchase request for an item in items ends cancelled and one for
// any other item is unavailable. Only a test's own call (setUpPurchase, refund) makes the Market
// report a purchase or refund, signed with the test's own key, and reports the purchases again on
// a restore; the app checks it with its own key.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MarketBillingService extends Service
{
	/** Answer to CHECK_BILLING_SUPPORTED: 0 supported, 3 billing unavailable. */
	public int billingCheckResponse = 0;
	/** The items the Market sells for this app. */
	public final Set<String> items = new HashSet<String>();
	/** Notification ids the app confirmed. */
	public final List<String> confirmed = new ArrayList<String>();

	private final Map<String, PrivateKey> m_paidItems = new HashMap<String, PrivateKey>();
	// notification id -> order (JSON) and the key that signs it
	private final Map<String, JSONObject> m_notifications = new HashMap<String, JSONObject>();
	private final Map<String, PrivateKey> m_keys = new HashMap<String, PrivateKey>();
	private long m_nextId = 1;
	private String m_packageName;

	/** A test's own call: the next purchase request for the item is paid; its data is signed with the test's key. */
	public synchronized void setUpPurchase(String productId, PrivateKey testKey)
	{
		m_paidItems.put(productId, testKey);
	}

	/** A test's own call: the Market reports that the item was refunded, signed with the test's key. */
	public synchronized void refund(String productId, PrivateKey testKey) throws Exception
	{
		notifyApp(productId, 2, testKey);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new IMarketBillingService.Stub() {
			public Bundle sendBillingRequest(Bundle request)
			{
				try {
					return answer(request);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
	}

	private synchronized Bundle answer(Bundle request) throws Exception
	{
		String method = request.getString("BILLING_REQUEST");
		m_packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			response.putInt("RESPONSE_CODE", billingCheckResponse);
			return response;
		}
		long requestId = m_nextId++;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(method)) {
			String item = request.getString("ITEM_ID");
			if (!items.contains(item)) {
				response.putInt("RESPONSE_CODE", 4);
				response.remove("REQUEST_ID");
				return response;
			}
			// The result is broadcast at once; the Market reports it only after the app starts
			// this checkout intent.
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(this, 0,
					new Intent("com.android.vending.billing.CHECKOUT"), PendingIntent.FLAG_IMMUTABLE));
			PrivateKey key = m_paidItems.remove(item);
			sendResponseCode(requestId, key == null ? 1 : 0);
			if (key != null)
				notifyApp(item, 0, key);
		} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
			JSONArray orders = new JSONArray();
			PrivateKey key = null;
			for (String id : request.getStringArray("NOTIFY_IDS")) {
				if (m_notifications.containsKey(id)) {
					orders.put(m_notifications.get(id));
					key = m_keys.get(id);
				}
			}
			if (key != null) {
				String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				Signature sig = Signature.getInstance("SHA1withRSA");
				sig.initSign(key);
				sig.update(data.getBytes("UTF-8"));
				sendBroadcast(billingIntent("PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", Base64.encodeToString(sig.sign(), Base64.NO_WRAP)));
			}
		} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
			for (String id : request.getStringArray("NOTIFY_IDS"))
				confirmed.add(id);
		} else if ("RESTORE_TRANSACTIONS".equals(method)) {
			sendResponseCode(requestId, 0);
			// the purchases reported before are reported again
			for (String id : m_notifications.keySet())
				if (m_notifications.get(id).getInt("purchaseState") == 0)
					sendBroadcast(billingIntent("IN_APP_NOTIFY").putExtra("notification_id", id));
		}
		return response;
	}

	private void notifyApp(String productId, int purchaseState, PrivateKey key) throws Exception
	{
		String id = "notification-" + m_nextId++;
		m_notifications.put(id, new JSONObject().put("notificationId", id).put("orderId", "order-" + id)
				.put("packageName", m_packageName).put("productId", productId)
				.put("purchaseTime", System.currentTimeMillis() + m_nextId).put("purchaseState", purchaseState));
		m_keys.put(id, key);
		sendBroadcast(billingIntent("IN_APP_NOTIFY").putExtra("notification_id", id));
	}

	private void sendResponseCode(long requestId, int responseCode)
	{
		sendBroadcast(billingIntent("RESPONSE_CODE").putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}

	private Intent billingIntent(String action)
	{
		return new Intent("com.android.vending.billing." + action).setPackage(m_packageName);
	}
}
