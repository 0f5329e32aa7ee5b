/*
 * Stand-in for Samsung's IAP helper library InboxVo: a purchased item of the inbox list.
 */
package com.sec.android.iap.lib.vo;

import com.ixnovik.stubs.store.StoreCatalogue;

public class InboxVo extends ItemVo {
	public InboxVo(StoreCatalogue.Product product) {
		super(product);
	}
}
