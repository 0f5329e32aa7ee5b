/*
 * Implements the billing provider on Samsung's in-app purchase helper, acting as its own listener
 * for item lists, purchase inboxes and payments. getProductInfo resets per-request state and fires
 * two asynchronous requests, the item list and the purchase inbox. Each callback sets its finished
 * flag, and checkForCompleteInfo reports only once both are in, merging purchases into the item
 * table. recoverPurchases reuses the inbox request with mRecovering set so its callback emits
 * recovered events instead. mItems, filled by the last item list, answers the synchronous
 * isProductPurchased and getProductInfo(String) queries.
 */
package com.ixnovik.billing.samsungapps;

import android.content.Context;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.billing.BaseBillingProvider;
import com.ixnovik.billing.BillingProvider;
import com.ixnovik.billing.ProductInfo;
import com.ixnovik.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

public class SamsungAppsBillingProvider extends BaseBillingProvider implements BillingProvider, OnGetItemListener, OnGetInboxListener, OnPaymentListener {
    private static final String LOG_TAG = "SamsungAppsBillingProvider";
    
    /**
     * Mode value handed to the helper when test mode is requested; otherwise 0 is used.
     */
    private static final int TEST_MODE = 1;
    private static final String GROUP_ID = "100000104532";

    /**
     * The inbox query asks for entries 1 through 200 bought between this fixed start date and
     * today.
     */
    private static final int INBOX_START_NUM = 1;
    private static final int INBOX_END_NUM = 200;
    private static final String INBOX_START_DATE = "20141006";   // YYYYMMDD  
    
    private int mMode;
    private String[] mProductIds;
    /**
     * Error strings from either callback of the current request; any entry makes the whole request
     * report an error.
     */
    private ArrayList<String> mErrors;
    /**
     * Reset to empty by getProductInfo and replaced wholesale by each successful inbox callback.
     */
    private ArrayList<InboxVo> mPurchases;
    /**
     * Item id to wrapped item, rebuilt on each getProductInfo; null until the first call, which
     * the synchronous queries treat as no inventory.
     */
    private Hashtable<String, TGItemVo> mItems;
    /**
     * Both flags must be true before checkForCompleteInfo reports; getProductInfo clears them.
     */
    private boolean mItemListFinished;
    private boolean mPurchasedListFinished;
    /**
     * Set by recoverPurchases so the next inbox callback emits recovered events and skips the
     * product-info check; cleared after that.
     */
    private boolean mRecovering = false;
    /**
     * Kept because an error payment reports this id instead of reading one from purchaseVo.
     */
    private String mPurchasingId = null;
    
    /**
     * Pairs a returned item with a purchased flag that checkForCompleteInfo sets from the inbox.
     */
    private class TGItemVo {
        public ItemVo mItem;
        public boolean mIsPurchased;
        
        public TGItemVo(ItemVo item) {
            mItem = item;
            mIsPurchased = false;
        }
    }
    
    public SamsungAppsBillingProvider(Context context, boolean isTestMode) {
        super(context);
        mMode = isTestMode ? TEST_MODE : 0;
    }

    /**
     * Only delegates to the base class; no helper is kept in a field to release.
     */
    public void destroyProvider() {
        super.destroyProvider();
    }
    
    public void getProductInfo(String[] productIds) {
        // Store the info we're going to need
        mProductIds = productIds;
        // Fresh collections for each request, so results of an earlier call don't carry into this
        // one.
        mErrors = new ArrayList<String>();
        mPurchases = new ArrayList<InboxVo>();
        mItems = new Hashtable<String, TGItemVo>();
        mItemListFinished = false;
        mPurchasedListFinished = false;

        // Get the Samsung Apps helper
        SamsungIapHelper helper = getBillingHelper();

        // Build parameters.
        int startNum = 1;
        // Only the 1 to 30 range is asked for, so a requested id not among the returned items is
        // reported as lacking info.
        int endNum = 30;
        String priceType = "01";
        // Both requests pass this provider as listener; their responses may arrive in either
        // order, which is why completion waits on two flags.
        helper.getItemList(GROUP_ID, startNum, endNum, priceType, mMode, this);
                
        // Also get a list of purchased items
        getPurchasesList();
    }

    public void purchaseProduct(String productId, int code) { // code is not used in Samsung Apps
        // Stored for onPayment's error branch.
        mPurchasingId = productId;

        // Get the Samsung Apps helper
        SamsungIapHelper helper = getBillingHelper();

        // Build parameters
        boolean showDetails = false;

        // Launch the activity 
        helper.startPayment(GROUP_ID, productId, showDetails, this);
    }

    public void recoverPurchases() {
        // Only the inbox is requested; the flag redirects its callback.
        mRecovering = true;
        getPurchasesList();
    }
    
    public boolean isProductPurchased(String productId) {
        // Before any getProductInfo call mItems is null and every id reads as not purchased.
        if(mItems != null) {
            TGItemVo item = mItems.get(productId);
            if(item != null) {
                return item.mIsPurchased;
            }
        }
        return false;
    }
    
    public ProductInfo getProductInfo(String productId) {
        ProductInfo prodInfo;
        if(mItems != null) {
            TGItemVo item = mItems.get(productId);
            if(item != null) {
                prodInfo = new ProductInfo(productId, item.mItem.getItemName(), item.mItem.getItemPriceString(), item.mItem.getItemDesc());
            } else {
                prodInfo = new ProductInfo(productId, ProductInfo.Status.NOT_FOUND, mContext.getString(R.string.no_product_info));
            }
        } else {
            prodInfo = new ProductInfo(productId, ProductInfo.Status.NO_INVENTORY, mContext.getString(R.string.no_samsung_apps));
        }
        return prodInfo;
    }

