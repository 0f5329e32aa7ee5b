/*
 * Stand-in for Amazon's In-App Purchasing API model PurchaseUpdatesResponse: the buyer's receipts.
 */
package com.amazon.device.iap.model;

import java.util.List;

public class PurchaseUpdatesResponse {
	public enum RequestStatus {
		/**
		 * Amazon's enum also has NOT_SUPPORTED.
		 */
		SUCCESSFUL, FAILED
	}

	private final RequestStatus mStatus;
	private final List<Receipt> mReceipts;

	public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts) {
		mStatus = status;
		mReceipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public List<Receipt> getReceipts() {
		return mReceipts;
	}
}
