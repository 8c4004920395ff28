// Stand-in for the Play Billing library's purchase: only its token is read.
package com.android.billingclient.api;

public final class Purchase {
    private final String purchaseToken;

    /**
     * Takes the token itself, unlike Play Billing, whose constructor takes purchase JSON and a
     * signature.
     */
    public Purchase(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** The purchase token. */
    public String getPurchaseToken() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase " + purchaseToken;
    }
}
