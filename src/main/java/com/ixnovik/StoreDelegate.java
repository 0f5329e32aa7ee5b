package com.ixnovik;

import android.util.Log;

import com.ixnovik.Ixnovik.R;
import com.ixnovik.billing.BillingProvider;
import com.ixnovik.billing.ProductInfo;
import com.ixnovik.util.StringUtils;
import com.unity3d.player.UnityPlayer;

/*
 * Provides functionality specific to the Android Play store
 * for purchases and queries
 */
public class StoreDelegate extends UnityDelegate
{
	/**
	 * The same code goes to the yes/no purchase prompt and to the billing purchase call.
	 */
	public static final int REQUEST_CODE_INAPP_PURCHASE = 10;
    private static String LOG_TAG = "StoreDelegate";
	/**
	 * Null until setupBillingProvider runs; until then every entry point does nothing, and
	 * isProductUnlocked reports false.
	 */
	private static BillingProvider sBillingProvider = null;
	
	/*
	 * This method must be called once the billing provider can make calls.
	 * This method sets up and exposes to Unity a way of querying
	 * product information, which should occur right after connection to store
	 * is established 
	 */
	public static void setupBillingProvider(BillingProvider billingProvider)
	{
		// Calling this again replaces the provider and registers fresh listeners on the new one.
		StoreDelegate.sBillingProvider = billingProvider;
		StoreDelegate.sBillingProvider.setProductInfoListener(new BillingProvider.ProductInfoListener() {
			
			@Override
			public void onProductInfo(String productId, String price,
					String desc, boolean isLocked, String contentUrl) 
			{
				// Fields are pipe-separated in a fixed order, e.g. "Store:ProductInfoSuccess
				// p1|0.99|Hats|false"; contentUrl is not forwarded.
				UnityPlayer.UnitySendMessage("UnityGate", "InvokeMethod",
						"Store:ProductInfoSuccess " + productId 
						+ "|" + price + "|" + desc + "|" + String.valueOf(isLocked));
			}
			
			@Override
			public void onProductInfoError(String error) 
			{
				// The provider's error is prefixed with the localized product-info error label.
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidProductInfoFailure",
						StoreDelegate.context.getString(R.string.product_info_error) + ": " + error);
			}
			
			@Override
			public void onProductInfoComplete(String[] invalidIds) 
			{
				// Invalid ids are comma-joined, so {"a","b"} is sent as "a,b".
				String invalidIdString = StringUtils.join(invalidIds, ',');
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidProductsRequestCompleted",
						invalidIdString);
			}
			
			@Override
			public void onProductInfoCompleteError(String error)
			{
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidProductsRequestFailed",
						error);
			}
		});
		
		StoreDelegate.sBillingProvider.setProductPurchaseListener(new BillingProvider.ProductPurchaseListener() 
		{
			
			@Override
			public void onProductPurchased(String productId) 
			{
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidPurchaseCompleted", productId);
			}
			
			@Override
			public void onProductPurchaseError(String productId, String errorMessage) 
			{
				// Purchase errors are only shown to the user; Unity gets no message for them.
				JavaUtils.alertMessage(errorMessage);
			}
			
			@Override
			public void onProductAlreadyOwned(String productId)
			{
				// An already-owned product is reported to Unity as a completed purchase, so its
				// content still unlocks.
				JavaUtils.alertMessage(R.string.already_purchased_message);
				UnityPlayer.UnitySendMessage("UnityGate", "AndroidPurchaseCompleted", productId);
			}
		});
		
		StoreDelegate.sBillingProvider.setProductRecoveryListener(new BillingProvider.ProductRecoveryListener() {
			
			@Override
			public void onProductRecovered(String productId, String priceInfo, String desc) {
				// Recovery messages carry id, price and description but no lock flag.
				UnityPlayer.UnitySendMessage("UnityGate", "InvokeMethod",
						"Store:PurchaseRecovered " + productId
						+ "|" + priceInfo + "|" + desc);
			}
		});
	}

	/*
	 * This method will delegate to the current billing provider
	 * and ask for product info based on passed in product ids
	 */
	public static void requestProducts(String productIds)
	{
		if(StoreDelegate.sBillingProvider != null)
		{
			// Ids arrive comma-separated, e.g. "a,b" becomes ["a","b"]; spaces are not trimmed.
			StoreDelegate.sBillingProvider.getProductInfo(productIds.split(","));
		}
	}
	
	/*
	 * Check if the product has been unlocked by the user. Method exposed
	 * to Unity that can be used to check if a specific product is unlocked
	 */
	public static boolean isProductUnlocked(String productId)
	{
		boolean unlocked = false;
		
		if(StoreDelegate.sBillingProvider != null)
		{
			unlocked = StoreDelegate.sBillingProvider.isProductPurchased(productId);
		}
		return unlocked;
	}
	
	/*
	 *  Shows dialog with product information if it is available
	 *  and asks for permission to commence with purchase. Callback
	 *  to native will proceed appropriately based on result.
	 */
	public static void promptForPurchase(String productId)
	{
		ProductInfo purchaseInfo = null;
		if(StoreDelegate.sBillingProvider != null)
		{
			// If the info is null or has any other status, nothing is shown.
			purchaseInfo = StoreDelegate.sBillingProvider.getProductInfo(productId);
			if(purchaseInfo != null)
			{
				ProductInfo.Status status  = purchaseInfo.getStatus();
				if(status == ProductInfo.Status.OK)
				{
					String dialogMsg = createPurchasePrompt(purchaseInfo.getTitle(), purchaseInfo.getPrice(), 
							purchaseInfo.getDesc());
					// The product id rides along with the prompt so the answer can be tied back to
					// the product to buy.
					JavaUtils.alertYesNoMessage(dialogMsg, 
							StoreDelegate.context.getString(R.string.locked_item_dialog_title), REQUEST_CODE_INAPP_PURCHASE,
							StoreDelegate.context.getString(R.string.purchase_label),
							StoreDelegate.context.getString(R.string.cancel_label), productId);
				}
				else if(status == ProductInfo.Status.NOT_FOUND)
				{
					Log.e(StoreDelegate.LOG_TAG, "No details about product: " + productId);
					JavaUtils.alertMessage(StoreDelegate.context.getString(R.string.no_product_info));
				}
				else if(status == ProductInfo.Status.NO_INVENTORY)
				{
					Log.w(StoreDelegate.LOG_TAG,"Inventory is unavailable.");
					JavaUtils.alertMessage(purchaseInfo.getError());
				}
			}
		}
	}
	
	/*
	 * This method creates the purchase dialog prompt which
	 * contains product information details
	 */
	private static String createPurchasePrompt(String title, String price, String desc)
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(StoreDelegate.context.getString(R.string.purchase_prompt_start));
		buffer.append(" ");
		// Every occurrence of that literal is removed; spaces around it stay, e.g. "Hats
		// (Ixnovik)" becomes "Hats ".
		buffer.append(title.replace("(Ixnovik)", ""));
		buffer.append(" ");
		buffer.append(StoreDelegate.context.getString(R.string.purchase_prompt_for));
		buffer.append(" ");
		buffer.append(price);
		// The layout is: prompt start, title, "for", price and "?", then the contains label, then
		// the description on its own line.
		buffer.append("?\n");
		buffer.append(StoreDelegate.context.getString(R.string.purchase_prompt_contains));
		buffer.append("\n");
	    buffer.append(desc);
	    
	    return buffer.toString();
	}
	
	/*
	 * Request to the billing provider to
	 * initiate purchase, results are reported
	 * through the purchase listener
	 */
	public static void purchaseProduct(String productId)
	{
		if(StoreDelegate.sBillingProvider != null)
		{
			StoreDelegate.sBillingProvider.purchaseProduct(productId, REQUEST_CODE_INAPP_PURCHASE);
		}
	}
	
	/*
	 * This is used in restore purchases mechanism for the scenario
	 * where the user already purchased something. Results are reported
	 * through the recovery listener.
	 */
	public static void recoverPurchases()
	{
		if(StoreDelegate.sBillingProvider != null)
		{
			StoreDelegate.sBillingProvider.recoverPurchases();
		}
	}
}
