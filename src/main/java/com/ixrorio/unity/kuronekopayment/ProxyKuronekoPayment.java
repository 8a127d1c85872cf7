package com.ixrorio.unity.kuronekopayment;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;

import com.ixrorio.kuronekopayment.BillingGameInfo;
import com.ixrorio.kuronekopayment.BillingSecurity;
import com.ixrorio.kuronekopayment.KuronekoErrorMessage;
import com.ixrorio.kuronekopayment.KuronekoPayment;
import com.ixrorio.kuronekopayment.PaymentResult;
import com.ixrorio.kuronekopayment.Product;
import com.ixrorio.kuronekopayment.PurchaseListener;
import com.ixrorio.unity.kuronekopayment.KPUnityContants.KPBuildEnv;
import com.ixrorio.unity.kuronekopayment.KPUnityContants.KPError;
import com.unity3d.player.UnityPlayer;

/**
 * Kuroneko Wallet library integration into the Unity3D platform
 * 
 * <ul>
 * <li>Create Thread UISafe: google billing's RequestPurchase() has been called in main thread.</li>
 * <li>Split indicater logic:make showindicater() or hideindicater() method.</li>
 * </ul>
 * 
 */
public class ProxyKuronekoPayment
{
	private static final String TAG = "ProxyKuronekoPayment";
	
	static Activity mActivity = null;
	
	static KuronekoPayment mKuronekoInstance = null;
	
	private static BillingGameInfo.Security gameSecurityListener = null;
	
	private static boolean mIsShowDefaultIndicatorAlert = false;
	private static Dialog mDialogWaitPayment = null;

	
	/**
	 * Kuroneko SDK log setting
	 */
	public static void StartLogging()
	{
		KPayUnityLog.debug = true;
		KuronekoPayment.enableLog(true);
	}
	
	// SetPublisherPublicKeyForGoogleBilling
	public static void SetPublisherPublicKeyForGoogleBilling(String encodedPublicSignKey)
	{
		KPayUnityLog.i(TAG, "SetPublisherPublicKeyForGoogleBilling() called. ");

		gameSecurityListener = new KPBillingGameSecurity(encodedPublicSignKey);
	}
	
	

	/**
	 * Initialize KuronekoPayment SDK.
	 * 
	 * @param buildEnv
	 *            : Set service mode (number of a KPBuildEnv entry)
	 * @param gameId
	 *            : game id registered at Kuroneko Wallet.
	 * @param platformCode
	 *            : platform id, passed to BillingGameInfo as a string.
	 * @param platformVersion
	 *            : platform version, passed to BillingGameInfo.
	 * @param isShowDefaultIndicatorAlert
	 *            : if true, show DefaultIndicator Alert: if false, game developer needs show self Indicator
	 *            Alert.
	 * @param gameObject
	 *            : GameObject Name to receive callback from the native side. You SHOULDN'T change this.
	 */
	// KPStartUp
	public static void KPStartup(int buildEnv, String gameId, int platformCode, String platformVersion, 
			boolean isShowDefaultIndicatorAlert, String gameObject)
	{
		KPayUnityLog.i(TAG, "KPStartup called. " +
				": buildEnv [" + buildEnv + "]" +
				"gameID [" + gameId + "]" +
				"platformID [" + platformCode + "]" +
				"isShowDefaultIndicatorAlert [" + isShowDefaultIndicatorAlert + "]" +
				"gameObject [" + gameObject +"]");
		// Stored before the startup checks, so showIndicater and hideIndicater follow this flag
		// even if SDK setup fails.
		mIsShowDefaultIndicatorAlert = isShowDefaultIndicatorAlert; 
		
		// prepare activity for this environment during KPStartup call. 
		mActivity = UnityPlayer.currentActivity;
		if(mActivity == null)
			{
					Log.e(TAG, "KPStartup can't get activity from UnityPlayer.");
			}
		
		// The callback target is registered before the instance checks below. So canCallback() is
		// true after any KPStartup call, even when no SDK instance was created.
		UnityBridge.setCallback(gameObject);
		
		// instance can setup once time.
		if(mKuronekoInstance != null)
		{
			Log.w(TAG, "KPStartup: bug!? mKuronekoInstance has started.");
		}
		else if(mActivity == null)
		{
			Log.e(TAG, "KPStartup: bug! Init() not called. or context set null.");
		}
		else if(gameSecurityListener != null)
		{
			// An instance is created only if SetPublisherPublicKeyForGoogleBilling ran first.
			// Otherwise mKuronekoInstance stays null and only an error is logged.
			mKuronekoInstance = KuronekoPayment.getInstance(mActivity,
				new BillingGameInfo(
					gameId,
					String.valueOf(platformCode),
					platformVersion,
					gameSecurityListener));

			boolean validityFlag = false;
			// The loop does not break, so if several KPBuildEnv entries share a number, the last
			// one's domain and mode win. With no match, the SDK keeps its own defaults.
			for(KPBuildEnv unit : KPBuildEnv.values())
			{
				if(unit.number() == buildEnv)
				{
					validityFlag = true;
					KPayUnityLog.i(TAG, "KPStartup buildEnv[" +  unit.domain().name() + "], PayMode["+ unit.mode().name() + "]");
					mKuronekoInstance.setServerDomain(unit.domain());
					mKuronekoInstance.setPaymentMode(unit.mode());
				}
			}
			if(validityFlag != true)
			{
				Log.e(TAG, "KPStartup: unknown buildEnv (int)[" + buildEnv + "]");
			}
		}
		else
		{
			Log.e(TAG, "KPStartup: bug! Init() not called. or listener set null.");
		}
	}
	
	
	/**
	 * Release resource
	 */
	// KPShutdown
	public static void KPShutdown()
	{
		KPayUnityLog.i(TAG, "KPShutdown called.");
		
		// Releases only what a successful KPStartup created; otherwise mKuronekoInstance is null.
		if(mKuronekoInstance != null) mKuronekoInstance.releaseResource();
		mKuronekoInstance = null;	// released: the next KPStartup creates a new one
	}
	

