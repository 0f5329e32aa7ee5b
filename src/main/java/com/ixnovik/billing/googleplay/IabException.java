/*
 * Carries an IabResult built from the response code and message, so callers of IabHelper's queries
 * can read why they failed.
 */
package com.ixnovik.billing.googleplay;

/**
 * Thrown when an in-app billing query fails; the result tells why.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(int response, String message, Exception cause) {
        super(message, cause);
        mResult = new IabResult(response, message);
    }

    public IabResult getResult() {
        return mResult;
    }
}
