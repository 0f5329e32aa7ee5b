/*
 * Adapts Amazon's in-app purchasing service to the provider contract, acting as its own
 * PurchasingListener so every store answer arrives as a callback. A product lookup fires two
 * requests, purchase updates and product data, whose responses may come in either order. Each
 * response sets a finished flag, and checkForCompleteInfo merges receipts into the cached products
 * and reports them once both are in. Recovery reuses the same two requests, steered by the
 * mRecovering flag, and reports product data instead of caching it.
 */
package com.ixnovik.billing.amazon;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Price;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.ixnovik.Ixnovik.R;
import com.ixnovik.billing.BaseBillingProvider;
import com.ixnovik.billing.BillingProvider;
import com.ixnovik.billing.ProductInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

public class AmazonBillingProvider extends BaseBillingProvider implements BillingProvider, PurchasingListener {

	private static final String LOG_TAG = "AmazonBillingProvider";
	
	/**
	 * Set by the product data and purchase updates responses; both must be true before a lookup is
	 * reported.
	 */
	private boolean mItemListFinished;
	private boolean mPurchasedListFinished;

	private String[] mProductIds;
	
	/**
	 * Null until the first getProductInfo call; isProductPurchased then answers false and
	 * getProductInfo(String) answers NO_INVENTORY.
	 */
	private Hashtable<String, TGProduct> mProducts;
	private String[] mInvalidProductIds;
	private ArrayList<Receipt> mPurchases;
	
	private UserData mCurrentUserData = null;

	/**
	 * Switches both response handlers into recovery mode; set by recoverPurchases and cleared by a
	 * successful product data response.
	 */
	private boolean mRecovering = false;

	/**
	 * Remembered because only a successful purchase response is reported by its receipt's SKU; the
	 * other outcomes report this ID.
	 */
	private String mPurchasingProductId;
	
	public AmazonBillingProvider(Context ctx) {
		super(ctx);
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {
		if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
			final Map<String, Product> products = response.getProductData();
			// In recovery mode the product data is not cached, so mProducts and the finished flags
			// of any lookup stay as they were.
			if (mRecovering) {
				// The product data of the recovered entitlements: each is reported as recovered.
				mRecovering = false;
				for (String key : products.keySet()) {
					Product product = products.get(key);
					triggerProductRecoveredEvent(key, makePriceString(product.getPrice()), product.getDescription());
				}
				return;
			}
			for (String key : products.keySet()) {
				mProducts.put(key, new TGProduct(products.get(key)));
			}
			// SKUs the store did not recognize; passed on unchanged in the completion event.
			mInvalidProductIds = response.getUnavailableSkus().toArray(new String[0]);
			mItemListFinished = true;
			checkForCompleteInfo();
		} else {
			// On failure the finished flag stays false, so no completion event follows for this
			// lookup and the listener gets only this error.
			triggerProductInfoError(mContext.getString(R.string.no_product_info));
		}
	}
	
	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
        final PurchaseResponse.RequestStatus status = response.getRequestStatus();
        
