/*
 * Stand-in for Amazon's In-App Purchasing API model UserDataResponse.
 */
package com.amazon.device.iap.model;

public class UserDataResponse {
	public enum RequestStatus {
		/**
		 * Amazon's enum also has NOT_SUPPORTED.
		 */
		SUCCESSFUL, FAILED
	}

	private final RequestStatus mStatus;
	private final UserData mUserData;

	public UserDataResponse(RequestStatus status, UserData userData) {
		mStatus = status;
		mUserData = userData;
	}

	public RequestStatus getRequestStatus() {
		return mStatus;
	}

	public UserData getUserData() {
		return mUserData;
	}
}
