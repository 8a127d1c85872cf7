/*
 * Parses one store product description from JSON and exposes its fields, deriving a display price
 * and a currency code. The constructor reads every field with optString or optLong, so absent keys
 * become "" or 0. It also matches the formatted price against the symbols of the KuronekoCurrency
 * codes to find a Currency. getPrice and getCurrencyCode prefer the explicit micros amount and
 * currency code and fall back on that matched Currency when they are missing.
 */
package com.ixrorio.kuronekopayment;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private static final String TAG = "SkuDetails";
    
    /**
     * Stays 0 when the key is absent, which sends getPrice to its symbol-stripping fallback.
     */
    private long price_amount_micros = 0L;
    private Currency currency;
    private String price_currency_code;
    /**
     * Written only by getCurrencyCode, and only when no explicit code was given.
     */
    private String mCurrencyCode;
    private String mSku;
    private String mType;
    private String mSignPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;

    /**
     * Throws JSONException if the text is not a JSON object; mJson keeps the raw text for
     * toString.
     */
    public SkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mSignPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        price_currency_code = o.optString("price_currency_code");
        price_amount_micros = o.optLong("price_amount_micros");
        
        currency = getCurrency(mSignPrice);
    }

    public String getSku() { return mSku; }
    public String getType() { return mType; }
    /**
     * Example: 120000000 micros in JPY gives "120" by integer division; 990000 micros in USD gives
     * "0.99" by double division, and 1000000 gives "1.0".
     */
    public String getPrice() { 
        String ret = null;
        
        if (price_amount_micros > 0L)
        {
            // JPY 의 경우 cent 단위 표기를 하지 않음..
            if (KuronekoCurrency.JPY.getCode().equals(price_currency_code))
            {
                ret = String.valueOf(this.price_amount_micros / (1000L * 1000L));
            }
            else
            {
                ret = String.valueOf(this.price_amount_micros / (1E6));
            }
        }
        else
        {
            // Fallback when micros are absent or zero: the symbol length is cut from the formatted
            // price, e.g. "$0.99" gives "0.99". With no currency found in the constructor the
            // formatted price is returned whole.
            String currencySymbol = currency != null ? currency.getSymbol() : "";
            ret = mSignPrice.substring(currencySymbol.length());
        }

        return ret; 
        
    }
    public String getPriceAmountMicro() { return String.valueOf(price_amount_micros); }
    public String getTitle() { return mTitle; }
    public String getDescription() { return mDescription; }
    
    public String getCurrencyCode() {
        String ret;
        // The explicit code wins, uppercased. Otherwise the code of the currency found from the
        // price symbol is used, or "" when none was found.
        if (!TextUtils.isEmpty(price_currency_code)) {
            ret = price_currency_code.toUpperCase();
        } else {
            mCurrencyCode = currency != null ? currency.getCurrencyCode() : "";
            ret = mCurrencyCode;
        }
        
        return ret; 
    }

    /**
     * Returns the first currency, in KuronekoCurrency order, whose symbol starts the price text,
     * or null. Currency.getSymbol depends on the default locale, so the match can change with it,
     * except for JPY, whose check below does not use getSymbol.
     */
    private Currency getCurrency(String signPrice) {
        Currency ret = null;
        if (!TextUtils.isEmpty(signPrice)) {
            List<Currency> availableCurrencyList = getAvailableCurrencies();
            
            for (Currency c : availableCurrencyList) {
                String symbol = c.getSymbol();
                
                // JPY 는 전각/반각 엔 기호 모두 검사
                if (KuronekoCurrency.JPY.getCode().equals(c.getCurrencyCode())) {
                    final String jpySymbol_ZEN = "￥";
                    final String jpySymbol_HAN = "¥";
                    if (signPrice.startsWith(jpySymbol_ZEN) || signPrice.startsWith(jpySymbol_HAN)) {
                        ret = c;
                        KPayLog.d(TAG, c.getCurrencyCode() + " : " + c.getSymbol());
                        break;
                    }
                } else {
                    if (signPrice.startsWith(symbol)) {
                        ret = c;
                        KPayLog.d(TAG, c.getCurrencyCode() + " : " + c.getSymbol());
                        break;
                    }
                }
            }
        }
        return ret;
    }
    
    /**
     * Codes that Currency.getInstance rejects are skipped silently, so the list may be shorter
     * than KuronekoCurrency.values().
     */
    private List<Currency> getAvailableCurrencies() {
        List<Currency> ret = new ArrayList<>();
        for (KuronekoCurrency kc : KuronekoCurrency.values()) {
            try {
                Currency currency = Currency.getInstance(kc.getCode());
                ret.add(currency);
            } catch (Exception e) { }
        }

        return ret;
        
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
