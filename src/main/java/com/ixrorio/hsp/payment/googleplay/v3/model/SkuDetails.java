/*
 * Wraps the payment library's product details unchanged, passing the store's JSON text to its
 * constructor.
 */
package com.ixrorio.hsp.payment.googleplay.v3.model;

import org.json.JSONException;

/**
 * The store's details of one product, read as the payment library reads them.
 */
public class SkuDetails extends com.ixrorio.kuronekopayment.SkuDetails {

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		super(jsonSkuDetails);
	}
}
