/*
 * Stand-in for the app stores' side (Google Play, Samsung Apps, Amazon Appstore): their product
 * catalogue, read from a file (stubs/store-catalogue.properties, or the file the system property
 * ixnovik.store.catalogue names), and the buyer's account. The buyer owns nothing and cancels
 * every purchase; only a test's own call (own, payNextPurchase) makes a product owned or a
 * purchase paid.
 */
package com.ixnovik.stubs.store;

import android.os.Handler;
import android.os.Looper;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

public final class StoreCatalogue {
	public static final String FILE_PROPERTY = "ixnovik.store.catalogue";

	public static final class Product {
		public final String id, title, description;
		public final BigDecimal price;
		public final Currency currency;

		Product(String id, Properties p) {
			this.id = id;
			title = p.getProperty(id + ".title");
			description = p.getProperty(id + ".description");
			price = new BigDecimal(p.getProperty(id + ".price"));
			currency = Currency.getInstance(p.getProperty(id + ".currency"));
		}

		/** The price as the stores show it, e.g. "$0.99". */
		public String priceString() {
			return currency.getSymbol() + price.toPlainString();
		}
	}

	/** Owned product ids, in the order they were bought, with the purchase time (ms). */
	private static final Map<String, Long> sOwned = new LinkedHashMap<String, Long>();
	private static boolean sPayNext;

	/** The catalogue's products, by id. */
	public static List<Product> products() {
		String path = System.getProperty(FILE_PROPERTY, "stubs/store-catalogue.properties");
		Properties p = new Properties();
		try (Reader in = new FileReader(path)) {
			p.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("No store catalogue at " + path, e);
		}
		TreeSet<String> ids = new TreeSet<String>();
		for (String key : p.stringPropertyNames())
			ids.add(key.substring(0, key.lastIndexOf('.')));
		List<Product> products = new ArrayList<Product>();
		for (String id : ids)
			products.add(new Product(id, p));
		return products;
	}

	/** The product with this id, or null when the catalogue lacks it. */
	public static Product product(String id) {
		for (Product p : products())
			if (p.id.equals(id))
				return p;
		return null;
	}

	/** A test's call: the buyer owns this product of the catalogue from now on. */
	public static synchronized void own(String id) {
		if (product(id) == null)
			throw new IllegalArgumentException("Not in the catalogue: " + id);
		sOwned.put(id, System.currentTimeMillis());
	}

	/** A test's call: the buyer pays the next purchase (once). */
	public static synchronized void payNextPurchase() {
		sPayNext = true;
	}

	/** Forgets what tests made owned or paid. */
	public static synchronized void reset() {
		sOwned.clear();
		sPayNext = false;
	}

	public static synchronized boolean owns(String id) {
		return sOwned.containsKey(id);
	}

	/** The owned product ids with their purchase times, in purchase order. */
	public static synchronized Map<String, Long> owned() {
		return new LinkedHashMap<String, Long>(sOwned);
	}

	/**
	 * The buyer's answer on the store's purchase screen: pays (and then owns the product) only
	 * when a test asked for it, otherwise cancels.
	 */
	public static synchronized boolean pay(String id) {
		boolean paid = sPayNext;
		sPayNext = false;
		if (paid)
			sOwned.put(id, System.currentTimeMillis());
		return paid;
	}

	/** Answers later on the main thread, as the stores' libraries call their listeners. */
	public static void post(Runnable answer) {
		new Handler(Looper.getMainLooper()).post(answer);
	}
}
