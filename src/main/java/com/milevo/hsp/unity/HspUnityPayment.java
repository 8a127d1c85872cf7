/*
 * Bridges a Unity game to the HSP payment library: static entry points start purchases, gift
 * purchases, redemptions and product-info requests, and each asynchronous callback answers by
 * building a UnityMessage for the object from HspUnityActivity.getUnityObject() and sending it
 * with the caller's handle. Product infos from requestProductInfos are stored in ObjectManager,
 * and only their integer indices go to Unity. The hspGet accessors later take such an index, look
 * the object up again and read one field, so hspLoadProductInfos must have delivered its indices
 * before they return anything but null or 0. Google SKU details and item lists are flattened into
 * message values directly instead of being stored.
 */
package com.milevo.hsp.unity;

import com.ixrorio.hsp.HSPResult;
import com.ixrorio.hsp.payment.HSPPayment;
import com.ixrorio.hsp.payment.HSPPaymentItemInfo;
import com.ixrorio.hsp.payment.HSPPaymentProductInfo;
import com.ixrorio.hsp.payment.googleplay.v3.GooglePlayPurchase;
import com.ixrorio.hsp.payment.googleplay.v3.model.SkuDetails;
import com.ixrorio.hsp.util.Log;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class HspUnityPayment {

	/**
	 * Returns whatever HSPPayment.purchase returns; the purchase outcome arrives later in
	 * onPurchase, which sends the result to Unity tagged with nHandle so the caller can match it
	 * to its request. The obj argument of the callback is not forwarded.
	 */
	public static boolean hspPurchase(String strProductId, final int nHandle) {
		
		return HSPPayment.purchase(UnityPlayer.currentActivity, strProductId, new HSPPayment.PurchaseCB() {

			
			@Override
			public void onPurchase(HSPResult result, Object obj) {
				UnityMessage unityMsg = new UnityMessage(HspUnityActivity.getUnityObject(), "onPurchase");
				unityMsg.sendMessage(nHandle, result);				
			}
		});
	}
	/**
	 * Works like hspPurchase but also passes nReceiverMemberNo to HSPPayment.purchase; the
	 * callback reuses the "onPurchase" method name, so Unity receives gift and normal purchase
	 * results on the same method.
	 */
	public static boolean hspPurchaseGift(String strProductId, long nReceiverMemberNo, final int nHandle) {
		
		return HSPPayment.purchase(UnityPlayer.currentActivity, strProductId, nReceiverMemberNo, new HSPPayment.PurchaseCB() {

			
			@Override
			public void onPurchase(HSPResult result, Object obj) {
				UnityMessage unityMsg = new UnityMessage(HspUnityActivity.getUnityObject(), "onPurchase");
				unityMsg.sendMessage(nHandle, result);				
			}
		});
	}	
	
	public static boolean hspClosePaymentService() {
		return HSPPayment.closePaymentService();
	}
	
	public static void hspLoadProductInfos(final int nHandle) {
		HSPPayment.requestProductInfos(
				new HSPPayment.ProductInfosCB() {

					@Override
					public void onProductInfos(List<HSPPaymentProductInfo> paymentProductInfoList, HSPResult result) {
						UnityMessage unityMsg = new UnityMessage(HspUnityActivity.getUnityObject(), "onProductInfosLoad");
						// Message layout is a count followed by one ObjectManager index per
						// product in list order, so two products stored at 5 and 6 give the values
						// 2, 5, 6. A null list sends a count of 0, so the receiver reads no
						// indices.
						if(paymentProductInfoList != null) {
							unityMsg.addIntValue(paymentProductInfoList.size());
							for(HSPPaymentProductInfo paymentProductInfo : paymentProductInfoList) {
								// Each load adds new entries to ObjectManager; the returned index
								// is the argument that hspGetProductId and the other accessors
								// expect.
								int nIndex = ObjectManager.addObject(paymentProductInfo);
								unityMsg.addIntValue(nIndex);
							}
						} else {
							Log.i("HSP Unity Plugin" , "not exist products");
							unityMsg.addIntValue(0);
						}
						unityMsg.sendMessage(nHandle, result);
					}
					
		});		
	}
	
	public static void hspLoadGoogleProductInfos(String[] arrProductIds, final int nHandle) {
		
		// The array is copied into a List because requestGoogleIabProductInfos takes a List of
		// product IDs.
		List<String> googleProductIds = new ArrayList<String>();
		for (String strProductId : arrProductIds)
		{
			googleProductIds.add(strProductId);
		}
		HSPPayment.requestGoogleIabProductInfos(googleProductIds,
				new GooglePlayPurchase.GoogleProductInfoCB() {
					@Override
					public void onProductInfos(List<SkuDetails> skuDetailList) {
						UnityMessage unityMsg = new UnityMessage(HspUnityActivity.getUnityObject(), "onGoogleProductInfosLoad");
						
						if (skuDetailList != null)
						{
							// Each SKU adds seven strings in fixed order: sku, type, price, title,
							// description, currency code and micro amount. The receiver must read
							// them in that order after the count, so n SKUs produce 1 + 7n values.
							unityMsg.addIntValue(skuDetailList.size());
							
							for (Iterator<SkuDetails> iter = skuDetailList.iterator(); iter.hasNext();)
							{
								SkuDetails skuDetails = iter.next();
								unityMsg.addStringValue(skuDetails.getSku());
								unityMsg.addStringValue(skuDetails.getType());
								unityMsg.addStringValue(skuDetails.getPrice());
								unityMsg.addStringValue(skuDetails.getTitle());
								unityMsg.addStringValue(skuDetails.getDescription());
								unityMsg.addStringValue(skuDetails.getCurrencyCode());
								unityMsg.addStringValue(skuDetails.getPriceAmountMicro());
							}
						}
						else
						{
							Log.i("HSP Unity Plugin" , "not exist products");
							unityMsg.addIntValue(0);
						}
						// Unlike the other callbacks, no HSPResult is sent, since
						// GoogleProductInfoCB supplies none.
						unityMsg.sendMessage(nHandle);
					}					
				}
		
		);
	}
	

	/**
	 * Offer codes are copied into a List for HSPPayment.redeem; the outcome reaches Unity through
	 * the "onCompleted" method with nHandle.
	 */
	public static void hspRedeemWithGooglePromotion(String[] arrOfferCodes, final int nHandle) {
	
		List<String> googleOfferCodes = new ArrayList<String>();
		for (String strOfferCode : arrOfferCodes)
		{
			googleOfferCodes.add(strOfferCode);
		}
		HSPPayment.redeem(UnityPlayer.currentActivity, googleOfferCodes, new HSPPayment.HSPRedeemCB() {			
			@Override
			public void onRedeem(HSPResult result) {
				UnityMessage unityMsg = new UnityMessage(HspUnityActivity.getUnityObject(), "onCompleted");
				unityMsg.sendMessage(nHandle, result);					
			}
		});				
	}	
	
	public static boolean hspIsReceivedRedeemBroadcast() {
		return HSPPayment.isReceivedRedeemBroadcast();
	}
	
	/**
	 * The instanceof test is also false for null, so an index that resolves to nothing or to
	 * another type yields null instead of throwing.
	 */
	public static String hspGetProductId(int nIndex) {
		String strResult = null;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			strResult = paymentProductInfo.getProductID();
		}
		return strResult;
	}
	public static String hspGetProductName(int nIndex) {
		String strResult = null;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			strResult = paymentProductInfo.getProductName();
		}
		return strResult;
	}
	public static String hspGetProductDescription(int nIndex) {
		String strResult = null;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			strResult = paymentProductInfo.getProductDescription();
		}
		return strResult;
	}
	public static String hspGetProductInformation(int nIndex) {
		String strResult = null;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			strResult = paymentProductInfo.getPoductInformation();
		}
		return strResult;
	}
	public static String hspGetCurrency(int nIndex) {
		String strResult = null;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			strResult = paymentProductInfo.getCurrency();
		}
		return strResult;
	}	
	/**
	 * An index that does not resolve to a product gives 0, which the caller cannot tell apart from
	 * a real price of 0.
	 */
	public static double hspGetPrice(int nIndex) {
		double nPrice = 0d;
		Object object =  ObjectManager.getObject(nIndex);		
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			nPrice = paymentProductInfo.getPrice();
		}
		return nPrice;
	}	
	
	public static String hspGetValidStartDate(int nIndex) {
		String strDate = null;
		Object object =  ObjectManager.getObject(nIndex);
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			Date date = paymentProductInfo.getValidStartDate();
			if(date != null) {
				// The pattern gives 14 digits (four-digit year, then two each for month, day,
				// 24-hour hour, minute and second) in the default time zone. A new
				// SimpleDateFormat is built per call, so no formatter instance is shared between
				// calls.
				SimpleDateFormat unityDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				strDate = unityDateFormat.format(date);
			}
		}
		return strDate;
	}
	public static String hspGetValidEndDate(int nIndex) {
		String strDate = null;
		Object object =  ObjectManager.getObject(nIndex);
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			Date date = paymentProductInfo.getValidEndDate();
			if(date != null) {
				SimpleDateFormat unityDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
				strDate = unityDateFormat.format(date);
			}
		}
		return strDate;
	}
	
	/**
	 * Returns the serialized message string instead of sending it: the item count, then per item
	 * its ID, name, provide-type code, use-type code, description, information and quantity. Null
	 * is returned when the index does not resolve to a product or the product has no item list.
	 */
	public static String hspGetItemInfoList(int nIndex) {
		Object object =  ObjectManager.getObject(nIndex);
		if(object != null && object instanceof HSPPaymentProductInfo) {
			HSPPaymentProductInfo paymentProductInfo = (HSPPaymentProductInfo) object;
			List<HSPPaymentItemInfo> itemInfoList = paymentProductInfo.getItemInfos();
			if (itemInfoList != null)
			{
				UnityMessage unityMsg = new UnityMessage();
				unityMsg.addIntValue(itemInfoList.size());
				
				for(int i=0; i<itemInfoList.size(); i++) 
				{
					unityMsg.addStringValue(itemInfoList.get(i).getItemID());
					unityMsg.addStringValue(itemInfoList.get(i).getItemName());
					// Coin maps to 0 and item to 1; only these two provide types add a value for
					// this field.
					if (itemInfoList.get(i).getItemProvideType().equals(HSPPaymentItemInfo.HSPItemProvideType.HSP_ITEMPROVIDETYPE_COIN))
					{
						unityMsg.addIntValue(0);
					}
					else if (itemInfoList.get(i).getItemProvideType().equals(HSPPaymentItemInfo.HSPItemProvideType.HSP_ITEMPROVIDETYPE_ITEM))
					{
						unityMsg.addIntValue(1);
					}	
					
					// Once maps to 0 and forever to 1; only these two use types add a value for
					// this field.
					if (itemInfoList.get(i).getItemUseType().equals(HSPPaymentItemInfo.HSPItemUseType.HSP_ITEMUSETYPE_ONCE))
					{
						unityMsg.addIntValue(0);
					}
					else if (itemInfoList.get(i).getItemUseType().equals(HSPPaymentItemInfo.HSPItemUseType.HSP_ITEMUSETYPE_FOREVER))
					{
						unityMsg.addIntValue(1);
					}					
					
					unityMsg.addStringValue(itemInfoList.get(i).getItemDescription());
					unityMsg.addStringValue(itemInfoList.get(i).getItemInfomation());
					
					// Quantity is the last value of each item record, so the next item's ID
					// follows directly after it.
					unityMsg.addIntValue(itemInfoList.get(i).getItemQuantity());
				}
				return unityMsg.getMessage();
			}
			else
			{
				Log.i("HSP Unity Plugin" , "not exist items");
			}
		}
		return null;
	}
}
