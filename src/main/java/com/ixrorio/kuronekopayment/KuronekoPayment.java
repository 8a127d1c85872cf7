/*
 * Runs an in-app purchase from request to item delivery for a game, and reports each failure to a
 * game server. The host calls getInstance, then requestPurchase. Billing setup runs once, a
 * background task gets a transaction sequence number from ServerManager, and then the store
 * purchase screen opens. The store result comes back through handlePurchaseState or one of the
 * handlePurchaseResult overloads, all of which read the shared currentTranxInfo. After that,
 * consume and delivery tasks run and the PurchaseListener is told the outcome. Error logs pass
 * through an in-memory queue drained by one worker thread and are saved to KuronekoPaymentDatabase
 * when the instance is released, so they survive restarts.
 */
package com.ixrorio.kuronekopayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ixrorio.kuronekopayment.BillingSecurity.VerifiedPurchase;
import com.ixrorio.kuronekopayment.ServerManager.DeliverOrder;
import com.ixrorio.kuronekopayment.ServerManager.ServerResult;
import com.ixrorio.kuronekopayment.util.Base64;

import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONObject;

/**
 * Holds one live instance at a time: the static _instance, kuronekoHelper and serverManager are
 * reached from tasks and callbacks, while the per-instance database, queue and worker are torn
 * down in releaseResource.
 */
public final class KuronekoPayment {
    private static final String TAG = "KuronekoPayment";

    /**
     * RELEASE buys the requested product, QA swaps in the first of
     * KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS, and DEVELOP skips the store and asks the server to
     * deliver by sequence number alone.
     */
    public static enum PaymentMode {RELEASE, QA, DEVELOP}
    private PaymentMode payMode = PaymentMode.RELEASE;
    
    /**
     * Cleared in releaseResource, so the next getInstance call builds a fresh instance with a new
     * database, helper and log worker.
     */
    private static KuronekoPayment _instance = null; 
    private final BillingGameInfo gameInfo; // game information
    private Activity activity;
    /**
     * The single in-flight transaction; set on the UI thread once the server grants a sequence
     * number and read by every purchase-result handler, so a second purchase started before the
     * first finishes replaces it.
     */
    private TransactionInfo currentTranxInfo;
    private KuronekoPaymentDatabase kuronekoDB;
    /**
     * Static so that tasks can reach it through getIabHelper; it is replaced by each constructor
     * call and set to null in releaseResource.
     */
    private static KuronekoIabHelper kuronekoHelper = null;
    /**
     * Static, so a domain set through setServerDomain outlives releaseResource and applies to
     * later instances.
     */
    private static ServerManager serverManager = new ServerManager();

    /**
     * Set to true only after a successful setup; while false, every requestPurchase runs billing
     * setup before buying.
     */
    private boolean billingSupported;
    /**
     * Monitor for RequestPurchaseTask, so at most one task builds and sends a transaction request
     * at a time.
     */
    private final Object lock = new Object[0];
    private ExecutorService logExecutor = Executors.newSingleThreadExecutor();
    /**
     * Checked by the worker between drain rounds; releaseResource clears it before calling
     * shutdownNow so the worker loop ends.
     */
    private boolean workerRunning = true;
    /**
     * Error-log JSON strings waiting to be reported; filled from the database at start, by
     * sendErrorLog and by failed reports, and saved back to the database on release.
     */
    private final LinkedBlockingQueue<String> errorLogList = new LinkedBlockingQueue<String>();
    
    /**
     * Moves every saved error log into the in-memory queue and then deletes all rows, so each log
     * is reported by the worker and not loaded again on the next start.
     */
    private void getAllErrorLogs() {
    	Cursor cursor = kuronekoDB.queryAllLogs();
    	for(boolean hasRow = cursor.moveToFirst();hasRow;hasRow=cursor.moveToNext()) {
    		errorLogList.add(cursor.getString(cursor.getColumnIndex(KuronekoPaymentDatabase.ERRORLOG_JSONLOG_COL)));
    	}
    	cursor.close();
    	
    	// Deleting only when something was read avoids a needless write on an empty table; the
    	// queue is the only copy until releaseResource saves what is still unsent.
    	if(errorLogList.size()>0) {
    		kuronekoDB.deleteAllLog();
    	}    	
    }
    
    /**
     * Retries consumption of purchase tokens that an earlier ConsumeItemTask could not consume.
     * The rows are read first and the table is cleared before the retries start, because each
     * retry that fails again writes its own row back, so a token that still fails stays stored for
     * the next setup.
     */
    private void processAllConsumeLogs() {
    	List<String[]> consumeLogs = new ArrayList<String[]>();
    	Cursor cursor = kuronekoDB.queryAllTokens();
    	for(boolean hasRow = cursor.moveToFirst();hasRow;hasRow=cursor.moveToNext()) {
    		String token = cursor.getString(cursor.getColumnIndex(KuronekoPaymentDatabase.CONSUMELOG_TOKEN_COL));
    		String seqno = cursor.getString(cursor.getColumnIndex(KuronekoPaymentDatabase.CONSUMELOG_SEQNO_COL));
    		String itemid = cursor.getString(cursor.getColumnIndex(KuronekoPaymentDatabase.CONSUMELOG_ITEMID_COL));
    		consumeLogs.add(new String[]{itemid,token,seqno});
    	}
    	cursor.close();
    	
    	if(consumeLogs.size()>0) {
    		// Clearing before execute matters: the tasks may insert rows concurrently, and
    		// deleting afterwards would wipe those new records.
    		kuronekoDB.delAllConsumeLog();
    		for(String[] params: consumeLogs) {
    			new ConsumeItemTask().execute(params);
    		}
    	}     	
    }
    
    /**
     * Counts saved error-log rows by walking the cursor; releaseResource uses the count as the
     * base index for the logs it appends.
     */
    private int getErrorLogCount() {
    	Cursor cursor = kuronekoDB.queryAllLogs();
    	int result = 0;
    	for(boolean hasRow = cursor.moveToFirst();hasRow;hasRow=cursor.moveToNext()) {
    		result++;
    	}
    	cursor.close();
    	return result;
    }