	/**
	 * Verify product ID for the purchase
	 * 
	 * @param productID
	 *            : Value of product ID provided by the game developer
	 *
	 * <pre>
	 * return value to the unity method.
	 * "KP_ProductValidation_Success", ""
	 * </pre>
	 * 
	 */
	// KPProductValidation
	public static void KPProductValidation( String productID )
	{
		KPayUnityLog.i(TAG, "KPProductValidation called. : productIDs["+productID+"]" );

		// This gate only proves that KPStartup registered a callback target, not that an SDK
		// instance exists.
		if ( !UnityBridge.canCallback() )
		{
			Log.e(TAG, "KPProductValidation : bug! KPStartup not called!");
			return;
		}
		else
		{
			// No validation is done here; success is always reported.
			UnityBridge.call("KP_ProductValidation_Success", "");


		}
	}
	

	/**
	 * Starting point for the purchase
	 * 
	 * @param productID
	 *            : Value of product ID provided by the game developer
	 * @param memberID
	 *            : Value of user ID used in the game
	 * @param payload
	 *            : Additional information that game have to pass though kuroneko library to game
	 *            server
	 * @param gsRequestString
	 * 			  : request description passed to the game server.
	 * 
	 *<pre>
	 * return value to the unity method.
	 * "KP_ProductPurchase_Start"
	 * "KP_ProductPurchase_End"
	 * "KP_ProductPurchase_Success": String.format("%s,%s,%s", transaction_ID, orderID, gameServerResponseContent);
	 * "KP_ProductPurchase_Failure": String.format("%s,%s,%s", transaction_ID, errorCode, errorMessage);
	 *</pre>	
	 */
	// KPProductPurchase
	public static void KPProductPurchase( final String productID, final String memberID,	final String payload, final String gsRequestString ) 
	{
		KPayUnityLog.i(TAG, "KPProductPurchase called. " +
				":productID[" + productID + 
				"] memberID[" + memberID + 
				"] payload[" + payload + 
				"] gsRequestString[" + gsRequestString + "]");
		if ( !UnityBridge.canCallback() )
		{
			Log.e(TAG, "KPProductPurchase : bug! KPStartup not called!");
			return;
		}
		else
		{
		   final Product product = new Product.Builder(productID).payload(payload).reqDecriptionToGameServer(gsRequestString).build();

		   // The billing request is issued on the UI thread because the SDK's requestPurchase must
		   // run on the main thread, and calls arriving from Unity do not. Only the Product is
		   // built on the caller's thread.
		   mActivity.runOnUiThread(new Runnable() 
		   {
		           public void run() 
		           {
						// Start is sent before the request. End is sent both from onPurchase and
						// from the not-started branch below (also taken when KPStartup created no
						// instance), so Unity sees End after Start either way.
						UnityBridge.call("KP_ProductPurchase_Start", "");
						showIndicater();
						
						KPayUnityLog.i(TAG, "KPProductPurchase requestPurchase.");
						boolean enable = mKuronekoInstance != null && mKuronekoInstance.requestPurchase(product,	 memberID ,new PurchaseListener() 
						{
							@Override
							public void onPurchase(String transactionId, PaymentResult result) 
							{
								KPayUnityLog.d(TAG, "purchase: onPurchase() productId[" + product.getId() + "] transactionId[" + transactionId + "]");
								
								UnityBridge.call("KP_ProductPurchase_End", "");
								hideIndicater();
								
								BillingSecurity.VerifiedPurchase purchased;
								PaymentResult.Level retLevel = result.getLevel();
								KPError kpError = changeErrorCode(retLevel);
								
								// changeErrorCode returns null only for RESULT_OK, so this branch
								// is the success path.
								if(kpError == null)
								{
									if(	KPayUnityLog.debug )
									{
										purchased = result.getVerifiedPurchase();
										String content = result.getGameServerResponseContent();
										KPayUnityLog.d(TAG,"purchase success! :productId[" + purchased.productId
												+ "] orderId[" + purchased.orderId
												+ "] purchaseState[" + purchased.purchaseState
												+ "] content_from_game_server[" + content + "]");
									}
									
									// Success payload is "transactionId,orderId,content", e.g.
									// "tx1,ord2,ok". Fields are not escaped, so commas inside the
									// server content appear as extra separators.
									StringBuilder successStrBuilder = new StringBuilder();
									successStrBuilder.append(transactionId).append(",");
									successStrBuilder.append(result.getVerifiedPurchase().orderId).append(",");
									successStrBuilder.append(result.getGameServerResponseContent());
									UnityBridge.call("KP_ProductPurchase_Success", successStrBuilder.toString());
								}
								else
								{
									KuronekoErrorMessage kuroErrorMsg = result.getErrorMessage();
									String resultMessage = getErrorMessage(retLevel, kuroErrorMsg);
									
									if( KPayUnityLog.debug )
									{
										if ( kuroErrorMsg.getException() != null )
										{
											 Log.e(TAG, "purchase: onPurchase() exception occured:" + kuroErrorMsg.getException().getMessage(), kuroErrorMsg.getException());
										}
										Log.e(TAG, "purchase: onPurchase() error occured:" +
												"errorLevel[" + result.getLevel().toString() + "]" +
												" kuro.errorMessage[" + kuroErrorMsg.getErrorMessage() + "]" +
												" GameServerResult[" + result.getGameServerResponseContent() + "]");
									}
									// Failure payload is "transactionId,errorNumber,message",
									// where the number comes from the KPError picked by
									// changeErrorCode.
									StringBuilder failureStrBuilder = new StringBuilder();
									failureStrBuilder.append(transactionId).append(",");
									failureStrBuilder.append(kpError.number()).append(",");
									failureStrBuilder.append(resultMessage);
									UnityBridge.call("KP_ProductPurchase_Failure", failureStrBuilder.toString());									
								}
							}
						});


						if(enable) 	KPayUnityLog.d(TAG,"purchase: requestPurchase() is enable.");
							else	KPayUnityLog.e(TAG,"purchase: requestPurchase() is not enable.");
							
						if(enable != true)
						{
							// the purchase request could not be started.
							UnityBridge.call("KP_ProductPurchase_End", "");
							hideIndicater();
							StringBuilder unsupportedStrBuilder = new StringBuilder();
							String message = mActivity.getString(getResourceId("emessage_u_billing_unsupported", "string"));
							// "(none)" fills the transaction field because no transaction was
							// started. The message reuses the BILLING_UNSUPPORTED string.
							unsupportedStrBuilder.append("(none)").append(",");
							unsupportedStrBuilder.append(KPError.KP_ERROR_TRANSACTION_START_REQUEST.number()).append(",");
							unsupportedStrBuilder.append(message);
							UnityBridge.call("KP_ProductPurchase_Failure", unsupportedStrBuilder.toString());
						}
		           }
		   });
		}
	}
	

