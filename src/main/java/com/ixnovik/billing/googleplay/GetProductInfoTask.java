/*
 * Fetches product and purchase data off the main thread through a billing helper that a delegate
 * supplies, then hands a status-coded Result back to that delegate. The delegate is asked for the
 * helper inside doInBackground, and its onPostExecute receives the Result once the background work
 * ends. Product ids are optional and are set with setProductIds before execute. Failures from the
 * helper are turned into Result statuses rather than passed on as exceptions.
 */
package com.ixnovik.billing.googleplay;

import android.os.AsyncTask;

import java.util.Arrays;
import java.util.List;

public class GetProductInfoTask extends AsyncTask<Void, Void, GetProductInfoTask.Result> {
    private static final String LOG_TAG = "GetProductInfoTask";
    
    /**
     * Held for the task's lifetime; when null, doInBackground returns STATUS_NO_DELEGATE and
     * onPostExecute drops the result.
     */
    private Delegate mDelegate = null;
    /**
     * Null means no particular ids; an empty list is turned into null before the query.
     */
    private List<String> mProductIds = null;

    //=========================================================================
    // Inner Classes
    //=========================================================================
    public interface Delegate {
        IabHelper getBillingHelper();
        void onPostExecute(Result result);
    }
    
    /**
     * Carries either an Inventory or an error string, never both: the constructor chosen decides
     * which field is filled, and the other stays null.
     */
    public class Result {
        public static final int STATUS_UNKNOWN = -1;
        public static final int STATUS_OK = 0;
        public static final int STATUS_ERROR = 1;
        public static final int STATUS_NO_DELEGATE = 2;
        public static final int STATUS_INVENTORY_ERROR = 3;
        
        private int mStatus = STATUS_UNKNOWN;
        private Inventory mInventory = null;
        private String mErrorString = null;
        
        public Result(int statusCode, Inventory inv) {
            mStatus = statusCode;
            mInventory = inv;
        }
        
        public Result(int statusCode, String error) {
            mStatus = statusCode;
            mErrorString = error;
        }

        public Inventory getInventory() {
            return mInventory;
        }
        
        public String getError() {
            return mErrorString;
        }
        
        public int getStatus() {
            return mStatus;
        }
    }
    
    //=========================================================================
    // Constructors
    //=========================================================================
    public GetProductInfoTask(Delegate delegate) {
        mDelegate = delegate;
    }
    
    //=========================================================================
    // Public Methods
    //=========================================================================
    public void setProductIds(String[] productIds) {
        // productIds must be non-null because Arrays.asList throws on null; the list is a
        // fixed-size view backed by the caller's array.
        mProductIds = Arrays.asList(productIds);
    }

    //=========================================================================
    // Overridden Methods
    //=========================================================================
    @Override
    protected Result doInBackground(Void... params) {
        Result result;
        Inventory inventory = null;
        int status = Result.STATUS_OK;
        String error = null;

        if(mDelegate == null) {
            // Treat the lack of a delegate as an error. 
            result = new Result(Result.STATUS_NO_DELEGATE, "");
        } else {
            // In case No-array was specified for product ids, set it to null if no id's were found
            if((mProductIds != null) && (mProductIds.size() < 1)) mProductIds = null;
            
            // Get the inventory (ie price info) for the products requested
            IabHelper helper = mDelegate.getBillingHelper();
            try {
                // The true flag and the optional id list go straight to the helper; any
                // IabException falls to the response-code check below.
                inventory = helper.queryInventory(true, mProductIds);
            } catch(IabException e) {
                // The wrapped IabResult gives the numeric response and message used to choose
                // between a fallback query and an error.
                IabResult iabResult = e.getResult();
                int responseCode = iabResult.getResponse(); 
                String response = iabResult.getMessage();
                if(    (responseCode == -1003) // Failed to pick up the inventory. We can still get the info unless mProductIds is null
                    && (mProductIds != null)
                  ) {
                    try {
                        // On success status stays STATUS_OK and error stays null, so the Result
                        // carries these SKU details as its inventory.
                        inventory = helper.querySkuDetails(mProductIds);
                    } catch (IabException e1) {
                        status = Result.STATUS_ERROR;
                        error = e1.getLocalizedMessage();
                    }
                } else {
                    // Record that we had a problem getting product info.
                    status = Result.STATUS_INVENTORY_ERROR;
                    // Example: response 6 with message x gives the error string "6: x".
                    error = responseCode + ": " + response;
                }
            } catch(IllegalStateException e) {
                // An IllegalStateException from the helper is mapped to STATUS_ERROR with its
                // message.
                status = Result.STATUS_ERROR;
                error = e.getLocalizedMessage();
            }
            
            // Store the result of this task and return control to the delegate.
            if(error != null) {
                // A non-null error always wins, so a failed fallback yields STATUS_ERROR with no
                // inventory.
                result = new Result(status, error);
            } else {
                result = new Result(status, inventory);
            }
        }
        
        return result;
    }

    @Override
    protected void onPostExecute(Result result) {
        // AsyncTask calls this on the UI thread with the value doInBackground returned.
        if(mDelegate != null) {
            mDelegate.onPostExecute(result);
        }//else result will just be garbage collected.
    }

}
