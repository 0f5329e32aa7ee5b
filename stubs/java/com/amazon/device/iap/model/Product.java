/*
 * Stand-in for Amazon's In-App Purchasing API model Product: a product's data.
 */
package com.amazon.device.iap.model;

import com.ixnovik.stubs.store.StoreCatalogue;

public class Product {
	private final StoreCatalogue.Product mProduct;

	public Product(StoreCatalogue.Product product) {
		mProduct = product;
	}

	public String getTitle() {
		return mProduct.title;
	}

	public String getDescription() {
		return mProduct.description;
	}

	public Price getPrice() {
		return new Price(mProduct.price, mProduct.currency);
	}

	/** The catalogue has no icons. */
	public String getSmallIconUrl() {
		// Always null here, unlike Amazon's API, which gives the icon's URL.
		return null;
	}
}
