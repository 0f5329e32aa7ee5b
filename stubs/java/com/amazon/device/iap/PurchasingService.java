/*
 * Stand-in for Amazon's In-App Purchasing API PurchasingService: product data, purchase updates
 * (receipts of the owned entitlements) and purchases, answered from StoreCatalogue through the
 * registered listener on the main thread. The buyer cancels every purchase (FAILED) unless a
 * test called StoreCatalogue.payNextPurchase.
 */
package com.amazon.device.iap;

import android.content.Context;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.ixnovik.stubs.store.StoreCatalogue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every answer is posted through StoreCatalogue.post to the listener registered last, and with
 * none registered a request gets no answer. Unlike the Amazon SDK, whose request methods return a
 * RequestId, these return nothing, and registerListener ignores its context.
 */
public final class PurchasingService {
	private static PurchasingListener sListener;

	private interface Answer {
		void to(PurchasingListener listener);
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	/** The receipts of all owned entitlements (the whole history, whatever reset says). */
	public static void getPurchaseUpdates(boolean reset) {
		final List<Receipt> receipts = new ArrayList<Receipt>();
		for (String sku : StoreCatalogue.owned().keySet())
			receipts.add(new Receipt(sku));
		answer(l -> l.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts)));
	}

	public static void getProductData(Set<String> skus) {
		final Map<String, Product> products = new HashMap<String, Product>();
		final Set<String> unavailable = new LinkedHashSet<String>();
		for (String sku : skus) {
			StoreCatalogue.Product p = StoreCatalogue.product(sku);
			if (p != null)
				products.put(sku, new Product(p));
			else
				unavailable.add(sku);
		}
		answer(l -> l.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
	}

	public static void purchase(String sku) {
		final PurchaseResponse response;
		if (StoreCatalogue.product(sku) == null)
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.INVALID_SKU, null);
		else if (StoreCatalogue.owns(sku))
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
		else if (StoreCatalogue.pay(sku))
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.SUCCESSFUL, new Receipt(sku));
		else
			response = new PurchaseResponse(PurchaseResponse.RequestStatus.FAILED, null);
		answer(l -> l.onPurchaseResponse(response));
	}

	private static void answer(final Answer answer) {
		final PurchasingListener listener = sListener;
		if (listener != null)
			StoreCatalogue.post(() -> answer.to(listener));
	}
}
