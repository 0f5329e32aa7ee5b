/*
 * Stand-in for Amazon's In-App Purchasing API model Receipt: an entitlement the buyer owns.
 */
package com.amazon.device.iap.model;

public class Receipt {
	private final String mSku;

	public Receipt(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}

	public ProductType getProductType() {
		return ProductType.ENTITLED;
	}

	public boolean isCanceled() {
		// Never canceled here, unlike Amazon's receipts.
		return false;
	}
}
