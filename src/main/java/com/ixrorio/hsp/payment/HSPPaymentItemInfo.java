/*
 * Immutable value built only inside the package from the server's JSON, one per entry of a
 * product's items array.
 */
package com.ixrorio.hsp.payment;

/**
 * One item that a payment product gives.
 */
public class HSPPaymentItemInfo {

	/**
	 * Constant names are the server's provideType text after the HSP_ITEMPROVIDETYPE_ prefix;
	 * HSPPayment maps them with valueOf, so renaming a constant breaks parsing.
	 */
	public enum HSPItemProvideType { HSP_ITEMPROVIDETYPE_COIN, HSP_ITEMPROVIDETYPE_ITEM }

	/**
	 * Same rule for useType, with the HSP_ITEMUSETYPE_ prefix.
	 */
	public enum HSPItemUseType { HSP_ITEMUSETYPE_ONCE, HSP_ITEMUSETYPE_FOREVER }

	private final String mItemID;
	private final String mItemName;
	private final HSPItemProvideType mProvideType;
	private final HSPItemUseType mUseType;
	private final String mItemDescription;
	private final String mItemInformation;
	/**
	 * 0 when the server leaves the quantity out.
	 */
	private final int mItemQuantity;

	/**
	 * Package-private so only HSPPayment's parsing creates items.
	 */
	HSPPaymentItemInfo(String itemID, String itemName, HSPItemProvideType provideType, HSPItemUseType useType,
			String itemDescription, String itemInformation, int itemQuantity) {
		mItemID = itemID;
		mItemName = itemName;
		mProvideType = provideType;
		mUseType = useType;
		mItemDescription = itemDescription;
		mItemInformation = itemInformation;
		mItemQuantity = itemQuantity;
	}

	public String getItemID() { return mItemID; }
	public String getItemName() { return mItemName; }
	public HSPItemProvideType getItemProvideType() { return mProvideType; }
	public HSPItemUseType getItemUseType() { return mUseType; }
	public String getItemDescription() { return mItemDescription; }
	public String getItemInfomation() { return mItemInformation; }
	public int getItemQuantity() { return mItemQuantity; }
}
