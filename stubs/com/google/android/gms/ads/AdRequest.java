// Stand-in for the Mobile Ads SDK's ad request: it carries the optional location and nothing more.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
    final Location location;

    private AdRequest(Location location) {
        this.location = location;
    }

    public static final class Builder {
        private Location location;

        public Builder setLocation(Location location) {
            this.location = location;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(location);
        }
    }
}
