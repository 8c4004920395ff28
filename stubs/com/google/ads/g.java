// Stand-in for the old AdMob SDK's ad size, used by the legacy Main screen.
package com.google.ads;

public final class g {
    /** The 320 x 50 banner. */
    public static final g b = new g(50);

    final int heightDp;

    private g(int heightDp) {
        this.heightDp = heightDp;
    }
}
