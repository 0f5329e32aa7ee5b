/*
 * Stand-in for Amazon's In-App Purchasing API model PurchaseResponse: a purchase's outcome, with
 * the receipt when it succeeded.
 */
package com.amazon.device.iap.model;

public class PurchaseResponse {
	public enum RequestStatus {
		/**
		 * Amazon's enum also has NOT_SUPPORTED.
		 */
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED
	}

	private final RequestStatus mStatus;
	private final Receipt mReceipt;

	public PurchaseResponse(RequestStatus status, Receipt receipt) {
		mStatus = status;
		mReceipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public Receipt getReceipt() {
		return mReceipt;
	}
}
