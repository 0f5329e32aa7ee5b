/*
 * Implements the app's billing provider on top of Google Play in-app billing through an IabHelper,
 * turning helper callbacks into the base class's trigger events. The constructor builds the helper
 * with a key assembled by Builder, setupProvider raises the billing-ready event only when setup
 * succeeds, and destroyProvider disposes the helper. Product info and purchase recovery both run a
 * GetProductInfoTask whose delegate lends it the shared helper and converts the Result into
 * events. The last successfully fetched Inventory is cached and answers the synchronous
 * isProductPurchased and getProductInfo(String) queries.
 */
package com.ixnovik.billing.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixnovik.Ixnovik.R;
import com.ixnovik.billing.BaseBillingProvider;
import com.ixnovik.billing.BillingProvider;
import com.ixnovik.billing.ProductInfo;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBillingProvider extends BaseBillingProvider implements BillingProvider {
    private static final String LOG_TAG = "GooglePlayBillingProvider";
    
    /**
     * Created once in the constructor and shared with every GetProductInfoTask through the
     * delegates' getBillingHelper.
     */
    private IabHelper mBillingHelper;
    /**
     * Ids from the latest getProductInfo call; the task callback iterates these, not the task's
     * own list.
     */
    private String[] mProductIds = null;
    /**
     * Set only when a product-info task returns STATUS_OK; until then the synchronous queries
     * report no purchase and NO_INVENTORY.
     */
    private Inventory mInventory = null;

    public GooglePlayBillingProvider(Context context, boolean isBillingTestMode) {
        super(context);
        
        // Create the billing helper.
        String base64EncodedPublicKey = Builder.buildKey();
        mBillingHelper = new IabHelper(mContext, base64EncodedPublicKey);
        // Debug logging is switched on whether or not test mode is requested.
        mBillingHelper.enableDebugLogging(true);
        if(isBillingTestMode) {
            mBillingHelper.setVerifyPurchases(false); // Skip purchase verification in test builds
        }
    }

    @Override
    public void setupProvider() {
        // Start the setup process
        mBillingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) { // Oh noes, there was a problem.
                    Log.w(LOG_TAG, "Problem setting up In-app Billing: " + result);
                    return;
                }

                // The process has finished successfully. Trigger te BILLING_READY event so that anyone interested can know.
                triggerBillingReadyEvent();
            }
        });
    }

    @Override
    public void destroyProvider() {
        // We need to clean up our In-App Billing helper to prevent memory leaks
        if (mBillingHelper != null) mBillingHelper.dispose();

        super.destroyProvider();
    }
    
    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass-on the results of the activity to the billing helper
        mBillingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void getProductInfo(String[] productIds) {
        // Stored so the callback, which runs later on the UI thread, can walk the same ids.
        mProductIds = productIds;
        GetProductInfoTask task = new GetProductInfoTask(new GetProductInfoTask.Delegate() {
            @Override
            public void onPostExecute(GetProductInfoTask.Result result) {
                // Collects requested ids the inventory has no details for; it stays empty on any
                // failure, so the complete event then lists no products.
                ArrayList<String> productsWithoutInfo = new ArrayList<String>();

                // If there was no result then the task didn't return any Result.
                if(result != null) {
                    int status = result.getStatus();
                    // Only STATUS_OK counts as success; a result filled by the task's SKU-details
                    // fallback also arrives as STATUS_OK.
                    if(status == GetProductInfoTask.Result.STATUS_OK) {
                        // Store the product info as it contains the price etc.
                        mInventory = result.getInventory();
         
                        // Get the price of the requested product, and store whether it's been purchased
                        for(String item : mProductIds) {
                            if(mInventory.hasDetails(item)) {
                                SkuDetails details = mInventory.getSkuDetails(item);
                                
                                String price = details.getPrice();
                                String desc = details.getDescription();
                                // An item counts as purchased only if the inventory holds a
                                // purchase for it whose state equals 0; a purchase in any other
                                // state reports false.
                                boolean purchased = mInventory.hasPurchase(item) && (mInventory.getPurchase(item).getPurchaseState() == 0);

                                // No image URL is available from these details, so null is passed
                                // as the last argument.
                                triggerProductInfoEvent(item, price, desc, purchased, null);
                            } else {
                                // Example: for ids {a, b} where only a has details, a fires an
                                // info event and b lands in this list.
                                productsWithoutInfo.add(item);
                            }
                        }
                    } else {
                        // The task failed. 
                        // Name the error for action to be taken.
                        String error = "";
                        // Only NO_DELEGATE and INVENTORY_ERROR get a message; STATUS_ERROR and any
                        // other status send an empty error string.
                        if(status == GetProductInfoTask.Result.STATUS_NO_DELEGATE) {
                            error = mContext.getString(R.string.no_delegate);
                        } else if(status == GetProductInfoTask.Result.STATUS_INVENTORY_ERROR) {
                            error = mContext.getString(R.string.query_inventory_error) + " - " + result.getError();
                        }
                        
                        // Trigger an error event.
                        triggerProductInfoError(error);
                    }
                } else {
                    // There may be a problem with the task
                    triggerProductInfoError(mContext.getString(R.string.product_info_error));
                }
                // Fired on every path, after any info or error events, so listeners get it once
                // each request ends.
                triggerProductInfoCompleteEvent(productsWithoutInfo.toArray(new String[0]));
            }

            @Override
            public IabHelper getBillingHelper() {
                return mBillingHelper;
            }
        });
        // The task wraps the array in a list and turns an empty one into null.
        task.setProductIds(mProductIds);
        // doInBackground runs off the main thread; the delegate's onPostExecute above comes back
        // on the UI thread.
        task.execute(new Void[0]);
    }

    @Override
    public void purchaseProduct(final String productId, int reason) {
        // The context is cast to Activity, so purchases need this provider to have been built with
        // an Activity context.
        mBillingHelper.launchPurchaseFlow((Activity)mContext, productId, reason, new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                int resultCode = result.getResponse();
                if(resultCode == 0) { // This product has be purchased - Yay!!
                    triggerProductPurchaseEvent(productId);
                } else if (resultCode == 7) { // Item already owned
                    triggerProductAlreadyOwnedEvent(productId);
                } else { // There was an error of some sort
                    // Every response other than 0 and 7 reports the same no-account message,
                    // whatever the actual cause.
                    triggerProductPurchaseError(productId, mContext.getString(R.string.no_google_play_account));
                }
            }
        });
    }

    @Override
    public void recoverPurchases() {
        // No product ids are set on this task, so it queries with a null id list and the
        // SKU-details fallback cannot run.
        GetProductInfoTask task = new GetProductInfoTask(new GetProductInfoTask.Delegate() {
            @Override
            public void onPostExecute(GetProductInfoTask.Result result) {

                if(result != null) {
                    int status = result.getStatus();
                    if(status == GetProductInfoTask.Result.STATUS_OK) {
                        // Used only for the recovered events; it is not stored in mInventory.
                        final Inventory inventory = result.getInventory();
                        
                        // Store purchased products
                        List<String> ownedSkus = inventory.getAllOwnedSkus();
                        for(String sku : ownedSkus) {
                            SkuDetails details = inventory.getSkuDetails(sku);
                            String price = details.getPrice();
                            String desc = details.getDescription();
                            triggerProductRecoveredEvent(sku, price, desc);
                        }
                        
                    } else {
                        // Failures are only logged; no error event is raised for recovery.
                        Log.e(LOG_TAG, "Error retrieving purchase info: " + result.getError());
                    }
                } else {
                    Log.e(LOG_TAG, "Error retrieving purchase info");
                }
            }
            
            @Override
            public IabHelper getBillingHelper() {
                return mBillingHelper;
            }
        });
        task.execute(new Void[0]);
    }

    
    @Override
    public boolean isProductPurchased(String productId) {
        // Any purchase in the cached inventory counts here, without the state check used in the
        // product-info callback.
        return (mInventory != null) ? mInventory.hasPurchase(productId) : false;
    }

    @Override
    public ProductInfo getProductInfo(String productId) {
        ProductInfo prodInfo;
        // Three outcomes: full details, NOT_FOUND when the inventory lacks the id, and
        // NO_INVENTORY before any successful fetch.
        if(mInventory != null) {
            if(mInventory.hasDetails(productId)) {
                SkuDetails details = mInventory.getSkuDetails(productId);
                prodInfo = new ProductInfo(productId, details.getTitle(), details.getPrice(), details.getDescription());
            } else {
                prodInfo = new ProductInfo(productId, ProductInfo.Status.NOT_FOUND, mContext.getString(R.string.no_product_info));
            }
        } else {
            prodInfo = new ProductInfo(productId, ProductInfo.Status.NO_INVENTORY, mContext.getString(R.string.no_google_play_account));
        }
        return prodInfo;
    }
    
    // Assembles the public key from its parts in the order given by map.
    private static final class Builder {
        /**
         * Each entry is an index into strings: the key is strings[3], then strings[1], then
         * strings[5], then strings[0] and so on, so all eight parts appear exactly once.
         */
        private static final int[] map = {3,1,5,0,4,2,7,6};
        private static final String[]  strings = { "YOUR_PUBLIC_KEY_PART_0",
                                                   "YOUR_PUBLIC_KEY_PART_1",
                                                   "YOUR_PUBLIC_KEY_PART_2",
                                                   "YOUR_PUBLIC_KEY_PART_3",
                                                   "YOUR_PUBLIC_KEY_PART_4",
                                                   "YOUR_PUBLIC_KEY_PART_5",
                                                   "YOUR_PUBLIC_KEY_PART_6",
                                                   "YOUR_PUBLIC_KEY_PART_7" };

        static final String buildKey() {
            // 392 is only the starting capacity; the buffer grows if the parts are longer.
            StringBuffer sb = new StringBuffer(392);
            
            for (int i: map) {
                sb.append(strings[i]);
            }
            return sb.toString();
        }   
    }
}
