/*
 * Holds the state of one purchase in progress: its server sequence number, product and listener,
 * fixed at construction. It also holds the verified purchase, which stays null until
 * setPurchasedVP is called.
 */
package com.ixrorio.kuronekopayment;

final class TransactionInfo {

    private String seqNo;    
    private Product product;
    private PurchaseListener listener;
    private BillingSecurity.VerifiedPurchase purchasedVP;

    public TransactionInfo(String seqNo, Product product, PurchaseListener listener) {
        super();
        this.seqNo = seqNo;
        this.product = product;
        this.listener = listener;
    }

    public String getSeqNo() {
        return seqNo;
    }

    public Product getProduct() {
        return product;
    }

    public PurchaseListener getListener() {
        return listener;
    }
    
    public void setPurchasedVP(BillingSecurity.VerifiedPurchase vp) {
        purchasedVP = vp;
    }
    
    public BillingSecurity.VerifiedPurchase getPurchasedVP() {
        return purchasedVP;
    }
}
