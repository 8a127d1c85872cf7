/*
 * Connects to the Play Store in-app billing service through its AIDL interface and drives its
 * calls: the bind and support check, launching the buy intent, handling the purchase activity
 * result, consuming, listing owned purchases and fetching SKU details. startSetup must come first,
 * because every other call goes through mService. mService is set only in onServiceConnected and
 * is cleared on disconnect or dispose. Purchase outcomes go back to KuronekoPayment through its
 * handlePurchase methods, and each result path finishes the KuronekoPaymentActivity before
 * reporting. dispose unbinds the connection.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

class KuronekoIabHelper {
  /**
   * Callers must wait for the setup listener to report RESULT_OK before using any method that
   * calls into this.
   */
  IInAppBillingService mService;
  ServiceConnection mServiceConn;
  /**
   * The application context is kept instead of the one passed in, so an activity passed as ctx is
   * not retained.
   */
  Context context;
  private KuronekoPayment kuroneko;
  
  // The request code used to launch purchase flow
  static final int KURONEKO_REQUEST_CODE = 708010807;
  
  // The item type of in-app billing
  public static final String ITEM_TYPE_INAPP = "inapp";
  
  // The key of bundle parameter returning the response code
  public static final String RESPONSE_CODE = "RESPONSE_CODE";
  
  // The key of bundle parameter returning the buying intent
  public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
  
  // The key of bundle parameter returning the purchase data of single item
  public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
  
  // The key of bundle parameter returning the signature of single purchased item
  public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
  
  // The key of bundle parameter for purchased item ID list
  public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
  
  // The key of bundle parameter returning the purchase data of multiple item
  public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
  
  // The key of bundle parameter returning the signature of multiple purchased item
  public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
  
  // The key of bundle parameter returning the continuation token
  public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
  
  // The folloiwng keys are for the parameter bundle of getSkuDetails()
  public static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
  
  public static final String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
  
  // The key of bundle parameter to contain the returning getSkuDetails() response.
  public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
  
  // Pass in-app billing version 3 to Google InApp Server
  public static final int INAPP_BILLING_VER = 3;
  
  // Intent extra keys for the purchased item data
  static final String INTENT_EXTRA_KEY_PRODUCTID ="com.ixrorio.kuronekopayment.productid";
  static final String INTENT_EXTRA_KEY_DEVLOAD ="com.ixrorio.kuronekopayment.payload"; 
  
  // Charge OK
  public static final int BILLING_RESPONSE_RESULT_OK = 0;
  // 유저 구매 취소
  public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
  // 과금 오류
  public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
  // 상품 구매 오류
  public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
  // 개발자 오류
  public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
  // 구글 상품 구매 오류
  public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
  // 이미 구매한 상품
  public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
  // 상품 구매 내역 없음
  public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
  
  private static String TAG = "KuronekoIabHelper";

  static final String EXTRAS_KEY_RELEASE_RESOURCE = "com.ixrorio.kuronekopayment.key.release.resource";

  static final String ACTION_RELEASE_RESOURCE = "com.ixrorio.kuronekopayment.release.resource";

  /**
   * This KuronekoPayment instance receives every purchase outcome this helper reports.
   */
  KuronekoIabHelper(Context ctx, KuronekoPayment kuronekoPayment) {
    context = ctx.getApplicationContext();
    kuroneko = kuronekoPayment;
  }

  /**
   * Starts the setup process. This will start up the setup process asynchronously.
   * You will be notified through the listener when the setup process is complete.
   * 
   * @param listener The listener to notify when the setup process is complete.
   */
  boolean startSetup(final OnIabSetupFinishedListener listener) {
    // Returns the result of bindService when the billing service exists, and false otherwise. A
    // true return only means binding has started; the listener later gets RESULT_OK,
    // RESULT_BILLING_UNAVAILABLE or REMOTE_EXCEPTION from onServiceConnected.
    KPayLog.d(TAG, "Starting in-app billing setup.");
    mServiceConn = new ServiceConnection() {
      public void onServiceDisconnected(ComponentName name) {
          KPayLog.d(TAG, "Billing service disconnected.");
          // The listener is not told about a disconnect.
          mService = null;
      }

      public void onServiceConnected(ComponentName name,
              IBinder service) {
          KPayLog.d(TAG, "Billing service connected.");
          // Turns the binder into the AIDL proxy that all later calls use.
          mService = IInAppBillingService.Stub.asInterface(service);
          String packageName = context.getPackageName();
          try {
              KPayLog.d(TAG, "Checking for in-app billing 3 support.");

              // check for in-app billing v3 support
              int response = mService.isBillingSupported(INAPP_BILLING_VER, packageName, ITEM_TYPE_INAPP);
              if (response != BILLING_RESPONSE_RESULT_OK) {
                  if (listener != null) {
                    KPayLog.d(TAG, "Error checking for billing v3 support.");
                    PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_BILLING_UNAVAILABLE);
                    listener.onIabSetupFinished(result);
                  }
              }
              else {
                  KPayLog.d(TAG, "In-app billing version 3 supported for " + packageName);

                  // kuroneko setup successful.
                  if (listener != null) {
                      PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_OK);
                      listener.onIabSetupFinished(result);
                  }
              }
          }
          catch (RemoteException e) {
            //REMOTE_EXCEPTION
            e.printStackTrace();
            // The RemoteException is wrapped in a KuronekoErrorMessage so the listener can reach
            // it through the result.
            if(listener != null) {
              PaymentResult result = new PaymentResult(PaymentResult.Level.REMOTE_EXCEPTION);
              KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
              errorMsg.setException(e);
              result.setErrorMessage(errorMsg);
              listener.onIabSetupFinished(result);
            }
          }
      }
    };

    Intent serviceIntent = new Intent(
      "com.android.vending.billing.InAppBillingService.BIND");

    // Restricting the intent to the Play Store package makes it explicit, since Android 5.0 and
    // later reject implicit intents in bindService.
    serviceIntent.setPackage("com.android.vending");
    
    // Checks if 'com.android.vending/com.android.vending.billing.InAppBillingService' can be found.
    boolean isGoogleServiceAvailable = false;
    PackageManager manager = context.getPackageManager();
    // The list is empty when no matching billing service is installed. The listener then gets
    // RESULT_BILLING_UNAVAILABLE synchronously, before startSetup returns.
    List<ResolveInfo> services = manager.queryIntentServices(serviceIntent, 0);
    if (!services.isEmpty()) {
      isGoogleServiceAvailable = true;
    }
    
    if(isGoogleServiceAvailable) {
      // BIND_AUTO_CREATE starts the service if needed. The setup outcome then arrives
      // asynchronously in onServiceConnected.
      return context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    } else {
      if (listener != null) {
        PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_BILLING_UNAVAILABLE);
        listener.onIabSetupFinished(result);
      }
      return false;
    }    
  }

  /**
   * Launch the purchase flow for an in-app item.
   * 
   * @param activity The calling activity.
   * @param sku The product id to purchase.
   * @param payload The developer payload passed to the buy intent.
   */
  void launchPurchaseFlow(KuronekoPaymentActivity activity, String sku, String payload) {
    // On success the Play purchase screen is started from the given activity, and its outcome
    // arrives later as that activity's result under KURONEKO_REQUEST_CODE. On every failure the
    // activity is finished first, and then KuronekoPayment is told the code or the exception.
    try {   
      KPayLog.d(TAG, "Constructing buy intent for " + sku);       
      // The payload is sent as given, and the service returns it inside the purchase JSON as
      // developerPayload.
      Bundle buyIntentBundle = mService.getBuyIntent(INAPP_BILLING_VER, context.getPackageName(),
              sku, ITEM_TYPE_INAPP, payload);
      int response = getResponseCodeFromBundle(buyIntentBundle);
      if(response != BILLING_RESPONSE_RESULT_OK) { // Unable to buy item, check response for reason
        KPayLog.d(TAG, "Unable to buy item, Error response: " + getResponseDesc(response));        
        activity.finish();
        kuroneko.handlePurchaseResult(response);        
      } else {
        PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
        KPayLog.d(TAG, "Launching buy intent for " + sku + ". Request code: " + KURONEKO_REQUEST_CODE);         
        // The three trailing zeros are the fill-in flags mask, the flag values and the extra
        // flags, so nothing is added to the sender's intent.
        activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
              KURONEKO_REQUEST_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
              Integer.valueOf(0));
      }
    } catch (RemoteException e) {
      KPayLog.d(TAG, "RemoteException while launching purchase flow for sku " + sku);
      e.printStackTrace();
      
      activity.finish();
      kuroneko.handlePurchaseResult(e);
      
    } catch(IntentSender.SendIntentException e) {
      KPayLog.d(TAG, "SendIntentException while launching purchase flow for sku " + sku);
      e.printStackTrace();
      
      activity.finish();
      // A send failure is reported as the generic error code 6, not as an exception.
      kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
    }
  }

  /**
   * Handles an activity result that's related to in-app billing.
   *
   * @param activity The activity from which billing is launched.
   * @param resultCode The resultCode from onActivityResult().
   * @param data The data from onActivityResult().
   */
  void handleActivityResult(KuronekoPaymentActivity activity,
          int resultCode, Intent data) {
    // Every path finishes the activity and then reports exactly one outcome to KuronekoPayment. A
    // null intent is treated as error 6.
    if (data == null) {
      KPayLog.d(TAG, "Null data in IAB activity result.");
      
      activity.finish();
      kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
      return;
    }

    // A missing RESPONSE_CODE extra counts as OK, and a value of an unexpected type becomes error
    // 6.
    int responseCode = getResponseCodeFromIntent(data);
    String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
    String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

    if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
      KPayLog.d(TAG, "Successful resultcode from purchase activity.");
      KPayLog.d(TAG, "Purchase data: " + purchaseData);
      KPayLog.d(TAG, "Data signature: " + dataSignature);
      KPayLog.d(TAG, "Extras: " + data.getExtras());
     
      // When both strings are present, they are handed on unchanged for KuronekoPayment to
      // process.
      if (!TextUtils.isEmpty(purchaseData) && !TextUtils.isEmpty(dataSignature)) {
        activity.finish();
        kuroneko.handlePurchaseState(purchaseData, dataSignature);
      } else {
        // Without a signature, the purchase is still passed on, with the test flag set, only if
        // its productId is one of GOOGLE_TEST_ITEM_IDS, such as android.test.purchased. Anything
        // else is reported as error 6.
        boolean isTestItem = false;
        if(!TextUtils.isEmpty(purchaseData)) {
          BillingSecurity.VerifiedPurchase purchase = BillingSecurity.verifyPurchase(purchaseData);
          if (purchase != null) {
            for(String testItemId : KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS) {
              if(testItemId.equals(purchase.productId)) {
                isTestItem = true;
                break;
              }
            }
          }
        }
        
        if(isTestItem) {
          // 서명이 없는 테스트 아이템.
          activity.finish();
          kuroneko.handlePurchaseState(purchaseData, dataSignature, isTestItem);
        } else {
          KPayLog.d(TAG, "BUG: either purchaseData or dataSignature is null.");
          activity.finish();
          kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_ERROR);
        }
      }
    } else if (resultCode == Activity.RESULT_OK) {
      // result code was OK, but in-app billing response was not OK.
      KPayLog.d(TAG, "Result code was OK but in-app billing response was not OK: " + getResponseDesc(responseCode));
      
      activity.finish();
      kuroneko.handlePurchaseResult(responseCode);
    } else if (resultCode == Activity.RESULT_CANCELED) {
      KPayLog.d(TAG, "Purchase canceled - Response: " + getResponseDesc(responseCode));
      
      activity.finish();
      // A cancel that carries code 7 goes to its own handler. Every other cancel, whatever its
      // code, is reported as user canceled (1).
      if(responseCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
        kuroneko.handlePurchaseResultItemOwned();
      else 
        kuroneko.handlePurchaseResult(BILLING_RESPONSE_RESULT_USER_CANCELED);
    } else {
      // Any other activity result code passes the billing response code through unchanged.
      KPayLog.d(TAG, "Purchase failed. Result code: " + Integer.toString(resultCode)
                         + ". Response: " + getResponseDesc(responseCode));
      
      activity.finish();
      kuroneko.handlePurchaseResult(responseCode);
    }
  }
  
  // Returns false only when the billing service could not be reached.
  boolean consume(String sku, String purchaseToken) {
    // Codes 0, 8 and every other error code are only logged, and true is still returned.
    try {
      int response = mService.consumePurchase(INAPP_BILLING_VER, context.getPackageName(), purchaseToken);
      if (response == BILLING_RESPONSE_RESULT_OK) {
        KPayLog.d(TAG, "Successfully consumed sku: " + sku);
      }
      else if (response == KuronekoIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
          KPayLog.d(TAG, "consuming sku " + sku + ". " + getResponseDesc(response));
      }
      else {
          KPayLog.d(TAG, "Error consuming consuming sku " + sku + ". " + getResponseDesc(response));
      }
    }
    catch (RemoteException e) {
        return false;
    } 
    return true;
  }
  
  /**
   * Pages through owned inapp purchases and collects only the purchase JSON strings. The first
   * call sends a null continuation token, and each later call sends the token from the previous
   * response until none is returned. A non-OK code, or a bundle missing any of the three lists,
   * stops the loop and returns what has been gathered so far, so a failure on the second page
   * still yields the first page's entries. RemoteException propagates to the caller.
   */
  ArrayList<String> queryPurchases() throws RemoteException {
    int response;
    String continueToken = null;
    ArrayList<String> purchaseData = new ArrayList<String>();
    do {
      KPayLog.d(TAG, "Calling getPurchases with continuation token: " + continueToken);
      Bundle ownedItems = mService.getPurchases(INAPP_BILLING_VER, context.getPackageName(),
              KuronekoIabHelper.ITEM_TYPE_INAPP, continueToken);
      response = getResponseCodeFromBundle(ownedItems);
      KPayLog.d(TAG, "Owned items response: " + String.valueOf(response));
      if (response != KuronekoIabHelper.BILLING_RESPONSE_RESULT_OK) {
          KPayLog.d(TAG, "getPurchases() failed: " + getResponseDesc(response));
          return purchaseData;
      }
      if (!ownedItems.containsKey(KuronekoIabHelper.RESPONSE_INAPP_ITEM_LIST) ||
          !ownedItems.containsKey(KuronekoIabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST) ||
          !ownedItems.containsKey(KuronekoIabHelper.RESPONSE_INAPP_SIGNATURE_LIST)) { 
          KPayLog.d(TAG, "Bundle returned from getPurchases() doesn't contain required fields.");
          return purchaseData;
      }

      ArrayList<String> ownedSkus = ownedItems.getStringArrayList(KuronekoIabHelper.RESPONSE_INAPP_ITEM_LIST);
      ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(KuronekoIabHelper.RESPONSE_INAPP_PURCHASE_DATA_LIST);
      ArrayList<String> signatureList = ownedItems.getStringArrayList(KuronekoIabHelper.RESPONSE_INAPP_SIGNATURE_LIST);

      for (int i = 0; i < purchaseDataList.size(); ++i) {
          String purchaseDatas = purchaseDataList.get(i);
          String signature = signatureList.get(i);
          String sku = ownedSkus.get(i);   
          KPayLog.d(TAG, "getPurchases()::" + purchaseDatas);          
      }
           
      purchaseData.addAll(purchaseDataList);
      // if continuationToken != null, call getPurchases again and pass in the token to retrieve more items
      continueToken = ownedItems.getString(KuronekoIabHelper.INAPP_CONTINUATION_TOKEN);
      
      KPayLog.d(TAG, "Continuation token: " + continueToken);
    } while (!TextUtils.isEmpty(continueToken));
    return purchaseData;
  }

  /**
   * Requests details for one productId and returns the first entry whose sku equals it. It returns
   * null when no entry matches, when the list key is absent or when the call reports an error.
   * RemoteException and JSONException propagate to the caller.
   */
  SkuDetails querySkuDetails(String productId) throws RemoteException, JSONException {
    KPayLog.d(TAG, "Querying SKU details.");
    ArrayList<String> skuList = new ArrayList<String>();
    skuList.add(productId);
    Bundle querySkus = new Bundle();
    querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
    Bundle skuDetails = mService.getSkuDetails(INAPP_BILLING_VER, context.getPackageName(), ITEM_TYPE_INAPP, querySkus);

    // The detail list is checked before the response code, so a bundle that carries the list is
    // used even if its code is not OK.
    if (skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
      ArrayList<String> responseList = skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
      Iterator<String> iterator = responseList.iterator();
      // returns the first entry whose sku matches productId
      while (iterator.hasNext()) {
        String thisResponse = iterator.next();
        SkuDetails details = new SkuDetails(thisResponse);
        KPayLog.d(TAG, "Got sku details: " + details);
        if (productId.equals(details.getSku())) {
          return details;
        }
      }
      return null;
    }

    int response = getResponseCodeFromBundle(skuDetails);
    if (response != BILLING_RESPONSE_RESULT_OK) {
      KPayLog.d(TAG, "getSkuDetails() failed: " + getResponseDesc(response));
    } else {
      KPayLog.d(TAG, "getSkuDetails() returned a bundle with neither an error nor a detail list.");
    }
    return null;
  }
  
  // Workaround to bug where sometimes response codes come as Long instead of Integer
  int getResponseCodeFromBundle(Bundle b) {
    // A Long is narrowed with a cast. A missing code counts as OK, and any other type throws
    // RuntimeException.
    Object responseObj = b.get(RESPONSE_CODE);
    if (responseObj == null) {
        KPayLog.d(TAG, "Bundle with null response code, assuming OK (known issue)");
        return BILLING_RESPONSE_RESULT_OK;
    }
    else if (responseObj instanceof Integer) {
        return ((Integer)responseObj).intValue();
    }
    else if (responseObj instanceof Long) {
        return (int)((Long)responseObj).longValue();
    }
    else {
        KPayLog.d(TAG, "Unexpected type for bundle response code.");
        KPayLog.d(TAG, responseObj.getClass().getName());
        throw new RuntimeException("Unexpected type for bundle response code: " + responseObj.getClass().getName());
    }
  }

  // Workaround to bug where sometimes response codes come as Long instead of Integer
  int getResponseCodeFromIntent(Intent i) {
    // Uses the same mapping as getResponseCodeFromBundle, except that an unexpected type yields
    // error 6 instead of throwing.
    Object responseObj = i.getExtras().get(RESPONSE_CODE);
    if (responseObj == null) {
        KPayLog.d(TAG, "Intent with no response code, assuming OK (known issue)");
        return BILLING_RESPONSE_RESULT_OK;
    }
    else if (responseObj instanceof Integer) {
        return ((Integer)responseObj).intValue();
    }
    else if (responseObj instanceof Long) {
        return (int)((Long)responseObj).longValue();
    }
    else {
        KPayLog.d(TAG, "Unexpected type for intent response code.");
        KPayLog.d(TAG, responseObj.getClass().getName());
        return BILLING_RESPONSE_RESULT_ERROR;
    }
  }
    
  /**
   * Finds the text by indexing the split array, which works because entry n begins with "n:". Code
   * 7 gives "7:Item Already Owned", and a code outside 0 to 8, such as -1005, gives
   * "-1005:Unknown".
   */
  static String getResponseDesc(int code) {
    String[] iab_msgs = ("0:OK/1:User Canceled/2:Unknown/" +
         "3:Billing Unavailable/4:Item unavailable/" +
         "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    String[] iabhelper_msgs = ("0:OK/-1001:Remote exception during initialization/" +
          "-1002:Bad response received/" +
          "-1003:Purchase signature verification failed/" +
          "-1004:Send intent failed/" +
          "-1005:User cancelled/" +
          "-1006:Unknown purchase response/" +
          "-1007:Missing token/" +
          "-1008:Unknown error").split("/");

    if (code < 0 || code >= iab_msgs.length)
        return String.valueOf(code) + ":Unknown";
    else
        return iab_msgs[code];
  }
  
  /**
   * Both references are cleared after unbinding, so a repeated dispose skips the unbind.
   */
  void dispose() {
    if (null != mServiceConn && null != context) {
       KPayLog.d(TAG, "Unbinding from service.");
       context.unbindService(mServiceConn);
    }
    mServiceConn = null;
    mService = null;
  }

  /**
   * Called once per setup with the outcome. When no billing service is found, it runs on the same
   * call stack as startSetup.
   */
  interface OnIabSetupFinishedListener {
    void onIabSetupFinished(PaymentResult result);
  }
  
 /**
  * 테스트를 위해 구글이 제공하는 테스트 상품아이디 목록.
  */
  public static final String[] GOOGLE_TEST_ITEM_IDS = { "android.test.purchased", "android.test.canceled", "android.test.refunded", "android.test.item_unavailable" };
  
}