    /**
     * The order matters: the database must exist before saved logs are loaded, and the logs must
     * be queued before the worker starts so it can report them straight away.
     */
    private KuronekoPayment(Activity context, BillingGameInfo gameInfo) {
        this.activity = context;
        this.gameInfo = gameInfo;

        kuronekoDB = new KuronekoPaymentDatabase(context.getApplicationContext());
        // Runs before any consume-log query so later reads of the table can rely on its layout.
        kuronekoDB.checkUpgradeConsumeLogTbl();

        getAllErrorLogs();
        // The single worker thread starts here and runs until releaseResource stops it.
        startErrorLogSender();
        
        // Stored in the static field; requestPurchase runs its startSetup on the first purchase.
        kuronekoHelper = new KuronekoIabHelper(context, this);
    }

    /**
     * Only the first call's activity and game info are kept; later calls return the same instance
     * and ignore their arguments until releaseResource clears it. Nothing synchronizes this, so it
     * is meant to be called from one thread.
     */
    public static KuronekoPayment getInstance(Activity context, BillingGameInfo gameInfo) {
        if(_instance == null) {
            _instance = new KuronekoPayment(context, gameInfo);
        }
        return _instance;
    }
    
    static KuronekoIabHelper getIabHelper() {
        return kuronekoHelper;
    }
    
    /**
     * Rejects a null product, a null or empty id, or a product whose check() fails;
     * requestPurchase then returns false without calling the listener.
     */
    private boolean acceptRequest(Product product, PurchaseListener listener) {
        if(product == null || product.getId() == null || 
           "".equals(product.getId()) || !product.check()) {
            return false;
        }
        return true;
    }

    /**
     * Runs a single worker that keeps draining errorLogList to serverManager.reportError for as
     * long as workerRunning stays true.
     */
    private void startErrorLogSender() {
    	logExecutor.execute(new Runnable() {
    		public void run() {
    			// logError returns after five idle seconds, so this loop checks workerRunning
    			// again at least that often.
    			while(workerRunning) {
    				logError();
    			}
			}
    		
    		// Reports queued logs one by one. A failed report puts the log back at the tail and
    		// waits ten seconds, so a failing server is retried at most once per ten seconds and
    		// other queued logs take their turn first.
    		private void logError() {
    			String errorLog = null;
    			try {
    				while(true) {
    					// A null result means five seconds passed with nothing queued, which ends
    					// this round.
    					errorLog = errorLogList.poll(5000, TimeUnit.MILLISECONDS);
    					if(errorLog==null) {
    						return;
    					}
    					// Runs on the worker thread, so a slow network call never blocks the UI
    					// thread.
    					boolean result = serverManager.reportError(errorLog);
    					if(!result) {
    						errorLogList.add(errorLog);
    						errorLog = null;    // back in the list: an interrupt must not add it twice
    						Thread.sleep(10000);
    					}
    					errorLog = null;
    				}
    			} catch (InterruptedException e) {
    				if(errorLog!=null) {
    					errorLogList.add(errorLog);
    				}
    			}
    		}
    	});
    }

    /**
     * Only queues the log; the worker sends it, and releaseResource saves it if it is still
     * unsent.
     */
    private void sendErrorLog(String errorLog) {
        errorLogList.add(errorLog);
    }

    /**
     * Builds the JSON error record for the server: sequence number, result level, a message, the
     * product's request description and a timestamp, plus a level_code that groups levels.
     */
    private String getErrorLog(String seqNo, Product product, PaymentResult billResult) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("trx_seq", seqNo);
        // These two keys are always sent empty, so every record has the same set of keys.
        result.put("notedate2", "");
        result.put("notedate3", "");

        PaymentResult.Level level = billResult.getLevel();
        result.put("note1", level.toString());
        
        KuronekoErrorMessage errorMsg = billResult.getErrorMessage();

        if(errorMsg != null) {
            String message = errorMsg.getErrorMessage();
            if(message != null) {
                // Messages are cut to 128 characters: a 200-character message keeps only its first
                // 128. A null message or null error holder sends an empty note2.
                if(message.length() > 128) {
                    message = message.substring(0, 128);
                }
                result.put("note2", message);
            } else {
                result.put("note2", "");
            }
        } else {
            result.put("note2", "");
        }

        // Carries the same request description that RequestPurchaseTask sends as
        // gs_request_string, which lets the server match the failure to the original request.
        result.put("note3", product.getReqDecriptionToGameServer());
        result.put("notedate1", getFormatDatetime());
        
        // Store-side failures share one code and a user cancel has its own. Levels in none of
        // these branches, such as RESULT_OK, leave level_code out of the JSON entirely.
        if(level == PaymentResult.Level.RESULT_BILLING_UNAVAILABLE ||
           level == PaymentResult.Level.RESULT_DEVELOPER_ERROR ||
           level == PaymentResult.Level.RESULT_ERROR ||
           level == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE ||
           level == PaymentResult.Level.RESULT_SERVICE_UNAVAILABLE ||
           level == PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR ||
           level == PaymentResult.Level.REMOTE_EXCEPTION ) {
            result.put("level_code", "-60");
        } else if(level == PaymentResult.Level.RESULT_USER_CANCELED) {
            result.put("level_code", "-61");
        } else if(level == PaymentResult.Level.DELIVER_ITEM_ERROR){
            // Delivery failures are split by the exception DeliverItemTask attached: connect
            // timeout, socket timeout, any other exception, or none at all (the server answered
            // but reported no success).
            if(errorMsg != null) {
                Exception exception = errorMsg.getException();
                if(exception != null) {
                    if(exception instanceof ConnectTimeoutException) {
                        result.put("level_code", "-20");
                    } else if(exception instanceof SocketTimeoutException) {
                        result.put("level_code", "-21");
                    } else {
                        result.put("level_code", "-22");
                    }
                } else {
                    result.put("level_code", "-30");
                }
            } else {
                result.put("level_code", "-30");
            }
        }