	/**
	 * Reach Ixrorio CS by sending mail.
	 * 
	 * @param gameID
	 *            : value of game ID to support
	 * @param memberID
	 *            : Specific member to support
	 * @param transactionID
	 *            : Specific purchase to support
	 * 
	 * return value to unity method.
	 * <pre>
	 * "KP_ShowSuppportMailformToIxrorio_Completion"
	 * </pre>
	 */
	// KPShowSupportMailformToIxrorioCS
	public static void KPShowSupportMailformToIxrorioCS( final String gameID, final String memberID, final String transactionID )
	{
		KPayUnityLog.i(TAG,"KPShowSupportMailformToIxrorioCS called. :gameID[" + gameID + "]" +
							 "memberID[" + memberID + "]" +
							 "transactionID[" + transactionID + "]");

		if ( !UnityBridge.canCallback() || mKuronekoInstance == null )
		{
			 Log.e(TAG, "KPShowSupportMailformToIxrorioCS : bug! KPStartup not called!");
			 return;
		} else {
			// Runs on the caller's thread; the completion message is sent right after the call
			// returns.
			mKuronekoInstance.sendSupportMailToIxrorioCS(gameID, memberID, transactionID);
			UnityBridge.call("KP_ShowSuppportMailformToIxrorio_Completion", "");
		}
	}
	

