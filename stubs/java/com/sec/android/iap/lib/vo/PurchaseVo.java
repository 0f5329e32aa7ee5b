/*
 * Stand-in for Samsung's IAP helper library PurchaseVo: the item a payment was for.
 */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {
	private final String mItemId;

	public PurchaseVo(String itemId) {
		mItemId = itemId;
	}

	public String getItemId() {
		return mItemId;
	}
}
