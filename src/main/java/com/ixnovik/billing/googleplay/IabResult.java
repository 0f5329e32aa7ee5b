/*
 * Immutable pair of code and message. isSuccess checks for code 0 alone, so a user cancel (1) or
 * an item already owned (7) counts as a failure just like IabHelper's negative codes. Callers must
 * read getResponse to tell these apart.
 */
package com.ixnovik.billing.googleplay;

/**
 * The outcome of an in-app billing operation: a response code of Google Play's billing service
 * (0 is success) or one of IabHelper's negative codes, with a message.
 */
public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response " + mResponse + ")";
    }
}
