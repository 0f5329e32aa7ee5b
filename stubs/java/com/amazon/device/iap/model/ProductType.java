/*
 * Stand-in for Amazon's In-App Purchasing API model ProductType; the catalogue sells entitlements.
 */
package com.amazon.device.iap.model;

public enum ProductType {
	/**
	 * Amazon's also has CONSUMABLE, SUBSCRIPTION.
	 */
	ENTITLED
}
