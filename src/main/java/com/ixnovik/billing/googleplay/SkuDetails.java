/*
 * Reads one product entry. productId is required, and its absence throws JSONException, which
 * fails IabHelper's whole details query. Price, title and description default to empty strings
 * when missing, and the price is kept as text.
 */
package com.ixnovik.billing.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play lists them (one entry of getSkuDetails' DETAILS_LIST).
 */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;
    private final String mTitle;
    private final String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
