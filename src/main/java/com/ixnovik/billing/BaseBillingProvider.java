/*
 * Holds the listener registrations and null-checked event dispatch shared by store-specific
 * billing providers. Subclasses call the protected trigger methods from their store callbacks, and
 * each trigger forwards to the matching listener only when one is set, so events raised before a
 * listener is registered are dropped. The lifecycle methods are do-nothing defaults that
 * subclasses override as needed.
 */
package com.ixnovik.billing;

import android.content.Context;
import android.content.Intent;

public abstract class BaseBillingProvider {
	/**
	 * Context given at construction; subclasses use it to register with their store and to read
	 * string resources for error messages.
	 */
	protected Context mContext;

	protected BillingProvider.BillingReadyListener mBillingReadyListener;

	/**
	 * One listener per kind of event: calling a setter again replaces the earlier listener instead
	 * of adding a second one.
	 */
	protected BillingProvider.ProductInfoListener mProductInfoListener;
	protected BillingProvider.ProductPurchaseListener mProductPurchaseListener;
	protected BillingProvider.ProductRecoveryListener mProductRecoveryListener;

	protected BaseBillingProvider(Context ctx) {
		mContext = ctx;
	}
	
    public void setBillingReadyListener(BillingProvider.BillingReadyListener listener) {
    	mBillingReadyListener = listener;
    }
	
    public void setProductInfoListener(BillingProvider.ProductInfoListener listener) {
    	mProductInfoListener = listener;
    }
    
    public void setProductPurchaseListener(BillingProvider.ProductPurchaseListener listener) {
    	mProductPurchaseListener = listener;
    }
    
    public void setProductRecoveryListener(BillingProvider.ProductRecoveryListener listener) {
    	mProductRecoveryListener = listener;
    }
    
    protected void triggerBillingReadyEvent() {
    	if (mBillingReadyListener != null) {
    		mBillingReadyListener.onBillingReady();
    	}
    }
    
    /**
     * Per-product result of a lookup; in the document's providers these come before the single
     * triggerProductInfoCompleteEvent that closes the batch.
     */
    protected void triggerProductInfoEvent(String productId, String price, String desc, boolean purchased, String imgUrl) {
    	if (mProductInfoListener != null) {
    		mProductInfoListener.onProductInfo(productId, price, desc, purchased, imgUrl);
    	}
    }

    protected void triggerProductInfoError(String error) {
    	if (mProductInfoListener != null) {
    		mProductInfoListener.onProductInfoError(error);
    	}
    }

    protected void triggerProductInfoCompleteError(String error) {
    	if (mProductInfoListener != null) {
    		mProductInfoListener.onProductInfoCompleteError(error);
    	}
    }

    protected void triggerProductInfoCompleteEvent(String[] invalidProductIds) {
    	if (mProductInfoListener != null) {
    		mProductInfoListener.onProductInfoComplete(invalidProductIds);
    	}
    }
    
    protected void triggerProductPurchaseEvent(String productId) {
    	if (mProductPurchaseListener != null) {
    		mProductPurchaseListener.onProductPurchased(productId);
    	}
    }
    
    protected void triggerProductAlreadyOwnedEvent(String productId) {
    	if (mProductPurchaseListener != null) {
    		mProductPurchaseListener.onProductAlreadyOwned(productId);
    	}
    }
    
    protected void triggerProductPurchaseError(String productId, String error) {
    	if (mProductPurchaseListener != null) {
    		mProductPurchaseListener.onProductPurchaseError(productId, error);
    	}
    }
    
    protected void triggerProductRecoveredEvent(String productId, String price, String description) {
    	if (mProductRecoveryListener != null) {
    		mProductRecoveryListener.onProductRecovered(productId, price, description);
    	}
    }
    
    public void setupProvider() {
    	// Nothing to do - should be overriden by derived classes
    }

    /**
     * Only the ready listener is cleared here; the info, purchase and recovery listeners stay set
     * until they are replaced.
     */
    public void destroyProvider() {
    	mBillingReadyListener = null;
    	// Other destruction stuff should be overriden by derived classes
    }
    
    public void resume() {
    	// Not needed in all providers...
    }
    
    /**
     * The default ignores the result; providers that need activity results override it.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    	// Not needed in all providers...
    }
}
