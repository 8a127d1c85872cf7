/*
 * Talks to the billing server over HTTP POST. It can open a transaction, ask the server to deliver
 * purchased items (with or without signed purchase data), and post error logs. Each request method
 * builds a request body and appends an endpoint path to the base address chosen from the Domain
 * given to setDomain. It sends the request through getResponseContent and turns the reply into a
 * ServerResult whose success flag depends on a "status" field equal to "0". Each request uses its
 * own short-lived HTTP client, so no connection state is shared between calls.
 */
package com.ixrorio.kuronekopayment;

import com.ixrorio.kuronekopayment.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerManager {
    
    private static final String START_TRANSACTION_URL = "/kpauth/create";
    private static final String DELIVER_ITEM_URL = "/dist/android";
    private static final String DEV_MODE_DELIVER_ITEM_URL = "/dist/android/dev";
    
    private static final String ERROR_NOTIFY_URL = "/error";
    
    /**
     * Selects which base address getServerDomain returns.
     */
    public enum Domain { REAL, ALPHA, DEVELOPE };
    
    
    /**
     * Null until setDomain is called; null falls through to the same address as REAL.
     */
    private Domain domain;
    private static final String TAG = "ServerManager";
    
    ServerManager() {}
    
    void setDomain(Domain domain)
    {
        this.domain = domain;
    }
    /**
     * When the "kuroneko.server" system property is set, its value replaces the domain-based
     * choice entirely.
     */
    private String getServerDomain()
    {
        String domainStr = "https://billing.example";
        if (domain == Domain.ALPHA)
        {
            domainStr = "https://alpha-billing.example";
        }
        else if (domain == Domain.DEVELOPE)
        {
            domainStr = "http://10.33.28.44";
        }
        return System.getProperty("kuroneko.server", domainStr);   // set: this machine's stand-in
    }
    
    /**
     * Result handed back to callers. jsonContent starts as the raw reply body and is replaced by
     * "status:<value>" once a status field is read. The order lists stay null when the reply has
     * no entries for them.
     */
    class ServerResult {
        public boolean success;
        public String jsonContent;
        
        public String transactionId;
        public List<DeliverOrder> successOrders;
        public List<DeliverOrder> failureOrders;
    }
    
    /**
     * One delivery entry from the reply; either field stays null when its key is missing from the
     * entry object.
     */
    class DeliverOrder {
        public String orderId;
        public String gameServerDescription;
    }

    /**
     * Sends without the X-KPAuth header.
     */
    private String getResponseContent(String requestUrl, String urlParameters) throws ConnectTimeoutException, Exception
    {
        return getResponseContent(requestUrl, urlParameters, null);
    }
    
    /**
     * Posts urlParameters as a UTF-8 body and returns the response body only for status 200; any
     * other status is logged and null is returned. Exceptions abort the request and are rethrown,
     * so callers see connect timeouts and I/O errors directly.
     */
    private String getResponseContent(String requestUrl, String urlParameters, String encodedUser) throws ConnectTimeoutException, Exception
    {
        String content = null;

        KPayLog.d(TAG, "Requesting URL = " + requestUrl + "; json param = " + urlParameters);
        
        HttpPost post = new HttpPost(requestUrl);
        DefaultHttpClient httpClient = null;
        
        try {
            StringEntity se = new StringEntity(urlParameters,"UTF-8");
            post.setEntity(se);
            
            if (encodedUser != null)
            {
                post.setHeader("X-KPAuth", encodedUser);
            }
            
            HttpParams myParams = new BasicHttpParams();
            HttpProtocolParams.setContentCharset(myParams, "UTF-8");
            HttpProtocolParams.setVersion(myParams, HttpVersion.HTTP_1_1);
            
            // 10000 ms for connecting, and the same limit again for each socket read.
            int timeoutConnection = 10000;
            HttpConnectionParams.setConnectionTimeout(myParams, timeoutConnection);
            int timeoutSocket = timeoutConnection;
            HttpConnectionParams.setSoTimeout(myParams, timeoutSocket);
            
            // A fresh client per call; the finally block shuts its connection manager down so no
            // connection outlives the request, on success or failure.
            httpClient = new DefaultHttpClient(myParams);
            
            HttpResponse res = httpClient.execute(post);
                
            if (res.getStatusLine().getStatusCode() == 200) {
                content = EntityUtils.toString(res.getEntity(), "UTF-8");
            }
            else
            {
                KPayLog.e(TAG, "HTTP StatusCode = " + res.getStatusLine().getStatusCode());
            }
        }
        catch (ConnectTimeoutException cte) {
            // Aborting releases the request's connection before the exception propagates.
            post.abort();
            cte.printStackTrace();
            throw cte;
            
        }
        catch (Exception e) {
            post.abort();
            e.printStackTrace();
            throw e;
        }
        finally {
            if (httpClient != null)
            {
                httpClient.getConnectionManager().shutdown();
            }
        }
        return content;
    }

    /**
     * Opens a transaction. The whole param map is sent as JSON, and its user_id entry is also
     * passed through KuronekoSecurity.getEncodedUserId into the X-KPAuth header. Success requires
     * status "0" plus a trx_seq, which becomes transactionId.
     */
    ServerResult getTransactionSeqNo(Map<String, String> param) throws ConnectTimeoutException, Exception
    {
        ServerResult serverResult = new ServerResult();
        
        JSONObject jsonParam;
        
        String user_id = param.get("user_id");

        jsonParam = new JSONObject(param);

        String requestURL = getServerDomain() + START_TRANSACTION_URL;

        String jsonString = getResponseContent(requestURL, jsonParam.toString(), KuronekoSecurity.getEncodedUserId(user_id));
        
        KPayLog.d(TAG, "getTransactionSeqNo jsonString = " + jsonString);

        String seq = null;
        String status = null;
        
        serverResult.jsonContent = jsonString;
        
        // A malformed reply is not caught here and reaches the caller as a JSONException.
        JSONObject json = new JSONObject(jsonString);
        if (json.has("status")) {
            
            status = json.getString("status");
            
            serverResult.jsonContent = "status:" + status;
        }
        // Example: a reply {"status":"0"} without trx_seq leaves success false and jsonContent
        // "status:0trx_seq:null"; a reply with no status keeps the raw body in jsonContent.
        if ("0".equals(status)) {
            if (json.has("trx_seq"))
            {
                seq = json.getString("trx_seq");
                
                serverResult.success = true;
                serverResult.transactionId = seq;
            }
            else
            {
                serverResult.jsonContent += "trx_seq:null";
            }
        }
        
        return serverResult;
    }
    
    /**
     * Asks the server to deliver the items of a purchase. signedData is Base64-encoded from its
     * bytes in the platform default charset, and signature is sent as given, with version "3".
     * success depends only on status "0", not on the order lists.
     */
    ServerResult deliverItems(String seqNo, String signedData, String signature) throws ConnectTimeoutException, Exception
    {
        ServerResult serverResult = new ServerResult();
        
        Map<String, String> param = new HashMap<String, String>();
        param.put("trx_seq", seqNo);
        param.put("signed_data", Base64.encode(signedData.getBytes()));
        param.put("signature", signature);
        param.put("version", "3");

        JSONObject jsonParam = new JSONObject(param);
        
        String requestURL = getServerDomain() + DELIVER_ITEM_URL;
        
        String jsonString = getResponseContent(requestURL, jsonParam.toString());
        
        KPayLog.d(TAG, "deliverItems jsonString = " + jsonString);

        String status = null;
        serverResult.jsonContent = jsonString;
        
        try {
            // A JSONException anywhere in this block is only printed, keeping whatever was read
            // before it. getJSONArray throws when its key is absent, so a reply without "success"
            // also leaves "failure" unread.
            JSONObject json = new JSONObject(jsonString);

            if (json.has("status")) {
                status = json.getString("status");
                serverResult.jsonContent = "status:" + status;
            }
            
            JSONArray successes = json.getJSONArray("success");
            if (successes != null) {

                // An empty array leaves successOrders null rather than an empty list.
                if (successes.length() > 0) {
                    List<DeliverOrder> orders = new ArrayList<DeliverOrder>();
                    
                    for (int i = 0; i < successes.length(); i++) {
                        DeliverOrder order = new DeliverOrder();
                        
                        JSONObject succeess = successes.getJSONObject(i);

                        if (succeess.has("gs_response_string")) {
                            
                            String gsResponseString = succeess.getString("gs_response_string");
                            order.gameServerDescription = gsResponseString;
                        }
                        
                        if (succeess.has("order_id")) {
                            String orderId = succeess.getString("order_id");
                            order.orderId = orderId;
                        }
                        orders.add(order);
                    }
                    serverResult.successOrders = orders;
                }
            }
            
            JSONArray failures = json.getJSONArray("failure");
            if (failures != null) {

                if (failures.length() > 0) {
                    List<DeliverOrder> orders = new ArrayList<DeliverOrder>();
                    
                    for (int i = 0; i < failures.length(); i++) {
                        DeliverOrder order = new DeliverOrder();
                        
                        JSONObject failure = failures.getJSONObject(i);

                        if (failure.has("gs_response_string")) {
                            
                            String gsResponseString = failure.getString("gs_response_string");
                            order.gameServerDescription = gsResponseString;
                        }
                        
                        if (failure.has("order_id")) {
                            String orderId = failure.getString("order_id");
                            order.orderId = orderId;
                        }
                        orders.add(order);
                    }
                    serverResult.failureOrders = orders;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Example: {"status":"0","success":[{"order_id":"A"}],"failure":[]} yields success true,
        // one success order with orderId "A", and failureOrders null.
        if ("0".equals(status))
        {
            serverResult.success = true;
        }

        return serverResult;
    }
    
    /**
     * Development-mode delivery: sends the sequence number with empty signed_data and signature to
     * a separate path. success is set from status before the arrays are read, and only the success
     * array is parsed; a malformed reply body still throws from the JSONObject constructor.
     */
    ServerResult deliverItemsDevMode(String seqNo) throws ConnectTimeoutException, Exception
    {
        ServerResult serverResult = new ServerResult();
        
        
        Map<String, String> param = new HashMap<String, String>();
        param.put("trx_seq", seqNo);
        param.put("signed_data", "");
        param.put("signature", "");
        param.put("version", "3");

        JSONObject jsonParam = new JSONObject(param);
        
        String requestURL = getServerDomain() + DEV_MODE_DELIVER_ITEM_URL;
        
        String jsonString = getResponseContent(requestURL, jsonParam.toString());
        
        KPayLog.d(TAG, "deliverItemsDevMode jsonString = " + jsonString);
        
        String status = null;
        serverResult.jsonContent = jsonString;
        
        JSONObject json = new JSONObject(jsonString);
        if (json.has("status")) {
            
            status = json.getString("status");
            serverResult.jsonContent = "status:" + status;
        }
        
        if ("0".equals(status))
        {
            serverResult.success = true;
        }
        
        try {
            JSONArray successes = json.getJSONArray("success");
            if (successes.length() > 0) {
                List<DeliverOrder> orders = new ArrayList<DeliverOrder>();
                
                for (int i = 0; i < successes.length(); i++) {
                    DeliverOrder order = new DeliverOrder();
                    
                    JSONObject succeess = successes.getJSONObject(i);

                    if (succeess.has("gs_response_string")) {
                        
                        String gsResponseString = succeess.getString("gs_response_string");
                        order.gameServerDescription = gsResponseString;
                    }
                    
                    if (succeess.has("order_id")) {
                        String orderId = succeess.getString("order_id");
                        order.orderId = orderId;
                    }
                    orders.add(order);
                }
                serverResult.successOrders = orders;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return serverResult;
    }
    
    /**
     * Posts errorLog as the raw request body, not wrapped in JSON, and returns true only for a
     * reply with status "0". Every exception, including timeouts, is swallowed, so this returns
     * false instead of throwing.
     */
    boolean reportError(String errorLog)
    {
        boolean result = false;
        
        try 
        {
            KPayLog.d(TAG, "reportError error log = " + errorLog);
            
            String requestURL = getServerDomain() + ERROR_NOTIFY_URL;
            
            String jsonString = getResponseContent(requestURL, errorLog);
            
            KPayLog.d(TAG, "reportError jsonString = " + jsonString);

            String status = null;
            
            JSONObject json = new JSONObject(jsonString);
            if (json.has("status")) {
                
                status = json.getString("status");
            }
            if ("0".equals(status))
            {
                result = true;
            }
        } catch (ConnectTimeoutException e1) {
        } catch (Exception e) {
            
        }
        
        return result;
    }
}