        if (status == PurchaseResponse.RequestStatus.SUCCESSFUL) {
        	triggerProductPurchaseEvent(response.getReceipt().getSku());
        } else if (status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED) {
        	triggerProductAlreadyOwnedEvent(mPurchasingProductId);
        } else if (status == PurchaseResponse.RequestStatus.INVALID_SKU) {
        	triggerProductPurchaseError(mPurchasingProductId, mContext.getString(R.string.no_product_info));
        } else {
        	// Any other status, such as FAILED or NOT_SUPPORTED, is reported with the
        	// no_amazon_apps message.
        	triggerProductPurchaseError(mPurchasingProductId, mContext.getString(R.string.no_amazon_apps));
        }
	}
	
	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
		if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
			ArrayList<String> items = new ArrayList<String>();
			for (final Receipt receipt : response.getReceipts()) {
				// Only ENTITLED receipts count; consumable and subscription receipts are skipped
				// in both modes.
				if (receipt.getProductType() == ProductType.ENTITLED) {
					// While recovering only the SKUs are collected.
					if (mRecovering) {
						items.add(receipt.getSku());
					} else {
						mPurchases.add(receipt);						
					}
				}
			}
			mPurchasedListFinished = true;

			if (mRecovering) {
				// Look up the product data associated with the recovered entitlements.
				PurchasingService.getProductData(new HashSet<String>(items));
			} else {
				checkForCompleteInfo();
			}
		} else {
			// A failed updates request ends the lookup with a completion error instead of
			// per-product events.
			Log.e(LOG_TAG, "Could not retrieve purchase info: " + response.getRequestStatus().name());
			triggerProductInfoCompleteError(mContext.getString(R.string.no_amazon_apps));
		}
	}
	
	@Override
	public void onUserDataResponse(UserDataResponse response) {
        if (response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL) {
            mCurrentUserData = response.getUserData();
        }
        else {
        	Log.w(LOG_TAG, "Could not retrieve user data: " + response.getRequestStatus().name());
        }
	}

	@Override
	public void setupProvider() {
    	// The ready event fires right after registering, without waiting for any store response.
    	PurchasingService.registerListener(mContext, this);
    	triggerBillingReadyEvent();
	}

	@Override
	public void getProductInfo(String[] productIds) {
		// Fresh containers and cleared flags for each lookup, set before the requests go out so
		// their responses start from an empty state.
		mProducts = new Hashtable<String, TGProduct>();
		mPurchases = new ArrayList<Receipt>();

		mProductIds = productIds;
		mInvalidProductIds = null;
		
		mItemListFinished = false;
		mPurchasedListFinished = false;

    	// Passing true asks for the full purchase history rather than changes since the last call;
    	// both requests are asynchronous, so each response only sets its flag and calls
    	// checkForCompleteInfo.
    	PurchasingService.getPurchaseUpdates(true);

    	PurchasingService.getProductData(new HashSet<String>(Arrays.asList(productIds)));
	}

	@Override
	public void purchaseProduct(String productId, int requestCode) {
		mPurchasingProductId = productId;
		PurchasingService.purchase(productId);
	}

	@Override
	public boolean isProductPurchased(String productId) {
		// True only after both responses arrived and a non-canceled receipt matched this ID; false
		// before any lookup and for IDs the lookup did not return.
		if (mProducts != null) {
			TGProduct tgProduct = mProducts.get(productId);
			if (tgProduct != null) {
				return tgProduct.mIsPurchased;
			}
		}		
		return false;
	}
	
	@Override
	public ProductInfo getProductInfo(String productId) {
		ProductInfo productInfo;
		// Built fresh on each call from the cached Product, with the price formatted by
		// makePriceString.
		if (mProducts != null) {
			TGProduct tgProduct = mProducts.get(productId);
			if (tgProduct != null) {
				productInfo = new ProductInfo(productId, tgProduct.mProduct.getTitle(), makePriceString(tgProduct.mProduct.getPrice()), tgProduct.mProduct.getDescription());
			} else {
				productInfo = new ProductInfo(productId, ProductInfo.Status.NOT_FOUND, mContext.getString(R.string.no_product_info));
			}
		} else {
			productInfo = new ProductInfo(productId, ProductInfo.Status.NO_INVENTORY, mContext.getString(R.string.no_amazon_apps));
		}
		return productInfo;
	}

	/**
	 * Sets a flag and asks for the purchase updates: their response then collects SKUs instead of
	 * receipts, and the product data response for those SKUs reports them and clears the flag.
	 */
	@Override
	public void recoverPurchases() {
    	mRecovering = true;
    	PurchasingService.getPurchaseUpdates(true);
	}

	/**
	 * Runs from each response, but acts only on the second one to finish; the first call returns
	 * without doing anything.
	 */
	private void checkForCompleteInfo() {
		if (mItemListFinished && mPurchasedListFinished) {
			for (Receipt r : mPurchases) {
				TGProduct product = mProducts.get(r.getSku());
				if (product != null) {
					// Receipts are applied in list order, so with several receipts for one SKU the
					// last one decides; a canceled receipt marks the product as not purchased.
					product.mIsPurchased = !r.isCanceled();
				}
			}
			// Events follow the order of the requested IDs; an ID missing from the product data
			// sends no event here and shows up only in the invalid list, if the store listed it as
			// unavailable.
			for (String id : mProductIds) {
				TGProduct product = mProducts.get(id);
				if (product != null) {
					String price = makePriceString(product.mProduct.getPrice());
					String description = product.mProduct.getDescription();
					String smallIconUrl = product.mProduct.getSmallIconUrl();
					boolean isPurchased = product.mIsPurchased;

					triggerProductInfoEvent(id, price, description, isPurchased, smallIconUrl);
				}
			}
			triggerProductInfoCompleteEvent(mInvalidProductIds);
		}
	}
	
	/**
	 * Joins the currency symbol and the value's toString with no separator: 0.99 in US dollars
	 * gives "$0.99", though the symbol returned depends on the default locale.
	 */
	private String makePriceString(Price price) {
		String value = price.getValue().toString();
		String currency = price.getCurrency().getSymbol();
		return currency + value;
	}
	
    /**
     * Pairs the store's Product with a purchased flag that checkForCompleteInfo fills in from the
     * receipts.
     */
    private class TGProduct {
    	public Product mProduct = null;
    	public boolean mIsPurchased = false;
    	
    	public TGProduct(Product prod) {
    		mProduct = prod;
    		mIsPurchased = false;
    	}
    }
}
