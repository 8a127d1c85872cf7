/*
 * Callback that receives a product id with its PaymentResult.
 */
package com.ixrorio.kuronekopayment;

public interface PurchaseListener {
	public void onPurchase(String productId, PaymentResult paymentResult);
}
