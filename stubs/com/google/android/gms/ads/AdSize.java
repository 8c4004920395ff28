// Stand-in for the Mobile Ads SDK's ad size.
package com.google.android.gms.ads;

public final class AdSize {
    /** The 320 x 50 banner. */
    public static final AdSize BANNER = new AdSize(50);

    /**
     * Only height is kept; the SDK's size also has width.
     */
    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
