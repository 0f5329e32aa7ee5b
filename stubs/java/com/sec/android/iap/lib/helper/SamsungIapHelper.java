/*
 * Stand-in for Samsung's IAP helper library (SamsungIapHelper): item list, inbox (purchased items)
 * and payment, answered from StoreCatalogue through the listeners on the main thread. The buyer
 * cancels every payment, whatever the mode, unless a test called StoreCatalogue.payNextPurchase.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;

import com.ixnovik.stubs.store.StoreCatalogue;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Every request is answered at once from StoreCatalogue and its result is posted to the listener,
 * whereas the real helper goes through the Samsung store app; getInstance ignores its context and
 * mode and always returns the one shared instance.
 */
public class SamsungIapHelper {
	private static final int NONE = 0, PAYMENT_CANCELED = 1, ITEM_UNAVAILABLE = -1002, ALREADY_PURCHASED = -1003;
	private static final SamsungIapHelper sInstance = new SamsungIapHelper();

	public static SamsungIapHelper getInstance(Context context, int mode) {
		return sInstance;
	}

	/** The catalogue's items numbered startNum to endNum (from 1). */
	public void getItemList(String groupId, int startNum, int endNum, String itemType, int mode, final OnGetItemListener listener) {
		final ArrayList<ItemVo> items = new ArrayList<ItemVo>();
		for (StoreCatalogue.Product p : page(StoreCatalogue.products(), startNum, endNum))
			items.add(new ItemVo(p));
		StoreCatalogue.post(() -> listener.onGetItem(new ErrorVo(NONE, ""), items));
	}

	/** The items bought from startDate to endDate (yyyyMMdd), numbered startNum to endNum. */
	public void getItemInboxList(String groupId, int startNum, int endNum, String startDate, String endDate, final OnGetInboxListener listener) {
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
		List<InboxVo> bought = new ArrayList<InboxVo>();
		for (Map.Entry<String, Long> item : StoreCatalogue.owned().entrySet()) {
			String date = day.format(new Date(item.getValue()));
			if (date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0)
				bought.add(new InboxVo(StoreCatalogue.product(item.getKey())));
		}
		final ArrayList<InboxVo> inbox = new ArrayList<InboxVo>(page(bought, startNum, endNum));
		StoreCatalogue.post(() -> listener.onGetItemInbox(new ErrorVo(NONE, ""), inbox));
	}

	/**
	 * showSuccessDialog is ignored and no payment screen appears; the outcome is settled here
	 * before the listener is called.
	 */
	public void startPayment(String groupId, String itemId, boolean showSuccessDialog, final OnPaymentListener listener) {
		final ErrorVo error;
		if (StoreCatalogue.product(itemId) == null)
			error = new ErrorVo(ITEM_UNAVAILABLE, "This item is not available.");
		else if (StoreCatalogue.owns(itemId))
			error = new ErrorVo(ALREADY_PURCHASED, "You have already purchased this item.");
		else if (StoreCatalogue.pay(itemId))
			error = new ErrorVo(NONE, "");
		else
			error = new ErrorVo(PAYMENT_CANCELED, "The payment was cancelled.");
		final PurchaseVo purchase = new PurchaseVo(itemId);
		StoreCatalogue.post(() -> listener.onPayment(error, purchase));
	}

	private static <T> List<T> page(List<T> list, int startNum, int endNum) {
		int from = Math.min(list.size(), Math.max(0, startNum - 1));
		return list.subList(from, Math.max(from, Math.min(list.size(), endNum)));
	}
}