	/**
	 * Reach another CS by sending mail.
	 * 
	 * @param gameID
	 *            : value of game ID to support
	 * @param memberID
	 *            : Specific member to support
	 * @param transactionID
	 *            : Specific purchase to support
	 * @param addrTo
	 *            : E-mail address that game developer have edit
	 * @param subject
	 *            : Mail's subject that game developer have write it
	 * @param message
	 *            : Mail's contents that game developer have write it
	 * 
	 * return value to the unity method.
	 * <pre>
	 * "KP_ShowSuppportMailformToOtherCS_Completion"
	 * </pre>
	 */
	// KPShowSupportMailformToOtherCS
	public static void KPShowSupportMailformToOtherCS( String gameID,
											String memberID,
											String transactionID,
											String addrTo,
											String subject,
											String message) {
		KPayUnityLog.i(TAG, "KPShowSupportMailformToOtherCS called. :" +
							"gameID[" + gameID +"]" +
							"memberID[" + memberID + "]" +
							"transactionID[" + transactionID + "]" +
							"address[" + addrTo + "]" +
							"subject[" + subject + "]" +
							"message[" + message + "]");

				if (!UnityBridge.canCallback() || mKuronekoInstance == null) {
					Log.e(TAG, "KPShowSupportMailformToOtherCS : bug! KPStartup not called!" );
				} else {
					mKuronekoInstance.sendSupportMailToOtherCS(gameID, memberID,
							transactionID, addrTo, subject, message);
					UnityBridge.call("KP_ShowSuppportMailformToOtherCS_Completion", "");
				}
	}



	
	static void showIndicater()
	{
		if( mIsShowDefaultIndicatorAlert == true )
		{
			// A fresh dialog is built per purchase. hideIndicater dismisses it and clears the
			// field.
			mDialogWaitPayment = new Dialog(mActivity);
			mDialogWaitPayment.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
			// The layout is looked up by name in the app's own package, so the game project must
			// ship a layout named unitykpdialogwait.
			int resID = mActivity.getResources().getIdentifier( "unitykpdialogwait", "layout", mActivity.getPackageName() );
			mDialogWaitPayment.setContentView(resID);
			mDialogWaitPayment.show();
		}
	}

	
	static void hideIndicater()
	{
		// Gated by the same flag as showIndicater, so nothing is touched when the game draws its
		// own indicator.
		if( mIsShowDefaultIndicatorAlert == true )
		{
			if (mDialogWaitPayment != null && mDialogWaitPayment.isShowing())
			{
				mDialogWaitPayment.dismiss();
			}
			// Cleared even when the dialog was not showing, so the next purchase always starts
			// from null.
			mDialogWaitPayment = null;
		}
	}
	
	
	/**
	 * Maps an SDK result level to the error reported to Unity. Several levels, including unknown
	 * ones, collapse to KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE; GET_TRANSACTION_ID_ERROR and
	 * RESULT_ERROR share KP_ERROR_APP_STORE.
	 */
	static KPError changeErrorCode( PaymentResult.Level retLevel )
	{
		KPError kpError;
		
		switch(retLevel)
		{
		case RESULT_OK:
			kpError = null;
			break;
		case RESULT_USER_CANCELED:
			kpError = KPError.KP_ERROR_USER_CANCEL;
			break;
		case RESULT_SERVICE_UNAVAILABLE:	// fall through
		case RESULT_BILLING_UNAVAILABLE:
		case BILLING_UNSUPPORTED:
			kpError = KPError.KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE;
			break;
		case RESULT_ITEM_UNAVAILABLE:
			kpError = KPError.KP_ERROR_INVALID_PRODUCT_ID;
			break;
		case RESULT_DEVELOPER_ERROR:	
		{
			Log.e(TAG, "purchase : RESULT_DEVELOPER_ERROR!!!!!!! ");
			kpError = KPError.KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE;
		}
			break;
		case RESULT_ERROR:					// fall through
		case REMOTE_EXCEPTION:
			kpError = KPError.KP_ERROR_APP_STORE;
			break;
		case GET_TRANSACTION_ID_ERROR:
			kpError = KPError.KP_ERROR_APP_STORE;
			break;
		case SIGNATURE_VERIFICATION_ERROR:
		{
			Log.e(TAG, "purchase : SIGNATURE_VERIFICATION_ERROR!!!!!!! ");
			kpError = KPError.KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE;
		}
			break;
		case DELIVER_ITEM_ERROR:
			kpError = KPError.KP_ERROR_ITEM_DIST_REQUEST;
			break;
		default:
		{
			Log.e(TAG,"purchase : unknown error! ");
			kpError = KPError.KP_ERROR_DISABLE_PURCHASE_FOR_DEVICE;
		}
		}
		return kpError;
	}
	
