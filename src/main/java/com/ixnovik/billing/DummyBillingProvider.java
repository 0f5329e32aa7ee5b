/*
 * A provider that does nothing: requests are ignored and no listener is ever called, every product
 * reads as not purchased, and getProductInfo(String) returns null, so callers must handle a null
 * ProductInfo.
 */
package com.ixnovik.billing;

import android.content.Context;

public class DummyBillingProvider extends BaseBillingProvider implements BillingProvider {

	public DummyBillingProvider(Context ctx) {
		super(ctx);
	}

	@Override
	public void getProductInfo(String[] productIds) {
	}

	@Override
	public void purchaseProduct(String productId, int requestCode) {
	}

	@Override
	public boolean isProductPurchased(String productId) {
		return false;
	}

	@Override
	public ProductInfo getProductInfo(String productId) {
		return null;
	}

	@Override
	public void recoverPurchases() {
	}
}
