/*
 * Stand-in for Amazon's In-App Purchasing API model Price: an amount in a currency.
 */
package com.amazon.device.iap.model;

import java.math.BigDecimal;
import java.util.Currency;

public class Price {
	private final BigDecimal mValue;
	private final Currency mCurrency;

	public Price(BigDecimal value, Currency currency) {
		mValue = value;
		mCurrency = currency;
	}

	public BigDecimal getValue() {
		return mValue;
	}

	public Currency getCurrency() {
		return mCurrency;
	}
}
