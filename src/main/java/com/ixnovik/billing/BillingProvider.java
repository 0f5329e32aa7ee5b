/*
 * Declares the contract every store billing back end exposes: listener setters, lifecycle calls,
 * asynchronous product lookup, purchase and recovery requests, and synchronous queries answered
 * from data already fetched. Results of the asynchronous calls arrive through the nested listener
 * interfaces, not as return values.
 */
package com.ixnovik.billing;

import android.content.Intent;

public interface BillingProvider {
	/**
	 * Chooses the implementation in BillingProviderFactory; amplify has no case there and gets the
	 * dummy provider.
	 */
	enum ProviderType {
		googleplay,
		samsungapps,
		amazonapps,
		amplify
	}
	
	public interface ProductRecoveryListener {
		void onProductRecovered(String productId, String price, String description);
	}
	
	public interface BillingReadyListener {
		void onBillingReady();
	}
	
	public interface ProductInfoListener {
		void onProductInfo(String productId, String price, String description, boolean purchased, String iconUrl);
		void onProductInfoError(String error);
		void onProductInfoComplete(String[] invalidProductIds);
		void onProductInfoCompleteError(String error);
	}
	
    public interface ProductPurchaseListener {
   		void onProductPurchased(String productId);
   		void onProductAlreadyOwned(String productId);
   		void onProductPurchaseError(String productId, String error);
    }
    
    void setBillingReadyListener(BillingReadyListener listener);
    
    void setProductInfoListener(ProductInfoListener listener);

    void setProductPurchaseListener(ProductPurchaseListener listener);

    void setProductRecoveryListener(ProductRecoveryListener listener);

    void setupProvider();

    void destroyProvider();
    
    void resume();
    
    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void getProductInfo(String[] productIds);
    
    void purchaseProduct(String productId, int requestCode);
    
    void recoverPurchases();

    boolean isProductPurchased(String productId);
    
    ProductInfo getProductInfo(String productId);
}
