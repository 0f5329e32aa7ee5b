/*
 * Immutable value that holds either a product's details with status OK or, for a failed lookup, a
 * non-OK status plus error text; the getters for the half that was not set return null.
 */
package com.ixnovik.billing;

public class ProductInfo {
	/**
	 * AmazonBillingProvider uses NOT_FOUND for an ID missing from its last lookup and NO_INVENTORY
	 * when no lookup has been made.
	 */
	public enum Status {
		OK,
		NOT_FOUND,
		NO_INVENTORY
	}
	
	private String mId;
	private String mTitle;
	private String mPrice;
	private String mDesc;
	private Status mStatus;
	private String mError;
	
	public ProductInfo(String id, String title, String price, String description) {
		mId = id;
		mTitle = title;
		mPrice = price;
		mDesc = description;
		mStatus = Status.OK;
	}
	
	public ProductInfo(String id, Status status, String error) {
		mStatus = status;
		mError = error;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getPrice() {
		return mPrice;
	}
	
	public String getDesc() {
		return mDesc;
	}
	
	public String getError() {
		return mError;
	}
	
	public Status getStatus() {
		return mStatus;
	}
}
