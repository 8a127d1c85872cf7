/*
 * Immutable value made inside the package by HSPPayment from the server's products JSON, holding
 * the product's fields, its optional validity dates and its item list.
 */
package com.ixrorio.hsp.payment;

import java.util.Date;
import java.util.List;

/**
 * One payment product of the game, as the HSP server lists it, with the items it gives.
 */
public class HSPPaymentProductInfo {

	private final String mProductID;
	private final String mProductName;
	private final String mProductDescription;
	private final String mProductInformation;
	private final String mCurrency;
	/**
	 * NaN when the server's product has no price, since it is read with optDouble.
	 */
	private final double mPrice;
	private final Date mValidStartDate;
	private final Date mValidEndDate;
	/**
	 * The list passed in is stored and returned as is, so changes made through getItemInfos show
	 * in this object.
	 */
	private final List<HSPPaymentItemInfo> mItemInfos;

	/**
	 * Package-private so only HSPPayment's parsing creates products.
	 */
	HSPPaymentProductInfo(String productID, String productName, String productDescription, String productInformation,
			String currency, double price, Date validStartDate, Date validEndDate, List<HSPPaymentItemInfo> itemInfos) {
		mProductID = productID;
		mProductName = productName;
		mProductDescription = productDescription;
		mProductInformation = productInformation;
		mCurrency = currency;
		mPrice = price;
		mValidStartDate = validStartDate;
		mValidEndDate = validEndDate;
		mItemInfos = itemInfos;
	}

	public String getProductID() { return mProductID; }
	public String getProductName() { return mProductName; }
	public String getProductDescription() { return mProductDescription; }
	public String getPoductInformation() { return mProductInformation; }
	public String getCurrency() { return mCurrency; }
	public double getPrice() { return mPrice; }
	/** Null when the product has no start date. */
	public Date getValidStartDate() { return mValidStartDate; }
	/** Null when the product has no end date. */
	public Date getValidEndDate() { return mValidEndDate; }
	public List<HSPPaymentItemInfo> getItemInfos() { return mItemInfos; }
}
