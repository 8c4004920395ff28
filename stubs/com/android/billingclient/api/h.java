// Stand-in for the Play Billing library's purchase: only its token is read.
package com.android.billingclient.api;

public final class h {
    private final String purchaseToken;

    public h(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    /** The purchase token. */
    public String b() {
        return purchaseToken;
    }

    @Override
    public String toString() {
        return "Purchase " + purchaseToken;
    }
}
