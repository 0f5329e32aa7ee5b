/*
 * Stand-in for Amazon's In-App Purchasing API model ProductDataResponse: the products found and
 * the SKUs that are not for sale.
 */
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public class ProductDataResponse {
	public enum RequestStatus {
		/**
		 * Amazon's enum also has NOT_SUPPORTED.
		 */
		SUCCESSFUL, FAILED
	}

	private final RequestStatus mStatus;
	private final Map<String, Product> mProducts;
	private final Set<String> mUnavailableSkus;

	public ProductDataResponse(RequestStatus status, Map<String, Product> products, Set<String> unavailableSkus) {
		mStatus = status;
		mProducts = products;
		mUnavailableSkus = unavailableSkus;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public Map<String, Product> getProductData() {
		return mProducts;
	}

	public Set<String> getUnavailableSkus() {
		return mUnavailableSkus;
	}
}
