/*
 * Stand-in for Samsung's IAP helper library ItemVo: an item of the item list.
 */
package com.sec.android.iap.lib.vo;

import com.ixnovik.stubs.store.StoreCatalogue;

public class ItemVo {
	private final StoreCatalogue.Product mProduct;

	public ItemVo(StoreCatalogue.Product product) {
		mProduct = product;
	}

	public String getItemId() {
		return mProduct.id;
	}

	public String getItemName() {
		return mProduct.title;
	}

	public String getItemPriceString() {
		return mProduct.priceString();
	}

	public String getItemDesc() {
		return mProduct.description;
	}

	/** The catalogue has no images. */
	public String getItemImageUrl() {
		return null;
	}
}
