/*
 * Wraps Google Play's in-app billing service through its AIDL interface. startSetup binds and
 * stores the service in mService only when isBillingSupported returns 0. Every other call goes
 * through service(), which throws IllegalStateException before that, after a disconnect or after
 * dispose. A purchase takes two steps: launchPurchaseFlow records the request code and listener
 * and starts the store screen, then the activity must pass its onActivityResult to
 * handleActivityResult, which verifies the signed JSON and calls the listener once. queryInventory
 * pages through owned purchases by continuation token and can also read product details.
 */
package com.ixnovik.billing.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3) for "inapp" items: binds to it, reads
 * the owned purchases and the products' details, starts the buy intent and reads its answer, and
 * checks the purchases' signatures against the app's public key.
 */
public class IabHelper {
    private static final String LOG_TAG = "IabHelper";

    // Response codes of the billing service
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // This helper's own codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * The helper's own codes are negative, apart from the service's non-negative ones, so
     * IabResult's single int can hold either kind.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    /** The owned items could not be read; GetProductInfoTask then asks for the details alone. */
    public static final int IABHELPER_FAILED_INVENTORY = -1003;
    public static final int IABHELPER_VERIFICATION_FAILED = -1004;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1005;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;
    private boolean mVerifyPurchases = true;
    private ServiceConnection mServiceConn;
    /**
     * volatile so a query on another thread sees the service stored or cleared by the connection
     * callbacks.
     */
    private volatile IInAppBillingService mService;
    /**
     * Set together with mPurchaseListener by launchPurchaseFlow; a non-null listener marks a
     * purchase in progress.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /** On (the default), a purchase whose signature does not verify with the key is rejected. */
    public void setVerifyPurchases(boolean verify) {
        mVerifyPurchases = verify;
    }