	/**
	 * Returns null for RESULT_OK; otherwise a localized string from the app's resources. It needs
	 * mActivity, which is set only by KPStartup.
	 */
	static String getErrorMessage(PaymentResult.Level retLevel, KuronekoErrorMessage errorMessage)
	{
		int messageRsID;
		StringBuilder errorMessageJavaStr = new StringBuilder();
		
		switch(retLevel)
		{
		case RESULT_OK:
			return null;
		case RESULT_USER_CANCELED:
			messageRsID = getResourceId("error_message_user_canceled", "string");
			break;
		case RESULT_SERVICE_UNAVAILABLE:
			messageRsID = getResourceId("emessage_u_result_service_unavailable", "string");
			break;
		case RESULT_BILLING_UNAVAILABLE:
			messageRsID = getResourceId("error_message_billing_unsupported", "string");
			break;
		case RESULT_ITEM_UNAVAILABLE:
			messageRsID = getResourceId("error_message_item_unavailable", "string");
			break;
		case RESULT_ERROR:
			messageRsID = getResourceId("error_message_in_app_billing", "string");
			break;
		case RESULT_DEVELOPER_ERROR:
			messageRsID = getResourceId("emessage_u_result_developer_error", "string");
			break;
		case REMOTE_EXCEPTION:
			messageRsID = getResourceId("error_message_in_app_billing", "string");
			break;
		case BILLING_UNSUPPORTED:
			messageRsID = getResourceId("emessage_u_billing_unsupported", "string");
			break;
		case GET_TRANSACTION_ID_ERROR:
			messageRsID = getResourceId("error_message_get_transaction_id", "string");
			break;
		case SIGNATURE_VERIFICATION_ERROR:
			messageRsID = getResourceId("error_message_signature_verify", "string");
			break;
		case DELIVER_ITEM_ERROR:
			messageRsID = getResourceId("error_message_item_deliver", "string");
			break;
		default:
			messageRsID = getResourceId("emessage_u_unknown", "string");
			Log.e(TAG, "purchase : unknown error! ");
		}
		errorMessageJavaStr.append(mActivity.getString(messageRsID));
		
		return errorMessageJavaStr.toString();
	}
	
	static int getResourceId(String resName, String resType)
	{
		// -1 is returned if the lookup throws; getIdentifier itself returns 0 for an unknown name.
		// Callers pass the value straight to getString.
		int resId = -1;	
		try {
			resId = mActivity.getResources().getIdentifier(resName,
					resType,
					mActivity.getPackageName());
		} catch (Exception e) {
			;// do nothing
		}
		return resId;
	}
	
	// Only logs that it was called.
	public static void KPClassConnection() {
		Log.d(TAG, "KPClassConnection() called.");
	}
}
