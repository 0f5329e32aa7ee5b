/*
 * Parameterized tests run the product-info, purchase and recovery cases once for each store build,
 * each with the alert texts that build shows when no inventory is loaded and when a purchase goes
 * unpaid. StoreCatalogue's static state decides ownership and whether the next purchase is paid,
 * and it is reset before each case. A product-info message ends with '|' and true or false for
 * ownership, and the request-completed message lists the ids the store did not know.
 */
package com.ixnovik.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixnovik.StoreDelegate;
import com.ixnovik.host.Host;
import com.ixnovik.stubs.store.StoreCatalogue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

/** Product info, purchase and recovery through StoreDelegate, for each store build. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StoreTest {
	/**
	 * Product id, price and description, separated by '|', as they appear in info and recovery
	 * messages.
	 */
	static final String HATS = "hats|$0.99|Twelve hats for your giraffe";
	static final String SHOES = "shoes|$1.99|Four shoes for your giraffe";
	static final String GOOGLE_PLAY_ERROR = "The purchase could not be made. Check your Google Play account.";
	private static final String AMAZON_ERROR = "The Amazon Appstore is not available.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stores() {
		return Arrays.asList(new Object[][] {
				{ "googleplay", GOOGLE_PLAY_ERROR, GOOGLE_PLAY_ERROR },
				{ "samsungapps", "Samsung Apps is not available.", "The payment was cancelled." },
				{ "amazonapps", AMAZON_ERROR, AMAZON_ERROR } });
	}

	private final String build, noInventory, unpaid;

	public StoreTest(String build, String noInventory, String unpaid) {
		this.build = build;
		this.noInventory = noInventory;
		this.unpaid = unpaid;
	}

	@Before
	public void resetStore() {
		StoreCatalogue.reset();
	}

	@Test
	public void productInfo() {
		Host.launch(build, "production");
		StoreCatalogue.own("shoes");
		StoreDelegate.promptForPurchase("hats");
		Host.settle();
		// Prompting before any product request shows the no-inventory alert.
		assertEquals(noInventory, alert());

		StoreDelegate.requestProducts("hats,shoes,nosuch");
		Host.settle();
		// nosuch is unknown to the store, so it gets no info and is listed in the completed
		// message.
		assertEquals(Arrays.asList(info(HATS + "|false"), info(SHOES + "|true"), "UnityGate AndroidProductsRequestCompleted nosuch"),
				Host.unity());
		assertFalse(StoreDelegate.isProductUnlocked("hats"));
		assertTrue(StoreDelegate.isProductUnlocked("shoes"));
		StoreDelegate.promptForPurchase("nosuch");
		Host.settle();
		assertEquals("No information about this item is available yet.", alert());
	}

	@Test
	public void purchase() {
		Host.launch(build, "production");
		StoreDelegate.requestProducts("hats,shoes");
		Host.settle();
		Host.unity();
		StoreDelegate.promptForPurchase("hats");
		Host.settle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Unlock", shadowOf(prompt).getTitle().toString());
		assertEquals("Buy Hats for $0.99?\nIt contains:\nTwelve hats for your giraffe", shadowOf(prompt).getMessage().toString());
		Host.tap("Buy");
		// This first purchase goes unpaid, so the build's unpaid alert appears and no completion
		// message is sent.
		assertEquals(unpaid, alert());

		StoreDelegate.promptForPurchase("shoes");
		Host.settle();
		Host.tap("Cancel");

		// Only the next purchase is paid. The second Buy of hats finds it already owned, shows an
		// alert and still sends a second completion.
		StoreCatalogue.payNextPurchase();
		StoreDelegate.promptForPurchase("hats");
		Host.settle();
		Host.tap("Buy");
		StoreDelegate.promptForPurchase("hats");
		Host.settle();
		Host.tap("Buy");
		assertEquals("You already own this item.", alert());
		assertEquals(Arrays.asList("UnityGate AndroidDeclinePurchase shoes", "UnityGate AndroidPurchaseCompleted hats",
				"UnityGate AndroidPurchaseCompleted hats"), Host.unity());
	}

	@Test
	public void recovery() {
		Host.launch(build, "production");
		StoreCatalogue.own("hats");
		StoreCatalogue.own("shoes");
		StoreDelegate.recoverPurchases();
		Host.settle();
		assertEquals(Arrays.asList("UnityGate InvokeMethod Store:PurchaseRecovered " + HATS,
				"UnityGate InvokeMethod Store:PurchaseRecovered " + SHOES), Host.unity());

		StoreDelegate.requestProducts("hats,shoes");
		Host.settle();
		assertEquals(Arrays.asList(info(HATS + "|true"), info(SHOES + "|true"), "UnityGate AndroidProductsRequestCompleted "),
				Host.unity());
	}

	/**
	 * Wraps product text in the prefix of a successful product-info message.
	 */
	static String info(String text) {
		return "UnityGate InvokeMethod Store:ProductInfoSuccess " + text;
	}

	/** The message of the alert on top. */
	static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