    /** Binds to the billing service and reports whether it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // asInterface returns null for a null binder, which is treated below as billing
                // unavailable.
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful."
                            : "In-app billing version 3 is not supported.");
                    // mService is set only on success, so service() keeps refusing calls after an
                    // unsupported result.
                    if (result.isSuccess()) mService = service;
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while setting up in-app billing.");
                }
                logDebug(result.toString());
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, calls throw IllegalStateException until the system
                // reconnects and onServiceConnected runs again, calling the setup listener a
                // second time.
                mService = null;
            }
        };
        // setPackage makes the intent explicit, which bindService requires on current Android
        // versions.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When binding fails, the connection is dropped at once so dispose does not try to unbind
        // it.
        if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Only a successful binding is unbound, and because the fields are cleared a second
        // dispose only logs.
        if (mServiceConn != null) mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Starts the store's purchase screen for the SKU with the request code; the activity hands its
     * result to handleActivityResult, which calls the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        IabResult result;
        try {
            // The empty last argument is the developer payload. Before setup, service() throws
            // IllegalStateException, which is reported below as billing unavailable.
            Bundle buyIntentBundle = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
            int response = getResponseCode(buyIntentBundle);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                logDebug("Launching buy intent for " + sku + ", request code " + requestCode);
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The listener is stored before the screen starts so the later result can find it.
                // Nothing is reported here: the answer arrives through handleActivityResult.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            result = new IabResult(response, "Unable to buy item " + sku + ".");
        } catch (IllegalStateException e) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, e.getMessage());
        } catch (IntentSender.SendIntentException e) {
            // Only this failure can happen after the listener was stored, so only here is it
            // cleared, keeping a stray later result from being taken for this purchase.
            mPurchaseListener = null;
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase.");
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, null);
    }

    /**
     * Reads the purchase screen's answer for the request code of the purchase in progress and calls
     * its listener; returns false for any other request.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A null listener means no purchase is waiting, so a repeated result or an unrelated one
        // that reuses the code returns false.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared before it runs, so each purchase is reported once and the
        // listener may start another purchase.
        mPurchaseListener = null;
        int response = getResponseCode(data == null ? null : data.getExtras());
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        IabResult result;
        // Example: RESULT_OK with code 0 and purchase JSON is verified below. RESULT_OK with code
        // 7 (already owned) takes the next branch and reports 7. RESULT_CANCELED with no data
        // reports 1, user canceled.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null) {
            try {
                // A missing signature reaches Purchase as null, and verify then fails unless
                // verification is off.
                purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                // A purchase that fails verification is still passed to the listener, together
                // with the failure code.
                result = verify(purchase) ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.")
                        : new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to read the purchase data.");
            }
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            result = new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : IABHELPER_BAD_RESPONSE, "Purchase not made (result code " + resultCode + ").");
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Reads the owned items and, when asked, the details of the owned items and of moreSkus.
     * Throws IllegalStateException before setup has succeeded.
     */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        // The service is fetched once so every page and the details query use the same binder,
        // even if mService is cleared meanwhile.
        IInAppBillingService service = service();
        Inventory inv = new Inventory();
        String token = null;
        try {
            // Each call returns one page plus INAPP_CONTINUATION_TOKEN; a null or empty token ends
            // the loop.
            do {
                Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, token);
                int response = getResponseCode(owned);
                ArrayList<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                // A non-zero code or any missing list fails the whole query, dropping the pages
                // already read.
                if (response != BILLING_RESPONSE_RESULT_OK || skus == null || data == null || signatures == null) {
                    throw new IabException(IABHELPER_FAILED_INVENTORY, "Error reading the owned items (response " + response + ").", null);
                }
                // The three lists are parallel by index. A purchase whose signature fails is
                // logged and left out rather than thrown.
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    if (verify(purchase)) inv.addPurchase(purchase);
                    else Log.w(LOG_TAG, "Purchase of " + skus.get(i) + " failed signature verification; not counted.");
                }
                token = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(token));
        } catch (RemoteException | JSONException e) {
            throw new IabException(IABHELPER_FAILED_INVENTORY, "Error reading the owned items: " + e, e);
        }
        if (querySkuDetails) {
            // getAllOwnedSkus returns a new list, so adding to it leaves the inventory alone.
            // Duplicates are skipped: owned [a] with moreSkus [a, b] asks for the details of [a,
            // b].
            List<String> skus = inv.getAllOwnedSkus();
            if (moreSkus != null) {
                for (String sku : moreSkus) if (!skus.contains(sku)) skus.add(sku);
            }
            readSkuDetails(service, inv, skus);
        }
        return inv;
    }

    /** Reads the details of the SKUs alone. */
    public Inventory querySkuDetails(List<String> skus) throws IabException {
        Inventory inv = new Inventory();
        readSkuDetails(service(), inv, skus);
        return inv;
    }

    private void readSkuDetails(IInAppBillingService service, Inventory inv, List<String> skus) throws IabException {
        // An empty list makes no service call and leaves the inventory without details.
        if (skus.isEmpty()) return;
        Bundle query = new Bundle();
        // The service takes the SKUs as an ArrayList under ITEM_ID_LIST; copying lets any List be
        // passed in.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        try {
            Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
            int response = getResponseCode(details);
            ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
            if (response != BILLING_RESPONSE_RESULT_OK || list == null) {
                // A zero code with no list becomes IABHELPER_BAD_RESPONSE, so the thrown result
                // never reads as success.
                throw new IabException(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE,
                        "Error reading the items' details.", null);
            }
            // One malformed entry fails the whole call, and the partly filled inventory is
            // discarded with it.
            for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while reading the items' details.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Bad details of an item: " + e.getMessage(), e);
        }
    }

    private IInAppBillingService service() {
        IInAppBillingService service = mService;
        // IllegalStateException is unchecked, so it passes through the queries' IabException
        // clause; only launchPurchaseFlow catches it.
        if (service == null) throw new IllegalStateException("In-app billing is not set up.");
        return service;
    }

    /** The bundle's response code; a bundle without one means success, as the service has it. */
    private static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get(RESPONSE_CODE);
        // Example: an Integer 7 gives 7 and a Long works too through Number. A missing key or a
        // null bundle gives 0, and a String value gives IABHELPER_BAD_RESPONSE.
        return o == null ? BILLING_RESPONSE_RESULT_OK : o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /** True when verification is off or the signature verifies; an undecodable key fails. */
    private boolean verify(Purchase purchase) {
        if (!mVerifyPurchases) return true;
        try {
            // The signature covers the exact JSON text, so the bytes come from the original string
            // rather than from a re-serialized object.
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            sig.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(LOG_TAG, "Signature verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(LOG_TAG, msg);
    }
}