        // JSONObject escapes the map into one string, the form stored in the database and passed
        // to reportError.
        return new JSONObject(result).toString();
    }

    /**
     * Consumes one purchase token in the background. The parameters are product id, purchase token
     * and sequence number, followed by optional success and failure Runnables; whichever applies
     * is returned and run on the UI thread.
     */
    private class ConsumeItemTask extends AsyncTask<Object, Void, Runnable> {
        @Override
        protected Runnable doInBackground(Object... params) {
            String productId = (String)params[0];
            String purchaseToken = (String)params[1];
            String seqNo = (String)params[2];

            // Runs off the UI thread because consume talks to the billing service and waits for
            // it.
            boolean consumeStatus = KuronekoPayment.getIabHelper().consume(productId, purchaseToken);

            if(!consumeStatus) {
                // Only a token tied to a sequence number is stored for retry by
                // processAllConsumeLogs; tokens consumed with an empty sequence number by
                // QueryPurchasedItemsTask are not kept.
                if(!TextUtils.isEmpty(seqNo)) {
                    long result = kuronekoDB.insertConsumeLog(seqNo, productId, purchaseToken);
                    if(result>0) {
                        KPayLog.d(TAG, "SeqNo = " + seqNo + " and its purchaseToken is inserted.");
                    } else {
                        KPayLog.d(TAG, "SeqNo = " + seqNo + " and its purchaseToken is not inserted.");
                    }
                }

                // On failure the fifth parameter is returned; with three or four parameters there
                // is nothing to run on failure.
                if(params.length >= 5) {
                    return (Runnable)params[4];
                }
            } else {
                // On success the fourth parameter is returned; callers that need no follow-up pass
                // only three.
                if(params.length >= 4) {
                    return (Runnable)params[3];
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Runnable result) {
            if(result != null) {
                result.run();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Fourteen digits, year down to seconds with a 24-hour clock in the device's time zone; used
     * for notedate1 and in support mails.
     */
    private String getFormatDatetime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
        return df.format(new Date());
    }

    /**
     * Sets a static flag, so it applies to all instances and can be called before getInstance.
     */
    public static void enableLog(boolean enable) {
        KPayLog.debug = enable;
    }
    
    /**
     * Returns false only for a rejected product. Otherwise the result is either startSetup's
     * result, when billing is not yet set up, or true; the purchase outcome always arrives later
     * through the listener. The member id is stored on gameInfo first so RequestPurchaseTask sends
     * it as user_id.
     */
    public boolean requestPurchase(Product product, String memberId, PurchaseListener listener) {
        if(acceptRequest(product, listener)) {
            gameInfo.setMemberId(memberId);
            
            // Setup is asynchronous, so the purchase is started from inside the setup callback and
            // never before setup succeeds.
            if(!billingSupported) {
                KuronekoIabHelper.OnIabSetupFinishedListener setupListener = new KuronekoIabHelper.OnIabSetupFinishedListener(){
                    @Override
                    public void onIabSetupFinished(PaymentResult result) {
                        PaymentResult.Level retLevel = result.getLevel();
                        if(retLevel == PaymentResult.Level.RESULT_OK) {
                            // Set before the retries and the purchase so that any later request
                            // skips setup.
                            billingSupported = true;
                            processAllConsumeLogs();    // consume unconsumed tokens
                            new RequestPurchaseTask().execute(product, listener);
                        } else {
                            // Setup failures are reported as BILLING_UNSUPPORTED with the setup
                            // exception, and the empty sequence number shows that no transaction
                            // was started.
                            PaymentResult ret = new PaymentResult(PaymentResult.Level.BILLING_UNSUPPORTED);
                            KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                            errorMsg.setErrorMessage(getLocalizeString("error_message_billing_unsupported"));
                            if (result.getErrorMessage() != null)
                            {
                                errorMsg.setException(result.getErrorMessage().getException());
                            }
                            ret.setErrorMessage(errorMsg);
                            listener.onPurchase("", ret);
                        }
                    }
                };
                
                // If startSetup returns false, the caller sees false even though the product was
                // accepted.
                return getIabHelper().startSetup(setupListener);
            } else {
                // Billing is already set up, so the purchase task starts at once.
                new RequestPurchaseTask().execute(product, listener);
            }
            return true;
        }
        return false;
    }

    /**
     * Opens KuronekoPaymentActivity, which launches the store flow; its result comes back through
     * the handlePurchase* methods. Uses the application context for the class, and the host
     * activity to start it.
     */
    private void startKuronekoActivity(String productId, String payload) {
        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), KuronekoPaymentActivity.class);
        intent.putExtra(KuronekoIabHelper.INTENT_EXTRA_KEY_PRODUCTID, productId);
        intent.putExtra(KuronekoIabHelper.INTENT_EXTRA_KEY_DEVLOAD, payload);
        
        activity.startActivity(intent);    	
    }
    
    /**
     * Reports a billing-service RemoteException for the current transaction: it queues an error
     * log, which maps to the -60 group, and passes the same result to the listener.
     */
    void handlePurchaseResult(RemoteException e)
    {
        PaymentResult pResult = new PaymentResult(PaymentResult.Level.REMOTE_EXCEPTION);
        KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
        errorMsg.setException(e);
        errorMsg.setErrorMessage(getLocalizeString("error_message_in_app_billing"));
        pResult.setErrorMessage(errorMsg);
        sendErrorLog(getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), pResult));
        currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), pResult);
    }
    
    /**
     * Handles a store response code for currentTranxInfo. With ITEM_ALREADY_OWNED it tries to
     * consume the owned item and then starts the same purchase again; with ITEM_NOT_OWNED it does
     * nothing. Any other code becomes a PaymentResult with a localized message, an error log and a
     * listener callback.
     */
    void handlePurchaseResult(int responseCode) {
        if(responseCode == KuronekoIabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
        	// Without a sequence number the already-owned case does nothing, so the listener gets
        	// no callback.
        	if(!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
        		String seqno = currentTranxInfo.getSeqNo();
        		// A stored token means an earlier consume for this transaction failed, so that
        		// token can be consumed again directly without asking the store.
        		String purchaseToken = kuronekoDB.queryToken(seqno);
        		if(!TextUtils.isEmpty(purchaseToken)) {
        			final Product product = currentTranxInfo.getProduct();
        			Runnable consumeSuccess = new Runnable(){
                        @Override
                        public void run() {
                        	new RequestPurchaseTask().execute(product, currentTranxInfo.getListener());
                        }
        			};
        			Runnable consumeFail = new Runnable(){
                        @Override
                        public void run() {
                            KPayLog.d(TAG, "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED. and consuming process is failed.");
                            handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
                        }
        			};
        			         				
        			// The stored row is deleted before consuming; if the consume fails again,
        			// ConsumeItemTask writes it back because the sequence number is passed.
        			kuronekoDB.delConsumeLog(seqno);
        			// On success the purchase restarts through RequestPurchaseTask and gets a new
        			// sequence number. On failure this method runs again with RESULT_ERROR, which
        			// reaches the final else branch and reports to the listener.
        			new ConsumeItemTask().execute(product.getId(), purchaseToken, seqno, consumeSuccess, consumeFail);
        		} else {
        			final Product product = currentTranxInfo.getProduct();
        			Runnable success = new Runnable(){
                        @Override
                        public void run() {
                        	new RequestPurchaseTask().execute(product, currentTranxInfo.getListener());
                        }
        			};
        			Runnable fail = new Runnable(){
                        @Override
                        public void run() {
                            handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_ERROR);
                        }
        			};
        			
        			// With no stored token, the store's list of owned purchases is searched for
        			// this product id instead.
        			new QueryPurchasedItemsTask().execute(product, success, fail);
        		}
        	}
        } else if(responseCode == KuronekoIabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED) {
            // nothing...
        } else {
            // Level.valueOf turns the raw code into a level; only user-cancel and item-unavailable
            // get their own messages, and every other code gets the generic billing message.
            PaymentResult pResult = new PaymentResult(PaymentResult.Level.valueOf(responseCode));

            String msg = getLocalizeString("error_message_in_app_billing");
            if(pResult.getLevel() == PaymentResult.Level.RESULT_USER_CANCELED) {
                msg = getLocalizeString("error_message_user_canceled");
            } else if(pResult.getLevel() == PaymentResult.Level.RESULT_ITEM_UNAVAILABLE) {
                msg = getLocalizeString("error_message_item_unavailable");
            }

            KuronekoErrorMessage errorMessage = new KuronekoErrorMessage();
            errorMessage.setErrorMessage(msg);
            pResult.setErrorMessage(errorMessage);
            sendErrorLog(getErrorLog(currentTranxInfo.getSeqNo(), currentTranxInfo.getProduct(), pResult));
            currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), pResult);
        }
    }

    /**
     * Like the already-owned branch, this tries to consume the owned item, but both outcomes run
     * handlePurchaseResult with USER_CANCELED, so the listener always hears a cancel and no
     * purchase is retried. Nothing happens without a sequence number.
     */
    void handlePurchaseResultItemOwned() {
        if(!TextUtils.isEmpty(currentTranxInfo.getSeqNo())) {
        	String seqno = currentTranxInfo.getSeqNo();
        	String purchaseToken = kuronekoDB.queryToken(seqno);
        	if(!TextUtils.isEmpty(purchaseToken)) {
        		Product product = currentTranxInfo.getProduct();
        		
        		Runnable consumeTask = new Runnable(){
                    @Override
                    public void run() {
                        handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
                    }
                };
                
                kuronekoDB.delConsumeLog(seqno);
                // The same Runnable is passed for success and failure.
                new ConsumeItemTask().execute(product.getId(), purchaseToken, seqno, consumeTask, consumeTask);
        	} else {
        		Product product = currentTranxInfo.getProduct();
        		Runnable consumeTask = new Runnable(){
                    @Override
                    public void run() {
                        handlePurchaseResult(KuronekoIabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
                    }
                };
        		// QueryPurchasedItemsTask runs the Runnable when the product is found and
        		// consumed, fails, or is missing, and runs nothing when the store lists no
        		// purchases or an unexpected exception occurs.
        		new QueryPurchasedItemsTask().execute(product, consumeTask, consumeTask);
        	}
        }
    }
    
    /**
     * Checks a returned purchase, then either reports it or delivers it. Test items skip both
     * checks. Real items must pass the game's signature check, and their package name and the
     * sequence number in the developer payload must match currentTranxInfo; a failure of either is
     * reported as SIGNATURE_VERIFICATION_ERROR, with no error log.
     */
    void handlePurchaseState( String signedData, String signature, boolean isTestItem )
    {
        try {
            BillingSecurity.VerifiedPurchase vp = null;

            if( isTestItem == false )
            {
                BillingGameInfo.Security security = gameInfo.getSecurity();
                //1. checks the verification of signedData and signature.
                if(!security.verify(signedData, signature)) {
                    PaymentResult pResult = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
                    KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                    errorMsg.setErrorMessage(getLocalizeString("error_message_signature_verify"));
                    pResult.setErrorMessage(errorMsg);
                    currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), pResult);
                    return;
                }
                
                //2. checks the validity of package name and devPayload.
                vp = BillingSecurity.verifyPurchase(signedData);
                // Comparing the sequence number in the payload stops a purchase made for another
                // transaction from being delivered under this one.
                if(!vp.packageName.equals(activity.getPackageName())||
                   !BillingServiceUtils.getSeqNoFromDevPayload(vp.developerPayload).equals(currentTranxInfo.getSeqNo())) {
                    PaymentResult pResult = new PaymentResult(PaymentResult.Level.SIGNATURE_VERIFICATION_ERROR);
                    KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                    errorMsg.setErrorMessage(getLocalizeString("error_message_signature_verify"));
                    pResult.setErrorMessage(errorMsg);
                    currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), pResult);
                    return;
                }
            }

            //3. check PurchaseState.
            vp = BillingSecurity.verifyPurchase(signedData);

            // A purchase in any other state is reported as RESULT_OK with the purchase attached
            // and the sequence number removed from its payload; the listener must check
            // purchaseState to see that nothing was bought.
            if( vp.purchaseState != BillingSecurity.PurchaseState.PURCHASED) {
                //4. notify use that purchase is canceled 
                KPayLog.d(TAG, vp.orderId + " is returned. and PurchaseState is " + vp.purchaseState);
                PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);
                vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
                pResult.setVerifiedPurchase(vp);
                KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
                currentTranxInfo.getListener().onPurchase(currentTranxInfo.getSeqNo(), pResult);
            } else {
                //5. start to deliver item
                new ConsumeItemTask().execute(currentTranxInfo.getProduct().getId(), 
                                              vp.purchaseToken, 
                                              currentTranxInfo.getSeqNo());

                // The purchase is stored on the transaction before delivery, because
                // DeliverItemTask and its cancel dialog read it later to match order ids.
                currentTranxInfo.setPurchasedVP(vp);
                // Consume and delivery are separate tasks; a failed consume only stores the token
                // for retry and never blocks delivery.
                new DeliverItemTask().execute(currentTranxInfo, signedData, signature);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a parse failure or a null field, goes through
            // handlePurchaseResult with a fixed response code, so it takes the same path as a
            // store response code.
            handlePurchaseResult(6);
        }    	
    }
    
    /**
     * Store purchases take the full check path; only callers passing true skip verification.
     */
    void handlePurchaseState(String signedData, String signature) {
    	this.handlePurchaseState(signedData, signature, false);
    }
    
    /**
     * Tears down the instance. It broadcasts a release action limited to this package, with the
     * package name Base64-encoded as the extra, then disposes the helper and stops the log worker.
     * Unsent logs are saved and the database is closed, and finally the static references are
     * cleared so getInstance starts over.
     */
    public void releaseResource() {
        KPayLog.d(TAG, "releaseResource");
        
        if(activity!=null) {
    		Intent intent = new Intent(KuronekoIabHelper.ACTION_RELEASE_RESOURCE);
    		String packageName = activity.getApplicationContext().getPackageName();
    		intent.setPackage(packageName);
    		intent.putExtra(KuronekoIabHelper.EXTRAS_KEY_RELEASE_RESOURCE, Base64.encode(packageName.getBytes()));
    		activity.sendBroadcast(intent);
        }
        kuronekoHelper.dispose();
        workerRunning = false;
        // Interrupts the worker, which puts any in-flight log back into the queue before ending.
        logExecutor.shutdownNow();
        
        if(errorLogList.size()>0) {
        	// New rows take indices after the existing count: with three rows saved and two logs
        	// queued, they are inserted at 4 and 5.
        	int index = getErrorLogCount();
        	for(String log: errorLogList) {
        		long rowId = kuronekoDB.insertErrorLog(++index, log);
        		KPayLog.d(TAG, "insertErrorLog::" + rowId);
        	}
        }
        
        kuronekoDB.close();
        // Clearing the singleton and the helper means the old instance should not be used again,
        // since its database is closed and its worker has stopped.
        _instance = null;
        kuronekoHelper = null;
        System.gc();
    }
    
    /**
     * Changes the static ServerManager used for transaction requests, deliveries and error reports
     * by every instance.
     */
    public void setServerDomain(ServerManager.Domain domain) {
        serverManager.setDomain(domain);
    }

    /**
     * Read when RequestPurchaseTask runs, so the mode in effect at that moment decides the path
     * taken.
     */
    public void setPaymentMode(PaymentMode mode) {
        payMode = mode;
        KPayLog.d(TAG, payMode + " mode is set.");
    }

    /**
     * Asks the store for owned purchases and consumes all of them. The one matching the product
     * carries the caller's success and failure Runnables; others before it are consumed with
     * nothing to run. The search stops at the first match.
     */
    private class QueryPurchasedItemsTask extends AsyncTask<Object, Void, Runnable> {
    	@Override
    	protected Runnable doInBackground(Object... params) {
    		Product product = (Product)params[0];
    		Runnable success = (Runnable)params[1];
    		Runnable fail = (Runnable)params[2];
    		
    		try {
    			// Runs on a background thread because queryPurchases is a blocking call to the
    			// billing service.
    			ArrayList<String> purchasedDataList = KuronekoPayment.getIabHelper().queryPurchases();
    			if(purchasedDataList.size()>0) {
    				boolean isSameId = false;
    				for(String purchasedData: purchasedDataList) {
    					BillingSecurity.VerifiedPurchase purchased = BillingSecurity.verifyPurchase(purchasedData);
    					// Every consume here passes an empty sequence number, so a failed token is
    					// never stored for retry.
    					if(product.getId().equals(purchased.productId)) {
    						new ConsumeItemTask().execute(purchased.productId, purchased.purchaseToken, "", success, fail);
    						isSameId = true;
    						break;
    					}
    					else {
    						new ConsumeItemTask().execute(purchased.productId, purchased.purchaseToken, "");
    					}
    				}
    				
    				// Purchases exist but none matches, so the failure Runnable runs on the UI
    				// thread.
    				if(!isSameId) {
    					return fail;
    				}
    			}
    		} catch (RemoteException e) {
    			e.printStackTrace();
    			// A RemoteException runs the failure path. Any other exception falls through to
    			// null, so neither Runnable runs and the caller's handler is never called.
    			return fail;
    		} catch(Exception e) {
    			e.printStackTrace();
    		}
    		
    		return null;
    	}

        @Override
        protected void onPostExecute(Runnable result) {
            if(result != null) {
                result.run();
            }
            super.onPostExecute(result);
        }
    }
    
    /**
     * Gets store price data unless in DEVELOP mode, asks the server for a transaction sequence
     * number, then on the UI thread either records the transaction and starts the purchase flow or
     * reports GET_TRANSACTION_ID_ERROR. The parameters are the Product and the PurchaseListener.
     */
    private class RequestPurchaseTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            // allow only one requesting thread.
            synchronized (lock) {

                final Product product = (Product)params[0];
                final PurchaseListener listener = (PurchaseListener)params[1];

                String productId = product.getId();
                String price = "";
                String currencyCode = "";

                // DEVELOP mode never contacts the store, so price and currency go to the server as
                // empty strings.
                if(!PaymentMode.DEVELOP.equals(payMode)) {
                    SkuDetails skuDetail = null;

                    try {
                        skuDetail = KuronekoPayment.getIabHelper().querySkuDetails(productId);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // A failed or empty store lookup is reported as item unavailable; no server
                    // request is made and currentTranxInfo stays unchanged.
                    if(skuDetail == null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PaymentResult result = new PaymentResult(PaymentResult.Level.RESULT_ITEM_UNAVAILABLE);
                                KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                                String msg = getLocalizeString("error_message_item_unavailable");
                                errorMsg.setErrorMessage(msg);
                                result.setErrorMessage(errorMsg);
                                listener.onPurchase("", result);
                            }
                        });                         
                        return null;
                    }

                    price = skuDetail.getPrice();
                    currencyCode = skuDetail.getCurrencyCode();
                }

                try {
                    // The request body for the transaction number: fixed store and OS codes,
                    // device model and OS version, game, member and platform data from gameInfo,
                    // plus the product's request description and its price.
                    final HashMap<String, String> jsonMap = new HashMap<String, String>();
                    jsonMap.put("store_code", "2");
                    jsonMap.put("prod_id", productId);

                    jsonMap.put("game_id", gameInfo.getGameId());
                    jsonMap.put("device_name", Build.MODEL);
                    jsonMap.put("user_id", gameInfo.getMemberId());
                    jsonMap.put("pf_code", gameInfo.getPlatformCode());
                    jsonMap.put("pf_version", gameInfo.getPlatformVersion());

                    jsonMap.put("os_code", "2");
                    jsonMap.put("os_version", Build.VERSION.RELEASE);
                    jsonMap.put("gs_request_string", product.getReqDecriptionToGameServer());
                    jsonMap.put("price", price);
                    jsonMap.put("currency", currencyCode);

                    // A blocking network call; it runs inside the lock, so a second request waits
                    // until this one has its answer.
                    final ServerResult serverResult = serverManager.getTransactionSeqNo(jsonMap);

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Switching to the UI thread keeps currentTranxInfo writes and
                            // activity launches on the thread that also runs the purchase
                            // callbacks.
                            if(serverResult.success) {
                                KPayLog.d(TAG, "processing product id " + product.getId() + 
                                          " and current transactionId = " + serverResult.transactionId);

                                // will be used for handling purchased result
                                currentTranxInfo = new TransactionInfo(serverResult.transactionId, product, listener);

                                if(PaymentMode.DEVELOP.equals(payMode)) {
                                    KPayLog.d(TAG, "DEVELOP mode is executing.");
                                    new DeliverItemTaskDevMode().execute(currentTranxInfo);
                                } else if(PaymentMode.QA.equals(payMode)) {
                                    // QA mode buys a store test item but keeps the real product's
                                    // managed flag, payload and request description, so the server
                                    // still sees the real request.
                                    Product qaProduct = new Product.Builder(KuronekoIabHelper.GOOGLE_TEST_ITEM_IDS[0]).
                                                                    isManaged(product.isManaged()).
                                                                    payload(product.getPayload()).
                                                                    reqDecriptionToGameServer(product.getReqDecriptionToGameServer()).build();

                                    KPayLog.d(TAG, "QA mode is executing.");
                                    // The transaction id goes into the developer payload, and
                                    // handlePurchaseState and the delivery tasks later take it out
                                    // again with getSeqNoFromDevPayload.
                                    String payload = BillingServiceUtils.composeDevPayload(serverResult.transactionId, 
                                                                                               qaProduct.getPayload());

                                    startKuronekoActivity(qaProduct.getId(), payload);
                                } else { // RELEASE
                                    String payload = BillingServiceUtils.composeDevPayload(serverResult.transactionId, 
                                                                                               product.getPayload());

                                    startKuronekoActivity(product.getId(), payload);
                                }
                            } else {
                                PaymentResult result = new PaymentResult(PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
                                KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                                String msg = getLocalizeString("error_message_get_transaction_id");
                                errorMsg.setErrorMessage(msg);
                                result.setErrorMessage(errorMsg);
                                listener.onPurchase("", result);
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PaymentResult result = new PaymentResult(PaymentResult.Level.GET_TRANSACTION_ID_ERROR);
                            KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
                            errorMsg.setException(e);
                            String msg = getLocalizeString("error_message_get_transaction_id");
                            errorMsg.setErrorMessage(msg);
                            result.setErrorMessage(errorMsg);
                            listener.onPurchase("", result);
                        }
                    });
                }
            }
            return null;
        }
    }

    /**
     * Sends a verified purchase to the game server for delivery. On success the listener gets
     * RESULT_OK with the matching order's game-server response. On failure the error is saved and
     * a Retry/Cancel dialog appears, and Retry runs the task again with the same transaction, data
     * and signature.
     */
    private class DeliverItemTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            final TransactionInfo tranxInfo = (TransactionInfo)params[0];
            String signedData = (String)params[1];
            String signature = (String)params[2];
            ServerResult serverResult = null;

            // Built before the call so the exception caught below is carried into both the saved
            // log and the level_code chosen by getErrorLog.
            PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
            // fail to deliver items from exception. Retry or cancel ?
            KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
            pResult.setErrorMessage(errorMsg);
            
            try {
                serverResult = serverManager.deliverItems(tranxInfo.getSeqNo(), signedData, signature);
            } catch (ConnectTimeoutException cte) {
                cte.printStackTrace();
                pResult.getErrorMessage().setException(cte);
            } catch (SocketTimeoutException socketEx) {
                socketEx.printStackTrace();
                pResult.getErrorMessage().setException(socketEx);
            } catch (Exception e) {
                e.printStackTrace();
                pResult.getErrorMessage().setException(e);
            }
            
            // A call that returns normally but with success false also goes to the failure branch,
            // with no exception attached, which maps to -30.
            if(serverResult != null && serverResult.success) {
                final List<DeliverOrder> deliveredOrders = serverResult.successOrders;
                final BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The sequence number is removed from the payload before the listener sees
                        // it, so the game gets back only its own payload.
                        String payload = vp.developerPayload;
                        String savedSeqNo = BillingServiceUtils.getSeqNoFromDevPayload(payload);
                        String devPayload = BillingServiceUtils.getPayload(payload);
                        vp.developerPayload = devPayload;

                        // A mismatch is only logged; delivery has already succeeded, so the result
                        // is still reported as OK.
                        if(!tranxInfo.getSeqNo().equals(savedSeqNo)) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " was not confirmed at " + df.format(new Date(vp.purchaseTime)));
                        }

                        if(tranxInfo.getListener() != null) {
                            PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);

                            // Only the order whose id matches the purchase gives the response
                            // content; if none matches, RESULT_OK goes out without it.
                            for(DeliverOrder dvOrder : deliveredOrders) {
                                if(vp.orderId.equals(dvOrder.orderId)) {
                                    pResult.setGameServerResponseContent(dvOrder.gameServerDescription);
                                    break;
                                }
                            }
                            
                            KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);

                            pResult.setVerifiedPurchase(vp);
                            tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
                        }
                    }
                });
            } else {
                // The message is set before the log is built so note2 carries it.
                pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));
                final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);
                
                // The failure is kept in a fixed slot at Integer.MAX_VALUE, with any older entry
                // deleted first, so at most one delivery failure is stored. If the app ends before
                // the user answers, it is loaded and reported on the next start.
                kuronekoDB.deleteLog(Integer.MAX_VALUE);
                kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);

                String pkgName = activity.getPackageName();
                Resources res = activity.getResources();
                // Dialog strings are looked up by name in the host app's resources, so the app
                // must define each of these string names.
                String title = activity.getString(res.getIdentifier("deliver_dialog_title", "string", pkgName));
                String msg = activity.getString(res.getIdentifier("deliver_dialog_message", "string", pkgName));
                Builder builder = createDialog(title, msg);

                String retry = activity.getString(res.getIdentifier("deliver_dialog_retry_button", "string", pkgName));
                // for retry
                builder.setPositiveButton(retry, new OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // retry
                        new DeliverItemTask().execute(tranxInfo, signedData, signature);
                    }
                });

                // for canceling
                String cancel = activity.getString(res.getIdentifier("deliver_dialog_cancel_button", "string", pkgName));
                // serverResult is null when the request threw an exception
                final List<DeliverOrder> deliveredOrders = serverResult != null ? serverResult.successOrders : null;
                // Both lists are captured now so the cancel step can report which orders the
                // server did and did not deliver.
                final List<DeliverOrder> undeliveredOrders = serverResult != null ? serverResult.failureOrders : null;
                builder.setNegativeButton(cancel, new OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();          
                        
                        cancelDeliverDialog( tranxInfo, pResult, deliverErrorLog, deliveredOrders, undeliveredOrders );
                    }
                });

                // The dialog is shown on the UI thread, and because createDialog makes it
                // non-cancelable, the user has to pick Retry or Cancel.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }

            return null;
        }
        
        /**
         * Shows a final notice after Cancel; its OK button hands the stored failure log to the
         * worker, deletes the fixed saved slot and sends the DELIVER_ITEM_ERROR result to the
         * listener.
         */
        private void cancelDeliverDialog( final TransactionInfo tranxInfo, PaymentResult pResult, 
            final String deliverErrorLog,
            final List<DeliverOrder> deliveredOrders, final List<DeliverOrder> undeliveredOrders )
        {
            String pkgName = activity.getPackageName();
            Resources res = activity.getResources();
            String title = activity.getString(res.getIdentifier("deliver_dialog_title", "string", pkgName));
            String msg = activity.getString(res.getIdentifier("error_message_item_deliver_cancel", "string", pkgName));
            Builder builder = createDialog(title, msg);

            String ok = activity.getString(res.getIdentifier("deliver_dialog_ok_button", "string", pkgName));

            // for OK btn
            builder.setNegativeButton(ok, new OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    // The log is queued before its saved copy is deleted, so it is still reported
                    // even though the database entry is gone.
                    sendErrorLog(deliverErrorLog);
                    kuronekoDB.deleteLog(Integer.MAX_VALUE);

                    BillingSecurity.VerifiedPurchase vp = tranxInfo.getPurchasedVP();

                    String payload = vp.developerPayload;
                    String savedSeqNo = BillingServiceUtils.getSeqNoFromDevPayload(payload);

                    // Logs the outcome of the order only when both its order id and the sequence
                    // number in the payload match this transaction.
                    if(deliveredOrders != null) {
                        for(DeliverOrder dvOrder : deliveredOrders) {
                            if(vp.orderId.equals(dvOrder.orderId) && tranxInfo.getSeqNo().equals(savedSeqNo)) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " is delivered successfully at " + df.format(new Date(vp.purchaseTime)));
                            }
                        }
                    }

                    // A matching undelivered order has the sequence number removed from its
                    // payload and is attached to the result, so the listener can identify the paid
                    // but undelivered purchase; otherwise the result carries no purchase.
                    if(undeliveredOrders != null) {
                        for(DeliverOrder dvOrder : undeliveredOrders) {
                            if(vp.orderId.equals(dvOrder.orderId) && tranxInfo.getSeqNo().equals(savedSeqNo)) {
                                SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                                KPayLog.d(TAG, "Notice: orderId:" + vp.orderId + " is delivered unsuccessfully at " + df.format(new Date(vp.purchaseTime)));
                                vp.developerPayload = BillingServiceUtils.getPayload(vp.developerPayload);
                                KPayLog.d(TAG, "Notice: developerPayload:" + vp.developerPayload);
                                pResult.setVerifiedPurchase(vp);
                            }
                        }
                    }

                    // The listener always gets the DELIVER_ITEM_ERROR result built in
                    // doInBackground, with the exception that was caught, if any.
                    tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * The DEVELOP-mode form of delivery: the server delivers by sequence number alone, with no
     * signed purchase, and a failure shows the same save, Retry and Cancel flow.
     */
    private class DeliverItemTaskDevMode extends AsyncTask<Object, Void, Void> {
        @Override
        protected Void doInBackground(Object... params) {
            final TransactionInfo tranxInfo = (TransactionInfo)params[0];
            ServerResult serverResult = null;

            PaymentResult pResult = new PaymentResult(PaymentResult.Level.DELIVER_ITEM_ERROR);
            // fail to deliver items from exception. Retry or cancel ?
            KuronekoErrorMessage errorMsg = new KuronekoErrorMessage();
            pResult.setErrorMessage(errorMsg);

            try {
                // Unlike DeliverItemTask, the exceptions here are stored without printing a stack
                // trace.
                serverResult = serverManager.deliverItemsDevMode(tranxInfo.getSeqNo());
            } catch (ConnectTimeoutException cte) {
                pResult.getErrorMessage().setException(cte);
            } catch (SocketTimeoutException socketEx) {
                pResult.getErrorMessage().setException(socketEx);
            } catch (Exception e) {
                pResult.getErrorMessage().setException(e);
            }

            if(serverResult != null && serverResult.success) {
                final List<DeliverOrder> deliveredOrders = serverResult.successOrders;

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PaymentResult pResult = new PaymentResult(PaymentResult.Level.RESULT_OK);
                        // Without an order id to match, the first delivered order's response is
                        // used; an empty list sends none.
                        if(deliveredOrders.size() > 0) {
                            pResult.setGameServerResponseContent(deliveredOrders.get(0).gameServerDescription);
                        }

                        // Since no store purchase exists, a PURCHASED record is built with empty
                        // order id and token, the current time, the product payload and this
                        // package name, so listeners get the same shape of result as in the other
                        // modes.
                        VerifiedPurchase purchased = new VerifiedPurchase(
                            BillingSecurity.PurchaseState.PURCHASED , "",
                            tranxInfo.getProduct().getId(), "", System.currentTimeMillis(), 
                            tranxInfo.getProduct().getPayload(), 
                            activity.getPackageName());
                        
                        pResult.setVerifiedPurchase(purchased);
                        tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
                    }
                });
            } else {
                pResult.getErrorMessage().setErrorMessage(getLocalizeString("error_message_item_deliver"));
                final String deliverErrorLog = getErrorLog(tranxInfo.getSeqNo(), tranxInfo.getProduct(), pResult);
                
                // Same fixed-slot saving as in DeliverItemTask, so this failure is reported on the
                // next start if the app ends before the user answers.
                kuronekoDB.deleteLog(Integer.MAX_VALUE);
                kuronekoDB.insertErrorLog(Integer.MAX_VALUE, deliverErrorLog);

                Builder builder = new Builder(activity);
                builder.setCancelable(false);
                String pkgName = activity.getPackageName();
                Resources res = activity.getResources();
                String title = activity.getString(res.getIdentifier("deliver_dialog_title", "string", pkgName));
                builder.setTitle(title);

                String msg = activity.getString(res.getIdentifier("deliver_dialog_message", "string", pkgName));
                builder.setMessage(msg);

                String retry = activity.getString(res.getIdentifier("deliver_dialog_retry_button", "string", pkgName));
                // for retry
                builder.setPositiveButton(retry, new OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // retry
                        new DeliverItemTaskDevMode().execute(tranxInfo);
                    }
                });

                // for canceling
                String cancel = activity.getString(res.getIdentifier("deliver_dialog_cancel_button", "string", pkgName));
                builder.setNegativeButton(cancel, new OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // The cancel step here has no order lists, so the listener always gets the
                        // result without a purchase attached.
                        cancelDeliverDialog(tranxInfo, pResult, deliverErrorLog);
                    }
                });

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }

            return null;
        }

        /**
         * After OK it queues the failure log, deletes the saved slot and sends the
         * DELIVER_ITEM_ERROR result to the listener.
         */
        private void cancelDeliverDialog(final TransactionInfo tranxInfo, final PaymentResult pResult, final String deliverErrorLog) {
            String pkgName = activity.getPackageName();
            Resources res = activity.getResources();
            String title = activity.getString(res.getIdentifier("deliver_dialog_title", "string", pkgName));
            String msg = activity.getString(res.getIdentifier("error_message_item_deliver_cancel", "string", pkgName));
            Builder builder = createDialog(title, msg);

            String ok = activity.getString(res.getIdentifier("deliver_dialog_ok_button", "string", pkgName));
            // for OK btn
            builder.setNegativeButton(ok, new OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    sendErrorLog(deliverErrorLog);
                    kuronekoDB.deleteLog(Integer.MAX_VALUE);

                    tranxInfo.getListener().onPurchase(tranxInfo.getSeqNo(), pResult);
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    
    /**
     * Opens a mail chooser addressed to the fixed support address. Subject, body and chooser title
     * come from the host app's string resources, and the ids and a timestamp are added to the
     * body.
     */
    public void sendSupportMailToIxrorioCS(String gameId, String memberId, String transactionId) {
        String pkgName = activity.getPackageName();
        Resources res = activity.getResources();
        String subject = activity.getString(res.getIdentifier("deliver_mail_subject", "string", pkgName));
        String text = activity.getString(res.getIdentifier("deliver_mail_text", "string", pkgName));
        String title = activity.getString(res.getIdentifier("deliver_mail_intent_title", "string", pkgName));

        // The ids and the send time are added below the template text so support can look up the
        // transaction.
        String mailText = text + "\n\nGameID:" + gameId + "\nMemberID:" + memberId + 
            "\nTransactionID:" + transactionId + "\nDate:" + getFormatDatetime();

        sendMail("support@cs.example", subject, mailText, title);
    }

    /**
     * Like sendSupportMailToIxrorioCS, except the caller supplies the address, subject and body;
     * only the chooser title comes from resources.
     */
    public void sendSupportMailToOtherCS(String gameId, String memberId, String transactionId,
                                         String mailAddress, String mailSubject, String mailText) {
        String pkgName = activity.getPackageName();
        Resources res = activity.getResources();
        
        String title = activity.getString(res.getIdentifier("deliver_mail_intent_title", "string", pkgName));
        String text = mailText + "\n\nGameID:" + gameId + "\nMemberID:" + memberId + 
            "\nTransactionID:" + transactionId + "\nDate:" + getFormatDatetime();
        
        sendMail(mailAddress, mailSubject, text, title);
    }
    
    /**
     * ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links; the
     * chooser is started from the host activity.
     */
    private void sendMail(String mailAddress, String mailSubject, String mailText, String intentTitle) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse("mailto:" + mailAddress));
        intent.putExtra(Intent.EXTRA_SUBJECT, mailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, mailText);
        
        activity.startActivity(Intent.createChooser(intent, intentTitle));
    }
    
    /**
     * Looks up a string by resource name in the host app's package at runtime; a missing name
     * yields id 0, and getString then throws Resources.NotFoundException.
     */
    private String getLocalizeString(String resName) {
        String pkgName = activity.getPackageName();
        Resources res = activity.getResources();
        return activity.getString(res.getIdentifier(resName, "string", pkgName));
    }
    
    /**
     * Every dialog here is non-cancelable, so back or an outside tap cannot close it without one
     * of its buttons running.
     */
    private Builder createDialog(String title, String message) {
        Builder builder = new Builder(activity);
        builder.setCancelable(false);
        builder.setTitle(title);
        builder.setMessage(message);
        
        return builder;
    }
}
