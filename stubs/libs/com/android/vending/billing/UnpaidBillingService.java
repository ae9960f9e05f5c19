// Stand-in for the Play Store's billing service: it takes no payment; only a test's own call adds a product or a purchase.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnpaidBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0;
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int ITEM_NOT_OWNED = 8;

	/** Details JSON by product id. */
	private final Map<String, String> products = new LinkedHashMap<String, String>();
	/** Product id and purchase data JSON by purchase token. */
	private final Map<String, String[]> purchases = new LinkedHashMap<String, String[]>();
	private int purchaseCount;

	public synchronized void addProduct(String sku, String title, String price, String description) throws JSONException {
		products.put(sku, new JSONObject().put("productId", sku).put("title", title).put("price", price)
				.put("description", description).toString());
	}

	/** Records a purchase of the product as if it had been paid; returns its token. */
	public synchronized String addPurchase(String sku, String developerPayload) throws JSONException {
		final String token = sku + "." + (++purchaseCount);
		final String data = new JSONObject().put("productId", sku).put("purchaseToken", token)
				.put("developerPayload", developerPayload).toString();
		purchases.put(token, new String[] { sku, data });
		return token;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		final ArrayList<String> details = new ArrayList<String>();
		for (final String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (products.containsKey(sku)) {
				details.add(products.get(sku));
			}
		}
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	/** Nothing can be paid here. */
	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		final ArrayList<String> ids = new ArrayList<String>();
		final ArrayList<String> data = new ArrayList<String>();
		final ArrayList<String> signatures = new ArrayList<String>();
		// Type and continuation token are ignored, so every recorded purchase comes back in one
		// answer, while the Play Store lists only purchases of the given type and may page them.
		for (final String[] purchase : purchases.values()) {
			ids.add(purchase[0]);
			data.add(purchase[1]);
			// Empty, where the Play Store sends a signature of the purchase data.
			signatures.add("");
		}
		final Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ids);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
		return (purchases.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
	}
}
