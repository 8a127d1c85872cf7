/*
 * Maps each currency constant to its code string, which here always equals the constant's own
 * name; the enum is package-private, so only this package can use it.
 */
package com.ixrorio.kuronekopayment;

/**
 * Currencies of the store's prices, in the order SkuDetails matches a price's symbol against them.
 */
enum KuronekoCurrency {
    JPY("JPY"), USD("USD"), EUR("EUR"), GBP("GBP"), KRW("KRW"), TWD("TWD"), HKD("HKD"),
    CNY("CNY"), CAD("CAD"), AUD("AUD"), CHF("CHF"), INR("INR");

    private final String code;

    private KuronekoCurrency(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
