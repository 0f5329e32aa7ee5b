/*
 * Stand-in for Google Play's in-app billing service (version 3, behind IInAppBillingService) and
 * its purchase screen. It sells the products of StoreCatalogue as "inapp" items. It holds no
 * signing key, so the purchases it reports carry an empty signature.
 */
package com.ixnovik.stubs.store;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayBillingService extends IInAppBillingService.Stub {
	/** The action of the purchase screen's intent inside the buy intent. */
	public static final String ACTION_PURCHASE = "com.ixnovik.stubs.store.PURCHASE";

	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7;
	/** Owned items per getPurchases answer; the rest follow a continuation token. */
	private static final int PAGE_SIZE = 1;

	private final Context mContext;

	public PlayBillingService(Context context) {
		mContext = context;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return supported(apiVersion, type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> ids = skusBundle.getStringArrayList("ITEM_ID_LIST");
		if (!supported(apiVersion, type) || ids == null)
			return answer(DEVELOPER_ERROR);
		ArrayList<String> details = new ArrayList<String>();
		for (String id : ids) {
			StoreCatalogue.Product p = StoreCatalogue.product(id);
			if (p != null)
				details.add(json("productId", p.id, "type", type, "price", p.priceString(), "title", p.title,
						"description", p.description, "price_currency_code", p.currency.getCurrencyCode(),
						"price_amount_micros", p.price.movePointRight(6).longValue()));
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!supported(apiVersion, type))
			return answer(DEVELOPER_ERROR);
		if (StoreCatalogue.product(sku) == null)
			return answer(ITEM_UNAVAILABLE);
		if (StoreCatalogue.owns(sku))
			return answer(ITEM_ALREADY_OWNED);
		Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("packageName", packageName).putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle answer = answer(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		return answer;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!supported(apiVersion, type))
			return answer(DEVELOPER_ERROR);
		List<Map.Entry<String, Long>> owned = new ArrayList<Map.Entry<String, Long>>(StoreCatalogue.owned().entrySet());
		int from = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		int to = Math.min(owned.size(), from + PAGE_SIZE);
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (Map.Entry<String, Long> item : owned.subList(from, to)) {
			skus.add(item.getKey());
			data.add(purchase(packageName, item.getKey(), item.getValue(), ""));
			signatures.add("");
		}
		Bundle answer = answer(OK);
		answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		if (to < owned.size())
			answer.putString("INAPP_CONTINUATION_TOKEN", String.valueOf(to));
		return answer;
	}

	/**
	 * The purchase screen's answer to the buy intent's screen intent, as the result data of the
	 * activity that started it (RESPONSE_CODE 0 goes with RESULT_OK): the buyer pays only when a
	 * test asked for it, otherwise cancels.
	 */
	public static Intent answerPurchaseScreen(Intent screen) {
		String sku = screen.getStringExtra("sku");
		if (!StoreCatalogue.pay(sku))
			return new Intent().putExtra("RESPONSE_CODE", USER_CANCELED);
		return new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_DATA_SIGNATURE", "").putExtra("INAPP_PURCHASE_DATA",
				purchase(screen.getStringExtra("packageName"), sku, StoreCatalogue.owned().get(sku), screen.getStringExtra("developerPayload")));
	}

	private static boolean supported(int apiVersion, String type) {
		// Only "inapp" counts here, unlike Google Play, which also sells "subs" items, so any
		// "subs" call fails.
		return apiVersion >= 3 && "inapp".equals(type);
	}

	private static String purchase(String packageName, String sku, long time, String payload) {
		return json("orderId", "stand-in." + sku + "." + time, "packageName", packageName, "productId", sku,
				"purchaseTime", time, "purchaseState", 0, "developerPayload", payload, "purchaseToken", sku + "." + time);
	}

	private static String json(Object... namesAndValues) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < namesAndValues.length; i += 2)
				o.put((String) namesAndValues[i], namesAndValues[i + 1]);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o.toString();
	}

	private static Bundle answer(int response) {
		Bundle answer = new Bundle();
		answer.putInt("RESPONSE_CODE", response);
		return answer;
	}
}