    //=========================================================================
    // Private methods
    //=========================================================================
    private SamsungIapHelper getBillingHelper() {
        // A helper is looked up from the context and mode on every call rather than kept in a
        // field.
        SamsungIapHelper helper = SamsungIapHelper.getInstance(mContext, mMode);
        return helper;
    }
    //=========================================================================
    // OnGetItemListener overridden methods
    //=========================================================================
    public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> itemVoList) {
        // Store the returned items by their id
        if(errorVo.getErrorCode() == 0) {
            for(ItemVo item : itemVoList) {
                // Items are keyed by their own id; a duplicate id keeps the later item.
                mItems.put(item.getItemId(), new TGItemVo(item));
            }
        } else {
            // Add to a list of errors. Note that these will cause the request 
            // to get data for all products to fail.
            mErrors.add(errorVo.getErrorString());
        }
        
        // Continue the process if both calls have finished.
        mItemListFinished = true;
        checkForCompleteInfo();
    }

    //=========================================================================
    // OnPaymentListener overridden methods
    //=========================================================================
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Only 0 and -1003 are treated specially; every other code raises a purchase error.
        int errCode = errorVo.getErrorCode();
        if(errCode == 0) { // This product has be purchased - Yay!!
            triggerProductPurchaseEvent(purchaseVo.getItemId());
        } else if (errCode == -1003) { // This item cannot be purchased twice
            triggerProductAlreadyOwnedEvent(purchaseVo.getItemId());
        } else { // There was an error of some sort
            // The id comes from mPurchasingId, set in purchaseProduct, rather than from
            // purchaseVo.
            triggerProductPurchaseError(mPurchasingId, errorVo.getErrorString());
        }
    }
    
    //=========================================================================
    // OnGetInboxListener overridden methods
    //=========================================================================
    @Override
    public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> inboxVoList) {
        if(errorVo.getErrorCode() == 0) {
            // The new list replaces the previous one outright rather than being appended.
            mPurchases = inboxVoList;
        } else {
            // Add to a list of errors. Note that these will cause the request 
            // to get data for all products to fail
            mErrors.add(errorVo.getErrorString());
        }
        
        mPurchasedListFinished = true;

        // If we're looking for prior purchases then the info is ready to be sent back.
        if(mRecovering) {
            // Send off the information for the purchased products to anyone that cares
            for(InboxVo p : mPurchases) {
                // Recovered events use the price and description stored with each inbox entry, not
                // the item list.
                String price = p.getItemPriceString();
                String desc = p.getItemDesc();
                triggerProductRecoveredEvent(p.getItemId(), price, desc);
            }
            // Cleared so later inbox callbacks go back to the product-info path.
            mRecovering = false;
        } else { // If it's not to recover previous purchases, then it's for the product info for the store/start page
            checkForCompleteInfo();
        }
    }

    //=========================================================================
    // Private methods for GetItem and GetItemInbox responses (for product info)
    //=========================================================================
    private void checkForCompleteInfo() {
        // If both calls have finished, then send the requested info
        if(mItemListFinished && mPurchasedListFinished) {
            // Reported in the complete event; it stays empty when any error occurred.
            ArrayList<String> productsWithoutInfo = new ArrayList<String>();

            // If there were no errors, then process the data
            if(mErrors.size() == 0) {

                // Mark the itemvo's IsPurchased field to true for any purchased items 
                if(mPurchases != null) {
                    for(InboxVo p : mPurchases) {
                        TGItemVo ii = mItems.get(p.getItemId());
                        if(ii != null) {
                            // Example: inbox holds X and the item list holds X and Y, so X is
                            // marked purchased and Y stays false; inbox entries with no matching
                            // item are ignored.
                            ii.mIsPurchased = true;
                        }
                    }
                }
                
                // Send off the information for each product to anyone that cares. Products
                // missing from the item list are reported as invalid.
                for(String id : mProductIds) {
                    // Example: requested {X, Z} with only X in the item list: X fires an info
                    // event with its image URL and Z goes into productsWithoutInfo.
                    TGItemVo item = mItems.get(id);
                    if(item != null) {
                        String price = item.mItem.getItemPriceString();
                        String desc = item.mItem.getItemDesc();
                        String img = item.mItem.getItemImageUrl();
                        boolean purchased = item.mIsPurchased;
                        triggerProductInfoEvent(id, price, desc, purchased, img);
                    } else {
                        productsWithoutInfo.add(id);
                    }
                }
            } else {
                // Report all collected errors
                triggerProductInfoError(StringUtils.join(mErrors.toArray(), ','));
            }
            // Fires on both the success and error paths once both callbacks are in.
            triggerProductInfoCompleteEvent(productsWithoutInfo.toArray(new String[0]));
        }
    }
    
    private void getPurchasesList() {
        // Get the start and end dates for the query
        Date d = new Date();
        // The end date is today in yyyyMMdd form, matching the fixed start date's format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String endDate = sdf.format(d);
        
        // Build parameters, and do the call
        SamsungIapHelper helper = getBillingHelper();
        // The response arrives in onGetItemInbox, which chooses between recovery and product info
        // by mRecovering.
        helper.getItemInboxList(GROUP_ID, INBOX_START_NUM, INBOX_END_NUM, INBOX_START_DATE, endDate, this);
    }
}
