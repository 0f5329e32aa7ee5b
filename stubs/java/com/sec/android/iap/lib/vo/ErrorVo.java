/*
 * Stand-in for Samsung's IAP helper library ErrorVo: the outcome of a request, code 0 for none.
 */
package com.sec.android.iap.lib.vo;

public class ErrorVo {
	private final int mErrorCode;
	private final String mErrorString;

	public ErrorVo(int errorCode, String errorString) {
		mErrorCode = errorCode;
		mErrorString = errorString;
	}

	public int getErrorCode() {
		return mErrorCode;
	}

	public String getErrorString() {
		return mErrorString;
	}
}
